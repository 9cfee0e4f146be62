/*
 * Shows the courier's trip in progress and drives it forward one status at a time. onCreateView
 * takes the trip from saved state or from StoreDataManager and starts a Handler, and onResume
 * calls checkTripStatus. On the first pass checkTripStatus draws everything through updateTrip;
 * after that it redraws only when the stored trip has changed. The slide bar's state, title and
 * countdown text all come from mTripStatusType. Sliding either sends a status event through a
 * loader, whose success stores the returned trips and calls checkTripStatus(true) again, or opens
 * a scan, pay or drop-off screen. mTripWrapper, mTripStatusType, mBGroupTripsWrapper and the two
 * countdown fields are shared by all these paths.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.ScanPackageActivity;
import com.solrodor.racingcourier.json.OAddress;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.OLocation;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OStatusNotification;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.ChangeDriverStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripGroupStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripStatusLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NaviManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.GpsBean;
import com.solrodor.racingcourier.utility.PackageCountUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.SlideBar;
import com.solrodor.racingcourier.widget.CircularProgressButton;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;
import xcoding.commons.util.StringUtilities;

public class InTripDetailFragment extends BaseFragment {
    public static final Class<InTripDetailFragment> LOG_TAG = InTripDetailFragment.class;
    /**
     * Key under which onSaveInstanceState stores mTripWrapper; onCreateView reads it back before
     * it falls back to the store.
     */
    private static final String BUNDLE_STATE_KEY_TRIP = "STATE_KEY_TRIP";
    /**
     * Countdown tick period in milliseconds. Each tick subtracts COUNT_DOWN_INTERVAL / 1000 = 5
     * from a countdown, so the countdown fields hold seconds.
     */
    private static final int COUNT_DOWN_INTERVAL = 5000;
    /**
     * Passed as the snackbar duration for the start-task notice shown in the TO_PICK_UP and
     * TO_DROP_OFF states.
     */
    private static final int START_TASK_NOTIFY_DURAION = 10000;
    /**
     * Tag of the child map fragment; onViewCreated and updateTrip both look it up by this tag.
     */
    private static final String FRAGMENT_TAG_MAP = "TAG_MAP";

    private SwitchButton mSbWorkStatus;
    private TextView mTvTitle;
    private ImageButton mIbTripInfo;

    private SlideBar mSlideBar = null;
    private CircularProgressButton mProgressButton = null;
    /**
     * Trip on screen. checkTripStatus replaces it with the store's current trip when the uuid
     * matches, and onDestroyView sets it to null.
     */
    private BTripWrapper mTripWrapper = null;
    /**
     * Group of trips sharing the current trip's trip_group_uuid. It is null when the store has
     * none or the group id differs.
     */
    private BGroupTripsWrapper mBGroupTripsWrapper = null;
    /**
     * Uuid of the trip on screen. checkTripStatus compares it with the store's current trip to
     * detect a switch to another trip.
     */
    private String mTripId = null;
    private Map<String, String> mPackageTypes;
    /**
     * Status that drives the title, slide bar text and color, and the slide action. A null trip
     * status is treated as TO_PICK_UP.
     */
    private OTrip.TripStatusType mTripStatusType = null;
    /**
     * Seconds left before the pick-up timeout, seeded from pick_up_timeout and lowered by 5 on
     * each tick. It can go negative; the display then shows 0.
     */
    private int mPickupCountdown;
    /**
     * Seconds left before the drop-off timeout, seeded from drop_off_timeout and counted down the
     * same way as mPickupCountdown.
     */
    private int mDropoffCountdown;
    /**
     * Location the courier is heading to now, taken from getCurrentGoingLocation. It feeds the
     * address text, the call button, navigation and the map destination.
     */
    private OLocation mCurLocation = null;
    /**
     * True until checkTripStatus has done its first full draw. That draw runs even when the trip
     * has not changed since onCreateView.
     */
    private boolean mIsFirstUpdate = true;

    /**
     * Dialogs are kept in fields so a second tap can dismiss the old one first, and so
     * onDestroyView and handleBeforeShowOrderDispatchView can close them.
     */
    private Dialog mCallingDialog = null;
    private Dialog mTripDetailDialog = null;
    private Dialog mMemoDialog = null;

    /**
     * Work-status progress dialog. It is created on first use and shown again afterwards rather
     * than rebuilt.
     */
    private Dialog mRequestingProgressDialog;

    private TextView mTvOrderType;
    private TextView mTvPayType;
    private TextView mTvPayPrice;

    /**
     * Created in onCreateView and set to null in onDestroyView. Every countdown tick is posted on
     * it.
     */
    private Handler mHandler;

    /**
     * One countdown tick. It picks the drop-off or pick-up counter from the trip's drop-off status
     * and shows whole minutes rounded up. For example, 125 seconds gives ceil(2.08) = 3, and any
     * value below zero shows 0. It then subtracts 5 seconds and posts itself again after
     * COUNT_DOWN_INTERVAL.
     */
    Runnable mCounterRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTripWrapper.trip.isDropOffStatus()) {
                // Drop-off example: 61 seconds shows 2; after this tick the counter holds 56,
                // which still shows 1 on the next tick.
                updateSlideBarText(String.valueOf(mDropoffCountdown >= 0 ?
                        (int) Math.ceil(mDropoffCountdown / 60.0) : 0));
                if (mDropoffCountdown <= 0) {
                    stopCountdownTimer();
                }
                mDropoffCountdown -= (COUNT_DOWN_INTERVAL / 1000);
            } else {
                updateSlideBarText(String.valueOf(mPickupCountdown >= 0 ?
                        (int) Math.ceil(mPickupCountdown / 60.0) : 0));
                mPickupCountdown -= (COUNT_DOWN_INTERVAL / 1000);
            }
            // Reposting here keeps the tick repeating; startCountdownTimer posts only the first
            // run.
            mHandler.postDelayed(this, COUNT_DOWN_INTERVAL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restoring first keeps the trip that was on screen before recreation. isFromSavedState
        // then stops the memo dialog from popping up again.
        if (savedInstanceState != null) {
            mTripWrapper = (BTripWrapper) savedInstanceState.getSerializable(BUNDLE_STATE_KEY_TRIP);
        }

        boolean isFromSavedState = true;
        if (mTripWrapper == null) {
            isFromSavedState = false;
            mTripWrapper = StoreDataManager.getInstance().getCurrentTrip();
        }

        // With no trip anywhere there is nothing to show. The activity is finished and the error
        // reported, and the null view returned makes the fragment show nothing.
        if (mTripWrapper == null) {
            ToastManager.showLong(mActivity, R.string.trip_detail_trip_empty);
            mActivity.finish();

            CrashReport.postCatchedException(new RuntimeException("mTripWrapper is null, finish InTripDetailActivity"));
            LogManager.logE(LOG_TAG, "mTripWrapper is null, finish InTripDetailActivity");
            return null;
        }

        LogManager.logW(LOG_TAG, "------InTripDetailFragment onCreateView, mTripWrapper: " + JsonManager.createJsonString(mTripWrapper));
        // Must run after mTripWrapper is set, because it compares the stored group id with this
        // trip's trip_group_uuid.
        initGroupTripsWrapperAndTripIds();
        mTripId = mTripWrapper.trip.uuid;
        // Countdowns start at the trip's timeouts; checkTripStatus reseeds them later only after a
        // status change or a changed trip.
        mPickupCountdown = mTripWrapper.trip.pick_up_timeout;
        mDropoffCountdown = mTripWrapper.trip.drop_off_timeout;
        mPackageTypes = mTripWrapper.getPackageTypes();
        // Forces the first checkTripStatus, run from onResume, to call updateTrip.
        mIsFirstUpdate = true;

        // The memo is the request attribute "description"; with no attributes map or no such key
        // it stays null.
        String memoStr = null;
        if (mTripWrapper.trip.request.attributes != null
                && mTripWrapper.trip.request.attributes.containsKey("description")) {
            memoStr = mTripWrapper.trip.request.attributes.get("description");
        }

        // The memo pops up by itself only on a fresh creation. After recreation the user can still
        // open it with the memo button that updateTrip wires.
        if (!TextUtils.isEmpty(memoStr) && !isFromSavedState) {
            mMemoDialog = DialogManager.showAlertDialog(mActivity,
                    getString(R.string.trip_detail_dialog_title_memo),
                    memoStr,
                    new String[]{getString(R.string.generic_dialog_ok)},
                    null, true, false
            );
        }

        initializeNavi();
        // Must exist before onResume, because checkTripStatus → updateTrip → startCountdownTimer
        // posts on it without a null check.
        mHandler = new Handler();

        return createContentView(inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragment manager may already hold the map. Adding one only
        // when the tag lookup fails avoids stacking a second map.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP);
        if (fragment == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.llInTripMap,
                    FragmentFactory.createFragment(MapLocationFragment.class),
                    FRAGMENT_TAG_MAP).commit();
        }

        // The layout carries its own tv_title view, so the activity's action bar is hidden here.
        setShowActionBarBackBtn(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases views and dialogs so that late callbacks see null. The slide bar, progress
        // button and handler are nulled here and are checked by completeAnimationEnd and
        // stopCountdownTimer.
        super.onDestroyView();

        mSbWorkStatus = null;
        mTvTitle = null;
        mIbTripInfo = null;
        if (mRequestingProgressDialog != null) {
            if (mRequestingProgressDialog.isShowing()) {
                mRequestingProgressDialog.dismiss();
            }
            mRequestingProgressDialog = null;
        }

        // Navigation manager teardown pairs with initializeNavi in onCreateView, so each view
        // creation gets a fresh init.
        NaviManager.getInstance().destroy();
        mSlideBar = null;
        if (mProgressButton != null) {
            mProgressButton.clearAnimation();
        }
        mProgressButton = null;
        mTripWrapper = null;

        if (mCallingDialog != null) {
            if (mCallingDialog.isShowing()) {
                mCallingDialog.dismiss();
            }
            mCallingDialog = null;
        }
        if (mTripDetailDialog != null) {
            if (mTripDetailDialog.isShowing()) {
                mTripDetailDialog.dismiss();
            }
            mTripDetailDialog = null;
        }
        if (mMemoDialog != null) {
            if (mMemoDialog.isShowing()) {
                mMemoDialog.dismiss();
            }
            mMemoDialog = null;
        }
        // Must come before mHandler is nulled; stopCountdownTimer skips the removal when the
        // handler is already null. A tick left queued would run updateSlideBarText against the
        // nulled slide bar.
        stopCountdownTimer();
        mHandler = null;
        LogManager.logW(LOG_TAG, "------IntripDetail onDestroyView");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the trip so onCreateView can restore the same trip instead of rereading the store.
        outState.putSerializable(BUNDLE_STATE_KEY_TRIP, mTripWrapper);
    }

    /**
     * A storage init failure and any other init failure get different toasts. Either way the
     * fragment carries on without navigation being ready.
     */
    protected void initializeNavi() {
        try {
            NaviManager.getInstance().init(mActivity);
        } catch (NaviManager.StorageInitException e) {
            ToastManager.showLong(mActivity, R.string.error_navi_storage_init_error);
        } catch (Exception e) {
            ToastManager.showLong(mActivity, R.string.error_navi_init_exception);
        }
    }

    /**
     * Needs mTvTitle to be set; updateTitleAndSlideBar looks it up before its first call here.
     */
    public void setTitle(int textResId) {
        mTvTitle.setText(textResId);
    }

    /**
     * Inflates with a null parent (hence the lint suppression) and wires every static listener.
     * Trip-specific views are filled later by updateTrip.
     */
    @SuppressLint("InflateParams")
    private View createContentView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.fragment_intripdetail, null);
        mSbWorkStatus = (SwitchButton) contentView.findViewById(R.id.work_status_switch);
        // The switch is unchecked for an ONLINE driver and checked otherwise. This matches the
        // loader result handling, where ONLINE turns it off and READY turns it on.
        if (StoreDataManager.getInstance().getCurrentDriver()
                .status == ODriver.DriverStatusType.ONLINE) {
            // The no-event setter changes the switch without calling the listener, which would
            // otherwise send a status change request.
            mSbWorkStatus.setCheckedImmediatelyNoEvent(false);
        } else {
            mSbWorkStatus.setCheckedImmediatelyNoEvent(true);
        }

        // Checked asks for GET_READY and unchecked asks for GET_ONLINE, both through
        // requestChangeWorkStatus.
        mSbWorkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestChangeWorkStatus(isChecked);
            }
        });

        mIbTripInfo = (ImageButton) contentView.findViewById(R.id.trip_info);
        mIbTripInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripInformationDialog();
            }
        });

        Button btnNavi = (Button) contentView.findViewById(R.id.btnItdNavi);
        btnNavi.setOnClickListener(mBtnNaviClickListener);
        mSlideBar = (SlideBar) contentView.findViewById(R.id.slideBar);
        mSlideBar.setOnTriggerListener(mSliderTriggerListener);
        mProgressButton = (CircularProgressButton) contentView.findViewById(R.id.btnInTripChangeProgress);
        mProgressButton.setIndeterminateProgressMode(true);
        // Only completeAnimationEnd does anything. It puts the slide bar back once the progress
        // button finishes, and the null checks cover a callback that arrives after onDestroyView.
        mProgressButton.setAnimationCallback(new CircularProgressButton.AnimationCallback() {
            @Override
            public void idleAnimationEnd() {
            }

            @Override
            public void completeAnimationEnd() {
                if (mProgressButton != null) {
                    mProgressButton.setVisibility(View.GONE);
                }
                if (mSlideBar != null) {
                    mSlideBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the next-trip panel opens the task list fragment.
        View nextTrip = contentView.findViewById(R.id.next_trip);
        nextTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(TasksWrapperFragment.class);
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resyncs with the store, because trips can change while another screen is in
        // front.
        checkTripStatus(false);
    }

    /**
     * Compares the store's current trip with the one on screen. A missing trip finishes the
     * activity, a trip with another uuid triggers refresh(), and the same trip is adopted and
     * redrawn when needed. fromLoaderCallback is true only after this fragment's own status change
     * succeeded.
     */
    private void checkTripStatus(boolean fromLoaderCallback) {
        boolean isCurTripCompleted = false;
        String preComTripId = StoreDataManager.getInstance().getLastCompletedTripId();
        // If the trip on screen is the one last marked completed, its disappearance or replacement
        // is expected, so the warning toasts below are skipped.
        if (preComTripId != null && preComTripId.equals(mTripId)) {
            isCurTripCompleted = true;
        }

        BTripWrapper newTrip = StoreDataManager.getInstance().getCurrentTrip();
        if (newTrip == null) {
            if (!isCurTripCompleted) {
                ToastManager.showLong(mActivity, R.string.trip_detail_trip_empty);
            }

            mActivity.finish();

            CrashReport.postCatchedException(
                    new RuntimeException("new trip is null, finish InTripDetailActivity"));
            LogManager.logE(LOG_TAG, "new trip is null, finish InTripDetailActivity");
            return;
        } else if (!newTrip.trip.uuid.equals(mTripId)) {
            if (!isCurTripCompleted) {
                ToastManager.showLong(mActivity, R.string.trip_detail_trip_changed);
            }

            if (fromLoaderCallback) {
                // Inside a loader callback the refresh is posted to run after the callback
                // returns, rather than being called directly.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            } else {
                refresh();
            }

            return;
        }

        // The previous wrapper is kept so hasChanged can decide whether to reset countdowns and
        // redraw.
        BTripWrapper oldTrip = mTripWrapper;
        mTripWrapper = newTrip;
        mTripId = mTripWrapper.trip.uuid;
        mPackageTypes = mTripWrapper.getPackageTypes();
        OTrip.TripStatusType status = mTripWrapper.trip.status;
        if (status == null) {
            status = OTrip.TripStatusType.TO_PICK_UP;
        }
        mTripStatusType = status;

        // The previous destination is kept so updateTrip can skip redrawing the route when the
        // address is the same.
        OLocation oldLocation = mCurLocation;
        mCurLocation = mTripWrapper.trip.getCurrentGoingLocation();

        // Recomputed because the refreshed trip may have joined or left a group.
        initGroupTripsWrapperAndTripIds();

        // Countdowns restart only after our own status change or a changed trip. A plain resume
        // keeps counting from where it was.
        if (fromLoaderCallback || oldTrip.trip.hasChanged(mTripWrapper.trip)) {
            mPickupCountdown = mTripWrapper.trip.pick_up_timeout;
            mDropoffCountdown = mTripWrapper.trip.drop_off_timeout;
        }

        // The first pass passes false so the map route is always drawn once. Later passes redraw
        // only on change, and the route only when the address differs.
        if (mIsFirstUpdate) {
            mIsFirstUpdate = false;
            updateTrip(false);
        } else if (oldTrip.trip.hasChanged(mTripWrapper.trip)) {
            updateTrip(oldLocation.isSameAddress(mCurLocation));
        }

        // Runs on every pass that reaches this point, since the next trip can change without the
        // current one changing.
        updateNextTrip();
    }

    /**
     * Needs the view to exist: getView() is dereferenced throughout. The countdown is restarted so
     * the slide bar text reflects the counters just set.
     */
    private void updateTrip(boolean isSameAddress) {
        updateTitleAndSlideBar();

        // Stopping first leaves a single pending tick. The first tick runs at once and replaces
        // the floor-rounded text set by updateTitleAndSlideBar.
        stopCountdownTimer();
        startCountdownTimer();

        ((TextView) getView().findViewById(R.id.tvItdDestinationAddress))
                .setText(mCurLocation.address.getFullAddress());
        // The dialog shows the receiver's name in place of {0}. OK opens the dialer with the
        // mobile number; ACTION_DIAL fills in the number but does not place the call.
        getView().findViewById(R.id.btnItdCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old dialog is dismissed before the field is overwritten so it is not left
                // open without a reference.
                if (mCallingDialog != null && mCallingDialog.isShowing()) {
                    mCallingDialog.dismiss();
                }

                String dialogMsg = StringUtilities.replaceWordsAll(
                        getString(R.string.trip_detail_call_tip),
                        "{0}",
                        mCurLocation.address.receiver);
                mCallingDialog = DialogManager.showAlertDialog(mActivity,
                        getString(R.string.generic_dialog_title),
                        dialogMsg,
                        new String[]{getString(R.string.generic_dialog_ok), getString(R.string.generic_dialog_cancel)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                                Uri.parse("tel:" + mCurLocation.address.mobile));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        //do nothing;
                                    }
                                }
                            }
                        },
                        true, false);
            }
        });

        // Package badges are built from the group request when a group exists, so grouped trips
        // show their combined packages.
        LinearLayout packageParent = (LinearLayout) getView().findViewById(R.id.package_parent);
        int packageMargin = CommonUtilities.dip2px(mActivity, 3.0f);
        int packagePadding = CommonUtilities.dip2px(mActivity, 3.0f);
        ORequest request;
        if (mBGroupTripsWrapper != null) {
            request = mBGroupTripsWrapper.request;
        } else {
            request = mTripWrapper.trip.request;
        }
        PackageCountUtils.addPackageTextViews(mActivity, packageParent, request, mPackageTypes,
                packageMargin, packageMargin, packagePadding, packagePadding);
        PackageCountUtils.updatePackageCounts(mActivity, packageParent, request, mPackageTypes,
                packageMargin, packageMargin, packagePadding, packagePadding);
        // Payment fields are read from this trip's own request, not the group's.
        request = mTripWrapper.trip.request;
        mTvOrderType = (TextView) getView().findViewById(R.id.tv_order_type);
        mTvPayType = (TextView) getView().findViewById(R.id.tv_pay_type);
        mTvPayPrice = (TextView) getView().findViewById(R.id.tv_pay_price);
        mTvPayType.setText(request.getPayTypeName(getContext(), request.pay_type));
        if (mTripWrapper.trip.request.isFromDw()) {
            mTvOrderType.setText(R.string.product_type_dawang);
            mTvOrderType.setVisibility(View.VISIBLE);
        } else {
            mTvOrderType.setVisibility(View.GONE);
        }
        // The price is handled only in drop-off status, or at pick-up when the request is already
        // DELIVERING, and shown only for freight collect. Outside these cases its visibility is
        // left untouched. With a null real_price the view is made visible but its text is not set.
        if (mTripWrapper.trip.isDropOffStatus() ||
                (mTripWrapper.trip.status == OTrip.TripStatusType.WAIT_PICK_UP &&
                        request.status == ORequest.RequestStatusType.DELIVERING)) {
            if (request.pay_type == ORequest.RequestPayType.FREIGHT_COLLECT) {
                if (request.quote.real_price != null) {
                    mTvPayPrice.setText(MathUtilities.round(request.quote.real_price.doubleValue(), 2)
                            + getString(R.string.money_unit_yuan));
                }
                mTvPayPrice.setVisibility(View.VISIBLE);
            } else {
                mTvPayPrice.setVisibility(View.GONE);
            }
        }
        // The memo button opens the same description dialog as onCreateView; memoStr may be null.
        View memo = getView().findViewById(R.id.show_memo);
        final String memoStr = mTripWrapper.trip.request.attributes != null
                ? mTripWrapper.trip.request.attributes.get("description") : null;
        memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMemoDialog != null && mMemoDialog.isShowing()) {
                    mMemoDialog.dismiss();
                }

                mMemoDialog = DialogManager.showAlertDialog(mActivity,
                        getString(R.string.trip_detail_dialog_title_memo),
                        memoStr,
                        new String[]{getString(R.string.generic_dialog_ok)},
                        null, true, false
                );
            }
        });

        MapLocationFragment map = (MapLocationFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP);
        if (map != null) {
            // Memo visibility is set only when the map fragment is found by its tag.
            if (TextUtils.isEmpty(memoStr)) {
                memo.setVisibility(View.GONE);
            } else {
                memo.setVisibility(View.VISIBLE);
            }
        }

        // Moving the map destination and replanning the route is skipped when the destination
        // address has not changed.
        if (!isSameAddress && map != null) {
            map.setDestLocation(createGpsBean());
            map.drawCurrentRoutePlan();
        }
    }

    /**
     * Shows the next stored trip's address and one less than the store's trip count; a count of 3
     * shows 2. With no next trip the empty placeholder is shown instead.
     */
    private void updateNextTrip() {
        View nextContent = getView().findViewById(R.id.next_trip_content);
        View nextEmpty = getView().findViewById(R.id.next_trip_empty);
        BTripWrapper nextTrip = StoreDataManager.getInstance().getNextTrip();
        if (nextTrip == null) {
            nextContent.setVisibility(View.GONE);
            nextEmpty.setVisibility(View.VISIBLE);
        } else {
            nextContent.setVisibility(View.VISIBLE);
            nextEmpty.setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.next_address))
                    .setText(nextTrip.trip.getCurrentGoingLocation().address.getFullAddress());

            int count = StoreDataManager.getInstance().getTripCount();
            ((TextView) getView().findViewById(R.id.next_count))
                    .setText(String.valueOf(count - 1));
        }
    }

    /**
     * Builds a GpsBean for mCurLocation, stamped with the current time and tagged with the
     * coordinate's own standard, then converted to BD09LL. Both navigation and the map destination
     * use it.
     */
    private GpsBean createGpsBean() {
        GpsBean destLocation = new GpsBean(mCurLocation.coordinate.latitude.doubleValue(),
                mCurLocation.coordinate.longitude.doubleValue(),
                new Date(),
                mCurLocation.coordinate.standard,
                mCurLocation.address.getFullAddress());
        destLocation.convertTo(GpsBean.GpsType.BD09LL);
        return destLocation;
    }

    /**
     * Sets the title, slide bar color and text for mTripStatusType; any value left null keeps what
     * was there. The minutes here use integer division, so 125 seconds shows 2. The immediate
     * first tick then shows ceil, 3.
     */
    private void updateTitleAndSlideBar() {
        Integer titleResId = null;
        Integer slideBarColor = null;
        String slideBarText = null;

        switch (mTripStatusType) {
            // No color is set for TO_PICK_UP, so the slide bar keeps its current background.
            case TO_PICK_UP:
                titleResId = R.string.title_gotopickup;
                slideBarText = StringUtilities.replaceWordsAll(
                        getString(R.string.text_itd_slide_source_arrived),
                        "{0}",
                        "" + (mPickupCountdown / 60));
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_start_task_notify,
                        Const.SnackbarMessageType.CLARIFICATION, START_TASK_NOTIFY_DURAION);
                break;
            case WAIT_PICK_UP:
                titleResId = R.string.title_arrivepickup;
                slideBarColor = color(R.color.color_rc_green);
                // Scanning is offered when the request waits for hand-over, or is PAYING with
                // freight delayed. Otherwise the slide starts the trip; the trigger listener uses
                // the same test.
                if (mTripWrapper.trip.request.status == ORequest.RequestStatusType.WAIT_HAND_OVER
                        || (mTripWrapper.trip.request.status == ORequest.RequestStatusType.PAYING
                        && mTripWrapper.trip.request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED)) {
                    slideBarText = StringUtilities.replaceWordsAll(
                            getString(R.string.text_itd_slide_scan),
                            "{0}",
                            "" + (mPickupCountdown / 60));
                } else {
                    slideBarText = string(R.string.text_itd_slide_starttrip);
                }
                break;
            case TO_DROP_OFF:
                titleResId = R.string.title_gotodropoff;
                slideBarColor = color(R.color.color_rc_blue);
                slideBarText = StringUtilities.replaceWordsAll(
                        getString(R.string.text_itd_slide_dest_arrived),
                        "{0}",
                        "" + (mDropoffCountdown / 60));
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_start_task_notify,
                        Const.SnackbarMessageType.CLARIFICATION, START_TASK_NOTIFY_DURAION);
                break;
            case WAIT_DROP_OFF:
                titleResId = R.string.title_arrivedropoff;
                slideBarColor = color(R.color.color_rc_red);
                slideBarText = string(R.string.text_itd_slide_endtrip);
                break;
        }

        if (titleResId != null) {
            // mTvTitle is not found in createContentView and is nulled in onDestroyView, so it is
            // looked up lazily here.
            if (mTvTitle == null) {
                mTvTitle = (TextView) getView().findViewById(R.id.tv_title);
            }
            setTitle(titleResId);
        }
        if (slideBarColor != null) {
            mSlideBar.setBackgroundColor(slideBarColor);
        }
        if (slideBarText != null) {
            mSlideBar.getGradientView().setStringToShow(slideBarText);
        }
        mSlideBar.invalidate();
    }

    /**
     * Changes only the slide bar text on each tick, inserting the minute string passed in; the
     * title and color stay as updateTitleAndSlideBar set them.
     */
    private void updateSlideBarText(String countdown) {
        String slideBarText = null;
        switch (mTripStatusType) {
            case TO_PICK_UP:
                slideBarText = StringUtilities.replaceWordsAll(
                        getString(R.string.text_itd_slide_source_arrived),
                        "{0}",
                        countdown);
                break;
            case WAIT_PICK_UP:
                if (mTripWrapper.trip.request.status == ORequest.RequestStatusType.WAIT_HAND_OVER
                        || (mTripWrapper.trip.request.status == ORequest.RequestStatusType.PAYING
                        && mTripWrapper.trip.request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED)) {
                    slideBarText = StringUtilities.replaceWordsAll(
                            getString(R.string.text_itd_slide_scan),
                            "{0}",
                            countdown
                    );
                } else {
                    slideBarText = string(R.string.text_itd_slide_starttrip);
                    stopCountdownTimer();
                }
                break;
            case TO_DROP_OFF:
                slideBarText = StringUtilities.replaceWordsAll(
                        getString(R.string.text_itd_slide_dest_arrived),
                        "{0}",
                        countdown);
                break;
            case WAIT_DROP_OFF:
                slideBarText = string(R.string.text_itd_slide_endtrip);
                stopCountdownTimer();
                break;
        }

        if (slideBarText != null) {
            mSlideBar.getGradientView().setStringToShow(slideBarText);
        }
    }

    /**
     * Removing before posting leaves one pending tick even if the timer was already running. The
     * first tick runs without delay.
     */
    private void startCountdownTimer() {
        mHandler.removeCallbacks(mCounterRunnable);
        mHandler.post(mCounterRunnable);
    }

    /**
     * The null check lets this run after onDestroyView has dropped the handler.
     */
    private void stopCountdownTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCounterRunnable);
        }
    }

    /**
     * Builds a new full-screen dialog on each tap after dismissing any open one, so the list
     * reflects the current trip or group.
     */
    private void showTripInformationDialog() {
        if (mTripDetailDialog != null && mTripDetailDialog.isShowing()) {
            mTripDetailDialog.dismiss();
            mTripDetailDialog = null;
        }

        mTripDetailDialog = new Dialog(mActivity);
        mTripDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTripDetailDialog.setContentView(R.layout.view_tripinformation);
        Window window = mTripDetailDialog.getWindow();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_DIM_BEHIND with dimAmount 0.5 darkens the screen behind the dialog by half.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.color.information_transparent);

        ImageButton btnClose = (ImageButton) window.findViewById(R.id.btnItdCloseInformation);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTripDetailDialog.dismiss();
            }
        });
        // The list and cancel button are filled before show so the dialog opens complete.
        initDialogControls(mTripDetailDialog);
        mTripDetailDialog.show();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Does nothing when the app has no current location. The driver's "navigation_type" attribute
     * picks the mode; a missing or unknown value leaves naviType null, and bike routing is used.
     */
    private Button.OnClickListener mBtnNaviClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            GpsBean currentLocation = RootApplication.getInstance().getCurrentLocation();
            GpsBean destLocation = createGpsBean();
            if (currentLocation != null) {
                ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
                OVehicle.NaviType naviType = null;
                try {
                    naviType = OVehicle.NaviType.valueOf(driver.getAttrValue("navigation_type"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isStarted = false;
                if (naviType != null) {
                    switch (naviType) {
                        // Transit modes go straight to route planning without the Baidu init check
                        // used below.
                        case MASS_TRANSIT:
                        case TRANSIT:
                            isStarted = NaviManager.getInstance().routePlanToNavi(
                                    currentLocation,
                                    destLocation,
                                    NaviManager.TransportModeType.MassTransit, null);
                            break;
                        case WALKING:
                        case BIKING:
                        case DRIVING:
                            // When Baidu navigation isn't initialised, the toast appears and
                            // isStarted stays false, so the no-navigation snackbar below shows as
                            // well.
                            if (BaiduNaviManager.isNaviInited()) {
                                isStarted = NaviManager.getInstance().routePlanToNavi(
                                        currentLocation,
                                        destLocation,
                                        NaviManager.getInstance().naviTypeToTransportModeType(naviType),
                                        new BaiduNaviManager.RoutePlanListener() {
                                            @Override
                                            public void onJumpToNavigator() {
                                                Utilities.startFragment(mActivity,
                                                        NavigationFragment.class,
                                                        null);
                                            }

                                            @Override
                                            public void onRoutePlanFailed() {
                                                Utilities.showMessageSnackBar(getSnackbarParent(),
                                                        R.string.error_message_navi_start_error,
                                                        Const.SnackbarMessageType.TOAST);
                                            }
                                        });
                            } else {
                                ToastManager.showShort(mActivity, R.string.error_message_navi_init_unfinished);
                            }
                            break;
                    }
                } else {
                    isStarted = NaviManager.getInstance().routePlanToNavi(
                            currentLocation,
                            destLocation,
                            NaviManager.TransportModeType.Bike, null);
                }
                if (!isStarted) {
                    Utilities.showMessageSnackBar(getSnackbarParent(),
                            R.string.error_message_no_navi, Const.SnackbarMessageType.TOAST);
                }
            }
        }
    };

    /**
     * Maps the slide gesture to the next step for mTripStatusType. Arrival events go through
     * startChangeTripStatusLoader; hand-over and drop-off open other screens.
     */
    private SlideBar.OnTriggerListener mSliderTriggerListener = new SlideBar.OnTriggerListener() {
        @Override
        public void onTrigger() {
            switch (mTripStatusType) {
                case TO_PICK_UP:
                    startChangeTripStatusLoader(OTripEvent.TripEventType.ARRIVE_PICK_UP);
                    break;
                case WAIT_PICK_UP:
                    if (mTripWrapper.trip.request.status == ORequest.RequestStatusType.WAIT_HAND_OVER
                            || (mTripWrapper.trip.request.status == ORequest.RequestStatusType.PAYING
                            && mTripWrapper.trip.request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED)) {
                        // Scanning gets every group trip, or just this one, passed through
                        // filterWaitPickUpTrips so only trips still waiting for pick-up are
                        // scanned.
                        Bundle params = new Bundle();
                        List<OTrip> trips = new ArrayList<>();
                        if (mBGroupTripsWrapper != null) {
                            trips.addAll(mBGroupTripsWrapper.trips);
                        } else {
                            trips.add(mTripWrapper.trip);
                        }
                        BTripListWrapper tripListWrapper = new BTripListWrapper(filterWaitPickUpTrips(trips),
                                mTripWrapper.constants);
                        params.putSerializable("BUNDLE_TRIPS_WRAPPER", tripListWrapper);
                        startFragment(ScanDeliveryFragment.class, params);
                    } else {
                        startChangeTripStatusLoader(OTripEvent.TripEventType.PICK_UP);
                    }
                    break;
                case TO_DROP_OFF:
                    startChangeTripStatusLoader(OTripEvent.TripEventType.ARRIVE_DROP_OFF);
                    break;
                case WAIT_DROP_OFF:
                    // Drop-off order: tracking numbers mean scanning first; otherwise a prepaid or
                    // paid request goes to the drop-off form; anything else goes to payment.
                    if (mTripWrapper.trip.request.hasTrackingNumbers()) {
                        jumpToCapturePage();
                    } else if (mTripWrapper.trip.request.isPrepaid() || mTripWrapper.trip.request.hasPaid()) {
                        jumpToDropOff();
                    } else {
                        startFragment(PayFragment.class);
                    }
                    break;
            }
        }
    };

    /**
     * Fills the information dialog list. The group is used only when it has more than one trip;
     * otherwise the current trip alone is shown as a pick-up row and a drop-off row.
     */
    private void initDialogControls(Dialog dialog) {
        List<OTrip> trips = new ArrayList<OTrip>();
        if (mBGroupTripsWrapper != null
                && mBGroupTripsWrapper.trips != null && mBGroupTripsWrapper.trips.size() > 1) {
            trips.addAll(mBGroupTripsWrapper.trips);
        } else {
            trips.add(mTripWrapper.trip);
        }
        ListView listView = (ListView) dialog.findViewById(R.id.task_list);
        // listTrip always has at least two rows, because at least one trip goes in and
        // groupTripItems adds a first row with the current trip's uuid.
        final List<OTrip> listTrip = groupTripItems(trips);
        GenericAdapter<OTrip> listAdapter = new GenericAdapter<>(getActivity(),
                listTrip, createListDataProcessor());
        listView.setAdapter(listAdapter);

        CircularProgressButton btnCancel = (CircularProgressButton) dialog.findViewById(R.id.btnTiCancel);
        btnCancel.setIndeterminateProgressMode(true);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Row 0 carries the current trip's uuid in every case, so the cancel option is
                // filed against the current trip. The option type follows its drop-off status.
                bundle.putSerializable("BUNDLE_TRIP_WRAPPER", new BTripWrapper(listTrip.get(0)));
                if (mTripWrapper.trip.isDropOffStatus()) {
                    bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.TO_DROP_OFF_OPTION.toString());
                } else {
                    bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.TO_PICK_UP_OPTION.toString());
                }
                startFragment(SubmitTripEventOptionFragment.class, bundle);
            }
        });
    }

    /**
     * Row 0 is drawn as the pick-up with package counts; every later row is drawn as a drop-off
     * with package weights. The dp sizes are converted once and captured by both callbacks.
     */
    @SuppressLint("InflateParams")
    private DataProcessor<OTrip> createListDataProcessor() {
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        final int packageMarginLandscape = CommonUtilities.dip2px(mActivity, 5.0f);
        final int packagePaddingVertical = CommonUtilities.dip2px(mActivity, 2.0f);
        final int packagePaddingLandscape = CommonUtilities.dip2px(mActivity, 5.0f);
        return new DataProcessor<OTrip>() {
            @Override
            public View onCreateView(Context context, int position, OTrip trip) {
                View item = inflater.inflate(R.layout.task_detail_list_item, null);
                ImageView phaseIcon = (ImageView) item.findViewById(R.id.icon_phase);
                TextView name = (TextView) item.findViewById(R.id.name);
                TextView address = (TextView) item.findViewById(R.id.address);
                OLocation oLocation;
                LinearLayout packageParent = (LinearLayout) item.findViewById(R.id.package_parent);
                // Badges are created only in onCreateView; onUpdateView reuses them through the
                // ViewHolder and only updates their values.
                PackageCountUtils.addPackageTextViews(mActivity, packageParent, trip.request,
                        mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                if (position == 0) {
                    PackageCountUtils.updatePackageCounts(mActivity, packageParent, trip.request,
                            mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                    phaseIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_information_pickup));
                    oLocation = trip.pick_up;
                } else {
                    PackageCountUtils.updatePackageWeights(mActivity, packageParent, trip.request,
                            mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                    phaseIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_information_dropoff));
                    oLocation = trip.drop_off;
                }
                if (oLocation != null) {
                    OAddress oAddress = oLocation.address;
                    address.setText(oAddress.getFullAddress());
                    name.setText(oAddress.receiver);
                }
                CircularProgressButton btnCall = (CircularProgressButton) item.findViewById(R.id.call_customer);
                final String mobile = oLocation.address.mobile;
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + mobile));
                            startActivity(intent);
                        } catch (Exception e) {
                            // ignore so a failed dial, such as no dialer app, does not crash
                        }
                    }
                });

                // The index order here is what onUpdateView reads back (0 icon, 1 name, 2 address,
                // 3 packages, 4 call button).
                item.setTag(new DataProcessor.ViewHolder(
                        phaseIcon, // 0
                        name, // 1
                        address, // 2
                        packageParent, // 3
                        btnCall)); // 4
                return item;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, OTrip trip) {

                // A recycled row takes its child views from the tag set in onCreateView instead of
                // searching for them again.
                View[] childs = ((DataProcessor.ViewHolder) convertView.getTag()).getParams();
                ImageView phaseIcon = (ImageView) childs[0];
                TextView name = (TextView) childs[1];
                TextView address = (TextView) childs[2];
                OLocation oLocation;
                LinearLayout packageParent = (LinearLayout) childs[3];
                CircularProgressButton btnCall = (CircularProgressButton) childs[4];
                if (position == 0) {
                    PackageCountUtils.updatePackageCounts(mActivity, packageParent, trip.request,
                            mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                    phaseIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_information_pickup));
                    oLocation = trip.pick_up;
                } else {
                    PackageCountUtils.updatePackageWeights(mActivity, packageParent, trip.request,
                            mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                    phaseIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_information_dropoff));
                    oLocation = trip.drop_off;
                }
                if (oLocation != null) {
                    OAddress oAddress = oLocation.address;
                    address.setText(oAddress.getFullAddress());
                    name.setText(oAddress.receiver);
                }
                // The dial listener is set again on each update so a recycled row dials the number
                // of the trip it now shows.
                final String mobile = oLocation.address.mobile;
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + mobile));
                            startActivity(intent);
                        } catch (Exception e) {
                            // ignore so a failed dial, such as no dialer app, does not crash
                        }
                    }
                });
            }
        };
    }

    /**
     * Orders trips for the information list, row 0 being the pick-up. For [A, B, C] with A in
     * pick-up phase: row 0 is a copy with A's uuid and pick_up and the packages of A, B and C; row
     * 1 is A's drop-off with A's packages; then B and C as they are.
     */
    private List<OTrip> groupTripItems(List<OTrip> trips) {
        List<OTrip> result = new ArrayList<OTrip>();
        if (trips == null || trips.isEmpty()) {
            return result;
        }

        OTrip currentTrip = trips.get(0);
        // A single trip, or a current trip past pick-up, yields [A, A], so row 0 shows A's pick-up
        // and row 1 its drop-off.
        if (trips.size() <= 1 || !currentTrip.isPickUpPhase()) {
            result.add(currentTrip);
            result.add(currentTrip);
            return result;
        }

        OTrip pickUpTrip = new OTrip();
        pickUpTrip.uuid = currentTrip.uuid;
        pickUpTrip.pick_up = currentTrip.pick_up;
        pickUpTrip.request = new ORequest();
        pickUpTrip.request.packages = new ArrayList<>();
        pickUpTrip.request.packages.addAll(currentTrip.request.packages);
        ArrayList<String> pickUpIds = new ArrayList<String>();
        for (OTrip trip : trips) {
            if (!pickUpIds.contains(trip.uuid)) {
                pickUpIds.add(trip.uuid);
            }

            // Only the current trip is split into a drop-off copy. The others keep their full
            // objects, and their packages are added to the shared pick-up row.
            if (trip.uuid.equals(currentTrip.uuid)) {
                OTrip dropOffTrip = new OTrip();
                dropOffTrip.uuid = trip.uuid;
                dropOffTrip.drop_off = trip.drop_off;
                dropOffTrip.request = new ORequest();
                dropOffTrip.request.packages = new ArrayList<>();
                dropOffTrip.request.packages.addAll(trip.request.packages);
                result.add(dropOffTrip);
            } else {
                pickUpTrip.request.packages.addAll(trip.request.packages);
                result.add(trip);
            }
        }
        // Inserted last so its package list already holds every other trip's packages.
        result.add(0, pickUpTrip);

        return result;
    }

    /**
     * A single trip is passed through unchecked. With several, only trips in WAIT_PICK_UP status
     * and pick-up phase are kept, which can leave the list empty.
     */
    private List<OTrip> filterWaitPickUpTrips(List<OTrip> trips) {
        List<OTrip> waitPickUpTrips = new ArrayList<OTrip>();

        if (trips == null || trips.isEmpty()) {
            return waitPickUpTrips;
        }

        if (trips.size() == 1) {
            waitPickUpTrips.addAll(trips);
            return waitPickUpTrips;
        }

        for (OTrip trip : trips) {
            if (trip.status == OTrip.TripStatusType.WAIT_PICK_UP && trip.isPickUpPhase()) {
                waitPickUpTrips.add(trip);
            }
        }
        return waitPickUpTrips;
    }

    /**
     * Opens the scanning activity for this trip's tracking numbers, passing the wrapper and a scan
     * mode.
     */
    private void jumpToCapturePage() {
        Intent intent = new Intent(mActivity, ScanPackageActivity.class);
        Bundle params = new Bundle();
        params.putSerializable("BUNDLE_TRIP_WRAPPER", mTripWrapper);
        params.putInt("SCAN_MODE", 1);
        intent.putExtras(params);
        startActivity(intent);
    }

    /**
     * Opens the drop-off form for this trip with the DROP_OFF_OPTION type.
     */
    private void jumpToDropOff() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_TRIP_WRAPPER", mTripWrapper);
        bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.DROP_OFF_OPTION.toString());
        startFragment(SubmitTripEventOptionFragment.class, bundle);
    }

    /**
     * Sends a status event and swaps the slide bar for the progress button while it runs. Loader
     * id 0 is restarted so each slide starts a fresh request; the driver status loader uses id 1.
     */
    private void startChangeTripStatusLoader(final OTripEvent.TripEventType tripEventType) {
        showProgressBar();

        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BTripListWrapper>() {
            @Override
            public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
                // The single-trip request is used during drop-off, without a group, or for a group
                // of one. Otherwise the whole group is moved by group_id.
                if (mTripWrapper.trip.isDropOffStatus()
                        || mBGroupTripsWrapper == null || mBGroupTripsWrapper.trips.size() <= 1) {
                    return new ChangeTripStatusLoader(getActivity(),
                            mTripWrapper.trip.uuid,
                            new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                            tripEventType);
                }

                return new ChangeTripGroupStatusLoader(getActivity(),
                        mBGroupTripsWrapper.group_id,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        tripEventType);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader,
                                         Exception error, boolean fromRefreshMethod) {
                // Nothing here restores the slide bar directly; completeAnimationEnd in
                // createContentView is the only place that shows it again.
                hideProgressBar();
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(),
                        Const.SnackbarMessageType.ERROR);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader,
                                         BTripListWrapper data, boolean fromRefreshMethod) {
                hideProgressBar();

                // The result is stored even when empty. checkTripStatus(true) then decides whether
                // to finish, refresh or redraw, and resets both countdowns.
                StoreDataManager.getInstance().setTrips(data);
                if (data == null || data.trips == null || data.trips.isEmpty()) {
                    LogManager.logW(LOG_TAG, "------change trips status success, but data or data.trips is empty: "
                            + JsonManager.createJsonString(data));
                    CrashReport.postCatchedException(new RuntimeException("------change trips status success, but data or data.trips is empty: "
                            + JsonManager.createJsonString(data)));
                }

                checkTripStatus(true);
            }
        });
    }

    /**
     * Hides the slide bar so it can't be triggered again while the request runs.
     */
    protected void showProgressBar() {
        mSlideBar.setVisibility(View.GONE);
        mProgressButton.setVisibility(View.VISIBLE);
        changeButtonStatus(mProgressButton, Const.NetworkProcessStatus.REQUESTING);
    }

    protected void hideProgressBar() {
        changeButtonStatus(mProgressButton, Const.NetworkProcessStatus.SUCCESS);
    }

    /**
     * Keeps the store's group only when its group_id equals this trip's trip_group_uuid. A
     * mismatch also clears the group in the store, so other readers stop seeing it.
     */
    private void initGroupTripsWrapperAndTripIds() {
        mBGroupTripsWrapper = StoreDataManager.getInstance().getGroupTrips();
        if (mBGroupTripsWrapper != null &&
                !mBGroupTripsWrapper.group_id.equals(mTripWrapper.trip.trip_group_uuid)) {
            mBGroupTripsWrapper = null;
            StoreDataManager.getInstance().setGroupTrips(null, null);
        }
    }

    /**
     * Closes each of the four dialogs this fragment may hold; dismissDialog skips null or hidden
     * ones.
     */
    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        dismissDialog(mCallingDialog);
        dismissDialog(mTripDetailDialog);
        dismissDialog(mMemoDialog);
        dismissDialog(mRequestingProgressDialog);
    }

    private void dismissDialog(Dialog dialog) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showRequestingProgressDialog() {
        if (mRequestingProgressDialog == null) {
            mRequestingProgressDialog = DialogManager.showProgressDialog(mActivity,
                    null, string(R.string.ordersetting_loading), null, null, false, true);
        }
        if (!mRequestingProgressDialog.isShowing()) {
            mRequestingProgressDialog.show();
        }
    }

    /**
     * A checked switch asks for GET_READY and an unchecked one for GET_ONLINE, sent from IN_TRIP
     * with the current location.
     */
    private void requestChangeWorkStatus(final boolean isReady) {
        showRequestingProgressDialog();

        getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BDriverWrapper>() {
            @Override
            public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
                return new ChangeDriverStatusLoader(
                        mActivity,
                        isReady ? ODriverEvent.DriverEventType.GET_READY : ODriverEvent.DriverEventType.GET_ONLINE,
                        ODriverEvent.DriverFromType.IN_TRIP,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation())
                );
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader,
                                         BDriverWrapper result, boolean isRefreshMethod) {
                mRequestingProgressDialog.dismiss();

                // The switch follows the status the server returns, not the one requested: ONLINE
                // turns it off and READY turns it on. Any other status leaves the switch as it is.
                ODriver.DriverStatusType mUpdateToDriverStatus = result.driver.status;
                StoreDataManager.getInstance().setCurrentDriver(result.driver);
                OStatusNotification oStatusNotification = new OStatusNotification();
                switch (mUpdateToDriverStatus) {
                    case ONLINE:
                        Utilities.showMessageSnackBar(getSnackbarParent(),
                                R.string.tip_offline_success, Const.SnackbarMessageType.TOAST);
                        mSbWorkStatus.setCheckedImmediatelyNoEvent(false);
                        oStatusNotification.isDriverWorking = false;
                        break;
                    case READY:
                        Utilities.showMessageSnackBar(getSnackbarParent(),
                                R.string.tip_online_success, Const.SnackbarMessageType.CLARIFICATION);
                        mSbWorkStatus.setCheckedImmediatelyNoEvent(true);
                        oStatusNotification.isDriverWorking = true;
                        break;
                }
                Utilities.showStatusNotification(oStatusNotification);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader,
                                         Exception error, boolean isRefreshMethod) {
                mRequestingProgressDialog.dismiss();
                // The user's toggle already moved the switch, so a failed request flips it back
                // without firing the listener again.
                mSbWorkStatus.setCheckedImmediatelyNoEvent(!mSbWorkStatus.isChecked());

                Utilities.showMessageSnackBar(getSnackbarParent(),
                        error.toString(), Const.SnackbarMessageType.ERROR);
            }
        });
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // A new-trips notice runs the same resync as onResume.
        binder.put("NOTIFY_HAS_NEW_TRIPS", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                checkTripStatus(false);
            }
        });
        // A payment notice for this trip's request marks it paid in memory only; nothing is
        // redrawn here.
        binder.put("NOTIFY_FINISH_PAY", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                String requestUuid = bundle.getString("REQUEST_ID");
                if (mTripWrapper.trip.request.uuid.equals(requestUuid)) {
                    mTripWrapper.trip.request.payed = true;
                }
            }
        });
    }
}
