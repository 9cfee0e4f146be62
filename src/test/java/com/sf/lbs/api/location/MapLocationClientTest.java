package com.sf.lbs.api.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sf.Frames;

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
        ReflectionHelpers.setStaticField(MapLocationClient.class, "instance", null);
    }

    /** GPS fixes on the "ex2" channel reach the listener in GCJ-02 at the pack interval; a repeat is queued once. */
    @Test
    public void gpsFixesReachTheListenerEachPackInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        gps.simulateLocation(fix);
        gps.simulateLocation(new Location(fix));
        shadowOf(Looper.getMainLooper()).idle();
        Ex2LocationProvider provider = ReflectionHelpers.getField(client, "provider");
        assertEquals(1, provider.locations.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Frames.await(() -> !received.isEmpty()));
        MapLocation location = received.get(0);
        assertEquals("ex2", location.getExtras().getString("t"));
        assertEquals(1, location.getLocationType());
        assertNotEquals(22.543, location.getLatitude(), 1E-4);
        assertEquals(22.543, location.getLatitude(), 0.01);
        assertEquals(114.057, location.getLongitude(), 0.01);
        client.stopLocation();
    }

    /** The default channel ("", the hybrid "ex") gives the device's GPS fixes in GCJ-02 at the pack interval. */
    @Test
    public void theDefaultChannelGivesTheDevicesFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<MapLocation> received = new CopyOnWriteArrayList<>();
        MapLocationClient client = MapLocationClient.getInstance(app, "");
        client.setLocationOption(new MapLocationClientOption().setPackInterval(30000L).setNeedSend(false));
        client.addLocationListener(received::add);
        client.startLocation();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.543);
        fix.setLongitude(114.057);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Frames.await(() -> !received.isEmpty()));
        MapLocation location = received.get(0);
        assertEquals("ex", location.getExtras().getString("t"));
        assertEquals(1, location.getLocationType());
        assertEquals(22.543, location.getLatitude(), 0.01);
        assertEquals(114.057, location.getLongitude(), 0.01);
        client.stopLocation();
    }
}
