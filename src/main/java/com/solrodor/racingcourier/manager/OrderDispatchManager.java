/*
 * Runs one dispatched order offer at a time, as a singleton. handleDispatch marks the app as
 * dispatching and then does one of two things. If a directed order is being processed, it rejects
 * the offer at once. Otherwise it caches the offer, starts a countdown with an alarm, wakes the
 * screen, and shows the offer through a fragment or the registered listeners. The driver's answer
 * goes through requestAccept or requestReject; if the countdown reaches zero first, the timer task
 * sends a reject or a timeout itself. Each network callback ends or keeps the offer and posts the
 * result to listeners on the main thread. handleDispatch must run before any request method,
 * because those methods dereference mCurrentDispatchWrapper.
 */
package com.solrodor.racingcourier.manager;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.StartActivity;
import com.solrodor.racingcourier.fragment.InTripDetailFragment;
import com.solrodor.racingcourier.json.OAskingTimeoutInfo;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODispatchSummary;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.utility.AlarmVibration;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.util.LogManager;

public class OrderDispatchManager {
    private static final Class<OrderDispatchManager> LOG_TAG = OrderDispatchManager.class;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static OrderDispatchManager sInstance = null;
    /**
     * A new instance is made for each countdown and is null when no alarm is running, so stopAlarm
     * can be called repeatedly without effect.
     */
    private AlarmVibration mAlarmVibration;
    /**
     * Timer and task are recreated by every startCountdown and nulled by stopCountdown.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * True from startCountdown until stopCountdown runs or a timer tick finds no time left; while
     * it is false, the time getters all return 0.
     */
    private boolean isCounting;
    /**
     * Wall-clock start in milliseconds; together with mTotalTime (for example 30000 for a 30 s
     * offer) it yields the remaining time.
     */
    private long mStartTime;
    private long mTotalTime;


    /**
     * Assigned before the directed-order check in handleDispatch, so even an offer that is
     * rejected at once replaces the previous one; the request methods and the timer read it.
     */
    private BDispatchTripsWrapper mCurrentDispatchWrapper;

    /**
     * Both services are fetched lazily on first use, cleared by release, and fetched again on the
     * next use.
     */
    private PowerManager mPowerManager;
    private KeyguardManager mKeyguardManager;

    //WakeLock:申请这个对象的方法来 系统保持唤醒 一直CPU运行 除非屏幕超时了 用户长按电源键
    private PowerManager.WakeLock mFullWakeLock;

    //request type: 0 accept, 1 reject, 2 timeout
    private int mRequestType;
    /**
     * Set to true only inside the synchronized request methods and set back to false by the
     * accept, timeout and reject callbacks, so a second action is ignored while one is in flight;
     * directlyRejectCallback never touches it.
     */
    private volatile boolean isRequesting;

    /**
     * Handles the server answer to an accept; onRequest tells listeners that request type 0 has
     * started.
     */
    NetManager.OnNetCallback<BTripListWrapper> acceptCallback = new NetManager.OnNetCallback<BTripListWrapper>() {
        @Override
        public void onRequest() {
            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequesting(0);
                    }
                });
            }
        }

        @Override
        public void onSuccess(BTripListWrapper data) {
            LogManager.logW(LOG_TAG, "------accept success");
            // Stopping the countdown first keeps a later tick from firing a timeout after the
            // accept succeeded; stopCountdown already stops the alarm, so the next call does
            // nothing.
            stopCountdown();
            stopAlarm();
            isRequesting = false;

            // setTrips reports whether the stored trips changed, which decides between opening the
            // in-trip screen and only broadcasting a refresh; an empty result is still stored.
            boolean hasChanged = StoreDataManager.getInstance().setTrips(data);

            // An empty result is only logged and reported to the crash service; the normal success
            // flow continues.
            if (data == null || data.trips == null || data.trips.isEmpty()) {
                LogManager.logW(LOG_TAG, "------accept trips success, but data or data.trips is empty: " + JsonManager.createJsonString(data));
                CrashReport.postCatchedException(new RuntimeException("------accept trips success, but data or data.trips is empty: " + JsonManager.createJsonString(data)));
            }

            if (hasChanged) { //new trips
                Utilities.startFragment(RootApplication.getInstance(), InTripDetailFragment.class);
            } else {
                GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_HAS_NEW_TRIPS", null);
            }

            //reset dispatching
            RootApplication.getInstance().setDispatching(false);

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mRequestType is read when the posted runnable runs on the main thread,
                        // not when it is posted.
                        listener.onRequestSuccess(mRequestType);
                    }
                });
            }
        }

        @Override
        public void onFail(final NetManager.NetError error) {
            LogManager.logW(LOG_TAG, "------accept failure: " + JsonManager.createJsonString(error.toString()));
            CrashReport.postCatchedException(new RuntimeException(
                    "------accept failure: " + JsonManager.createJsonString(error.toString())));
            isRequesting = false;

            // The offer stays open after a failure only while the countdown still runs and the
            // error is not 400, so the driver can retry. Example: a network error with 10 s left
            // keeps the alarm and the dispatching flag. If the timer reached zero while this
            // accept was in flight, it sent nothing because isRequesting was true, and the offer
            // ends here with no timeout request.
            if (!isCounting || error.errorCode == 400) {
                //time count finished or request failed with 400
                stopCountdown();
                stopAlarm();
                //reset dispatching
                RootApplication.getInstance().setDispatching(false);
            }

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFailure(mRequestType, error);
                    }
                });
            }
        }
    };

    /**
     * Mirrors acceptCallback for the timeout event, which only the timer sends; it reports type 2
     * to listeners.
     */
    NetManager.OnNetCallback<BTripListWrapper> timeoutCallback = new NetManager.OnNetCallback<BTripListWrapper>() {
        @Override
        public void onRequest() {
            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequesting(2);
                    }
                });
            }
        }

        @Override
        public void onSuccess(BTripListWrapper data) {
            LogManager.logW(LOG_TAG, "------time success");
            stopCountdown();
            stopAlarm();
            isRequesting = false;

            boolean hasChanged = StoreDataManager.getInstance().setTrips(data);

            if (data == null || data.trips == null || data.trips.isEmpty()) {
                LogManager.logW(LOG_TAG, "------timeout success, but data or data.trips is empty: " + JsonManager.createJsonString(data));
                CrashReport.postCatchedException(new RuntimeException("------time success, but data or data.trips is empty: " + JsonManager.createJsonString(data)));
            }
            if (hasChanged) { //new trips
                Utilities.startFragment(RootApplication.getInstance(), InTripDetailFragment.class);
            } else {
                GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_HAS_NEW_TRIPS", null);
            }

            //reset dispatching
            RootApplication.getInstance().setDispatching(false);

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestSuccess(mRequestType);
                    }
                });
            }
        }

        @Override
        public void onFail(final NetManager.NetError error) {
            LogManager.logW(LOG_TAG, "------timeout failure: " + JsonManager.createJsonString(error.toString()));
            CrashReport.postCatchedException(new RuntimeException(
                    "------timeout failure: " + JsonManager.createJsonString(error.toString())));
            isRequesting = false;
            if (!isCounting || error.errorCode == 400) { //time count finished or request failed with 400
                stopCountdown();
                stopAlarm();
                //reset dispatching
                RootApplication.getInstance().setDispatching(false);
            }

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFailure(mRequestType, error);
                    }
                });
            }
        }
    };

    /**
     * Unlike accept and timeout, a reject ends the offer whether it succeeds or fails, and a
     * successful reject stores the result without any navigation.
     */
    NetManager.OnNetCallback<BTripListWrapper> rejectCallback = new NetManager.OnNetCallback<BTripListWrapper>() {
        @Override
        public void onRequest() {
            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequesting(1);
                    }
                });
            }
        }

        @Override
        public void onSuccess(BTripListWrapper result) {
            LogManager.logW(LOG_TAG, "------reject success");
            stopCountdown();
            stopAlarm();
            isRequesting = false;

            StoreDataManager.getInstance().setTrips(result);

            //reset dispatching
            RootApplication.getInstance().setDispatching(false);

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestSuccess(mRequestType);
                    }
                });
            }
        }

        @Override
        public void onFail(final NetManager.NetError error) {
            LogManager.logW(LOG_TAG, "------reject trips failure: " + JsonManager.createJsonString(error.toString()));
            CrashReport.postCatchedException(new RuntimeException(
                    "------reject trips failure: " + JsonManager.createJsonString(error.toString())));
            // A failed reject does not allow a retry; the countdown, alarm and dispatching flag
            // are all cleared.
            stopCountdown();
            stopAlarm();
            isRequesting = false;
            RootApplication.getInstance().setDispatching(false);

            for (final OrderDispatchActionListener listener : mListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFailure(mRequestType, error);
                    }
                });
            }
        }
    };

    /**
     * Used only for the automatic reject in handleDispatch. It leaves the countdown, isRequesting
     * and listeners alone and only clears the dispatching flag, which stays set until one of these
     * callbacks runs.
     */
    NetManager.OnNetCallback<BTripListWrapper> directlyRejectCallback = new NetManager.OnNetCallback<BTripListWrapper>() {
        @Override
        public void onRequest() {
        }

        @Override
        public void onSuccess(BTripListWrapper result) {
            LogManager.logW(LOG_TAG, "--------is directed dispatch requesting, reject success");
            //reset dispatching
            RootApplication.getInstance().setDispatching(false);
        }

        @Override
        public void onFail(NetManager.NetError error) {
            LogManager.logW(LOG_TAG, "--------is directed dispatch requesting, reject fail");
            RootApplication.getInstance().setDispatching(false);
        }
    };

    //listener
    private List<OrderDispatchActionListener> mListeners = new CopyOnWriteArrayList<OrderDispatchActionListener>();
    /**
     * Posts every listener call to the main looper, so listeners run on the UI thread even when
     * the event comes from a network or timer thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Inserts the listener at index 0, so the newest listener is notified first; re-adding an
     * existing listener moves it to the front rather than registering it twice.
     */
    public void addOrderDispatchActionListener(OrderDispatchActionListener listener) {
        if (listener != null) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
            mListeners.add(0, listener);
        }
    }

    public void removeOrderDispatchActionListener(OrderDispatchActionListener listener) {
        mListeners.remove(listener);
    }

    public void clearOrderDispatchActionListener() {
        mListeners.clear();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized OrderDispatchManager getInstance() {
        if (sInstance == null) {
            sInstance = new OrderDispatchManager();
        }
        return sInstance;
    }

    private OrderDispatchManager() {
    }

    /**
     * Drops the listeners and the cached system services, but does not stop a running countdown or
     * alarm.
     */
    public void release() {
        clearOrderDispatchActionListener();

        mPowerManager = null;
        mKeyguardManager = null;
    }

    /**
     * Every method is invoked through mHandler on the main thread; the int passed to onRequesting
     * and the requestType use the same codes as mRequestType.
     */
    public interface OrderDispatchActionListener {
        void onRequesting(int type);

        void onRequestSuccess(int requestType);

        void onRequestFailure(int requestType, NetManager.NetError error);

        void onOrderDispatch(BDispatchTripsWrapper dispatchWrapper);

        void onCounterTictac(long leftTime);
    }

    /**
     * The RootApplication dispatching flag gates offers. A second offer that arrives while one is
     * active is logged, reported and dropped. The wrapper must carry a summary, and for
     * single-trip offers at least one trip.
     */
    public void handleDispatch(Context context, BDispatchTripsWrapper wrapper) {
        if (RootApplication.getInstance().isDispatching()) {
            LogManager.logW(LOG_TAG, "--------order dispatch, driver status type : DISPATCHING, return");
            CrashReport.postCatchedException(
                    new RuntimeException("--------order dispatch, driver status type : DISPATCHING, return"));
            return;
        }

        //set driver status type to DISPATCHING
        RootApplication.getInstance().setDispatching(true);

        mCurrentDispatchWrapper = wrapper;

        if (wrapper.trips != null && !wrapper.trips.isEmpty()) {
            int size = wrapper.trips.size();
            for (int i = 0; i < size; i++) {
                LogManager.logW(LOG_TAG, "--------order dispatch, index: " + i + "   trip id: " + wrapper.trips.get(i).uuid);
                CrashReport.postCatchedException(new RuntimeException("--------order dispatch, index: " + i + "   trip id: " + wrapper.trips.get(i).uuid));
            }
        }

        // While a directed order is being processed, the offer is rejected with a detail option
        // naming that reason. No countdown starts and nothing is cached.
        if (SPManager.getInstance().isProcessingDirtectOrder()) {
            LogManager.logW(LOG_TAG, "--------is directed dispatch requesting, reject");
            HashMap<String, Object> detail = new HashMap<>();
            detail.put("option", OTripEvent.TripEventDetailOption.PROCESSING_DIRECTED_REQUEST);
            // An empty trip group uuid means a single-trip offer, which is rejected by the first
            // trip's uuid; otherwise the whole group is rejected. Each request gets a fresh random
            // UUID.
            if (wrapper.summary.isTripGroupUuidEmpty()) {
                TripManager.getInstance().changeTripStatus(context, UUID.randomUUID().toString(),
                        wrapper.trips.get(0).uuid, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.REJECT, detail, directlyRejectCallback);
            } else {
                TripManager.getInstance().changeTripGroupStatus(context,
                        UUID.randomUUID().toString(),
                        wrapper.summary.trip_group_uuid,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.REJECT, detail, directlyRejectCallback);
            }
            return;
        }

        // The offer is cached before the countdown starts and before anything is shown.
        SPManager.getInstance().setDispatchTripsWrapper(wrapper); //set cache
        boolean isNeedShowDispatchFragment = Utilities.needShowDispatchFragment(wrapper);

        // The timeout depends on the current driver's vehicle_type attribute, which must exactly
        // name an OVehicle.VehicleType constant for Enum.valueOf to succeed.
        OAskingTimeoutInfo askingTimeoutInfo = wrapper.getAskingTimeoutInfo(Enum.valueOf(
                OVehicle.VehicleType.class, StoreDataManager.getInstance().getCurrentDriver().getAttrValue("vehicle_type")));

        //start count down before showing the dispatch view
        startCountdown(askingTimeoutInfo.timeout * 1000L, isNeedShowDispatchFragment);

        // The wake lock uses ACQUIRE_CAUSES_WAKEUP to turn the screen on. The finally block
        // releases it, so it is held only while this method runs, including the early return when
        // no listeners exist.
        try {
            if (null == mPowerManager) {
                mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            mFullWakeLock = mPowerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FullWakeLock");
            mFullWakeLock.acquire();

            if (isNeedShowDispatchFragment) {
                LogManager.logW(LOG_TAG, "--------show order dispatch fragment");
                showOrderDispatchFragment(context, wrapper);
            } else {
                LogManager.logW(LOG_TAG, "--------show order dispatch view");

                //bring app task to front
                int taskId = RootApplication.getInstance().getTaskId();
                // A task id of -1 is treated as no known task, and the app is brought forward with
                // a launcher intent instead.
                if (taskId != -1) {
                    try {
                        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // If moving the task to the front throws, the launcher intent is used as a
                        // fallback.
                        activityManager.moveTaskToFront(taskId, 0);
                    } catch (Exception e) {
                        LogManager.logE(LOG_TAG, "-----ActivityManager move task to front error: " + e.getMessage());
                        bringTaskToFrontByIntent(context);
                    }
                } else {
                    bringTaskToFrontByIntent(context);
                }

                // With no listeners to show the offer view, the fragment path is used; the
                // countdown already started, so the offer's timing does not change.
                if (mListeners.isEmpty()) {
                    LogManager.logW(LOG_TAG, "orderdispatchservice connected clients is empty, show order dispatch fragment instead");
                    //timer is already started
                    showOrderDispatchFragment(context, wrapper);
                    return;
                }

                //notify listeners to show order dispatch view
                for (final OrderDispatchActionListener listener : mListeners) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOrderDispatch(wrapper);
                        }
                    });
                }
            }
        } finally {
            mFullWakeLock.release();
            mFullWakeLock = null;
        }
    }

    /**
     * NEW_TASK is required because the context need not be an Activity; the MAIN/LAUNCHER pair
     * makes the intent resemble a launcher tap.
     */
    private void bringTaskToFrontByIntent(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    private void showOrderDispatchFragment(Context context, BDispatchTripsWrapper wrapper) {
        if (null == mKeyguardManager) {
            mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
        // While the keyguard restricts input, nothing is shown here, but the countdown and alarm
        // keep running.
        if (!mKeyguardManager.inKeyguardRestrictedInputMode()) {
            //unlock, show dialog
            TripManager.getInstance().showOrderDispatch(context, wrapper);
        }
    }

    /**
     * The lock plus the isRequesting check mean that a tap racing with timer expiry sends only one
     * request. mRequestType is set before the request so that callbacks report the right type.
     */
    public synchronized void requestAccept() {
        if (!isRequesting) {
            isRequesting = true;

            mRequestType = 0;

            ODispatchSummary summary = mCurrentDispatchWrapper.summary;
            if (summary.isTripGroupUuidEmpty()) {
                TripManager.getInstance().changeTripStatus(RootApplication.getInstance(),
                        UUID.randomUUID().toString(), mCurrentDispatchWrapper.trips.get(0).uuid,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.ACCEPT, null, acceptCallback);
            } else {
                TripManager.getInstance().changeTripGroupStatus(RootApplication.getInstance(),
                        UUID.randomUUID().toString(), summary.trip_group_uuid,
                        new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.ACCEPT, null, acceptCallback);
            }
        }
    }

    /**
     * Called from the timer thread when the countdown ends and the offer is not default-reject.
     */
    public synchronized void requestTimeout() {
        if (!isRequesting) {
            isRequesting = true;

            mRequestType = 2;

            ODispatchSummary summary = mCurrentDispatchWrapper.summary;
            if (summary.isTripGroupUuidEmpty()) {
                TripManager.getInstance().changeTripStatus(RootApplication.getInstance(), UUID.randomUUID().toString(),
                        mCurrentDispatchWrapper.trips.get(0).uuid, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.TIMEOUT, null, timeoutCallback);
            } else {
                TripManager.getInstance().changeTripGroupStatus(RootApplication.getInstance(), UUID.randomUUID().toString(),
                        summary.trip_group_uuid, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.TIMEOUT, null, timeoutCallback);
            }
        }
    }

    /**
     * Used both for the driver's reject and by the timer when the offer is default-reject; the
     * result is handled by rejectCallback.
     */
    public synchronized void requestReject() {
        if (!isRequesting) {
            isRequesting = true;

            mRequestType = 1;

            ODispatchSummary summary = mCurrentDispatchWrapper.summary;
            if (summary.isTripGroupUuidEmpty()) {
                TripManager.getInstance().changeTripStatus(RootApplication.getInstance(), UUID.randomUUID().toString(),
                        mCurrentDispatchWrapper.trips.get(0).uuid, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.REJECT, null, rejectCallback);
            } else {
                TripManager.getInstance().changeTripGroupStatus(RootApplication.getInstance(), UUID.randomUUID().toString(),
                        summary.trip_group_uuid, new OCoordinate(RootApplication.getInstance().getCurrentLocation()),
                        OTripEvent.TripEventType.REJECT, null, rejectCallback);
            }
        }
    }

    /**
     * isNeedLoop comes from handleDispatch via startCountdown and is passed straight to
     * AlarmVibration.start.
     */
    private void startAlarm(boolean isNeedLoop) {
        mAlarmVibration = new AlarmVibration(RootApplication.getInstance());
        mAlarmVibration.start(isNeedLoop);
    }

    private void stopAlarm() {
        if (mAlarmVibration != null) {
            mAlarmVibration.stopAndRelease();
            mAlarmVibration = null;
        }
    }

    /**
     * Any previous countdown is stopped first, so only one timer and one alarm exist at a time.
     */
    private void startCountdown(long timeInMil, boolean isNeedLoop) {
        LogManager.logW(LOG_TAG, "------start countdown");
        stopCountdown();

        isCounting = true;
        mStartTime = System.currentTimeMillis();
        mTotalTime = timeInMil;

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                final long leftTime = getLeftTime();
                LogManager.logW(LOG_TAG, "------time counter left time: " + leftTime);

                // Ticks go to listeners only while time remains; the zero tick is handled below
                // instead.
                if (!mListeners.isEmpty() && leftTime > 0) {
                    for (final OrderDispatchActionListener listener : mListeners) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCounterTictac(leftTime);
                            }
                        });
                    }
                }

                // Setting isCounting to false makes every getter return 0. The timer itself keeps
                // ticking each second until a callback calls stopCountdown, and the isRequesting
                // check keeps those later ticks from sending another request.
                if (leftTime <= 0) {
                    isCounting = false;
                    stopAlarm();

                    if (!isRequesting && mCurrentDispatchWrapper != null) {
                        //start request
                        if (mCurrentDispatchWrapper.isDefaultReject()) {
                            requestReject();
                        } else {
                            requestTimeout();
                        }
                    }
                }
            }
        };

        // The first tick comes one second after start, then one each second, so a 30000 ms offer
        // first reports about 29000 left.
        mTimer.schedule(mTimerTask, 1000, 1000);

        startAlarm(isNeedLoop);
    }

    /**
     * Stops the timer, the task and the alarm; it does nothing further when none of them exists,
     * so callbacks can call it unconditionally.
     */
    private void stopCountdown() {
        LogManager.logW(LOG_TAG, "------stop countdown");
        isCounting = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        stopAlarm();
    }

    public boolean isCounting() {
        return isCounting;
    }

    /**
     * Returns the elapsed fraction of the countdown. For example, a total of 30000 with 12000 left
     * gives 1 - 0.4 = 0.6.
     */
    public float getCurProgress() {
        if (isCounting) {
            return 1 - (float) getLeftTime() / mTotalTime;
        } else {
            return 0;
        }
    }

    /**
     * Clamped at 0, so a late read after expiry never returns a negative value.
     */
    public long getLeftTime() {
        long leftTime;
        if (isCounting) {
            leftTime = mTotalTime - (System.currentTimeMillis() - mStartTime);
            if (leftTime <= 0) {
                leftTime = 0;
            }
        } else {
            leftTime = 0;
        }
        return leftTime;
    }

    public long getTotalTime() {
        return isCounting ? mTotalTime : 0;
    }

    /**
     * Elapsed milliseconds since the countdown started, measured by the same wall clock used by
     * getLeftTime.
     */
    public long getRunningTime() {
        return isCounting ? System.currentTimeMillis() - mStartTime : 0;
    }

    public boolean isRequesting() {
        return isRequesting;
    }
}
