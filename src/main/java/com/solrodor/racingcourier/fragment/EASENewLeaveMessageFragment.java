/*
 * A form for writing and sending a new feedback ticket. commitLeaveMessage first checks the chat
 * login, the current driver and that the text is not empty. It then builds a NewTicketBody whose
 * creator comes from the driver, turns it into JSON with Gson and sends it through TicketManager.
 * On success it sends "NOTIFY_REFRESH_FEEDBACK" so the feedback list reloads, then finishes the
 * activity. Leaving with text still typed goes through a confirmation dialog that is created once
 * and reused.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.domain.NewTicketBody;
import com.hyphenate.helpdesk.manager.TicketManager;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;

/**
 * 意见和建议
 */
public class EASENewLeaveMessageFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = EASENewLeaveMessageFragment.class.getSimpleName();
    private EditText mEtContent;
    private CircularProgressButton mBtnCommit;
    private Dialog mCancelNotifyDialog;
    /**
     * Read once when the view is created; if it is null, sending is refused.
     */
    private ODriver mDriver;
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_feedback);
        setShowActionBarBackBtn(true);
        mDriver = StoreDataManager.getInstance().getCurrentDriver();
        View contentView = inflater.inflate(R.layout.fragment_feedback, null);
        initView(contentView);
        initListener();
        return contentView;
    }


    private void initView(View contentView) {
        mEtContent = (EditText) contentView.findViewById(R.id.feedback_content);
        requestFocus(mEtContent);
        mBtnCommit = (CircularProgressButton) contentView.findViewById(R.id.commit);
        // The button spins without end while the request is pending; changeButtonStatus switches
        // it to success or failure.
        mBtnCommit.setIndeterminateProgressMode(true);
    }


    private void initListener() {
        mBtnCommit.setOnClickListener(this);
    }

    private void requestFocus(View coupon_rules_content) {
        coupon_rules_content.setFocusable(true);
        coupon_rules_content.setFocusableInTouchMode(true);
        coupon_rules_content.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commitLeaveMessage();
                break;
            default:
                break;
        }
    }
    private void commitLeaveMessage() {
        // The login check comes before the content check, so a user who is not logged in sees the
        // login hint even when the text is empty.
        if (!ChatClient.getInstance().isLoggedInBefore() || mDriver == null) {
            ToastManager.showShort(mActivity, R.string.ease_not_login_hint);
            return;
        }else if (isContentEmpty()) {
            ToastManager.showShort(mActivity, R.string.error_feedback_content_empty);
            return;
        }
        changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.REQUESTING);
        // The text is sent without trimming; only the emptiness check trims it.
        String content = mEtContent.getText().toString();
        NewTicketBody ticketBody = new NewTicketBody();
        ticketBody.setContent(content);
        NewTicketBody.CreatorBean creatorBean = new NewTicketBody.CreatorBean();
        // The email is the driver's mobile number plus a fixed suffix; the name comes from the
        // driver's "name" attribute.
        creatorBean.setEmail(mDriver.mobile + "@163.com");
        creatorBean.setName(mDriver.getAttrValue("name"));
        creatorBean.setPhone(mDriver.mobile);
        ticketBody.setCreator(creatorBean);
        Gson gson = new Gson();

        TicketManager.getInstance().createLeaveMessage(gson.toJson(ticketBody).toString(), "YOUR_TENANT_ID", "YOUR_SERVICE_IM_NUMBER", new ValueCallBack<String>() {
            @Override
            public void onSuccess(final String value) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.SUCCESS);
                        // This key matches the feedback list's bindRefreshTypes entry, which
                        // reloads that list from page 0.
                        GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_REFRESH_FEEDBACK", null);
                        ToastManager.showShort(mActivity, R.string.text_feedback_success_hint);
                        // Finishes the whole hosting activity, not only this fragment.
                        mActivity.finish();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.FAILURE);
                        // The error text from the callback is shown to the user as it is.
                        ToastManager.showShort(mActivity, error);
                    }
                });
            }
        });
    }


    @Override
    public boolean onBackPressed() {
        // Returning true uses up the back press while the dialog asks for confirmation.
        if (isContentEmpty()) {
            return super.onBackPressed();
        }else {

            showCancelNotifyDialog();
            return true;
        }
    }

    @Override
    public void onBackBtnPressed() {
        if (isContentEmpty()) {
            super.onBackBtnPressed();
        }else {
            showCancelNotifyDialog();
        }
    }

    private boolean isContentEmpty() {
        // Text made only of whitespace counts as empty.
        return TextUtils.isEmpty(mEtContent.getText().toString().trim());
    }

    /**
     * 取消编辑提示
     */
    private void showCancelNotifyDialog() {
        // The first call builds the dialog; later calls show the same instance again if it is
        // hidden.
        if (mCancelNotifyDialog == null) {
            mCancelNotifyDialog = DialogManager.showAlertDialog(mActivity, R.string.generic_dialog_title, R.string.text_edit_cancel_hint, new int[] { R.string.generic_dialog_confirm, R.string.generic_dialog_cancel },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Every button closes the dialog; only the positive (confirm) button
                            // also finishes the activity.
                            if (which == Dialog.BUTTON_POSITIVE) {
                                mActivity.finish();
                            }
                            dialog.dismiss();
                        }
                    }, false, false);
        } else {
            if (!mCancelNotifyDialog.isShowing()) {
                mCancelNotifyDialog.show();
            }
        }
    }
}
