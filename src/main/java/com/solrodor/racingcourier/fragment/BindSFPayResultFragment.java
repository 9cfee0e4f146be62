/*
 * Shows the outcome of a bind attempt from its arguments. RESULT_ACTION chooses the success or
 * failure image, text and button label, and ACTION_FROM chooses the success label and what closing
 * does. The button, the toolbar back and the system back all go through close(). After a success
 * from registration, close() restarts the app; after any other success it broadcasts an accounts
 * refresh. In every case it finishes the activity.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.GenericActivity;

/**
 * 绑定顺丰E宝结果的fragment</br>
 * <ul>
 * <li>成功或者失败</li>
 * <li>如果成功则进行跳转</li>
 * </ul>
 */
public class BindSFPayResultFragment extends BaseFragment {

    public static final String RESULT_ACTION = "RESULT_ACTION";
    public static final String RESULT_ACTION_SUC = "RESULT_ACTION_SUC";
    public static final String RESULT_ACTION_FAIL = "RESULT_ACTION_FAIL";

    /**
     * Argument key for the failure detail text, which is read only when the result is not a
     * success.
     */
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    private ImageView mIvResult;
    private TextView mTvResult;
    private TextView mTvResultDetail;
    private CircularProgressButton mBtnCommit;

    /**
     * Set only on failure, from ERROR_MESSAGE or a default failure-tips string.
     */
    private String mErrorMessage;

    /** 默认是从绑定账号那里进来的 */
    private String mCurrentActionFrom = BindSFPayFragment.ACTION_FROM_BIND_PAY_ACCOUNT;
    /** 默认是失败 */
    private String mCurrentAction = RESULT_ACTION_FAIL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_bind_sfpay_result, null);

        mIvResult = (ImageView) contentView.findViewById(R.id.iv_result);
        mTvResult = (TextView) contentView.findViewById(R.id.tv_result);
        mTvResultDetail = (TextView) contentView.findViewById(R.id.tv_result_detail);
        mBtnCommit = (CircularProgressButton) contentView.findViewById(R.id.btn_commit);

        mBtnCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Any value other than RESULT_ACTION_SUC, including a missing key, is treated as failure.
        mCurrentAction = getArguments().getString(RESULT_ACTION, RESULT_ACTION_FAIL);
        mCurrentActionFrom = getArguments().getString(BindSFPayFragment.ACTION_FROM,
                BindSFPayFragment.ACTION_FROM_BIND_PAY_ACCOUNT);

        if (mCurrentAction.equals(RESULT_ACTION_SUC)) {
            // 绑定成功
            mIvResult.setImageResource(R.drawable.icon_bind_suc);
            // 绑定成功
            mTvResult.setText(getString(R.string.text_sfpay_bind_success));
            // After a registration success the button says orders can be accepted. Every other
            // entry shows a plain confirm label.
            if (BindSFPayFragment.ACTION_FROM_REGISTER.equals(mCurrentActionFrom)) {
                // 可以接单了
                mBtnCommit.setText(getString(R.string.text_sfpay_bind_accept_orders));
            } else {
                // 确定
                mBtnCommit.setText(getString(R.string.generic_dialog_ok));
            }
        } else {
            // 获取错误信息
            mErrorMessage = getArguments().getString(ERROR_MESSAGE,
                    getString(R.string.text_sfpay_bind_fail_tips));
            // 绑定失败
            mIvResult.setImageResource(R.drawable.icon_bind_fail);
            // 绑定失败
            mTvResult.setText(getString(R.string.text_sfpay_bind_fail));
            // 错误信息
            mTvResultDetail.setText(mErrorMessage);
            // 重新绑定
            mBtnCommit.setText(getString(R.string.text_sfpay_bind_try_again));
        }

        return contentView;
    }

    private void close() {
        // A failure result skips both the restart and the refresh broadcast.
        if (RESULT_ACTION_SUC.equals(mCurrentAction)) {
            if (BindSFPayFragment.ACTION_FROM_REGISTER.equals(mCurrentActionFrom)) {
                Utilities.restartApp(mActivity, false);
            } else {
                // Sends a refresh notice named NOTIFY_REFRESH_BIND_PAY_ACCOUNTS through the
                // application context.
                GenericActivity.sendRefresh(RootApplication.getInstance(),
                        "NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", null);
            }
        }
        mActivity.finish();
    }

    @Override
    public void onBackBtnPressed() {
        close();
        // close() has already finished the activity before the default handling runs.
        super.onBackBtnPressed();
    }

    @Override
    public boolean onBackPressed() {
        close();
        // Returns the base class's result, so whether the press counts as consumed is decided
        // there.
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Clears view references on teardown so the destroyed views are not retained.
        mTvResult = null;
        mTvResultDetail = null;
        mBtnCommit = null;
        super.onDestroyView();
    }
}
