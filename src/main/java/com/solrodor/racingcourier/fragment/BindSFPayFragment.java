/*
 * Collects a mobile number, name, ID-card number and six-digit SMS code, requests the code, and
 * then submits the binding through loaders. The resend button validates only the mobile number and
 * starts GetSFPayCaptchaLoader. The commit button validates all four fields and starts
 * BindSFPayLoader; completing the code input also clicks it. Both requests use loader id 0. On
 * success the stored current driver is replaced, the result fragment opens with the entry action,
 * and the hosting activity finishes. Back presses go through a confirmation dialog, except while
 * the commit button's progress equals 50.
 */
package com.solrodor.racingcourier.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BBindSFPayWrapper;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.loader.BindSFPayLoader;
import com.solrodor.racingcourier.loader.GetSFPayCaptchaLoader;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.CodeEditText;
import com.solrodor.racingcourier.view.ResendButton;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.dialog.DialogManager;

/**
 * 绑定顺丰E宝的fragment</br>
 * <ul>
 * <li>显示顺丰E宝登录界面</li>
 * <li>根据手机号获取验证码</li>
 * <li>绑定顺丰E宝账号</li>
 * </ul>
 */
public class BindSFPayFragment extends BaseFragment {

    /**
     * Holds the Class object itself rather than a string tag.
     */
    public static final Class<BindSFPayFragment> LOG_TAG = BindSFPayFragment.class;

    /**
     * Argument key whose value should be one of the three ACTION_FROM_* constants below. It is
     * forwarded unchanged to the result fragment.
     */
    public static final String ACTION_FROM = "ACTION_FROM";
    /** 从司机注册进来 */
    public static final String ACTION_FROM_REGISTER = "ACTION_FROM_REGISTER";
    /** 从绑定E宝账号进来 */
    public static final String ACTION_FROM_BIND_PAY_ACCOUNT = "ACTION_FROM_BIND_PAY_ACCOUNT";
    /** 解绑再绑定 */
    public static final String ACTION_FROM_UNBIND = "ACTION_FROM_UNBIND";

    /** 从哪儿进到这个界面的 */
    private String currentFromAction;

    /**
     * Shows request state through changeButtonStatus. close() also reads its progress value to
     * decide whether back is allowed.
     */
    private CircularProgressButton mBtnCommit;
    private ResendButton mBtnResend;

    private EditText mEtSFPayAccount;
    private EditText mEtSFPayName;
    private EditText mEtSFPayCertNo;
    private CodeEditText mCodeEditText;

    /**
     * Built on the first close() and reused afterwards, so repeated back presses never create a
     * second dialog.
     */
    private Dialog mCancelNotifyDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.title_bind_sfpay);
        View contentView = inflater.inflate(R.layout.fragment_bind_sfpay, null);

        // getArguments() must be non-null here or this throws. A missing key falls back to the
        // bind-account path.
        currentFromAction = getArguments().getString(ACTION_FROM, ACTION_FROM_BIND_PAY_ACCOUNT);

        mEtSFPayAccount = (EditText) contentView.findViewById(R.id.et_sfpay_account);
        mBtnResend = (ResendButton) contentView.findViewById(R.id.btn_resend);
        mCodeEditText = (CodeEditText) contentView.findViewById(R.id.et_smsvericode);
        mBtnCommit = (CircularProgressButton) contentView.findViewById(R.id.btn_commit);
        mBtnCommit.setIndeterminateProgressMode(true);
        mEtSFPayName = (EditText) contentView.findViewById(R.id.bind_name);
        mEtSFPayCertNo = (EditText) contentView.findViewById(R.id.bind_cert_no);

        ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
        // 如果不是从解绑进来的，那么就要在个人信息中获取姓名和身份证号
        if (!ACTION_FROM_UNBIND.equals(currentFromAction) && oDriver != null) {
            String driverName = oDriver.getAttrValue("name");
            if (!TextUtils.isEmpty(driverName)) {
                mEtSFPayName.setText(driverName);
                // Puts the caret after the prefilled name so typing appends to it.
                mEtSFPayName.setSelection(driverName.length());
            }

            mEtSFPayCertNo.setText(oDriver.getAttrValue("idcard"));
        }

        showKeyboard();

        mBtnResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requesting a code checks only the mobile number. Name and ID-card are not
                // validated until commit.
                String mobileNum = mEtSFPayAccount.getText().toString();
                if (checkMobile(mobileNum)) {
                    requestBindSFPayCaptcha(mobileNum);
                }
            }
        });

        mBtnCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String mobileNum = mEtSFPayAccount.getText().toString();
                String SFPayName = mEtSFPayName.getText().toString();
                String SFPayCertNo = mEtSFPayCertNo.getText().toString();
                String smsVeriCode = mCodeEditText.getCodes();
                // Passing false makes checkInputData also require a six-digit SMS code.
                if (checkInputData(mobileNum, SFPayName, SFPayCertNo, smsVeriCode, false)) {
                    requestBindSFPay(mobileNum, SFPayName, SFPayCertNo, smsVeriCode);
                }
            }
        });

        mCodeEditText.setInputCallBack(new CodeEditText.InputCallBack() {

            @Override
            public void onInputFinish(String result) {
                hideKeyboard(mCodeEditText.getWindowToken());
                // Submitting this way still runs the full validation in the commit listener.
                mBtnCommit.performClick();
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Drops view references so the fragment does not hold the destroyed view hierarchy.
        mEtSFPayAccount = null;
        mBtnResend = null;
        mCodeEditText = null;
        mBtnCommit = null;
        super.onDestroyView();
    }

    /**
     * 检查手机号
     * 
     * @param mobileNum 手机号
     * @return True为有效，否则无效
     */
    private boolean checkMobile(String mobileNum) {
        // On failure, shows an error snackbar and moves focus to the mobile field before returning
        // false.
        boolean checkResult = true;
        // 检查手机号的有效性
        if (!Utilities.isMobileNumber(mobileNum)) {
            Utilities.showMessageSnackBar(getSnackbarParent(),
                    R.string.text_mobile_error_notify, Const.SnackbarMessageType.ERROR);
            checkResult = false;
            requestFocus(mEtSFPayAccount);
        }
        return checkResult;
    }

    /**
     * 检查绑定E宝账号的输入信息
     * 
     * @param mobileNum 手机号
     * @param SFPayName 姓名
     * @param SFPayCertNo 身份证号
     * @param smsVeriCode 验证码
     * @param isGetCaptcha 是否是获取验证码
     * @return True为有效，否则无效
     */
    private boolean checkInputData(String mobileNum, String SFPayName, String SFPayCertNo,
            String smsVeriCode, boolean isGetCaptcha) {
        // Checks run in the order name, ID card, mobile, code, and only the first failure reports.
        // For example, an empty name plus a bad mobile shows only the name error and focuses the
        // name field.
        boolean checkResult = true;
        if (TextUtils.isEmpty(SFPayName)) {
            checkResult = false;
            // 姓名错误
            Utilities.showMessageSnackBar(getSnackbarParent(),
                    R.string.text_name_error_notify, Const.SnackbarMessageType.ERROR);
            requestFocus(mEtSFPayName);
        } else if (!Utilities.checkIdCard(SFPayCertNo)) {
            checkResult = false;
            // 身份证号码错误
            Utilities.showMessageSnackBar(getSnackbarParent(),
                    R.string.text_cert_no_error_notify, Const.SnackbarMessageType.ERROR);
            requestFocus(mEtSFPayCertNo);
        } else if (!checkMobile(mobileNum)) {
            checkResult = false;
        } else if (!isGetCaptcha) {
            // The anchors make find() match exactly six digits. "123456" passes, while "12345" and
            // "12a456" fail.
            Pattern pattern = Pattern.compile("^\\d{6}$");
            Matcher matcher = pattern.matcher(smsVeriCode);
            if (!matcher.find()) {
                checkResult = false;
                // 验证码错误
                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.text_vericode_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mCodeEditText);
            }
        }
        return checkResult;
    }

    /**
     * Forces the view focusable first so requestFocus can succeed on views that are not focusable
     * by default. A null view is ignored.
     */
    private void requestFocus(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    /**
     * 请求绑定E宝验证码
     * 
     * @param mobileNum 手机号
     */
    private void requestBindSFPayCaptcha(final String mobileNum) {
        LoaderManager loaderManager = getLoaderManager();
        // Uses the same id 0 as requestBindSFPay, so each restartLoader replaces whatever loader
        // of either kind is registered under it.
        final int loaderId = 0;
        loaderManager.restartLoader(loaderId, null, new BaseLoaderCallbacks<BSmsMessageWrapper>() {

            @Override
            public Loader<LoaderResult<BSmsMessageWrapper>> onCreateLoader(int id, Bundle args) {
                // The countdown starts when the loader is created, before any response arrives.
                mBtnResend.startCountDown();
                // 请求验证码
                return new GetSFPayCaptchaLoader(mActivity, mobileNum);
            }

            // Success changes nothing, so the countdown keeps running until it ends on its own.
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BSmsMessageWrapper>> loader,
                    BSmsMessageWrapper data, boolean isNullData) {
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BSmsMessageWrapper>> loader,
                    Exception exception, boolean isNullData) {
                // Ending the countdown on failure lets the user request a new code at once.
                mBtnResend.endCountDown();
                // Shows exception.toString(), which includes the exception class name as well as
                // its message.
                Utilities.showMessageSnackBar(getSnackbarParent(), exception.toString(),
                        Const.SnackbarMessageType.ERROR);
            }
        });
    }

    /**
     * 请求绑定E宝
     */
    private void requestBindSFPay(final String mobileNum, final String SFPayName,
            final String SFPayCertNo, final String smsVeriCode) {
        LoaderManager loaderManager = getLoaderManager();
        final int loaderId = 0;
        loaderManager.restartLoader(loaderId, null, new BaseLoaderCallbacks<BBindSFPayWrapper>() {
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BBindSFPayWrapper>> loader,
                    BBindSFPayWrapper data, boolean isNullData) {
                // Restores the button and both disabled inputs before leaving for the result
                // screen.
                changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.SUCCESS);
                mEtSFPayAccount.setEnabled(true);
                mCodeEditText.setEnabled(true);
                // Replaces the cached driver with the one returned by the bind response.
                StoreDataManager.getInstance().setCurrentDriver(data.driver);
                Bundle args = new Bundle();
                args.putString(ACTION_FROM, currentFromAction);
                args.putString(BindSFPayResultFragment.RESULT_ACTION,
                        BindSFPayResultFragment.RESULT_ACTION_SUC);
                startFragment(BindSFPayResultFragment.class, args);
                // Finishing after startFragment leaves only the result screen. Back from there
                // cannot return to this form.
                mActivity.finish();
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BBindSFPayWrapper>> loader,
                    Exception exception, boolean isNullData) {
                // Failure re-enables the mobile and code fields so the user can correct them and
                // resubmit.
                changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.FAILURE);
                mEtSFPayAccount.setEnabled(true);
                mCodeEditText.setEnabled(true);
                Utilities.showMessageSnackBar(getSnackbarParent(), exception.toString(),
                        Const.SnackbarMessageType.ERROR);
            }

            @Override
            public Loader<LoaderResult<BBindSFPayWrapper>> onCreateLoader(int id, Bundle args) {
                // Runs when the request is created: marks the button as requesting and locks the
                // mobile and code fields. Name and ID fields stay editable.
                changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.REQUESTING);
                mEtSFPayAccount.setEnabled(false);
                mCodeEditText.setEnabled(false);
                return new BindSFPayLoader(mActivity, mobileNum, SFPayName, "SFZ", SFPayCertNo,
                        smsVeriCode);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the press is consumed and only the dialog's confirm button
        // closes the screen.
        close();
        return true;
    }

    @Override
    public void onBackBtnPressed() {
        close();
    }

    /**
     * 请求未进行时显示取消的提示
     */
    private void close() {
        // While progress equals 50 the press is ignored. Any other value asks for confirmation.
        if (mBtnCommit.getProgress() != 50) {
            showCancelNotifyDialog();
        }
    }

    /**
     * 显示取消的提示
     */
    private void showCancelNotifyDialog() {
        // Builds the dialog on first use. Later calls only re-show it when it is hidden, so
        // dialogs never stack.
        if (mCancelNotifyDialog == null) {
            mCancelNotifyDialog = DialogManager.showAlertDialog(
                    getActivity(),
                    R.string.generic_dialog_title,
                    R.string.text_bind_cancel_hint,
                    new int[] { R.string.generic_dialog_confirm, R.string.generic_dialog_cancel },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirm closes the screen, and when entered from registration it
                            // also restarts the app. Cancel only dismisses the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (currentFromAction.equals(ACTION_FROM_REGISTER)) {
                                    Utilities.restartApp(mActivity, false);
                                }
                                mActivity.finish();
                            }
                        }
                    }, false, false);
        } else if (!mCancelNotifyDialog.isShowing()) {
            mCancelNotifyDialog.show();
        }
    }
}
