/*
 * Runs as an IPC server that starts continuous Baidu location updates when created and pushes each
 * parsed fix to every connected client as a Bundle under the location bean key. Fixes are
 * converted to GpsBean by getGpsData. The latest fix is also kept in the static
 * CURRENT_LAST_LOCATION, which LocationProvider hands to callers without IPC. Errors reach clients
 * only for two location types, and a crash report is posted only when the error type changes.
 * Clients that connect with the last-location name get the persisted fix at once, flagged as
 * cached.
 */
package com.solrodor.racingcourier.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.utility.GpsBean;
import com.tencent.bugly.crashreport.CrashReport;

import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ipc.ServerService;
import xcoding.commons.lbs.bd.LocationListener;
import xcoding.commons.lbs.bd.LocationManager;
import xcoding.commons.util.LogManager;

public class LocationService extends ServerService {
    public static final String IPC_BUNDLE_KEY_LOCATION_ERROR = "LOCATION_ERROR";
    public static final String IPC_BUNDLE_KEY_LOCATION_BEAN = "LOCATION_BEAN";
    public static final String IPC_BUNDLE_KEY_CLIENT_NAME = "CLIENT_NAME";
    public static final String IPC_CLIENT_NAME_NEW_LOCATION = "NEW_LOCATION";
    public static final String IPC_CLIENT_NAME_LAST_LOCATION = "LAST_LOCATION";
    public static final String IPC_BUNDLE_KEY_IS_CACHE = "IS_CACHE";
    public static final Class<LocationService> LOG_TAG = LocationService.class;
    /**
     * Latest successfully parsed fix, shared with LocationProvider; it is null until onChanged
     * first parses a fix and again after onDestroy.
     */
    static GpsBean CURRENT_LAST_LOCATION = null;
    private LocationManager mLocationService = null;
    private LocationListener mLocationListener = null;
    /**
     * Type of the last error posted to the crash reporter; it starts at -1, so the first error of
     * any other type is reported.
     */
    private int mPreLocType = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        LogManager.logI(LOG_TAG, "Location service started");
        mLocationService = LocationManager.getInstance(LocationService.this);

        mLocationService.updateOption(new LocationManager.UpdateHandler() {
            @Override
            public void onHandle(LocationClientOption option) {
                option.setOpenGps(true);
                option.setLocationNotify(true);
                // 5 * 60 * 1000 ms is 300000 ms, which is five minutes.
                option.setWifiCacheTimeOut(5 * 60 * 1000);
                option.setEnableSimulateGps(false);
                option.setScanSpan(1000);
            }
        });

        mLocationService.registerListener(mLocationListener = new LocationListener() {
            @Override
            public void onError(BDLocation bdLocation) {
                // A run of errors with the same type posts one crash report; a new report is
                // posted only when the type differs from the previous error's, and a successful
                // fix does not reset it.
                final int currentLocType = bdLocation.getLocType();
                if (mPreLocType != currentLocType) {
                    CrashReport.postCatchedException(new RuntimeException("baidu location error, loc type: " + bdLocation.getLocType() + ",  description: " + bdLocation.getLocTypeDescription()));
                    mPreLocType = currentLocType;
                }

                LogManager.logE(LocationService.class, "=================Location failed(loc type:" + bdLocation.getLocType() + ")=================");

                // only these two error types are forwarded to the clients
                if (bdLocation.getLocType() == 167 ||
                        bdLocation.getLocType() == 62) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(IPC_BUNDLE_KEY_LOCATION_ERROR, bdLocation.getLocType() + " : " + bdLocation.getLocTypeDescription());
                    // Each client is sent to separately, so a RemoteException for one is logged
                    // and the loop goes on to the remaining clients.
                    for (final ClientInfo client : getConnectedClients()) {
                        try {
                            sendMessage(client, bundle);
                        } catch (final RemoteException e) {
                            LogManager.logE(LocationService.class, "public location info to client failed.", e);
                        }
                    }
                }

            }

            @Override
            public void onChanged(BDLocation bdLocation) {
                try {
                    // If parsing throws, the assignment does not happen, so the previous fix stays
                    // in CURRENT_LAST_LOCATION and no client is notified of this update.
                    CURRENT_LAST_LOCATION = getGpsData(bdLocation);
                } catch (final Exception e) {
                    LogManager.logE(LocationService.class, "=================parse Location failed=================", e);
                    return;
                }

                final Bundle bundle = new Bundle();
                bundle.putSerializable(IPC_BUNDLE_KEY_LOCATION_BEAN, CURRENT_LAST_LOCATION);
                for (final ClientInfo client : getConnectedClients()) {
                    try {
                        sendMessage(client, bundle);
                    } catch (final RemoteException e) {
                        LogManager.logE(LocationService.class, "public location info to client failed.", e);
                    }
                }
            }
        });
        mLocationService.startLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogManager.logI(LOG_TAG, "Location service destroyed");
        // The listener is removed before updates stop, and the shared fix is cleared so
        // LocationProvider returns null once the service is gone.
        mLocationService.unregisterListener(mLocationListener);
        mLocationService.stopLocation();
        CURRENT_LAST_LOCATION = null;
    }

    @Override
    protected void onClientConnected(ClientInfo client) {
        // Only a client whose connect info names LAST_LOCATION gets an immediate reply; other
        // clients receive data only with the next fix or forwarded error.
        final String clientName = client.getInfo().getString(IPC_BUNDLE_KEY_CLIENT_NAME);
        if (IPC_CLIENT_NAME_LAST_LOCATION.equals(clientName)) {
            final BDLocation location = mLocationService.getLastPersistentLocation();
            if (location != null) {
                GpsBean gps;
                try {
                    gps = getGpsData(location);
                } catch (final Exception e) {
                    LogManager.logE(LocationService.class, "parse last Location failed", e);
                    return;
                }

                final Bundle bundle = new Bundle();
                bundle.putSerializable(IPC_BUNDLE_KEY_LOCATION_BEAN, gps);
                // IS_CACHE marks this as the persisted fix rather than a live update; it is sent
                // only to this client and does not change CURRENT_LAST_LOCATION.
                bundle.putBoolean(IPC_BUNDLE_KEY_IS_CACHE, true);
                try {
                    sendMessage(client, bundle);
                } catch (final RemoteException e) {
                    LogManager.logE(LocationService.class, "send location info to client failed.", e);
                }
            }
        }
    }

    @Override
    protected void onClientDisconnected(ClientInfo client) {

    }

    @Override
    protected void onReceiveMessage(ClientInfo client, Bundle data, String tag) {

    }

    private static GpsBean getGpsData(BDLocation location) throws Exception {
        // TextUtils.isEmpty is true for null as well as for an empty string, so a fix without a
        // time is rejected and callers log and skip it.
        if (TextUtils.isEmpty(location.getTime())) {
            throw new Exception("location time is empty");
        } else {
            GpsBean gpsBean = new GpsBean();
            gpsBean.latitude = location.getLatitude();
            gpsBean.longitude = location.getLongitude();
            gpsBean.gpsTime = DateUtils.parse(location.getTime(), DateUtils.DateFormatType.YYYY_MM_DD_HH_MM_SS);
            gpsBean.altitude = location.getAltitude();
            gpsBean.direction = location.getDirection();
            gpsBean.speed = location.getSpeed();
            // Every bean is tagged BD09LL, whatever the fix's source.
            gpsBean.gpsType = GpsBean.GpsType.BD09LL;
            gpsBean.city = location.getCity();

            return gpsBean;
        }
    }
}
