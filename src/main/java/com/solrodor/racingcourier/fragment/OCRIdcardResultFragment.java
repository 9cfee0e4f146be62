/*
 * Shows the result of an ID card OCR scan and drives the next step of a card-then-face
 * verification flow. onViewCreated reads the fragment arguments. On "result_status_suc" with a
 * stored sign, it loads the recognised attributes with loader 1 and fills the text views through
 * showData; otherwise it only shows the passed error. The OK button checks the displayed card with
 * loader 3 and, if the server accepts it, starts face recognition. Once a check has failed and
 * mNeedRetry is set, the OK button instead fetches a new sign with loader 2 and restarts card OCR,
 * as the Retry button always does. The order number and nonce in mOCRSignResponse key both card
 * loaders and are passed on to face OCR.
 */
package com.solrodor.racingcourier.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BCheckIdcardWrapper;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.loader.OCRCheckIdcardLoader;
import com.solrodor.racingcourier.loader.OCRGetSignLoader;
import com.solrodor.racingcourier.loader.OCRIdcardLoader;
import com.solrodor.racingcourier.manager.OCRManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.LoadingView;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;

public class OCRIdcardResultFragment extends BaseFragment implements View.OnClickListener {

    public static final Class<OCRIdcardResultFragment> TAG = OCRIdcardResultFragment.class ;

    /**
     * Root view of the fragment; it wraps the ocr_idcard_result layout and switches between
     * loading, failure and success states.
     */
    private LoadingView mLoadingView ;

    private TextView mTvName ;
    private TextView mTvIdcardNo ;
    private TextView mTvSex ;
    private TextView mTvNation ;
    private TextView mTvBirth ;
    private TextView mTvAddress ;
    private TextView mTvOffice ;
    private TextView mTvVaildDate ;

    private Button   mBtnOk ;
    private Button   mBtnRetry ;

    /**
     * Sign read from the arguments on a successful scan; its order_no and open_api_nonce identify
     * the scan for the card-data and card-check requests. It stays null when the arguments report
     * failure, which makes requestCheckIdcardVaild refuse to run.
     */
    private OCRSignResponse mOCRSignResponse ;

    /**
     * Created on the first request and then reused by both the sign request and the card check, so
     * only one dialog instance exists per view.
     */
    private Dialog mProgressDialog ;

    /**
     * Set after the server rejects the card; from then on the OK button requests a new scan
     * instead of checking the same data again.
     */
    private boolean mNeedRetry = false ;


    public OCRIdcardResultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLoadingView = new LoadingView(getActivity(), R.layout.ocr_idcard_result) ;
        return mLoadingView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setActionBarTitle(R.string.ocr_idcard_title) ;
        // The action-bar back button is hidden, and onBackBtnPressed and onBackPressed below
        // ignore back, so the user leaves only through the buttons or a finished OCR step.
        setShowActionBarBackBtn(false);
        mTvName = (TextView) view.findViewById(R.id.tv_name) ;
        mTvIdcardNo = (TextView) view.findViewById(R.id.tv_idcard) ;
        mTvSex = (TextView) view.findViewById(R.id.tv_sex) ;
        mTvNation = (TextView) view.findViewById(R.id.tv_nation) ;
        mTvBirth = (TextView) view.findViewById(R.id.tv_birth) ;
        mTvAddress = (TextView) view.findViewById(R.id.tv_address) ;
        mTvOffice = (TextView) view.findViewById(R.id.tv_office) ;
        mTvVaildDate = (TextView) view.findViewById(R.id.tv_vaild_date) ;
        mBtnOk = (Button) view.findViewById(R.id.btn_ok) ;
        mBtnRetry = (Button) view.findViewById(R.id.btn_retry) ;

        mBtnOk.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);

        // Arguments must be set by the caller; getArguments() returns null otherwise and the next
        // line would throw.
        Bundle bundle = getArguments() ;
        String status = bundle.getString("result_status") ;
        // Any other status, including a missing one, takes the failure branch.
        if("result_status_suc".equals(status)) {
            mOCRSignResponse = (OCRSignResponse)bundle.getSerializable("sign") ;
            if(mOCRSignResponse != null) {
                requestOCRIdcardFromServer();
            }else {
                // Without a sign there is nothing to retry
                mLoadingView.toFailure(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                ToastManager.showShort(mActivity, R.string.error_unknown);
            }
        }else {
            // On a failed scan the form is shown with the layout's default texts and the message
            // from "error" appears as a snackbar; the user can then press Retry.
            mLoadingView.toSuccess();
            String errorMsg = bundle.getString("error");
            Utilities.showMessageSnackBar(getSnackbarParent(), errorMsg, Const.SnackbarMessageType.ERROR);
        }
    }

    /**
     * Copies each attribute into its view only when non-empty, so a missing attribute leaves what
     * the view already shows. Dates are reformatted only when they match the exact digit patterns;
     * any other form is shown as received.
     */
    private void showData(BDriverWrapper data) {
        ODriver driver = data.driver ;

        String name = driver.getAttrValue("name") ;
        if(!TextUtils.isEmpty(name)) {
            mTvName.setText(name);
        }
        String sex = driver.getAttrValue("sex");
        if(!TextUtils.isEmpty(sex)) {
            mTvSex.setText(sex);
        }
        String nation = driver.getAttrValue("nation");
        if(!TextUtils.isEmpty(nation)) {
            mTvNation.setText(nation);
        }
        String birth = driver.getAttrValue("birth");
        if(!TextUtils.isEmpty(birth)) {
            // Example: "19900115" becomes "1990", the year string, "01", the month string, "15",
            // and the day string.
            if(birth.matches("^\\d{8}$")) {
                mTvBirth.setText(formatBirthDate(birth));
            }else {
                mTvBirth.setText(birth);
            }
        }
        String address = driver.getAttrValue("address");
        if(!TextUtils.isEmpty(address)) {
            mTvAddress.setText(address);
        }
        String idcard = driver.getAttrValue("idcard");
        if(!TextUtils.isEmpty(idcard)) {
            mTvIdcardNo.setText(idcard);
        }
        String authority = driver.getAttrValue("authority");
        if(!TextUtils.isEmpty(authority)) {
            mTvOffice.setText(authority);
        }
        String validate = driver.getAttrValue("validDate");
        if(!TextUtils.isEmpty(validate)) {
            // Example: "20150301-20350301" splits into two eight-digit parts and is shown as
            // "2015.03.01-2035.03.01". If either part is not exactly eight digits, the raw value
            // is shown unchanged.
            if(validate.matches("^\\d{8}-\\d{8}$")) {
                String[] temp = validate.split("-");
                String start = temp[0];
                String end = temp[1];
                mTvVaildDate.setText(formatVaildDate(start)+"-"+formatVaildDate(end));
            }else {
                mTvVaildDate.setText(validate);
            }
        }
    }

    /**
     * Needs at least eight characters; showData passes only parts already matched as eight digits.
     */
    private String formatVaildDate(String date) {
        return new String(date.substring(0,4)+"."+date.substring(4,6)+"."+date.substring(6,8)) ;
    }

    /**
     * Like formatVaildDate, this relies on showData having matched exactly eight digits before
     * calling it.
     */
    private String formatBirthDate(String date) {
        return new String(date.substring(0,4)+ getString(R.string.year)
                +date.substring(4,6)+ getString(R.string.month)
                +date.substring(6,8)+ getString(R.string.day) );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok :{
                // After a rejected card, OK behaves like Retry, because checking the same data
                // again would give the same answer.
                if(mNeedRetry) {
                    requestOCRIdcard();
                }else {
                    requestCheckIdcardVaild();
                }
                break ;
            }
            case R.id.btn_retry : {
                requestOCRIdcard();
                break ;
            }
        }
    }

    private void requestOCRIdcardFromServer() {
        // restartLoader discards any earlier result for id 1, so every call, including the retry
        // from the failure screen, sends a fresh request.
        getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BDriverWrapper>() {
            @Override
            public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
                return new OCRIdcardLoader(mActivity, mOCRSignResponse.order_no, mOCRSignResponse.open_api_nonce);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data, boolean isRefresh) {
                // The loading view switches to the form before the fields are filled.
                mLoadingView.toSuccess();
                showData(data);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error, boolean isRefresh) {
                // The retry action resets the loading view and repeats the request with the same
                // sign.
                mLoadingView.toFailure(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.reset();
                        requestOCRIdcardFromServer();
                    }
                });
                ToastManager.showShort(mActivity, error.toString());
            }
        });
    }

    /**
     * Fetches a new sign with loader 2 and hands it to OCRManager.startCardOCR. When card OCR
     * succeeds, this activity finishes; when it fails, the message is shown and the user stays on
     * this screen.
     */
    public void requestOCRIdcard() {
        // The dialog is built once and shown again on each later call.
        if(mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(mActivity, -1, R.string.text_progressing, null, null, false, false) ;
        }
        mProgressDialog.show();
        getLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<OCRSignResponse>() {
            @Override
            public Loader<LoaderResult<OCRSignResponse>> onCreateLoader(int id, Bundle args) {
                return new OCRGetSignLoader(mActivity);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<OCRSignResponse>> loader, OCRSignResponse data, boolean isRefresh) {
                // The null check covers a result that arrives after onDestroyView has cleared the
                // dialog.
                if (mProgressDialog != null) mProgressDialog.dismiss();
                OCRManager.getInstance().startCardOCR(mActivity, data, new OCRManager.OCRLoginListener() {
                    @Override
                    public void onSuccess() {
                        mActivity.finish();
                    }

                    @Override
                    public void onFailed(String msg) {
                        Utilities.showMessageSnackBar(getSnackbarParent(), msg, Const.SnackbarMessageType.ERROR);
                    }
                });
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<OCRSignResponse>> loader, Exception error, boolean isRefresh) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }
        });
    }

    /**
     * Reads the values back from the text views, so it checks what showData displayed. Name,
     * number, authority and validity must all be non-empty and a sign must exist; otherwise a
     * snackbar asks the user to retry. The loader itself receives only the order number and nonce,
     * not the texts.
     */
    private void requestCheckIdcardVaild() {
        final String name = mTvName.getText().toString() ;
        final String idcard = mTvIdcardNo.getText().toString() ;
        String office = mTvOffice.getText().toString() ;
        String vaildDate = mTvVaildDate.getText().toString() ;
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idcard)
                && !TextUtils.isEmpty(office) && !TextUtils.isEmpty(vaildDate) && mOCRSignResponse != null) {
            if (mProgressDialog == null) {
                mProgressDialog = DialogManager.showProgressDialog(mActivity, -1, R.string.text_progressing, null, null, false, false);
            }
            mProgressDialog.show();
            // Loader id 3 keeps this request apart from the data load (1) and the sign request
            // (2).
            getLoaderManager().restartLoader(3, null, new BaseLoaderCallbacks<BCheckIdcardWrapper>() {
                @Override
                public Loader<LoaderResult<BCheckIdcardWrapper>> onCreateLoader(int id, Bundle args) {
                    return new OCRCheckIdcardLoader(mActivity, mOCRSignResponse.order_no, mOCRSignResponse.open_api_nonce);
                }

                @Override
                protected void onLoadSuccess(Loader<LoaderResult<BCheckIdcardWrapper>> loader, BCheckIdcardWrapper data, boolean isRefresh) {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    // Only an accepted card moves on to face recognition.
                    if (data.success) {
                        requestOCRFace();
                    } else {
                        // Invalid id card: leave a single full-width retry button
                        mBtnRetry.setVisibility(View.GONE);
                        mBtnOk.setText(R.string.ocr_text_retry);
                        // The cast assumes the OK button sits in a LinearLayout. Zeroing both
                        // margins lets it span the width once Retry is gone.
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mBtnOk.getLayoutParams() ;
                        param.leftMargin = 0 ;
                        param.rightMargin = 0 ;
                        mBtnOk.setLayoutParams(param);
                        // Switches the OK handler to the new-scan path; the flag is not reset
                        // anywhere here.
                        mNeedRetry = true ;
                        Utilities.showMessageSnackBar(getSnackbarParent(), R.string.ocr_text_idcard_invalid, Const.SnackbarMessageType.ERROR);
                    }
                }

                @Override
                protected void onLoadFailure(Loader<LoaderResult<BCheckIdcardWrapper>> loader, Exception error, boolean isRefresh) {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
                }
            });
        }else {
            Utilities.showMessageSnackBar(getSnackbarParent(), R.string.ocr_text_retry_notify, Const.SnackbarMessageType.ERROR);
        }
    }

    /**
     * Starts face OCR with the name and number shown on screen and the same sign as the card step;
     * both values must be non-empty.
     */
    public void requestOCRFace() {
        final String name = mTvName.getText().toString() ;
        final String idcard = mTvIdcardNo.getText().toString() ;
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idcard)) {
            // On success the whole activity finishes, ending the verification flow.
            OCRManager.getInstance().startFaceOCR(mActivity, name, idcard, mOCRSignResponse, new OCRManager.OCRLoginListener() {
                @Override
                public void onSuccess() {
                    mActivity.finish();
                }

                @Override
                public void onFailed(String msg) {
                    // On failure, the sign, name, number, a failure status and the message are
                    // forwarded to OCRFaceResultFragment, which can show the error and offer a
                    // retry. This activity then finishes so the user does not come back to the
                    // card result.
                    Bundle bundle = new Bundle() ;
                    bundle.putSerializable("sign", mOCRSignResponse);
                    bundle.putString("name", name) ;
                    bundle.putString("idcard", idcard);
                    bundle.putString("result_status", "result_status_fail");
                    bundle.putString("error", msg) ;
                    startFragment(OCRFaceResultFragment.class, bundle);
                    mActivity.finish();
                }
            });
        }else {
            Utilities.showMessageSnackBar(getSnackbarParent(), R.string.ocr_text_retry_notify, Const.SnackbarMessageType.ERROR);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops view references so the destroyed view hierarchy is not kept alive by the fragment.
        // The cached dialog is dismissed and dropped with them.
        mTvName = null ;
        mTvIdcardNo = null ;
        mTvSex = null ;
        mTvNation = null ;
        mTvBirth = null ;
        mTvAddress = null ;
        mTvOffice = null ;
        mTvVaildDate = null ;
        mBtnOk = null ;
        mBtnRetry = null ;
        // Dismissing before clearing the reference keeps a visible dialog from staying on screen
        // after the view is destroyed.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null ;
        super.onDestroyView();
    }

    /**
     * Does nothing, so the action-bar back button has no effect even if it is shown.
     */
    @Override
    public void onBackBtnPressed() {

    }

    // Back navigation is blocked on this screen
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
