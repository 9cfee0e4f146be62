/*
 * Drives one screen that serves user registration, password reset and SMS quick login, with the
 * flow picked by the LoginType passed in the fragment arguments under "REGISTRATION_SIGN_TYPE". A
 * loader (id 0) asks for an SMS verification code while the resend button counts down. The sign-up
 * button checks the input locally, then sends a registration or token request through NetManager.
 * A RegistrationCallback stores the returned token and driver. After a plain registration, it
 * fetches an OCR sign through a second loader (id 1) and starts card OCR, retrying until that
 * succeeds. Dialogs are kept in fields, built lazily and released in onDestroyView, and pending
 * network requests tagged with the class name are cancelled in onDestroy.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.json.wrapper.BRegAndResetWrapper;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.loader.OCRGetSignLoader;
import com.solrodor.racingcourier.loader.RequestMessageLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OCRManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.ResendButton;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import java.io.Serializable;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.dialog.DialogManager;

public class RegistrationFragment extends BaseFragment {
    /**
     * The class name of this tag is passed to every NetManager request made here and to
     * cancelAllRequests in onDestroy, so all of this fragment's requests form one cancellable
     * group.
     */
    public static final Class<RegistrationFragment> LOG_TAG = RegistrationFragment.class;

    private EditText mEtUsername = null;
    private EditText mEtVeriCode = null;
    private EditText mEtInvitedCode = null;
    private ResendButton mBtnSendVeriCode = null;
    private CircularProgressButton mBtnSignUp = null;
    private CheckBox mCbTerm = null;

    /**
     * Both protocol dialogs are built on first use and kept, so the WebView page loads only once
     * for each view; onDestroyView sets them back to null.
     */
    private Dialog mTcProtocolDialog;
    private Dialog mLsProtocolDialog;
    private Dialog mProgressDialog;
    private Dialog mRetryGetSignDialog;
    private static final int PROTOCOL_TYPE_TONGCHENG = 0;
    private static final int PROTOCOL_TYPE_LABOR_SERVICE = 1;

    @Override
    @SuppressLint({"InflateParams", "HandlerLeak"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setShowActionBarBackBtn(true);
        setShowActionBar(false);
        // This needs the arguments to hold a non-null LoginType, because switching on a null enum
        // throws NullPointerException.
        initializeActionBarTitle();

        View contentView = inflater.inflate(R.layout.fragment_register, null);

        initializeControls(contentView);

        return contentView;
    }

    @Override
    public boolean setActionBarTitle(int resId) {
        return super.setActionBarTitle(resId);
    }

    protected void initializeActionBarTitle() {
        // Registration keeps the layout's default title; only reset and quick login set their own.
        LoginType signType = (LoginType) getArguments().getSerializable("REGISTRATION_SIGN_TYPE");

        switch (signType) {
            case SIGN_TYPE_PWD_RESET:
                setActionBarTitle(R.string.title_resetpwd);
                break;
            case SIGN_TYPE_USER_REG:
                break;
            case SIGN_TYPE_QUICKLY_LOGIN:
                setActionBarTitle(R.string.title_phonenum_signin);
                break;
        }
    }

    protected void initializeControls(View contentView) {
        // This is final because the click listeners and the loader callback below capture it.
        final LoginType signType = (LoginType) getArguments().getSerializable("REGISTRATION_SIGN_TYPE");

        mEtUsername = (EditText) contentView.findViewById(R.id.et_reg_username);
        mEtVeriCode = (EditText) contentView.findViewById(R.id.et_signin_vericode);
        mEtInvitedCode = (EditText) contentView.findViewById(R.id.et_signin_invited_code);

        mBtnSendVeriCode = (ResendButton) contentView.findViewById(R.id.btn_get_vericode);
        // Before any request goes out, the username must be non-empty and must pass the
        // mobile-number check, or the user sees a snackbar and focus moves to the username field.
        mBtnSendVeriCode.removeBackground();
        mBtnSendVeriCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String username = mEtUsername.getText().toString();

                if (TextUtils.isEmpty(username)) {
                    Utilities.showMessageSnackBar(getSnackbarParent(),
                            R.string.error_message_no_username, Const.SnackbarMessageType.ERROR);
                    requestFocus(mEtUsername);
                } else {
                    //先检验用户名正不正规
                    if (!Utilities.isMobileNumber(username)) {
                        Utilities.showMessageSnackBar(getSnackbarParent(),
                                R.string.text_mobile_error_notify, Const.SnackbarMessageType.ERROR);
                        requestFocus(mEtUsername);
                    } else {
                        //本地先启动倒计时
                        mBtnSendVeriCode.startCountDown();
                        //请求验证码短信息
                        getLoaderManager().restartLoader(0, null,
                                new BaseLoaderCallbacks<BSmsMessageWrapper>() {
                            @Override
                            public Loader<LoaderResult<BSmsMessageWrapper>> onCreateLoader(int id, Bundle args) {
                                return new RequestMessageLoader(mActivity, username, signType);
                            }

                            // Success does nothing here; the countdown keeps running until it ends
                            // by itself.
                            @Override
                            protected void onLoadSuccess(Loader<LoaderResult<BSmsMessageWrapper>> loader, BSmsMessageWrapper data, boolean isPagingLoad) {

                            }

                            @Override
                            protected void onLoadFailure(Loader<LoaderResult<BSmsMessageWrapper>> loader, Exception error, boolean isPagingLoad) {
                                //重置状态
                                mBtnSendVeriCode.endCountDown();

                                Utilities.showMessageSnackBar(getSnackbarParent(),
                                        error.toString(), Const.SnackbarMessageType.ERROR);
                            }
                        });
                    }
                }
            }
        });

        mCbTerm = (CheckBox) contentView.findViewById(R.id.register_protocol);
        SpannableString ssTcProtocol = new SpannableString(getString(R.string.text_tongcheng_protocol));
        // Only the last 10 characters of the first protocol text become a blue, non-underlined
        // link that opens the first protocol dialog, so that string must be at least 10 characters
        // long. For example, a 30-character string gets the span [20, 30).
        ssTcProtocol.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(color(R.color.color_online_blue));
            }

            @Override
            public void onClick(View widget) {
                showTcProtocolDialog();
            }
        }, ssTcProtocol.length() - 10, ssTcProtocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ssLaborServiceProtocol = new SpannableString(getString(R.string.text_labor_service_protocol));
        // Same as above, but only the last 8 characters become the link, and it opens the
        // labor-service protocol dialog.
        ssLaborServiceProtocol.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(color(R.color.color_online_blue));
            }

            @Override
            public void onClick(View widget) {
                showLsProtocolDialog();
            }
        }, ssLaborServiceProtocol.length() - 8, ssLaborServiceProtocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both spanned strings are joined into the checkbox label. LinkMovementMethod is needed
        // for a ClickableSpan to receive taps, and a highlight color of 0 (transparent) hides the
        // tap highlight on the link.
        mCbTerm.setText(TextUtils.concat(ssTcProtocol, ssLaborServiceProtocol));
        mCbTerm.setHighlightColor(0);
        mCbTerm.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvJumpToSignin = (TextView) contentView.findViewById(R.id.tv_reg_jumpto_signin);
        tvJumpToSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in screen is started before the host activity finishes, so the user
                // lands there instead of returning to this screen.
                startFragment(SignInFragment.class);
                mActivity.finish();
            }
        });

        mBtnSignUp = (CircularProgressButton) contentView.findViewById(R.id.btn_signup);
        mBtnSignUp.setIndeterminateProgressMode(true);
        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = mEtUsername.getText().toString();
                final String veriCode = mEtVeriCode.getText().toString();
                final String invitedCode = mEtInvitedCode.getText().toString();

                // 本地数据检验
                if (checkInputData(username, veriCode, invitedCode)) {
                    // The sign-up form has no password field, so pwd is always null here.
                    startRegistrationRequest(signType, username, null, veriCode, invitedCode);
                }
            }
        });
    }

    /**
     * The button goes to REQUESTING first; RegistrationCallback later sets it to SUCCESS or
     * FAILURE. Reset and registration call the same endpoint and differ only in the boolean flag
     * (true for reset). Quick login instead asks for a token with the SMS grant type, the stored
     * device UUID, the phone number and the code.
     */
    private void startRegistrationRequest(LoginType signType, String username, String pwd, String veriCode, String invitationCode) {
        changeButtonStatus(mBtnSignUp, Const.NetworkProcessStatus.REQUESTING);

        switch (signType) {
            case SIGN_TYPE_PWD_RESET:
                NetManager.getInstance().makeRegistrationRequest(mActivity, LOG_TAG.getName(),
                        username, pwd, true, veriCode,
                        invitationCode, new RegistrationCallback<>(signType));
                break;
            case SIGN_TYPE_USER_REG:
                NetManager.getInstance().makeRegistrationRequest(mActivity, LOG_TAG.getName(),
                        username, pwd, false, veriCode,
                        invitationCode, new RegistrationCallback<>(signType));
                break;
            case SIGN_TYPE_QUICKLY_LOGIN:
                NetManager.getInstance().makeTokenRequest(mActivity, LOG_TAG.getName(),
                        OToken.GrantType.SMS, SPManager.getInstance().getDeviceUUID(),
                        null, null, username, veriCode, null,
                        new RegistrationCallback<>(signType));
                break;
        }
    }

    /**
     * Checks run in a fixed order: both fields non-empty, mobile format, captcha format, invite
     * code, then the terms checkbox. The first failure shows its own snackbar, moves focus to the
     * matching field and returns false. The method returns true only when every check passes.
     */
    private boolean checkInputData(String username, String veriCode, String inviteCode) {
        boolean checkOut = false;

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(veriCode)) {
            Utilities.showMessageSnackBar(getSnackbarParent(),
                    R.string.error_message_no_username_password_vericode, Const.SnackbarMessageType.ERROR);
            requestFocus(mEtUsername);
        } else {
            //先检验用户名正不正规
            if (!Utilities.isMobileNumber(username)) {
                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.text_mobile_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mEtUsername);
            } else if (!Utilities.checkCaptcha(veriCode)) {
                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.text_vericode_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mEtVeriCode);
            } else if (!Utilities.checkInviteCode(inviteCode)) {
                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.text_invitecode_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mEtInvitedCode);
            } else if (!mCbTerm.isChecked()) {
                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.text_term_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mCbTerm);
            } else {
                checkOut = true;
            }
        }

        return checkOut;
    }

    /**
     * Runs only after a successful plain registration. A single progress dialog is reused across
     * retries and dismissed on both outcomes before moving on.
     */
    private void requestOCRSign() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(mActivity, -1,
                    R.string.text_progressing, null, null, false, false);
        }
        mProgressDialog.show();

        getLoaderManager().restartLoader(1, null,
                new BaseLoaderCallbacks<OCRSignResponse>() {
                    @Override
                    public Loader<LoaderResult<OCRSignResponse>> onCreateLoader(int id, Bundle args) {
                        return new OCRGetSignLoader(mActivity);
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<OCRSignResponse>> loader, OCRSignResponse data, boolean isPagingLoad) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        // Card OCR success closes the whole activity; OCR failure, like a failed
                        // sign load, leads to the retry dialog.
                        OCRManager.getInstance().startCardOCR(mActivity, data, new OCRManager.OCRLoginListener() {
                            @Override
                            public void onSuccess() {
                                mActivity.finish();
                            }

                            @Override
                            public void onFailed(String msg) {
                                showRetryDialog();
                            }
                        });
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<OCRSignResponse>> loader, Exception error, boolean isPagingLoad) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        showRetryDialog();
                    }
                });
    }

    /**
     * The dialog is built once with a single OK button whose handler dismisses it and calls
     * requestOCRSign again. This loops sign loading and OCR until the OCR reports success.
     */
    private void showRetryDialog() {
        if (mRetryGetSignDialog == null) {
            mRetryGetSignDialog = DialogManager.showAlertDialog(mActivity, -1, R.string.ocr_get_sign_error,
                    new int[]{R.string.ok}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRetryGetSignDialog.dismiss();
                            requestOCRSign();
                        }
                    }, false, false);
        }
        mRetryGetSignDialog.show();
    }

    /**
     * LoginType:
     * 0: 用户注册
     * 1: 用户重置密码(通过手机号)
     * 2: 免密码登录(通过手机号)
     */
    public enum LoginType implements Serializable {
        SIGN_TYPE_USER_REG,
        SIGN_TYPE_PWD_RESET,
        SIGN_TYPE_QUICKLY_LOGIN;
    }

    /**
     * This is a non-static inner class, so it reaches the fragment's button, snackbar parent and
     * activity directly; one instance is made for each request, carrying the flow that started it.
     */
    public class RegistrationCallback<T> extends NetManager.OnNetCallback<T> {

        private LoginType mSignType;

        /**
         * A null sign type is rejected at construction, so the switch in onSuccess never sees
         * null.
         */
        public RegistrationCallback(LoginType signType) {
            if (signType == null) {
                throw new NullPointerException();
            } else {
                mSignType = signType;
            }
        }

        @Override
        public void onRequest() {
        }

        @Override
        public void onSuccess(T result) {
            // The result's runtime type decides which fields hold the token. A BRegAndResetWrapper
            // has the token directly. A BLoginInfoWrapper has it under device. Any other type, or
            // a missing token or driver, counts as a failure.
            boolean failure = false;

            if (result instanceof BRegAndResetWrapper) {
                BRegAndResetWrapper rts = (BRegAndResetWrapper) result;
                if (rts.token == null || rts.driver == null) {
                    failure = true;
                } else {
                    //持久存储token及个人信息
                    SPManager.getInstance().setAccessToken(rts.token);
                    StoreDataManager.getInstance().setCurrentDriver(rts.driver);
                }
            } else if (result instanceof BLoginInfoWrapper) {
                BLoginInfoWrapper rts = (BLoginInfoWrapper) result;
                if (rts.device == null || rts.device.token == null || rts.driver == null) {
                    failure = true;
                } else {
                    //持久存储token及个人信息
                    SPManager.getInstance().setAccessToken(rts.device.token);
                    StoreDataManager.getInstance().setCurrentDriver(rts.driver);
                }
            } else {
                failure = true;
            }

            if (failure) {
                changeButtonStatus(mBtnSignUp, Const.NetworkProcessStatus.FAILURE);

                Utilities.showMessageSnackBar(getSnackbarParent(),
                        R.string.error_servercontent_incomplete, Const.SnackbarMessageType.ERROR);
            } else {
                changeButtonStatus(mBtnSignUp, Const.NetworkProcessStatus.SUCCESS);

                // Registration continues to OCR identity capture. Reset and quick login restart
                // the app with the stored token and close this activity.
                switch (mSignType) {
                    case SIGN_TYPE_USER_REG:
                        requestOCRSign();
                        break;
                    case SIGN_TYPE_PWD_RESET:
                    case SIGN_TYPE_QUICKLY_LOGIN:
                        Utilities.restartApp(mActivity, false);
                        mActivity.finish();
                        break;
                }
            }
        }

        @Override
        public void onFail(NetManager.NetError error) {
            // Network failure resets the button to FAILURE and shows the error's text so the user
            // can try again.
            changeButtonStatus(mBtnSignUp, Const.NetworkProcessStatus.FAILURE);

            Utilities.showMessageSnackBar(getSnackbarParent(),
                    error.toString(), Const.SnackbarMessageType.ERROR);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The protocol dialogs are only dropped, not dismissed; clearing them makes the next view
        // build fresh ones that are tied to its own inflater.
        mTcProtocolDialog = null;
        mLsProtocolDialog = null;

        // The countdown is stopped before the button reference is cleared, so it no longer acts on
        // a detached view.
        mBtnSendVeriCode.endCountDown();
        mBtnSendVeriCode = null;

        // The progress and retry dialogs are dismissed and cleared, so requestOCRSign and
        // showRetryDialog rebuild them if they run again later.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        if (mRetryGetSignDialog != null) {
            mRetryGetSignDialog.dismiss();
        }
        mRetryGetSignDialog = null;
    }

    @Override
    public boolean onBackPressed() {
        // Back always opens the sign-in screen first, then lets the base class decide how the
        // press is handled.
        startFragment(SignInFragment.class);
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling by tag stops every outstanding registration or token request, so no
        // RegistrationCallback acts on a destroyed fragment.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }

    /**
     * Views are made focusable, including in touch mode, before requestFocus, because a view that
     * cannot take focus ignores the request; this lets the checkbox be focused too.
     */
    private void requestFocus(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    /**
     * The view, the WebView load and the dialog are created only on the first call. The isShowing
     * check keeps repeated link taps from showing the same dialog again.
     */
    private void showTcProtocolDialog() {
        if (mTcProtocolDialog == null) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_registration_protocol, null);
            WebView protocol = (WebView) view.findViewById(R.id.protocol);
            String url = "http://onboarding.example/Driver/Protocol";
            protocol.loadUrl(url);//这里也可以使用 WebViewClient，进行分析处理
            mTcProtocolDialog = DialogManager.showViewDialog(getActivity(), R.string.title_registration_protocol,
                    view, new int[]{R.string.text_already_read}, null, false, false);
        }
        if (!mTcProtocolDialog.isShowing()) {
            mTcProtocolDialog.show();
        }
    }

    /**
     * Works like the first protocol dialog, but loads the labor-service page and keeps its own
     * dialog field.
     */
    private void showLsProtocolDialog() {
        if (mLsProtocolDialog == null) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_registration_protocol, null);
            WebView protocol = (WebView) view.findViewById(R.id.protocol);
            String url = "http://onboarding.example/Driver/LaborServiceProtocol";
            protocol.loadUrl(url);//这里也可以使用 WebViewClient，进行分析处理
            mLsProtocolDialog = DialogManager.showViewDialog(getActivity(), R.string.title_registration_protocol,
                    view, new int[]{R.string.text_already_read}, null, false, false);
        }
        if (!mLsProtocolDialog.isShowing()) {
            mLsProtocolDialog.show();
        }
    }
}
