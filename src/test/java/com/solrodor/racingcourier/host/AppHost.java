package com.solrodor.racingcourier.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrodor.racingcourier.backend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import xcoding.commons.ui.GenericActivity;

/**
 * Does for the app what Android and the device would under Robolectric: grants the runtime
 * permissions a user would grant, plays sounds, reports the position, starts the launcher activity, starts each activity the app
 * asks for on top of a task stack (honouring CLEAR_TASK, CLEAR_TOP, REORDER_TO_FRONT, SINGLE_TOP
 * and the manifest's singleTask/singleTop), and destroys finished ones, handing each one's result
 * to the activity that started it for a result and resuming what lies below.
 * The main looper runs in steps of 100 ms, each after as much real time, so that replies from the
 * app's own threads (network, MQTT) keep pace with its timers. Services are HostContextImpl's part.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Each activity started for a result: how it was asked for (the request code), and by whom. */
    private final Map<Activity, ShadowActivity.IntentForResult> resultTo = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private boolean topResumed;
    private double[] position;
    private long steps;

    /** The app's singletons, by class and field. */
    private static final String[][] SINGLETONS = {{"SPManager", "mInstance"}, {"StoreDataManager", "instance"},
            {"NotificationMessageManager", "instance"}, {"OrderDispatchManager", "sInstance"}, {"NetManager", "mInstance"},
            {"TripManager", "mInstance"}, {"MessageManager", "mInstance"}, {"AppUpdateManager", "instance"},
            {"FileDownloadManager", "mInstance"}, {"EASEListenerManager", "mInstance"}};

    /**
     * Hosts a freshly installed app against the backend stand-in (LocalBackend), started if need
     * be. Each host is a new process: the app's singletons and the refresh bus's receivers, which
     * Robolectric keeps from one test to the next, start empty. External storage is mounted.
     */
    public AppHost() throws Exception {
        HostContextImpl.stopServices();
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName("com.solrodor.racingcourier.manager." + singleton[0]), singleton[1], null);
        }
        // So is the process's LocalBroadcastManager, through which MQTT callbacks reach their client.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(GenericActivity.class, "RECEIVERS").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalBackend.start();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // The device plays the app's sounds: each lasts an hour, as ShadowMediaPlayer doubles its
        // pending events at every end of a looping sound (a 1 s loop floods the looper in ~20 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * Puts the device at the given WGS84 position: from now on its GPS receiver, and the network
     * provider less accurately, report a fix there every second, as a phone's would.
     */
    public void locate(double latitude, double longitude) {
        position = new double[]{latitude, longitude};
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        reportPosition();
    }

    private void reportPosition() {
        for (String provider : position == null ? new String[0] : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(position[0]);
            location.setLongitude(position[1]);
            location.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 10 : 40);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }
    }

    /** Starts the app through its launcher intent, as a tap on its icon would. */
    public Activity launch() throws InterruptedException {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return run(Duration.ofMillis(100));
    }

    /** Runs the app for the given time and returns the activity on top. */
    public Activity run(Duration time) throws InterruptedException {
        for (long left = time.toMillis(); left > 0; left -= 100) {
            if (++steps % 10 == 0) {
                reportPosition();
            }
            Thread.sleep(Math.min(100, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity caller = top();
                ShadowActivity.IntentForResult asked = forResult(next);
                start(next);
                if (asked != null && caller != null && top() != caller) {
                    resultTo.put(top(), asked);
                    callers.put(top(), caller);
                }
            }
            removeFinished();
        }
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException("no such activity: " + intent, e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            pauseTop();
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).destroy();
            }
        }
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0 && existing < 0; i--) {
            if (stack.get(i).get().getClass() == cls) {
                existing = i;
            }
        }
        boolean onTop = existing >= 0 && existing == stack.size() - 1;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean reorder = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing < 0 || !(clearTop || reorder || (onTop && singleTop))) {
            pauseTop();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            topResumed = true;
            return;
        }
        ActivityController<? extends Activity> found = stack.get(existing);
        if (onTop && topResumed) {
            found.pause().newIntent(intent).resume();
            return;
        }
        pauseTop();
        while (clearTop && stack.size() - 1 > existing) {
            stack.remove(stack.size() - 1).destroy();
        }
        stack.remove(found);
        stack.add(found);
        found.restart().newIntent(intent).resume();
        topResumed = true;
    }

    /** How the intent was started if for a result, else null (from the log Robolectric keeps beside the started intents). */
    private ShadowActivity.IntentForResult forResult(Intent intent) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            if (started.intent == intent) {
                return started.requestCode >= 0 ? started : null;
            }
        }
        return null;
    }

    private void pauseTop() {
        if (topResumed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        topResumed = false;
    }

    private void removeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                if (i == stack.size() - 1) {
                    pauseTop();
                }
                Activity finished = stack.remove(i).destroy().get();
                Activity caller = callers.remove(finished);
                ShadowActivity.IntentForResult asked = resultTo.remove(finished);
                if (caller != null && !caller.isFinishing()) {
                    shadowOf(caller).callOnActivityResult(asked.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
            }
        }
        if (!topResumed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
            topResumed = true;
        }
    }
}
