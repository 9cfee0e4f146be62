/*
 * A barcode-scanning screen for one courier trip checks or collects package tracking numbers, in
 * drop-off or pick-up mode. Decoded strings from the scanner view, or typed codes, go through
 * handleResult, which updates a TrackNumbersFragment held under a fixed tag, refreshes the counter
 * and decides whether to finish. Drop-off mode marks expected numbers as verified and, once all
 * are verified, moves on to payment or the drop-off option screen. Pick-up mode adds new numbers,
 * persists every scanned code through SPManager to reject repeats, and returns the number list as
 * the activity result. Order-dispatch events from OrderDispatchManager close any open dialog.
 */
package com.solrodor.racingcourier;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sf.scan.ScannerManager;
import com.sf.scan.ScannerView;
import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.fragment.PayFragment;
import com.solrodor.racingcourier.fragment.SubmitTripEventOptionFragment;
import com.solrodor.racingcourier.fragment.TrackNumbersFragment;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OrderDispatchManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.PackageCountUtils;
import com.solrodor.racingcourier.view.OrderDispatchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;

/**
 * Registers itself with OrderDispatchManager in onCreate and unregisters in onDestroy, so dispatch
 * callbacks reach it only while it exists.
 */
public class ScanPackageActivity extends BaseActivity implements OrderDispatchManager.OrderDispatchActionListener{

    /**
     * The same tag is used to add the fragment in initView and to find it in handleResult and the
     * cancel dialog, so all three must match.
     */
    private static final String TRACK_NUMBERS_TAG = "trackNumbers";
    /**
     * SCAN_MODE extra values; any value other than the drop-off one, or a missing extra, gives
     * pick-up mode.
     */
    private static final int ARGUMENTS_SCAN_PICK_UP_MODE = 0;
    private static final int ARGUMENTS_SCAN_DROP_OFF_MODE = 1;
    /**
     * Passed to the scanner manager's scan delay setting in onCreate.
     */
    private static final int SCAN_DELAY_TIME_MS = 3000;

    private ScannerManager mScannerManager;
    private ScannerView mScannerView;
    private View mCropView;
    private BTripWrapper mTripWrapper;
    /**
     * Read from the trip wrapper and used only to build the package labels.
     */
    private Map<String, String> mPackageTypes;
    private ORequest mORequest;
    private boolean isDropOffMode;
    /**
     * Starts true and is set false in initView when every package already has a tracking number;
     * then a full pick-up list no longer ends the activity by itself.
     */
    private boolean mPickUpAutoFinish = true;
    /**
     * Holds the result of the most recent addData call while auto-finish is off, so a later failed
     * add resets it to false; it picks the cancel dialog message and decides whether back asks
     * first.
     */
    private boolean isPickUpAndHasChanged;
    /**
     * Loaded from SPManager and written back after each new pick-up code, so a code scanned
     * earlier is still rejected as a repeat after the screen is reopened.
     */
    private ArrayList<String> mListScanedNumber;
    private TextView mTvCurCount;
    /**
     * Each dialog is built on first use and kept for reuse; onOrderDispatch dismisses whichever
     * are showing.
     */
    private Dialog mCancelNotifyDialog;
    private Dialog mResetNotifyDialog;
    private Dialog mInputDialog;
    private Dialog mRepeatExceptionDialog;
    private Dialog mInexistenceExceptionDialog;
    private OrderDispatchView mOrderDispatchLayout;
    private boolean isActivityResumed;
    /**
     * Set in onDestroy and checked before dialogs are touched in onOrderDispatch.
     */
    private boolean isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Keeps the display awake for as long as the scanner screen is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawableResource(R.color.generic_window_bg);
        setContentView(R.layout.activity_scan_package);
        // Paired with the removal in onDestroy.
        OrderDispatchManager.getInstance().addOrderDispatchActionListener(this);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTripWrapper = (BTripWrapper) extras.getSerializable("BUNDLE_TRIP_WRAPPER");
            mPackageTypes = mTripWrapper.getPackageTypes();
            mORequest = mTripWrapper.trip.request;
            // Must be set before initView, which picks the hint, counter and fragment mode from
            // it.
            isDropOffMode = extras.getInt("SCAN_MODE", ARGUMENTS_SCAN_PICK_UP_MODE) == ARGUMENTS_SCAN_DROP_OFF_MODE;
        }
        // May be null; handleResult creates the list on the first new pick-up code.
        mListScanedNumber = SPManager.getInstance().getScanedTrackNumbers();
        initView();
        mScannerView.setCropCallback(new ScannerView.CropCallback() {
            @Override
            public Rect onCropRect() {
                // The scanner asks for the crop rectangle through this callback, so it follows the
                // crop view's current layout.
                return getCropRect();
            }
        });
        mScannerView.setScanResultCallback(new ScannerView.ScanResultCallback() {

            @Override
            public void handleResult(String[] result) {
                // One decode can hold several strings; onDecodedResult handles them in order.
                onDecodedResult(result);
            }
        });
        mScannerManager = mScannerView.getScannerManager();
        mScannerManager.enableVibrator(true);
        mScannerManager.enableBeep(true);
        mScannerManager.setScanDelayTime(SCAN_DELAY_TIME_MS);
        // When a dispatch countdown is already running and a stored dispatch wrapper exists, the
        // dispatch view is shown at once instead of waiting for the next event.
        final boolean isCounting = OrderDispatchManager.getInstance().isCounting();
        if (isCounting) {
            BDispatchTripsWrapper dispatchTripsWrapper = SPManager.getInstance().getDispatchTripsWrapper();
            if (dispatchTripsWrapper != null) {
                showOrderDispatchViewImmediately(dispatchTripsWrapper);
            }
        }
    }

    private void initView() {
        mCropView = findViewById(R.id.capture_crop_layout);
        mScannerView = (ScannerView) findViewById(R.id.scanner_view);
        final LinearLayout packageParent = (LinearLayout) findViewById(R.id.package_parent);
        final int leftMargin = CommonUtilities.dip2px(mActivity, 5.0F);
        final int verticalPadding = CommonUtilities.dip2px(mActivity, 3.0F);
        final int horizontalPadding = CommonUtilities.dip2px(mActivity, 5.0F);
        // Package label views are added and then weighted into the same parent from the request's
        // packages and the type map.
        PackageCountUtils.addPackageTextViews(mActivity, packageParent, mORequest, mPackageTypes, 0, leftMargin, verticalPadding, horizontalPadding);
        PackageCountUtils.updatePackageWeights(mActivity, packageParent, mORequest, mPackageTypes, 0, leftMargin, verticalPadding, horizontalPadding);
        final TextView tvTotalCount = (TextView) findViewById(R.id.total_count);
        mTvCurCount = (TextView) findViewById(R.id.current_count);
        // The total is the number of packages in the request, including packages that have no
        // tracking number yet.
        tvTotalCount.setText("" + mORequest.packages.size());
        final ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelNotifyDialog();
            }
        });
        final TextView tvJumpOver = (TextView) findViewById(R.id.jump_over);
        tvJumpOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToNext();
            }
        });
        final List<OPackage> packages = mORequest.packages;
        final List<String> trackNums = new ArrayList<>();
        // Only non-empty tracking numbers are kept: with 4 packages of which 2 have numbers,
        // trackNums has 2 entries, the total shows 4 and the pick-up counter starts at 2.
        for (OPackage opackage : packages) {
            if (!TextUtils.isEmpty(opackage.tracking_number)) {
                trackNums.add(opackage.tracking_number);
            }
        }
        final TextView tvScanHint = (TextView) findViewById(R.id.scan_hint);
        // Drop-off starts the counter at 0 and shows the skip button; the fragment is created with
        // true here and false in pick-up, and that flag is the only difference passed to it.
        if (isDropOffMode) {
            tvScanHint.setText(R.string.text_verify_codes);
            mTvCurCount.setText("0");
            tvJumpOver.setVisibility(View.VISIBLE);
            final BaseFragment trackNumbersFragment = TrackNumbersFragment.newInstance(packages.size(), trackNums, true);
            getSupportFragmentManager().beginTransaction().replace(R.id.track_number_container, trackNumbersFragment, TRACK_NUMBERS_TAG).commit();
        } else  {
            // every package already has a tracking number: pick-up scanning only edits them
            if (packages.size() == trackNums.size()) {
                mPickUpAutoFinish = false;
            }
            tvScanHint.setText(R.string.text_reset_code_hint);
            mTvCurCount.setText(String.valueOf(trackNums.size()));
            final BaseFragment trackNumbersFragment = TrackNumbersFragment.newInstance(packages.size(), trackNums, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.track_number_container, trackNumbersFragment, TRACK_NUMBERS_TAG).commit();
        }
        final CheckBox cbTorchBtn = (CheckBox) findViewById(R.id.torch);
        cbTorchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button text follows the torch state so it always names the next action.
                if (isChecked) {
                    mScannerManager.openFlashlight();
                    cbTorchBtn.setText(R.string.text_torch_turn_off);
                } else {
                    mScannerManager.offFlashlight();
                    cbTorchBtn.setText(R.string.text_torch_turn_on);
                }
            }
        });
        mOrderDispatchLayout = (OrderDispatchView) findViewById(R.id.order_dispatch_view);
    }

    /**
     * Drop-off is complete when the selected count equals the fragment's current number count;
     * pick-up is complete when the current count equals the package count, for example 3 of 3.
     */
    private boolean checkScanFinished(TrackNumbersFragment trackNumbersFragment) {
        if (isDropOffMode) {
            return trackNumbersFragment.getSelectCount() == trackNumbersFragment.getCurTrackNumberCount();
        }
        return trackNumbersFragment.getCurTrackNumberCount() == mORequest.packages.size();
    }

    private void jumpToNext() {
        // Prepaid or already-paid requests go straight to the drop-off option screen; any other
        // request goes to payment first.
        if (mTripWrapper.trip.request.isPrepaid() || mTripWrapper.trip.request.hasPaid()) {
            jumpToDropOff();
        } else {
            jumpToPay();
        }
    }

    private void jumpToDropOff() {
        final Bundle bundle = new Bundle();
        // The drop-off screen gets the trip wrapper and the drop-off option type, while the
        // payment screen is started without a bundle.
        bundle.putSerializable("BUNDLE_TRIP_WRAPPER", mTripWrapper);
        bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.DROP_OFF_OPTION.toString());
        startFragment(SubmitTripEventOptionFragment.class, bundle);
        // The scanner is closed in both branches, so returning from the next screen does not land
        // back here.
        finish();
    }

    private void jumpToPay() {
        startFragment(PayFragment.class);
        finish();
    }

    @Override
    protected void onResume() {
        // Scanner and dispatch view are resumed and paused with the activity so the camera is only
        // in use while it is in the foreground.
        super.onResume();
        isActivityResumed = true;
        mScannerView.resume();
        mOrderDispatchLayout.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityResumed = false;
        mScannerView.pause();
        mOrderDispatchLayout.pause();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed after isDestroyed is set, which guards any dispatch callback
        // that still arrives.
        super.onDestroy();
        isDestroyed = true;
        OrderDispatchManager.getInstance().removeOrderDispatchActionListener(this);
    }

    protected void onDecodedResult(String[] result) {
        // A null or empty array does nothing.
        if (result != null && result.length > 0) {
            for (int j = 0; j < result.length; j++) {
                handleResult(result[j]);
            }
        }
    }

    private void handleResult(String result) {
        // Empty strings are ignored, and nothing happens unless the tagged fragment is a
        // TrackNumbersFragment.
        if (!TextUtils.isEmpty(result)) {
            final BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TRACK_NUMBERS_TAG);
            if (fragment instanceof TrackNumbersFragment) {
                if (isDropOffMode) {
                    // A number already selected raises the repeat dialog; one the fragment accepts
                    // updates the counter and may move on; one it rejects raises the not-found
                    // dialog.
                    if (((TrackNumbersFragment) fragment).isSelected(result)) {
                        showRepeatedExceptionDialog();
                    } else if (((TrackNumbersFragment) fragment).setSelectData(result)) {
                        refreshView((TrackNumbersFragment) fragment);
                        if (checkScanFinished((TrackNumbersFragment) fragment)) {
                            jumpToNext();
                        }
                    } else {
                        showInexistenceExceptionDialog();
                    }
                } else {
                    // When the pick-up list is full and no grid item is selected, a new code is
                    // refused with the reset dialog before any duplicate check.
                    if (checkScanFinished(((TrackNumbersFragment) fragment)) && !((TrackNumbersFragment) fragment).isSelectGridItem()) {
                        showResetNotifyDialog();
                    } else if (mListScanedNumber != null && mListScanedNumber.contains(result)) {
                        showRepeatedExceptionDialog();
                    } else {
                        // Called before the code is recorded, so the code is persisted even when
                        // addData returns false.
                        final boolean addResult = ((TrackNumbersFragment) fragment).addData(result);
                        if (mListScanedNumber == null) {
                            mListScanedNumber = new ArrayList<>();
                        }
                        if (!mListScanedNumber.contains(result)) {
                            mListScanedNumber.add(result);
                            SPManager.getInstance().setScanedTrackingNumbers(mListScanedNumber);
                        }
                        // Only tracked when auto-finish is off; with auto-finish on, the activity
                        // finishes instead once the list is full.
                        if (!mPickUpAutoFinish) {
                            this.isPickUpAndHasChanged = addResult;
                        }
                        refreshView((TrackNumbersFragment) fragment);
                        // Finishing needs both a successful add and a full list; a full list with
                        // auto-finish off just updates the counter.
                        if (addResult && checkScanFinished((TrackNumbersFragment) fragment)) {
                            if (mPickUpAutoFinish) {
                                final Intent intent = new Intent();
                                final Bundle bundle = new Bundle();
                                // Returns the fragment's number list under TRACK_NUMBERS with
                                // RESULT_OK.
                                bundle.putSerializable("TRACK_NUMBERS", (Serializable) ((TrackNumbersFragment) fragment).getTrackNumberStrList());
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showInputDialog() {
        if (mInputDialog == null) {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_manual_input, null);
            final EditText etInputCode = (EditText) view.findViewById(R.id.track_number);
            // The confirm button keeps the dialog open and shows an error on the field when the
            // text is empty; a typed code goes through the same handleResult path as a scanned
            // one.
            mInputDialog = DialogManager.showViewDialog(this, -1, view, new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final String code = etInputCode.getText().toString();
                        if (TextUtils.isEmpty(code)) {
                            etInputCode.setError(string(R.string.text_code_empty_hint));
                        } else {
                            handleResult(code);
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            }, false, true);
            mInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The field is cleared on every show because the dialog and its view are
                    // reused.
                    etInputCode.setError(null);
                    etInputCode.setText("");
                    etInputCode.requestFocus();
                }
            });
            mInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hides the soft keyboard opened for the field once the dialog closes.
                    hideKeyboard(etInputCode.getWindowToken());
                }
            });
        }
        if (!mInputDialog.isShowing()) {
            mInputDialog.show();
        }
    }

    private void showResetNotifyDialog() {
        // Built once and only dismissed by its button; it needs no further action.
        if (mResetNotifyDialog == null) {
            mResetNotifyDialog = DialogManager.showAlertDialog(this, R.string.generic_dialog_title, R.string.text_select_reset_first,
                    new int[]{R.string.generic_dialog_confirm}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false, false);
        }
        if (!mResetNotifyDialog.isShowing()) {
            mResetNotifyDialog.show();
        }
    }

    private void showCancelNotifyDialog() {
        if (mCancelNotifyDialog == null) {
            // The message is chosen only when the dialog is first built, so a later change to
            // isPickUpAndHasChanged does not change its text.
            int messageId = R.string.text_scan_cancel_hint;
            if (!mPickUpAutoFinish && this.isPickUpAndHasChanged) {
                messageId = R.string.text_scan_changed_cancel_hint;
            }
            mCancelNotifyDialog = DialogManager.showAlertDialog(this, R.string.generic_dialog_title, messageId,
                    new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm returns the current number list with RESULT_OK in both modes
                            // and closes the screen; the listener does nothing for the other
                            // button.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                final BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TRACK_NUMBERS_TAG);
                                if (fragment instanceof TrackNumbersFragment) {
                                    final Intent intent = new Intent();
                                    final Bundle bundle = new Bundle();
                                    bundle.putSerializable("TRACK_NUMBERS", (Serializable) ((TrackNumbersFragment) fragment).getTrackNumberStrList());
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                        }
                    }, false, false);
        } else if (!mCancelNotifyDialog.isShowing()) {
            mCancelNotifyDialog.show();
        }
    }

    private void showInexistenceExceptionDialog() {
        // Shown in drop-off mode when the fragment rejects a scanned number.
        if (mInexistenceExceptionDialog == null) {
            mInexistenceExceptionDialog = DialogManager.showAlertDialog(this, R.string.generic_dialog_title, R.string.text_hint_track_number_inexistence,
                    new int[]{R.string.generic_dialog_confirm}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false, false);
        }
        if (!mInexistenceExceptionDialog.isShowing()) {
            mInexistenceExceptionDialog.show();
        }
    }

    private void showRepeatedExceptionDialog() {
        // Shared by both modes: a number already selected in drop-off, or already in the persisted
        // list in pick-up.
        if (mRepeatExceptionDialog == null) {
            mRepeatExceptionDialog = DialogManager.showAlertDialog(this, R.string.generic_dialog_title, R.string.text_hint_track_number_repeated,
                    new int[]{R.string.generic_dialog_confirm}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false, false);
        }
        if (!mRepeatExceptionDialog.isShowing()) {
            mRepeatExceptionDialog.show();
        }
    }

    private void refreshView(TrackNumbersFragment fragment) {
        // Drop-off counts selected numbers, pick-up counts numbers held by the fragment.
        if (isDropOffMode) {
            mTvCurCount.setText("" + fragment.getSelectCount());
        } else {
            mTvCurCount.setText("" + fragment.getCurTrackNumberCount());
        }
    }

    // crop area relative to the scanner view
    private Rect getCropRect() {
        // Both views are measured in screen coordinates and subtracted: a crop view at (100, 400)
        // of size 300 by 200 inside a scanner view at (0, 200) gives Rect(100, 200, 400, 400).
        View cropView = mCropView;
        int[] location1 = new int[2];
        cropView.getLocationOnScreen(location1);
        int[] location2 = new int[2];
        mScannerView.getLocationOnScreen(location2);
        final int x = location1[0] - location2[0];
        final int y = location1[1] - location2[1];
        int right = x + cropView.getWidth();
        int bottom = y + cropView.getHeight();
        return new Rect(x, y, right, bottom);
    }

    @Override
    public void onBackPressed() {
        // Only pick-up with pre-filled numbers and no recent change closes straight away with no
        // result set; every other case asks first through the cancel dialog.
        if (isDropOffMode || mPickUpAutoFinish || this.isPickUpAndHasChanged) {
            showCancelNotifyDialog();
        } else {
            finish();
        }
    }

    private void showOrderDispatchView(BDispatchTripsWrapper wrapper) {
        // Animated and immediate variants forward to the dispatch view; onCreate uses the
        // immediate show for a countdown already running.
        mOrderDispatchLayout.show(wrapper);
    }

    private void showOrderDispatchViewImmediately(BDispatchTripsWrapper wrapper) {
        mOrderDispatchLayout.showImmediately(wrapper);
    }

    private void hideOrderDispatchView() {
        mOrderDispatchLayout.hide();
    }

    private void hideOrderDispatchViewImmediately() {
        mOrderDispatchLayout.hideImmediately();
    }

    @Override
    public void onCounterTictac(long leftTimeMillis) {

    }

    @Override
    public void onRequesting(int type) {

    }

    @Override
    public void onRequestSuccess(int type) {

    }

    @Override
    public void onRequestFailure(int type, NetManager.NetError error) {

    }

    @Override
    public void onOrderDispatch(BDispatchTripsWrapper dispatchTripsWrapper) {
        // Closes every open dialog so none stays above the dispatch event; the dispatch view
        // itself is not shown from here.
        if (!isDestroyed) {
            dismissDialog(mCancelNotifyDialog);
            dismissDialog(mResetNotifyDialog);
            dismissDialog(mInputDialog);
            dismissDialog(mRepeatExceptionDialog);
            dismissDialog(mInexistenceExceptionDialog);
        }
    }

    private void dismissDialog(Dialog dialog) {
        // Skips dialogs not yet built and ones already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
