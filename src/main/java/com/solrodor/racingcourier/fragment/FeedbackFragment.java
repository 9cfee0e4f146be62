/*
 * Collects free-text feedback and submits it through a loader, finishing the hosting activity once
 * the submission succeeds. The commit button's click handler checks the text, sets isRequesting,
 * switches the button to its requesting state and restarts loader 0. The success and failure
 * callbacks both clear the flag and set the button's final state. Both back paths use the same
 * emptiness test: empty text lets the base class handle navigation, while any typed text raises a
 * confirmation dialog whose confirm button finishes the activity.
 */
package com.solrodor.racingcourier.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OFeedback;
import com.solrodor.racingcourier.json.wrapper.BFeedbackWrapper;
import com.solrodor.racingcourier.loader.CommitFeedbackLoader;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;

public class FeedbackFragment extends BaseFragment {

    private EditText mEtContent;

    /**
     * Kept after the first unsaved-text back press so later presses re-show the same dialog
     * instead of building a new one.
     */
    private Dialog mCancelNotifyDialog;

    /**
     * Blocks a second submission while one is pending. It is set before the loader restarts and
     * cleared in both loader callbacks, so clicks in between are ignored.
     */
    private boolean isRequesting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.account_feedback);
        View contentView = inflater.inflate(R.layout.fragment_feedback, null);
        initializeControls(contentView);
        return contentView;
    }

    private void initializeControls(View contentView){
        mEtContent = (EditText) contentView.findViewById(R.id.feedback_content);
        // Focus and keyboard are requested as soon as the view is built, so the user can type
        // straight away.
        requestFocus(mEtContent);
        showKeyboard();
        final CircularProgressButton btnCommit = (CircularProgressButton) contentView.findViewById(R.id.commit);
        btnCommit.setIndeterminateProgressMode(true);
        btnCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!isRequesting){
                    // TextUtils.isEmpty only tests for zero length, so text made only of spaces
                    // counts as content and is submitted.
                    if(isContentEmpty()){
                        Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_feedback_content_empty_hint,
                                Const.SnackbarMessageType.ERROR);
                        return;
                    }
                    isRequesting = true;
                    changeButtonStatus(btnCommit, Const.NetworkProcessStatus.REQUESTING);
                    // restartLoader discards any earlier loader with id 0 and calls onCreateLoader
                    // again, so each submission reads the field's current text rather than reusing
                    // an old request.
                    getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BFeedbackWrapper>() {
                        @Override
                        public Loader<LoaderResult<BFeedbackWrapper>> onCreateLoader(int id, Bundle args) {
                            OFeedback oFeedback = new OFeedback(mEtContent.getText().toString());
                            return new CommitFeedbackLoader(mActivity, oFeedback);
                        }

                        @Override
                        protected void onLoadFailure(Loader<LoaderResult<BFeedbackWrapper>> loader, Exception error, boolean mayRetry) {
                            // Clearing the flag lets the user tap commit again to retry. The
                            // exception's toString text is shown as it is.
                            isRequesting = false;
                            changeButtonStatus(btnCommit, Const.NetworkProcessStatus.FAILURE);
                            Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
                        }

                        @Override
                        protected void onLoadSuccess(Loader<LoaderResult<BFeedbackWrapper>> loader, BFeedbackWrapper data, boolean mayRetry) {
                            isRequesting = false;
                            changeButtonStatus(btnCommit, Const.NetworkProcessStatus.SUCCESS);
                            ToastManager.showShort(mActivity, R.string.text_feedback_success_hint);
                            // The toast is shown before finish, so the message outlives the
                            // closing screen.
                            mActivity.finish();
                        }
                    });
                }
            }
        });
    }


    private void requestFocus(View view){
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }


    @Override
    public boolean onBackPressed() {
        boolean isHandled;
        if(isContentEmpty()){
            isHandled = super.onBackPressed();
        }else{
            showCancelNotifyDialog();
            isHandled = true;
        }
        return isHandled;
    }


    @Override
    public void onBackBtnPressed() {
        if(isContentEmpty()){
            super.onBackBtnPressed();
        }else{
            showCancelNotifyDialog();
        }
    }


    private boolean isContentEmpty(){
        return TextUtils.isEmpty(mEtContent.getText().toString());
    }


    private void showCancelNotifyDialog(){
        // On the first call the dialog returned by showAlertDialog is stored. Later calls only
        // show it again if it is not already visible, which avoids stacking copies.
        if(mCancelNotifyDialog == null){
            mCancelNotifyDialog = DialogManager.showAlertDialog(getActivity(), R.string.generic_dialog_title, R.string.text_edit_cancel_hint,
                    new int[]{R.string.generic_dialog_confirm,R.string.generic_dialog_cancel}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button finishes the activity. Any other button
                            // just dismisses the dialog and leaves the text in place.
                            if(which == DialogInterface.BUTTON_POSITIVE){
                                mActivity.finish();
                            }
                            dialog.dismiss();
                        }
                    }, false,false);
        }else{
            if(!mCancelNotifyDialog.isShowing()){
                mCancelNotifyDialog.show();
            }
        }
    }
}
