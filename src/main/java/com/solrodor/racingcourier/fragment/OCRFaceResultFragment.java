/*
 * Shows the result of a face verification step and uses one button for the next action. The
 * fragment arguments supply a status, a sign response, a name and an ID card number. The status
 * "result_status_suc" starts a server check on loader 1, whose answer selects the success or
 * failure view; any other status shows failure at once. The button then either asks for the sign
 * status on loader 2 and opens an audit result page, or restarts face verification with the same
 * arguments. mStatus is shared between these paths: updateResultView(false) sets it to failure, so
 * the next click retries.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.loader.GetSinStatusLoader;
import com.solrodor.racingcourier.loader.OCRFaceLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OCRManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.view.LoadingView;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;

public class OCRFaceResultFragment extends BaseFragment {
    /**
     * Wraps the result layout and is returned as the fragment's view, so the result widgets are
     * looked up inside it.
     */
    private LoadingView mLoadingView;

    private ImageView ivResult;
    private TextView tvResultTips;
    private CircularProgressButton mBtnOption;


    /**
     * Decides both the first request and what the button does. It becomes "result_status_fail"
     * whenever the failure view is shown.
     */
    private String mStatus;
    private OCRSignResponse mOCRSignResponse;
    private String mName;
    private String mIdcard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLoadingView = new LoadingView(mActivity, R.layout.ocr_face_result);
        return mLoadingView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setShowActionBar(false);

        ivResult = (ImageView) view.findViewById(R.id.iv_result);
        tvResultTips = (TextView) view.findViewById(R.id.tv_result_tips);
        mBtnOption = (CircularProgressButton) view.findViewById(R.id.btn_option);
        mBtnOption.setIndeterminateProgressMode(true);

        // The arguments are read without a null check, so the fragment must be created with them.
        Bundle bundle = getArguments();
        mStatus = bundle.getString("result_status");
        mOCRSignResponse = (OCRSignResponse) bundle.getSerializable("sign");
        mName = bundle.getString("name");
        mIdcard = bundle.getString("idcard");

        if ("result_status_suc".equals(mStatus)) {
            requestOCRFacefromServer();
        } else {
            updateResultView(false);
        }

        mBtnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("result_status_suc".equals(mStatus)) {
                    requestGetSinStatus();
                } else {
                    // A successful retry finishes the host activity. A failure only shows the
                    // message, and the page stays as it is.
                    OCRManager.getInstance().startFaceOCR(mActivity, mName, mIdcard, mOCRSignResponse, new OCRManager.OCRLoginListener() {
                        @Override
                        public void onSuccess() {
                            mActivity.finish();
                        }

                        @Override
                        public void onFailed(String msg) {
                            ToastManager.showShort(mActivity, msg);
                        }
                    });
                }
            }
        });
    }

    private void updateResultView(boolean isSuccess) {
        // Switches from the loading state to the content only once, so repeated updates do not
        // redo the transition.
        if (!mLoadingView.isContentShowing()) {
            mLoadingView.toSuccess();
        }
        if (isSuccess) {
            ivResult.setImageResource(R.drawable.ic_ocr_face_suc);
            tvResultTips.setText(R.string.ocr_text_face_suc);
            mBtnOption.setText(R.string.text_next);
        } else {
            // Setting mStatus here sends the next button click to the retry branch, even when the
            // fragment began with a success status.
            mStatus = "result_status_fail";
            ivResult.setImageResource(R.drawable.ic_ocr_face_fail);
            tvResultTips.setText(R.string.ocr_text_face_fail);
            mBtnOption.setText(R.string.ocr_text_retry);
        }
    }

    private void requestOCRFacefromServer() {
        // restartLoader, not initLoader, makes every call start a new load, including the retry
        // from the failure view.
        getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BDriverWrapper>() {
            @Override
            public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
                return new OCRFaceLoader(mActivity, mOCRSignResponse.order_no, mOCRSignResponse.open_api_nonce);
            }
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data, boolean isSameData) {
                updateResultView(true);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error, boolean isSameError) {
                // The error is treated as a network error. Only the server error type
                // "GET_TENCENT_CLOUD_SYNC_RESULT_FAIL" shows the failure view. Any other error
                // shows the loading failure state, and its retry resets the view and sends the
                // same request again.
                if (((NetManager.NetError) error).serverError != null
                        && "GET_TENCENT_CLOUD_SYNC_RESULT_FAIL".equals(((NetManager.NetError) error).serverError.type)) {
                    updateResultView(false);
                } else {
                    mLoadingView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.reset();
                            requestOCRFacefromServer();
                        }
                    });
                }
            }
        });
    }

    // Requests the sign status and opens the audit failed or audit success page accordingly
    private void requestGetSinStatus() {
        // The button shows its in-progress state until the load succeeds or fails.
        changeButtonStatus(mBtnOption, Const.NetworkProcessStatus.REQUESTING);
        getLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<BDriverWrapper>() {
            @Override
            public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
                return new GetSinStatusLoader(mActivity, mOCRSignResponse.order_no);
            }
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data, boolean isSameData) {
                // The returned driver is stored as the current driver before the attribute is
                // read, so the page opened next sees the updated record.
                StoreDataManager.getInstance().setCurrentDriver(data.driver);
                String sinValue = data.driver.getAttrValue("gboss_is_sin");
                // Only the exact string "true" leads to the audit failed page. Any other value,
                // including a missing attribute, leads to the audit success page.
                if ("true".equals(sinValue)) {
                    changeButtonStatus(mBtnOption, Const.NetworkProcessStatus.FAILURE);
                    startFragment(AuditFailedFragment.class);
                } else {
                    changeButtonStatus(mBtnOption, Const.NetworkProcessStatus.SUCCESS);
                    startFragment(AuditSuccessFragment.class);
                }

                // Finishes the host activity after opening the result page.
                mActivity.finish();
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error, boolean isSameError) {
                changeButtonStatus(mBtnOption, Const.NetworkProcessStatus.FAILURE);
                // On failure the button returns to its failure state, and the error's string form
                // is shown.
                ToastManager.showShort(mActivity, error.toString());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The widget references are dropped before the base teardown.
        ivResult = null;
        tvResultTips = null;
        mBtnOption = null;
        super.onDestroyView();
    }

    /**
     * Neither back hook calls the base implementation. onBackPressed returns true without doing
     * anything else.
     */
    @Override
    public void onBackBtnPressed() {
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
