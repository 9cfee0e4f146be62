/*
 * Lets a courier cancel a trip, either before pickup or before drop-off, by choosing a reason, or
 * confirm a drop-off by choosing a delivery option and entering an SMS verification code.
 * initControls reads the trip wrapper and an option type from the fragment arguments and sets up
 * one of three modes. Each mode fills a single-choice list from SPManager options and tracks the
 * chosen row in mCurrentSelectPosition. Commit checks the choice, any required notes and, in
 * drop-off mode, the code, then restarts a loader that posts the status change; success stores the
 * returned trips, broadcasts a refresh and finishes or opens the completion screen. Drop-off mode
 * also registers an SMS receiver, runs a resend countdown on a Handler and offers an exception
 * report from the action bar, all torn down in onDestroyView.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.OTripEventOption;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.ChangeTripGroupStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripStatusLoader;
import com.solrodor.racingcourier.loader.ResendDropOffSmsLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OrderDispatchManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.receiver.SMSReceiver;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.CodeEditText;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.StringUtilities;

/**
 * 处理异常或未取件时取消行程或者送件验证
 */
public class SubmitTripEventOptionFragment extends BaseFragment implements OrderDispatchManager.OrderDispatchActionListener {

    /**
     * Used in onDestroy as the tag whose pending NetManager requests are cancelled, by the class
     * name.
     */
    private static final Class<SubmitTripEventOptionFragment> LOG_TAG = SubmitTripEventOptionFragment.class;
    private CircularProgressButton mCommitBtn;
    private ListView mListView;
    private GenericAdapter<OTripEventOption> mListAdapter;
    private Button mBtnResendSms;

    private String mTripId;
    /**
     * Adapter position of the chosen option, or -1 when nothing is chosen; onCreateView resets it
     * to -1 and the radio listeners update it.
     */
    private int mCurrentSelectPosition;
    private Dialog mCancelNotifyDialog;
    private Dialog mExceptionProgressDialog, mExceptionDialog, mCallingDialog;
    /**
     * Read from the arguments in initControls; its trip uuid, drop-off mobile and receiver feed
     * the loaders and dialogs.
     */
    private BTripWrapper mTripWrapper;

    /**
     * Set only by initDropOffControls; it decides whether the action bar gets an exception item
     * and which hint a notes field shows.
     */
    private boolean isDropOffMode;
    private SMSReceiver mSmsReceiver;
    private CodeEditText mEtCheckcode;

    /**
     * Seconds left before resend is allowed again; the runnable decrements it and
     * stopVeriCodeCountdownTimer puts it back to 60.
     */
    private int mSmsCountTimeLimit = 60;
    private Handler mHandler;
    /**
     * Ticks once per second on mHandler: starting from 60 it shows 60, 59 and so on down to 1, and
     * on the tick that finds 0 it stops and re-enables the resend button, about 60 seconds after
     * the start.
     */
    Runnable mCounterRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSmsCountTimeLimit <= 0) {
                stopVeriCodeCountdownTimer();
                resetResendSmsBtnStatus();
            } else {
                mBtnResendSms.setText(StringUtilities.replaceWordsAll(getString(R.string.text_resend_verification_code_second), "{0}", String.valueOf(mSmsCountTimeLimit)));
                mSmsCountTimeLimit--;
                // Re-posting itself is what keeps the countdown running; removeCallbacks in
                // stopVeriCodeCountdownTimer is the only way the loop ends early.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * In drop-off mode returns one text-only item that opens the exception report; in the other
     * modes it returns null, so no item is shown.
     */
    @Override
    public ActionBarItem[] onCreateActionBarItems() {
        return isDropOffMode ? new ActionBarItem[]{
                new ActionBarItem() {
                    @Override
                    protected int onReturnTextResId() {
                        return R.string.text_abnornal;
                    }

                    @Override
                    protected int onReturnIconResId() {
                        return -1;
                    }

                    @Override
                    protected void onItemClick() {
                        // Skips the dialog while a report is already being sent, so a second
                        // request cannot be started from the action bar.
                        if (mExceptionProgressDialog == null || !mExceptionProgressDialog.isShowing()) {
                            showExceptionDialog();
                        }
                    }
                }
        } : null;
    }

    /**
     * Builds the confirmation dialog once and reuses it; confirming shows the progress dialog and
     * restarts loader 4, which cancels the trip with the abnormal drop-off option.
     */
    private void showExceptionDialog() {
        if (mExceptionDialog == null) {
            mExceptionDialog = DialogManager.showAlertDialog(getActivity(),
                    R.string.generic_dialog_title, R.string.text_report_verify_drop_off_exception,
                    new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                if (mExceptionProgressDialog == null) {
                                    mExceptionProgressDialog = DialogManager.showProgressDialog(getContext(), null, string(R.string.text_reporting), null, null, false, true);
                                } else {
                                    // A progress dialog still showing means a report is in flight,
                                    // so the click is ignored and no second loader restart
                                    // happens.
                                    if (mExceptionProgressDialog.isShowing()) {
                                        return;
                                    } else {
                                        mExceptionProgressDialog.show();
                                    }
                                }
                                // restartLoader discards any earlier loader with id 4 and builds a
                                // new one through mExceptionConfirmCallback.onCreateLoader.
                                getLoaderManager().restartLoader(4, null, mExceptionConfirmCallback);
                            }
                        }
                    }, false, false);
        }
        // The cached dialog may already be on screen; show is only called when it is hidden.
        if (!mExceptionDialog.isShowing()) {
            mExceptionDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, so the code field does not grab it
        // before the user taps.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setShowActionBarBackBtn(true);
        View contentView = inflater.inflate(R.layout.fragment_submit_trip_event_option, null);
        mCommitBtn = (CircularProgressButton) contentView.findViewById(R.id.btn_next);
        mListView = (ListView) contentView.findViewById(R.id.option_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mHandler = new Handler();
        // A new view starts with no option chosen; every commit handler treats -1 as no choice.
        mCurrentSelectPosition = -1;
        initControls(contentView);
        // Registered here and removed in onDestroyView, so dispatch callbacks only reach this
        // fragment while its view exists.
        OrderDispatchManager.getInstance().addOrderDispatchActionListener(this);
        return contentView;
    }

    /**
     * Chooses the mode from the TRIP_EVENT_OPTION_TYPE argument by comparing it with the enum
     * names; an unmatched value sets up no list and no commit listener.
     */
    private void initControls(final View contentView) {
        Bundle bundle = getArguments();
        mTripWrapper = (BTripWrapper) bundle.getSerializable("BUNDLE_TRIP_WRAPPER");
        mTripId = mTripWrapper.trip.uuid;
        String optionType = bundle.getString("TRIP_EVENT_OPTION_TYPE");
        if (OTrip.TripEventOptionType.TO_PICK_UP_OPTION.toString().equals(optionType)) {
            initPickUpControls();
        } else if (OTrip.TripEventOptionType.TO_DROP_OFF_OPTION.toString().equals(optionType)) {
            initToDropOffControls();
        } else if (OTrip.TripEventOptionType.DROP_OFF_OPTION.toString().equals(optionType)) {
            initDropOffControls(contentView);
        }
    }

    /**
     * Cancel-before-pickup mode: a reason list plus a commit handler that asks for confirmation
     * before the cancel loader runs.
     */
    private void initPickUpControls() {
        setActionBarTitle(R.string.title_cancel_to_pick_up_order_trip);
        List<OTripEventOption> options = SPManager.getInstance().getTripEventOptionsOptionsByType(OTrip.TripEventOptionType.TO_PICK_UP_OPTION);
        // For requests where isFromDw is true, the first option whose code is CUSTOMER_CANCEL is
        // removed through the iterator, so that reason is not offered; the break stops after one
        // removal.
        if (mTripWrapper.trip.request.isFromDw()) {
            for (Iterator<OTripEventOption> it = options.iterator(); it.hasNext(); ) {
                OTripEventOption each = it.next();
                if (OTripEvent.TripEventDetailOption.CUSTOMER_CANCEL.toString().equals(each.code)) {
                    it.remove();
                    break;
                }
            }
        }

        mListAdapter = new GenericAdapter<>(getActivity(),
                options,
                createListDataProcessor());
        mListView.setAdapter(mListAdapter);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a choice must exist, its index must be inside the adapter,
                // and a required note must be non-empty before the confirm dialog opens.
                if (mCurrentSelectPosition == -1) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_hint_select_trip_cancel_reason, Const.SnackbarMessageType.ERROR);
                } else if (mCurrentSelectPosition >= 0 && mCurrentSelectPosition < mListAdapter.getCount()) {
                    OTripEventOption eventOption = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
                    // The notes field is read from the visible row of the chosen item; an empty
                    // note shows a toast and moves focus there instead of continuing.
                    if (eventOption.note_required) {
                        EditText editText = getSelectedNotesEditText();
                        if (TextUtils.isEmpty(editText.getText())) {
                            ToastManager.showShort(mActivity, getString(R.string.text_hint_input_exception_reason));
                            editText.requestFocus();
                            return;
                        }
                    }
                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * Built once and reused; confirming marks the commit button as requesting and restarts loader
     * 0, which sends the cancel through mCancelConfirmCallback.
     */
    private void showConfirmDialog() {
        if (mCancelNotifyDialog == null) {
            mCancelNotifyDialog = DialogManager.showAlertDialog(getActivity(), R.string.generic_dialog_title, R.string.text_hint_cancel_order,
                    new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.REQUESTING);
                                getLoaderManager().restartLoader(0, null, mCancelConfirmCallback);
                            }
                            // Dismissed for either button, so cancelling leaves the screen
                            // unchanged and the button idle.
                            dialog.dismiss();
                        }
                    }, false, false);
        }
        if (!mCancelNotifyDialog.isShowing()) {
            mCancelNotifyDialog.show();
        }
    }

    /**
     * Both row callbacks bind a row the same way: radio text and checked state from
     * mCurrentSelectPosition, and a notes field plus divider shown only when the row is checked
     * and its option needs a note.
     */
    @SuppressLint("InflateParams")
    private DataProcessor<OTripEventOption> createListDataProcessor() {
        return new DataProcessor<OTripEventOption>() {

            // Builds a fresh row and stores its three child views in a ViewHolder tag, which
            // onUpdateView reads back when the row is reused.
            public View onCreateView(Context context, final int position, OTripEventOption option) {
                View view = View.inflate(mActivity, R.layout.trip_event_option_list_item, null);
                RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_btn);
                View innerDivider = view.findViewById(R.id.inner_divider);
                EditText editText = (EditText) view.findViewById(R.id.notes);
                radioButton.setText(option.name);
                // The old listener is cleared before setChecked so restoring the checked state
                // does not fire a listener that writes a position.
                radioButton.setOnCheckedChangeListener(null);
                radioButton.setChecked(mCurrentSelectPosition == position);
                // The new listener captures this row's position, so a reused view always reports
                // the item it now shows.
                setOnRadioButtonCheckChangedListener(radioButton, position);
                if (radioButton.isChecked() && option.note_required) {
                    setNotesHint(editText);
                    editText.setVisibility(View.VISIBLE);
                    innerDivider.setVisibility(View.VISIBLE);
                } else {
                    editText.setVisibility(View.GONE);
                    innerDivider.setVisibility(View.GONE);
                }
                view.setTag(new ViewHolder(radioButton, innerDivider, editText));
                return view;
            }

            // Rebinds a reused row from its ViewHolder tag; the child order 0 radio, 1 divider, 2
            // notes must match the order given in onCreateView.
            public void onUpdateView(Context context, final int position, View view, OTripEventOption option) {
                View[] child = ((ViewHolder) view.getTag()).getParams();
                RadioButton radioButton = (RadioButton) child[0];
                View innerDivider = child[1];
                EditText editText = (EditText) child[2];
                radioButton.setText(option.name);
                radioButton.setOnCheckedChangeListener(null);
                radioButton.setChecked(mCurrentSelectPosition == position);
                setOnRadioButtonCheckChangedListener(radioButton, position);
                if (radioButton.isChecked() && option.note_required) {
                    setNotesHint(editText);
                    editText.setVisibility(View.VISIBLE);
                    innerDivider.setVisibility(View.VISIBLE);
                } else {
                    editText.setVisibility(View.GONE);
                    innerDivider.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * A check sets the selection to this row; every change, checked or not, calls
     * notifyDataSetChanged so all rows rebind, the old radio clears and the notes field follows
     * the new choice.
     */
    private void setOnRadioButtonCheckChangedListener(RadioButton radioButton, final int position) {
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCurrentSelectPosition = position;
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * In drop-off mode the hint depends on the chosen option code: STORE asks for a convenience
     * store, DROP_OFF_OTHERS for an address, any other code for detail; cancel modes always ask
     * for a reason.
     */
    private void setNotesHint(EditText editText) {
        if (isDropOffMode) {
            OTripEventOption option = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
            if (OTripEvent.TripEventDetailOption.STORE.toString().equals(option.code))
                editText.setHint(R.string.please_input_convenience_store);
            else if (OTripEvent.TripEventDetailOption.DROP_OFF_OTHERS.toString().equals(option.code))
                editText.setHint(R.string.please_input_drop_off_address);
            else
                editText.setHint(R.string.text_hint_input_detail);
        } else {
            editText.setHint(R.string.text_hint_input_exception_reason);
        }
    }

    /**
     * Cancel-before-drop-off mode; it works like the pickup mode but with TO_DROP_OFF_OPTION
     * reasons and no options removed.
     */
    private void initToDropOffControls() {
        setActionBarTitle(R.string.title_cancel_to_drop_off_trip);
        List<OTripEventOption> options = SPManager.getInstance().getTripEventOptionsOptionsByType(OTrip.TripEventOptionType.TO_DROP_OFF_OPTION);
        mListAdapter = new GenericAdapter<>(getActivity(),
                options,
                createListDataProcessor());
        mListView.setAdapter(mListAdapter);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentSelectPosition == -1) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_hint_select_trip_cancel_reason, Const.SnackbarMessageType.ERROR);
                } else if (mCurrentSelectPosition >= 0 && mCurrentSelectPosition < mListAdapter.getCount()) {
                    OTripEventOption eventOption = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
                    if (eventOption.note_required) {
                        EditText editText = getSelectedNotesEditText();
                        if (TextUtils.isEmpty(editText.getText())) {
                            ToastManager.showShort(mActivity, getString(R.string.text_hint_input_exception_reason));
                            editText.requestFocus();
                            return;
                        }
                    }
                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * Drop-off confirmation mode: delivery options, SMS code entry with resend and countdown, a
     * call button for the receiver and a commit that sends a DROP_OFF event.
     */
    private void initDropOffControls(View contentView) {
        // Set before the list binds rows, because setNotesHint reads this flag for each checked
        // row.
        isDropOffMode = true;
        setActionBarTitle(R.string.title_drop_off_confirm);
        List<OTripEventOption> options = SPManager.getInstance().getTripEventOptionsOptionsByType(OTrip.TripEventOptionType.DROP_OFF_OPTION);
        mListAdapter = new GenericAdapter<>(getActivity(),
                options,
                createListDataProcessor());
        mListView.setAdapter(mListAdapter);

        // 交货验证
        contentView.findViewById(R.id.verify_layout).setVisibility(View.VISIBLE);
        // request read_sms permission
        Utilities.requestReadSMSPermission(mActivity);

        // Registered on the activity and unregistered in onDestroyView only when this field is
        // non-null, which only this mode makes true.
        mSmsReceiver = new SMSReceiver(2);
        IntentFilter intentFilter = new IntentFilter();
        // Integer.MAX_VALUE is the highest priority an IntentFilter can take for the SMS_RECEIVED
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        mActivity.registerReceiver(mSmsReceiver, intentFilter);

        TextView tvMobile = (TextView) contentView.findViewById(R.id.mobile);
        final String mobile = mTripWrapper.trip.drop_off.address.mobile;
        String mobileStr = StringUtilities.replaceWordsAll(getString(R.string.text_verification_code_mobile), "{0}", mobile);
        Spannable mobileTextSpan = new SpannableString(mobileStr);
        // Colours the text from character offset 12 to the end of the formatted string; a shorter
        // string would make setSpan throw.
        mobileTextSpan.setSpan(new ForegroundColorSpan(color(R.color.color_online_blue)), 12, mobileStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMobile.setText(mobileTextSpan);
        mEtCheckcode = (CodeEditText) contentView.findViewById(R.id.code_editor);
        mEtCheckcode.setDefaultType(CodeEditText.DefaultType.PANE);
        // When the code editor reports a finished code, the commit is triggered for the user
        // unless a request is already running, and the keyboard is hidden.
        mEtCheckcode.setInputCallBack(new CodeEditText.InputCallBack() {
            @Override
            public void onInputFinish(String result) {
                if (!mCommitBtn.isProcessing()) {
                    mCommitBtn.performClick();
                    hideKeyboard(mEtCheckcode.getWindowToken());
                }
            }
        });
        mBtnResendSms = (Button) contentView.findViewById(R.id.resend_check_code);
        mBtnResendSms.setText(R.string.text_resend_verification_code);
        mBtnResendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled and greyed before the request so it cannot be pressed
                // again during the countdown.
                mBtnResendSms.setEnabled(false);
                mBtnResendSms.setTextColor(Color.LTGRAY);
                startVeriCodeCountdownTimer();
                // Loader 3 asks the server to send the drop-off SMS again for mTripId;
                // restartLoader makes each press send a new request.
                getLoaderManager().restartLoader(3, null, new BaseLoaderCallbacks<BSmsMessageWrapper>() {
                    @Override
                    public Loader<LoaderResult<BSmsMessageWrapper>> onCreateLoader(int id, Bundle args) {
                        return new ResendDropOffSmsLoader(mActivity, mTripId);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BSmsMessageWrapper>> loader, Exception e, boolean isResult) {
                        // On failure the countdown stops and the button is restored at once, so
                        // the user can retry without waiting.
                        stopVeriCodeCountdownTimer();
                        resetResendSmsBtnStatus();
                        Utilities.showMessageSnackBar(getSnackbarParent(), e.toString(), Const.SnackbarMessageType.ERROR);
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BSmsMessageWrapper>> loader, BSmsMessageWrapper data, boolean isResult) {
                        // Shows the server message text when the response carries one, otherwise a
                        // generic success toast.
                        if (data != null && data.message != null)
                            ToastManager.showShort(mActivity, data.message.content);
                        else
                            ToastManager.showShort(mActivity, R.string.text_resend_sms_success);
                    }
                });
            }
        });

        // call receiver
        contentView.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new call dialog is built on each tap unless one is already showing, which
                // prevents stacked dialogs.
                if (mCallingDialog == null || !mCallingDialog.isShowing()) {
                    String dialogMsg = StringUtilities.replaceWordsAll(getString(R.string.trip_detail_call_tip), "{0}", mTripWrapper.trip.drop_off.address.receiver);
                    mCallingDialog = DialogManager.showAlertDialog(mActivity, getString(R.string.generic_dialog_title),
                            dialogMsg,
                            new String[]{getString(R.string.generic_dialog_ok), getString(R.string.generic_dialog_cancel)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == Dialog.BUTTON_POSITIVE) {
                                        try {
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in and does not place the call itself.
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            // ignore so a failed dial does not crash
                                        }
                                    }
                                }
                            }, true, false);
                }
            }
        });

        // Indeterminate mode makes the button spin while requesting, since no progress value is
        // known.
        mCommitBtn.setIndeterminateProgressMode(true);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verificationCode = mEtCheckcode.getCodes();
                // The code must have at least 4 characters before the option checks run; otherwise
                // an incomplete-code snackbar is shown.
                if (!TextUtils.isEmpty(verificationCode) && verificationCode.length() >= 4) {
                    if (mCurrentSelectPosition == -1) {
                        Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_no_delivery_way_conform, Const.SnackbarMessageType.ERROR);
                    } else if (mCurrentSelectPosition >= 0 && mCurrentSelectPosition < mListAdapter.getCount()) {
                        OTripEventOption eventOption = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
                        // When the chosen option needs a note, an empty note blocks the request
                        // and shows a toast naming what is missing, using the same code-to-text
                        // mapping as setNotesHint.
                        if (eventOption.note_required) {
                            if (OTripEvent.TripEventDetailOption.STORE.toString().equals(eventOption.code)) {
                                EditText editText = getSelectedNotesEditText();
                                if (TextUtils.isEmpty(editText.getText())) {
                                    ToastManager.showShort(mActivity, getString(R.string.please_input_convenience_store));
                                    editText.requestFocus();
                                    return;
                                }
                            } else if (OTripEvent.TripEventDetailOption.DROP_OFF_OTHERS.toString().equals(eventOption.code)) {
                                EditText editText = getSelectedNotesEditText();
                                if (TextUtils.isEmpty(editText.getText())) {
                                    ToastManager.showShort(mActivity, getString(R.string.please_input_drop_off_address));
                                    editText.requestFocus();
                                    return;
                                }
                            } else {
                                EditText editText = getSelectedNotesEditText();
                                if (TextUtils.isEmpty(editText.getText())) {
                                    ToastManager.showShort(mActivity, getString(R.string.text_hint_input_detail));
                                    editText.requestFocus();
                                    return;
                                }
                            }
                        }
                        // Loader 1 sends the DROP_OFF event with option, notes and verification
                        // code through mConfirmCallback.
                        getLoaderManager().restartLoader(1, null, mConfirmCallback);
                    }
                } else {
                    Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_verify_code_incomplete, Const.SnackbarMessageType.ERROR);
                }
            }
        });
    }


    /**
     * Reports a drop-off exception by cancelling the trip with the code of the first
     * DROP_OFF_ABNORMAL_OPTION entry; an empty option list would make get(0) throw.
     */
    private BaseLoaderCallbacks<BTripListWrapper> mExceptionConfirmCallback = new BaseLoaderCallbacks<BTripListWrapper>() {

        @Override
        public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
            HashMap<String, Object> detail = new HashMap<>();
            detail.put("option", ((OTripEventOption) SPManager.getInstance().getTripEventOptionsOptionsByType(OTrip.TripEventOptionType.DROP_OFF_ABNORMAL_OPTION).get(0)).code);
            return new ChangeTripStatusLoader(getActivity(), mTripWrapper.trip.uuid,
                    new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                    OTripEvent.TripEventType.CANCEL, detail);
        }

        @Override
        protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception e, boolean isResult) {
            mExceptionProgressDialog.dismiss();
            ToastManager.showShort(mActivity, e.toString());
        }

        @Override
        protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isResult) {
            // The progress dialog is closed before anything else on both paths, so the user can
            // act again.
            mExceptionProgressDialog.dismiss();
            GenericActivity.sendRefresh(getActivity(), "NOTIFY_TRIP_CANCEL", null);
            StoreDataManager.getInstance().setTrips(data);
            // With no trips left and an order dispatch countdown running, requestTimeout is called
            // instead of finishing; in every other case the activity finishes.
            if (data.trips == null || data.trips.isEmpty()) {
                if (OrderDispatchManager.getInstance().isCounting()) {
                    OrderDispatchManager.getInstance().requestTimeout();
                } else {
                    mActivity.finish();
                }
            } else {
                mActivity.finish();
            }
        }
    };


    /**
     * Sends the cancel for the chosen reason, with notes added only when the option needs them.
     */
    private BaseLoaderCallbacks<BTripListWrapper> mCancelConfirmCallback = new BaseLoaderCallbacks<BTripListWrapper>() {

        @Override
        public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
            HashMap<String, Object> detail = new HashMap<>();
            OTripEventOption option = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
            detail.put("option", option.code);
            if (option.note_required)
                detail.put("notes", getSelectedNotesEditText().getText().toString());
            // Set here as well as in the dialog click, so the button shows requesting whenever the
            // loader is built.
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.REQUESTING);
            BGroupTripsWrapper groupTripsWrapper = StoreDataManager.getInstance().getGroupTrips();
            // With two or more trips in the stored group, the whole group is cancelled by
            // group_id; with no group or one trip only this trip is cancelled. For example a group
            // of 3 trips uses ChangeTripGroupStatusLoader.
            if (groupTripsWrapper == null || groupTripsWrapper.trips.size() < 2) {
                return new ChangeTripStatusLoader(getActivity(), mTripWrapper.trip.uuid,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation()), OTripEvent.TripEventType.CANCEL, detail);
            } else {
                return new ChangeTripGroupStatusLoader(getActivity(), groupTripsWrapper.group_id, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.CANCEL, detail);
            }
        }

        @Override
        protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception e, boolean isResult) {
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.FAILURE);
            Utilities.showMessageSnackBar(getSnackbarParent(), e.toString(), Const.SnackbarMessageType.ERROR);
        }

        @Override
        protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isResult) {
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.SUCCESS);
            GenericActivity.sendRefresh(getActivity(), "NOTIFY_TRIP_CANCEL", null);
            StoreDataManager.getInstance().setTrips(data);
            if (data.trips == null || data.trips.isEmpty()) {
                if (OrderDispatchManager.getInstance().isCounting()) {
                    OrderDispatchManager.getInstance().requestTimeout();
                } else {
                    mActivity.finish();
                }
            } else {
                mActivity.finish();
            }
        }
    };

    /**
     * Confirms the drop-off: the chosen option, any note and the entered code go into the detail
     * map of a DROP_OFF status change for mTripId.
     */
    private BaseLoaderCallbacks<BTripListWrapper> mConfirmCallback = new BaseLoaderCallbacks<BTripListWrapper>() {

        @Override
        public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
            HashMap<String, Object> detail = new HashMap<>();
            OTripEventOption option = (OTripEventOption) mListAdapter.getItem(mCurrentSelectPosition);
            detail.put("option", option.code);
            if (option.note_required)
                detail.put("notes", getSelectedNotesEditText().getText().toString());
            // The code is read again at load time, so it is whatever the editor holds when the
            // loader is built.
            detail.put("verification", mEtCheckcode.getCodes());
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.REQUESTING);
            return new ChangeTripStatusLoader(getActivity(), mTripId,
                    new OCoordinate(RootApplication.getInstance().getCurrentLocation()), OTripEvent.TripEventType.DROP_OFF, detail);
        }

        @Override
        protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception e, boolean isResult) {
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.FAILURE);
            Utilities.showMessageSnackBar(getSnackbarParent(), e.toString(), Const.SnackbarMessageType.ERROR);
        }

        @Override
        protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isResult) {
            BaseFragment.changeButtonStatus(mCommitBtn, Const.NetworkProcessStatus.SUCCESS);
            StoreDataManager.getInstance().setTrips(data);
            // The completed trip id is stored before the refresh broadcast so receivers of
            // NOTIFY_TRIP_COMPLETED can read it.
            StoreDataManager.getInstance().setLastCompletedTripId(mTripId);
            GenericActivity.sendRefresh(mActivity, "NOTIFY_TRIP_COMPLETED", null);
            goToTripCompleted();
        }
    };


    /**
     * Opens the completion screen with the same trip wrapper, then finishes this activity so back
     * does not return to the verification form.
     */
    private void goToTripCompleted() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_TRIP_WRAPPER", mTripWrapper);
        startFragment(TripCompletedFragment.class, bundle);
        mActivity.finish();
    }

    // <-- Verification Code

    /**
     * 开始计时器运作
     */
    private void startVeriCodeCountdownTimer() {
        // Any pending tick is removed before posting, so repeated starts never run two countdown
        // loops at once.
        mBtnResendSms.setEnabled(false);
        mHandler.removeCallbacks(mCounterRunnable);
        mHandler.post(mCounterRunnable);
    }

    /**
     * 停止计时器,倒计时结束
     */
    private void stopVeriCodeCountdownTimer() {
        // Removing the callback halts the loop, and the limit goes back to 60 so the next start
        // counts the full period.
        mHandler.removeCallbacks(mCounterRunnable);
        mSmsCountTimeLimit = 60;
    }

    /**
     * Puts the resend button back to its enabled, blue, plain-label state after the countdown ends
     * or a resend fails.
     */
    private void resetResendSmsBtnStatus() {
        mBtnResendSms.setEnabled(true);
        mBtnResendSms.setText(R.string.text_resend_verification_code);
        mBtnResendSms.setTextColor(color(R.color.color_online_blue));
    }

    // --> Verification Code

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only drop-off mode creates the receiver, so the null check keeps the other modes from
        // unregistering one that was never registered.
        if (mSmsReceiver != null)
            mActivity.unregisterReceiver(mSmsReceiver);
        // The countdown is stopped before mHandler is cleared, so no tick runs against a null
        // handler.
        stopVeriCodeCountdownTimer();
        mHandler = null;
        // Each dialog is dismissed and nulled, so a later view builds new dialogs on the current
        // activity.
        dismissDialog(mCancelNotifyDialog);
        mCancelNotifyDialog = null;
        dismissDialog(mExceptionProgressDialog);
        mExceptionProgressDialog = null;
        dismissDialog(mExceptionDialog);
        mExceptionDialog = null;
        dismissDialog(mCallingDialog);
        mCallingDialog = null;
        OrderDispatchManager.getInstance().removeOrderDispatchActionListener(this);
    }

    @Override
    public void onCounterTictac(long countDownTime) {
        // DO NOTHING
    }

    @Override
    public void onOrderDispatch(BDispatchTripsWrapper dispatchTripInfo) {
        //DO NOTHING
    }

    /**
     * Before the order dispatch view appears, the confirm, exception and call dialogs are closed
     * so they do not sit on top of it.
     */
    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        dismissDialog(mCancelNotifyDialog);
        dismissDialog(mExceptionDialog);
        dismissDialog(mCallingDialog);
    }

    @Override
    public void onRequesting(int type) {
        // DO NOTHING
    }

    @Override
    public void onRequestSuccess(int type) {
        // DO NOTHING
    }

    /**
     * A failed dispatch request closes this screen with the error only when the fragment is
     * attached and no current trip is stored.
     */
    @Override
    public void onRequestFailure(int type, NetManager.NetError error) {
        if (!isDetached() && StoreDataManager.getInstance().getCurrentTrip() == null) {
            ToastManager.showLong(mActivity, error.toString());
            mActivity.finish();
        }
    }

    /**
     * Null and hidden dialogs are both left untouched, so callers can pass any of the dialog
     * fields.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Turns the adapter position into a child index of the visible rows; for example position 5
     * with first visible position 3 gives child 2, whose notes field is returned.
     */
    private EditText getSelectedNotesEditText() {
        return (EditText) mListView.getChildAt(mCurrentSelectPosition - mListView.getFirstVisiblePosition()).findViewById(R.id.notes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending under this class name when the fragment is destroyed.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        // An SMS picked up by the receiver arrives as a NOTIFY_RECEIVE_SMS refresh, and its
        // SMS_CODE string fills the code editor.
        binder.put("NOTIFY_RECEIVE_SMS", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                mEtCheckcode.setCodes(bundle.getString("SMS_CODE"));
            }
        });
        super.bindRefreshTypes(binder);
    }
}
