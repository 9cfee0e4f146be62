/*
 * Sign-in screen for logging in with a mobile number and an SMS verification code. The get-code
 * button checks the number, starts its countdown and runs loader 0 to request an SMS. The sign-in
 * button, or the Done action on the code field, checks both fields and runs loader 1 to request a
 * token. A complete reply stores the token and driver and restarts the app. An SMS broadcast
 * receiver is registered while the controls are built and unregistered in onDestroy, and a refresh
 * of type "NOTIFY_RECEIVE_SMS" fills in the code. Seven quick touches in a small top-left square
 * turn on debug mode and open an environment switch dialog.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.loader.RequestMessageLoader;
import com.solrodor.racingcourier.loader.RequestTokenLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.receiver.SMSReceiver;
import com.solrodor.racingcourier.utility.SwitchEnvUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.ResendButton;
import com.solrodor.racingcourier.view.SwitchEnvDialog;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.util.LogManager;

public class SignInFragment extends BaseFragment {
    /**
     * The class serves as the log tag, and its name is the tag given to cancelAllRequests in
     * onDestroy.
     */
    public final static Class<SignInFragment> LOG_TAG = SignInFragment.class;

    private EditText mEtUsername = null;
    private EditText mEtVeriCode = null;

    /**
     * Snapshot of the username field taken on each sign-in click; isUserInfoValid and the token
     * loader read these members rather than the views.
     */
    private String mUsername = null;
    private String mVeriCode = null;
    private CircularProgressButton mBtnSignin = null;
    private TextView mTvJumpToReg = null;
    private ResendButton mBtnGetVericode = null;

    /**
     * Created and registered in initializeControls, then unregistered in onDestroy only when
     * non-null.
     */
    private SMSReceiver mSmsReceiver;

    /**
     * The layout is inflated with a null parent, which lint warns about; the annotation silences
     * that warning for this method.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setShowActionBar(false);

        View contentView = inflater.inflate(R.layout.fragment_signin, null);
        initializeControls(contentView);
        return contentView;
    }

    /**
     * Binds all views and listeners, sets up the hidden debug gesture and registers the SMS
     * receiver; onCreateView runs it once for each new view.
     */
    protected void initializeControls(View contentView) {
        mEtUsername = (EditText) contentView.findViewById(R.id.et_signin_username);
        mEtUsername.setOnFocusChangeListener(mShowIMEListener);

        mEtVeriCode = (EditText) contentView.findViewById(R.id.et_signin_vericode);
        mEtVeriCode.setOnEditorActionListener(mIMESignInActionListener);

        mBtnSignin = (CircularProgressButton) contentView.findViewById(R.id.btn_signin);
        mBtnSignin.setIndeterminateProgressMode(true);
        mBtnSignin.setOnClickListener(mSignInListener);

        mTvJumpToReg = (TextView) contentView.findViewById(R.id.tv_signin_jumpto_reg);
        mTvJumpToReg.setOnClickListener(mJumpToRegListener);

        mBtnGetVericode = (ResendButton) contentView.findViewById(R.id.btn_get_vericode);
        mBtnGetVericode.removeBackground();
        // An empty number, or one that Utilities.isMobileNumber rejects, shows its own error and
        // refocuses the field. Only a valid number starts the countdown and sends the request;
        // onLoadFailure ends the countdown again.
        mBtnGetVericode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = mEtUsername.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_no_username, Const.SnackbarMessageType.ERROR);
                    requestFocus(mEtUsername);
                } else {
                    if (!Utilities.isMobileNumber(username)) {
                        Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_mobile_error_notify, Const.SnackbarMessageType.ERROR);
                        requestFocus(mEtUsername);
                    } else {
                        mBtnGetVericode.startCountDown();
                        // restartLoader with id 0 drops any earlier loader that has the same id,
                        // so a repeated tap sends a fresh SMS request instead of reusing an old
                        // result.
                        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BSmsMessageWrapper>() {
                            @Override
                            public Loader<LoaderResult<BSmsMessageWrapper>> onCreateLoader(int id, Bundle param) {
                                return new RequestMessageLoader(mActivity, username, RegistrationFragment.LoginType.SIGN_TYPE_QUICKLY_LOGIN);
                            }

                            @Override
                            protected void onLoadFailure(Loader<LoaderResult<BSmsMessageWrapper>> loader, Exception exception, boolean loaderCanceled) {
                                mBtnGetVericode.endCountDown();
                                Utilities.showMessageSnackBar(getSnackbarParent(), exception.toString(), Const.SnackbarMessageType.ERROR);
                            }

                            @Override
                            protected void onLoadSuccess(Loader<LoaderResult<BSmsMessageWrapper>> loader, BSmsMessageWrapper result, boolean loaderCanceled) {

                            }
                        });
                    }
                }
            }
        });

        // A square of hit_rect pixels at the top-left corner; getX/getY are relative to
        // contentView, so the test uses the same coordinates.
        int minSize = getResources().getDimensionPixelOffset(R.dimen.hit_rect);
        mHitRect = new Rect(0, 0, minSize, minSize);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            // Null until the first event, and the check below treats null the same as a timeout.
            private Long preTriggerTime;
            private int triggerCount = 0;

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Every touch event counts, down, move and up alike. Events at most 2000 ms apart
                // keep the count, while a gap of 2001 ms resets it.
                long curTime = System.currentTimeMillis();
                // first trigger or trigger timeout, count should be reset
                // count will also reset after showing dialog, to prevent create dialog repeatedly
                if (null == preTriggerTime || curTime - preTriggerTime > 2000)
                    triggerCount = 0;
                preTriggerTime = curTime;

                // An event outside the square clears the count, so the seven hits must come one
                // after another. For example, seven events inside the square, each within 2 s of
                // the previous one, reach 7 and open the dialog.
                if (mHitRect.contains((int) ev.getX(), (int) ev.getY()))
                    ++triggerCount;
                else
                    triggerCount = 0;
                // Returning true consumes only the event that opened the dialog; every other event
                // returns false so normal touch handling still runs.
                if (triggerCount >= 7) {
                    triggerCount = 0;
                    SPManager.getInstance().setDebugMode(true);
                    SwitchEnvDialog dialog = SwitchEnvUtils.showSwitchDialog(getActivity(), true);
                    // showSwitchDialog may return null, and then no dismiss listener is attached.
                    if (null != dialog) {
                        dialog.setOnDismissListener(new SwitchEnvDialog.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                triggerCount = 0;
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });

        // 动态注册接收短信广播
        Utilities.requestReadSMSPermission(mActivity);
        mSmsReceiver = new SMSReceiver(1);
        IntentFilter intentFilter = new IntentFilter();
        // Integer.MAX_VALUE is the highest priority a filter can carry, placing this receiver
        // first when this action is delivered in order.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        mActivity.registerReceiver(mSmsReceiver, intentFilter);
    }

    /**
     * The view is made focusable in both modes first, because requestFocus does nothing on a view
     * that cannot take focus.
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
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown ends along with the view, and then the button reference is cleared.
        mBtnGetVericode.endCountDown();
        mBtnGetVericode = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mSmsReceiver) {
            mActivity.unregisterReceiver(mSmsReceiver);
        }
        // Cancels network requests tagged with this class name; this runs after the receiver has
        // been unregistered.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }

    private View.OnFocusChangeListener mShowIMEListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus opens the keyboard; losing focus leaves it as it is.
            if (hasFocus == true) {
                showKeyboard();
            }
        }
    };

    private TextView.OnEditorActionListener mIMESignInActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            handleEditorAction(actionId);
            // Returns true for every action id, so the event is marked as handled even when
            // handleEditorAction ignores it.
            return true;
        }
    };

    private void handleEditorAction(int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // Done on the code field goes through the sign-in button's listener, so validation
                // and loader 1 run exactly as they do for a tap.
                mBtnSignin.performClick();
                break;
            default:
                break;
        }
    }

    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field text is copied into members before validation because isUserInfoValid and
            // onCreateLoader read those members.
            mUsername = mEtUsername.getText().toString();
            mVeriCode = mEtVeriCode.getText().toString();
            if (isUserInfoValid()) {
                hideKeyboard(mEtVeriCode.getWindowToken());
                changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.REQUESTING);
                // Loader id 1 keeps the sign-in request apart from the SMS request on id 0, so
                // restarting one does not replace the other.
                getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BLoginInfoWrapper>() {
                    @Override
                    public Loader<LoaderResult<BLoginInfoWrapper>> onCreateLoader(int id, Bundle args) {
                        // The SMS grant type uses the verification code as the credential, along
                        // with the device UUID kept by SPManager.
                        return new RequestTokenLoader(mActivity, SPManager.getInstance().getDeviceUUID(), mUsername, mVeriCode, null, OToken.GrantType.SMS);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BLoginInfoWrapper>> loader, Exception exception, boolean loaderCanceled) {
                        LogManager.logE(LOG_TAG, "sign in failed.", exception);

                        changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.FAILURE);
                        Utilities.showMessageSnackBar(getSnackbarParent(), exception.toString(), Const.SnackbarMessageType.ERROR);
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BLoginInfoWrapper>> loader, BLoginInfoWrapper result, boolean loaderCanceled) {
                        boolean isContentComplete = true;
                        // device, device.token and driver must all be non-null before anything is
                        // stored. If any is missing, nothing is saved and the failure branch runs.
                        if (null != result.device && null != result.device.token && null != result.driver) {
                            SPManager.getInstance().setAccessToken(result.device.token);
                            StoreDataManager.getInstance().setCurrentDriver(result.driver);
                        } else {
                            isContentComplete = false;
                        }

                        if (isContentComplete) {
                            changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.SUCCESS);
                            // A success restarts the app and then finishes this activity.
                            Utilities.restartApp(mActivity, false);
                            mActivity.finish();
                        } else {
                            changeButtonStatus(mBtnSignin, Const.NetworkProcessStatus.FAILURE);

                            // The error message depends on the merchant field: a non-null merchant
                            // gives the user-is-merchant error, and otherwise the generic
                            // incomplete-content error is shown.
                            if (null != result.merchant) {
                                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_user_is_merchant, Const.SnackbarMessageType.ERROR);
                            } else {
                                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_servercontent_incomplete,
                                        Const.SnackbarMessageType.ERROR);
                            }
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener mJumpToRegListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The registration link opens the registration screen with SIGN_TYPE_USER_REG.
            startPhoneNumberFragment(RegistrationFragment.LoginType.SIGN_TYPE_USER_REG);
        }
    };

    private Rect mHitRect;

    /**
     * Checks run in order: an empty field, then the number format, then checkCaptcha on the code.
     * The first check that fails shows its message and makes the method return false. An empty
     * field moves no focus; for example, a valid number with a rejected code shows
     * text_vericode_error_notify and focuses the code field.
     */
    private boolean isUserInfoValid() {
        boolean isSuccess = true;
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mVeriCode)) {
            isSuccess = false;
            Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_no_username_vericode, Const.SnackbarMessageType.ERROR);
        } else {
            if (!Utilities.isMobileNumber(mUsername)) {
                isSuccess = false;
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_mobile_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mEtUsername);
            } else if (!Utilities.checkCaptcha(mVeriCode)) {
                isSuccess = false;
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_vericode_error_notify, Const.SnackbarMessageType.ERROR);
                requestFocus(mEtVeriCode);
            }
        }

        return isSuccess;
    }

    /**
     * The type is passed under "REGISTRATION_SIGN_TYPE", and the host activity is finished right
     * after starting the fragment.
     */
    private void startPhoneNumberFragment(RegistrationFragment.LoginType type) {
        Bundle params = new Bundle();
        params.putSerializable("REGISTRATION_SIGN_TYPE", type);
        startFragment(RegistrationFragment.class, params);
        mActivity.finish();
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> refreshTypes) {
        // The data must carry the code under "SMS_CODE". The code fills the field with the cursor
        // at its end, and the keyboard is hidden.
        refreshTypes.put("NOTIFY_RECEIVE_SMS", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle data) {
                // This local shadows the field of the same name, so the mVeriCode member is not
                // changed here.
                final String mVeriCode = data.getString("SMS_CODE");
                mEtVeriCode.setText(mVeriCode);
                mEtVeriCode.requestFocus();
                mEtVeriCode.setSelection(mEtVeriCode.getText().toString().length());
                hideKeyboard(mEtVeriCode.getWindowToken());
            }
        });

        // The base class receives the map after this entry has been added.
        super.bindRefreshTypes(refreshTypes);
    }
}
