package com.solrodor.racingcourier.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The part of Android's service handling that Robolectric leaves to its host: a service is created
 * when it is first started or bound, its start commands are delivered on the main thread, clients
 * that bind it get its binder, and stopping it destroys it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        ComponentName name = super.startService(intent);
        final ServiceController<? extends Service> service = service(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        });
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service(intent).get().onBind(intent));
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        final ServiceController<? extends Service> service = SERVICES.remove(intent.getComponent().getClassName());
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.destroy();
                }
            });
        }
        return super.stopService(intent);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = SERVICES.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            SERVICES.put(name, service);
        }
        return service;
    }

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        stopServices();
    }

    /** Destroys the services still running, as the end of their process would. */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : new ArrayList<>(SERVICES.values())) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                // A service whose teardown fails after the test has nothing left to tell.
            }
        }
        SERVICES.clear();
        startId = 0;
    }
}
