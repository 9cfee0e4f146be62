// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager and,
// every scan span, gives its listeners the latest fix (GPS before network) as a BDLocation in the
// option's coordinate type (GCJ-02 or BD-09 shifted from the device's WGS84), or an error type when
// the device gives none (its source off, or no new fix for three scan spans): 62 when no location
// source may be used, 167 when the sources give no fix. The city of a fix comes from the backend
// stand-in's reverse geocoding (its seeded POIs), at the racingcourier.server.host and
// racingcourier.server.port settings that point the app at it.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public final class LocationClient {
    private static final int TYPE_NO_SOURCE = 62;

    private final Context mContext;
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;
    /** The providers whose updates were granted. */
    private final List<String> mProviders = new ArrayList<String>();
    private Location mFix = null;
    /** When mFix came (elapsed real time). */
    private long mFixAt;
    private volatile String mCity = null;
    /** Where the city was last asked for. */
    private volatile Location mCityAsked = null;

    private final LocationListener mFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A network fix does not replace a GPS fix still current.
            if (!LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) || !current()
                    || !LocationManager.GPS_PROVIDER.equals(mFix.getProvider())) {
                mFix = location;
                mFixAt = SystemClock.elapsedRealtime();
                askCity(location);
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            BDLocation location = current() ? toBDLocation(mFix) : noFix();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes effect at once when started.
     */
    public void setLocOption(LocationClientOption option) {
        mOption = option;
        if (mStarted) {
            stop();
            start();
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Asks Android for fixes; the first result comes one scan span (at least a second) later.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        long interval = Math.max(mOption.scanSpan, 1000);
        List<String> wanted = new ArrayList<String>();
        if (mOption.mode == LocationClientOption.LocationMode.Device_Sensors
                || (mOption.mode == LocationClientOption.LocationMode.Hight_Accuracy && mOption.openGps)) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mOption.mode != LocationClientOption.LocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        for (String provider : wanted) {
            if (mManager.getAllProviders().contains(provider)) {
                try {
                    mManager.requestLocationUpdates(provider, interval, 0, mFixListener, Looper.getMainLooper());
                    mProviders.add(provider);
                } catch (SecurityException e) {
                    // No location permission: this provider gives nothing.
                }
            }
        }
        mHandler.postDelayed(mTick, interval);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mTick);
        mManager.removeUpdates(mFixListener);
        mProviders.clear();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * The latest fix this client or Android has, or null.
     */
    public BDLocation getLastKnownLocation() {
        Location fix = mFix;
        if (fix == null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location last = mManager.getLastKnownLocation(provider);
                    if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                        fix = last;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Not permitted or no such provider.
                }
            }
        }
        return fix == null ? null : toBDLocation(fix);
    }

    /** Whether the latest fix is still the device's: its source on, and newer than three scan spans. */
    private boolean current() {
        return mFix != null && mManager.isProviderEnabled(mFix.getProvider())
                && SystemClock.elapsedRealtime() - mFixAt <= 3 * Math.max(mOption.scanSpan, 1000);
    }

    private BDLocation noFix() {
        BDLocation location = new BDLocation();
        boolean enabled = false;
        for (String provider : mProviders) {
            enabled |= mManager.isProviderEnabled(provider);
        }
        location.locType = enabled ? BDLocation.TypeServerError : TYPE_NO_SOURCE;
        location.locTypeDescription = enabled ? "no fix from the location sources yet"
                : "no location source may be used: permission missing or sources off";
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return location;
    }

    private BDLocation toBDLocation(Location fix) {
        BDLocation location = new BDLocation();
        boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        location.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        location.locTypeDescription = gps ? "gps location successful" : "network location successful";
        double lat = fix.getLatitude();
        double lon = fix.getLongitude();
        location.locationWhere = outOfChina(lat, lon) ? 0 : 1;
        double[] shifted = "bd09ll".equals(mOption.coorType) ? wgsToBd(lat, lon)
                : "gcj02".equals(mOption.coorType) ? wgsToGcj(lat, lon) : new double[]{lat, lon};
        location.latitude = shifted[0];
        location.longitude = shifted[1];
        location.radius = fix.getAccuracy();
        location.altitude = fix.getAltitude();
        location.direction = fix.getBearing();
        location.speed = fix.getSpeed() * 3.6;
        location.satelliteNumber = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        location.city = mCity;
        return location;
    }

    /**
     * Asks the backend stand-in, off the main thread, for the city of the nearest POI (BD-09) when
     * the device has moved a kilometre since the last answer; no setting, no city.
     */
    private void askCity(Location fix) {
        final String host = System.getProperty("racingcourier.server.host");
        final String port = System.getProperty("racingcourier.server.port");
        if (host == null || port == null || (mCityAsked != null && mCityAsked.distanceTo(fix) < 1000)) {
            return;
        }
        mCityAsked = fix;
        final double[] bd = wgsToBd(fix.getLatitude(), fix.getLongitude());
        Thread ask = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL("http://" + host + ":" + port + "/?opt=regeocoding&x=" + bd[1] + "&y=" + bd[0]).openStream()) {
                    JSONArray found = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getJSONArray("regeo");
                    mCity = found.length() == 0 ? null : found.getJSONObject(0).optString("city", null);
                } catch (Exception e) {
                    // Not answered: asked again at the next fix.
                    mCityAsked = null;
                }
            }
        }, "baidu-location-city");
        ask.setDaemon(true);
        ask.start();
    }

    // WGS84 to GCJ-02, the published approximation (Krasovsky ellipsoid).
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double[] wgsToBd(double lat, double lon) {
        double[] gcj = wgsToGcj(lat, lon);
        double z = Math.sqrt(gcj[1] * gcj[1] + gcj[0] * gcj[0]) + 0.00002 * Math.sin(gcj[0] * X_PI);
        double theta = Math.atan2(gcj[0], gcj[1]) + 0.000003 * Math.cos(gcj[1] * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double[] wgsToGcj(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }
}
