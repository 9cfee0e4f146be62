/*
 * Signs a courier in with a phone number and password. A tap on the sign-in button, or IME Done in
 * the password field, reads both fields and checks them locally. It then sends a password-grant
 * token request tagged with this class's name. mLoginCallback moves the CircularProgressButton
 * through the requesting, success and failure states. On a complete response it stores the token
 * and the driver, restarts the app and finishes the activity. The other controls open
 * RegistrationFragment in registration or password-reset mode, or finish the activity. A touch
 * listener on the root counts touches in a corner square to open an environment-switch dialog, and
 * onDestroy cancels any request under the same tag.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.SwitchEnvUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.SwitchEnvDialog;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.util.LogManager;

public class PasswordSignInFragment extends BaseFragment {
    /**
     * Its name is the tag both for sending the token request and for cancelling it in onDestroy.
     */
    public static final Class<PasswordSignInFragment> LOG_TAG = PasswordSignInFragment.class;

    /**
     * A square at the top-left of the root view, whose side comes from R.dimen.hit_rect.
     */
    private Rect mHitRect;

    private EditText mEtUsername = null;
    private EditText mEtPassword = null;
    /**
     * Copies of the field text, taken on each sign-in click; validation and the request use these,
     * not the live fields.
     */
    private String mUsername = null;
    private String mPassword = null;

    private CircularProgressButton mBtnSignin = null;
    private TextView mTvJumpToReg = null;
    private Button mBtnJumpToForgetPwd = null;
    private ImageButton mBtnVericodeLogin = null;

    /**
     * Set only on the username field.
     */
    private View.OnFocusChangeListener mShowIMEListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showKeyboard();
            }
        }
    };

    /**
     * Returns true for every action, so the event counts as handled, but only IME_ACTION_DONE
     * leads to a sign-in.
     */
    private TextView.OnEditorActionListener mIMESignInActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            handleEditorAction(actionId);
            return true;
        }
    };

    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUsername = mEtUsername.getText().toString();
            mPassword = mEtPassword.getText().toString();
            // Invalid input shows a snackbar from isUserInfoValid and sends no request.
            if (isUserInfoValid()) {
                hideKeyboard(mEtPassword.getWindowToken());
                // The device UUID from SPManager is sent along with the credentials, and the
                // request is tagged so onDestroy can cancel it.
                NetManager.getInstance()
                          .makeTokenRequest(mActivity, LOG_TAG.getName(),
                                  OToken.GrantType.PASSWORD,
                                  SPManager.getInstance().getDeviceUUID(),
                                  mUsername, mPassword, null, null, null,
                                  mLoginCallback);
            }
        }
    };

    private NetManager.OnNetCallback<BLoginInfoWrapper> mLoginCallback = new NetManager.OnNetCallback<BLoginInfoWrapper>() {
        @Override
        public void onSuccess(BLoginInfoWrapper result) {
            // All four parts must be present; if any is missing, the response is treated as a
            // failure.
            if (result != null && result.device != null && result.device.token != null && result.driver != null) {

                //save user info.
                SPManager.getInstance().setAccessToken(result.device.token);
                // The token and driver are stored before restartApp runs.
                StoreDataManager.getInstance().setCurrentDriver(result.driver);

                //change button status.
                changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.SUCCESS);

                // restart app.
                Utilities.restartApp(mActivity, false);
                mActivity.finish();
            } else {
                // A response that carries merchant data but no complete driver login gets its own
                // message instead of the generic one.
                if (result != null && result.merchant != null) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_user_is_merchant,
                            Const.SnackbarMessageType.ERROR);
                } else {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_servercontent_incomplete,
                            Const.SnackbarMessageType.ERROR);
                }

                changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.FAILURE);
            }
        }

        @Override
        public void onRequest() {
            changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.REQUESTING);
        }

        @Override
        public void onFail(NetManager.NetError error) {
            // The error is logged with its throwable, then its toString() is shown to the user.
            LogManager.logE(PasswordSignInFragment.class, "sign in failed.", error);

            changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.FAILURE);
            Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);

        }
    };

    private View.OnClickListener mJumpToRegListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startPhoneNumberFragment(RegistrationFragment.LoginType.SIGN_TYPE_USER_REG);
        }
    };

    private View.OnClickListener mJumpToResetPwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startPhoneNumberFragment(RegistrationFragment.LoginType.SIGN_TYPE_PWD_RESET);
        }
    };

    private View.OnClickListener mJumpToSignInWithVeriCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only finishes the activity; no fragment is started here.
            mActivity.finish();
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setShowActionBar(false);

        View contentView = inflater.inflate(R.layout.fragment_password_signin, null);
        initializeControls(contentView);
        return contentView;
    }

    protected void initializeControls(View contentView) {
        mEtUsername = (EditText) contentView.findViewById(R.id.et_signin_username);
        mEtUsername.setOnFocusChangeListener(mShowIMEListener);

        mEtPassword = (EditText) contentView.findViewById(R.id.et_signin_password);
        mEtPassword.setOnEditorActionListener(mIMESignInActionListener);

        mBtnSignin = (CircularProgressButton) contentView.findViewById(R.id.btn_signin);
        // Indeterminate mode lets the button spin while it is in the requesting state.
        mBtnSignin.setIndeterminateProgressMode(true);
        mBtnSignin.setOnClickListener(mSignInListener);

        mTvJumpToReg = (TextView) contentView.findViewById(R.id.tv_signin_jumpto_reg);
        // The OR keeps the existing paint flags and adds underlining.
        mTvJumpToReg.getPaint().setFlags(mTvJumpToReg.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTvJumpToReg.setOnClickListener(mJumpToRegListener);

        mBtnJumpToForgetPwd = (Button) contentView.findViewById(R.id.btn_signin_jumpto_forgetpwd);
        mBtnJumpToForgetPwd.setOnClickListener(mJumpToResetPwdListener);

        mBtnVericodeLogin = (ImageButton) contentView.findViewById(R.id.btn_vericode_login);
        mBtnVericodeLogin.setOnClickListener(mJumpToSignInWithVeriCode);

        // seven quick taps in the top-left corner open the environment switch dialog
        int hitArea = getResources().getDimensionPixelOffset(R.dimen.hit_rect);
        mHitRect = new Rect(0, 0, hitArea, hitArea);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            // Null until the first touch, so the first event always starts the count from zero.
            private Long preTriggerTime;
            private int triggerCount = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = true;
                long curTime = System.currentTimeMillis();
                // More than 2000 ms since the last event resets the count; for example, events at
                // 0, 300 and 2500 ms leave the count at 1. The action type is not checked, so
                // every event passed to this listener counts.
                if (preTriggerTime == null || curTime - preTriggerTime > 2000) {
                    triggerCount = 0;
                }
                preTriggerTime = curTime;
                // Any event outside the square resets the count to zero.
                if (mHitRect.contains((int) event.getX(), (int) event.getY())) {
                    triggerCount++;
                } else {
                    triggerCount = 0;
                }
                // Returns true only on the event that opens the dialog; all other events return
                // false and are not consumed.
                if (triggerCount >= 7) {
                    triggerCount = 0;
                    // Debug mode is stored before the dialog is requested, whether or not a dialog
                    // comes back.
                    SPManager.getInstance().setDebugMode(true);
                    SwitchEnvDialog dialog = SwitchEnvUtils.showSwitchDialog(getActivity(), true);
                    // showSwitchDialog may return null, and the count has already been reset
                    // above.
                    if (dialog != null) {
                        dialog.setOnDismissListener(new SwitchEnvDialog.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                triggerCount = 0;
                            }
                        });
                    }
                } else {
                    ret = false;
                }
                return ret;
            }
        });
    }

    /**
     * The view is made focusable first, so requestFocus can succeed even on a view that was not
     * focusable before.
     */
    private void requestFocus(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    protected void showKeyboard() {
        super.showKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag as the token request, so a sign-in still pending when the fragment is
        // destroyed is cancelled.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }

    private void handleEditorAction(int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                mBtnSignin.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order: both fields non-empty, then the mobile-number format, then the
     * password rule. The first failure shows its message, and a format failure also focuses the
     * field at fault. Empty input shows one message and moves no focus.
     */
    private boolean isUserInfoValid() {
        boolean valid = false;
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
            if (!Utilities.isMobileNumber(mUsername)) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_mobile_error_notify,
                        Const.SnackbarMessageType.ERROR);
                requestFocus(mEtUsername);
            } else if (!Utilities.checkPassword(mPassword)) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_password_error_notify,
                        Const.SnackbarMessageType.ERROR);
                requestFocus(mEtPassword);
            } else {
                valid = true;
            }
        } else {
            Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_no_username_password,
                    Const.SnackbarMessageType.ERROR);
        }

        return valid;
    }

    /**
     * The sign type travels under "REGISTRATION_SIGN_TYPE"; the jump-to-register and jump-to-reset
     * listeners differ only in this value.
     */
    private void startPhoneNumberFragment(RegistrationFragment.LoginType signType) {
        Bundle args = new Bundle();
        args.putSerializable("REGISTRATION_SIGN_TYPE", signType);
        startFragment(RegistrationFragment.class, args);
    }
}
