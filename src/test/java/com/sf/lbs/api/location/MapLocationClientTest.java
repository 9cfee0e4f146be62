/*
 * Tests MapLocationClient channels under Robolectric. The "ex2" channel is fed through
 * ShadowLocationManager, while the default, "bd" and "yy" channels are fed by an AppHost that
 * holds a device position and advances time. getInstance returns the same client on repeated calls
 * and keeps it in a static instance field, which the @Before method, and a direct call mid-test,
 * clear. Fixes are collected in thread-safe lists and awaited by running the main looper.
 * Coordinates are compared within tolerances because the channels convert them.
 */
package com.sf.lbs.api.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sf.Frames;
import com.solrodor.racingcourier.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapLocationClientTest {

    @Before
    public void newClient() {
        // Clears the cached client so each test, or each channel within a test, starts with a new
        // one.
        ReflectionHelpers.setStaticField(MapLocationClient.class, "instance", null);
    }

    /** GPS fixes on the "ex2" channel reach the listener in GCJ-02 at the pack interval; a repeat is queued once. */
    @Test
    public void gpsFixesReachTheListenerEachPackInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before startLocation so the GPS provider can be used.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<MapLocation> received = new CopyOnWriteArrayList<>();
        MapLocationClient client = MapLocationClient.getInstance(app, "ex2");
        assertSame(client, MapLocationClient.getInstance(app, "ex2"));
        client.setLocationOption(new MapLocationClientOption().setPackInterval(30000L).setNeedSend(false));
        client.addLocationListener(received::add);
        client.startLocation();

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.543);
        fix.setLongitude(114.057);
        fix.setSpeed(5f);
        fix.setTime(System.currentTimeMillis());
        // The second fix is an exact copy, same time and coordinates, and the provider is expected
        // to queue only one of the two.
        gps.simulateLocation(fix);
        gps.simulateLocation(new Location(fix));
        // Runs the main looper so the simulated updates are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Ex2LocationProvider provider = ReflectionHelpers.getField(client, "provider");
        assertEquals(1, provider.locations.size());

        // Moves the clock forward by the 30 000 ms pack interval so the queued fix is passed to
        // the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Frames.await(() -> !received.isEmpty()));
        MapLocation location = received.get(0);
        assertEquals("ex2", location.getExtras().getString("t"));
        assertEquals(1, location.getLocationType());
        // The latitude must move more than 1e-4 from the raw value yet stay within 0.01 of it,
        // showing the fix was converted rather than copied.
        assertNotEquals(22.543, location.getLatitude(), 1E-4);
        assertEquals(22.543, location.getLatitude(), 0.01);
        assertEquals(114.057, location.getLongitude(), 0.01);
        client.stopLocation();
    }

    /** The default channel ("", the hybrid "ex") gives the device's fixes in GCJ-02. */
    @Test
    public void theDefaultChannelGivesTheDevicesFixes() throws Exception {
        AppHost host = new AppHost();
        host.locate(22.543, 114.057);
        MapLocation ex = firstFix(host, "");
        assertEquals("ex", ex.getExtras().getString("t"));
        assertEquals(22.543 - 0.0028, ex.getLatitude(), 0.002);
        assertEquals(114.057 + 0.0052, ex.getLongitude(), 0.002);
    }

    /**
     * The "bd" channel (Baidu, network positioning) gives its listeners the host's network fixes;
     * the "yy" channel (the trace's entity position, with the caller's trace meta-data) has the
     * device's latest fix in BD-09.
     */
    @Test
    public void theBaiduAndTraceChannelsGiveTheDevicesPosition() throws Exception {
        AppHost host = new AppHost();
        host.locate(22.543, 114.057);
        MapLocation bd = firstFix(host, "bd");
        assertEquals("bd", bd.getExtras().getString("t"));
        assertEquals(LocationManager.NETWORK_PROVIDER, bd.getProvider());
        assertEquals(22.543, bd.getLatitude(), 0.01);

        // Without this, the "yy" channel would get the client cached for "bd".
        newClient();
        Bundle trace = new Bundle();
        trace.putString("yy.entity.name", "courier-1");
        trace.putInt("yy.service.id", 1);
        Application app = RuntimeEnvironment.getApplication();
        // The trace meta-data is written into the app's package info before the "yy" client is
        // created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = trace;
        // No listener is passed, so the fix is read from getLatestLocation after the run stops.
        MapLocation yy = run(host, "yy", null).getLatestLocation();
        assertEquals("yy", yy.getExtras().getString("t"));
        assertEquals(22.543 + 0.0035, yy.getLatitude(), 0.002);
        assertEquals(114.057 + 0.0115, yy.getLongitude(), 0.002);
    }

    /** The first fix the channel's listeners get. */
    private static MapLocation firstFix(AppHost host, String channel) throws Exception {
        List<MapLocation> received = new CopyOnWriteArrayList<>();
        run(host, channel, received::add);
        // The channel name serves as the failure message.
        assertTrue(channel, Frames.await(() -> !received.isEmpty()));
        return received.get(0);
    }

    /** Starts the channel's client (a fix a second, packed every 2) for the listener and runs the host 3 s. */
    private static MapLocationClient run(AppHost host, String channel, MapLocationListener listener) throws Exception {
        // The interval is 1000 ms and the pack interval 2000 ms, so the 3 s run covers at least
        // one pack; the client is stopped before it is returned.
        MapLocationClient client = MapLocationClient.getInstance(RuntimeEnvironment.getApplication(), channel);
        client.setLocationOption(new MapLocationClientOption().setInterval(1000L).setPackInterval(2000L).setNeedSend(false));
        client.addLocationListener(listener);
        client.startLocation();
        host.run(Duration.ofSeconds(3));
        client.stopLocation();
        return client;
    }
}
