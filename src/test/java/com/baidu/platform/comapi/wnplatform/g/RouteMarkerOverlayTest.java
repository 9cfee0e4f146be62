/*
 * Runs under Robolectric with a plain Activity. The test hands a MapView to b_2.a().B().a, calls
 * b.b().a with three parallel two-entry arrays, then reads the map's private overlays list by
 * reflection and expects two entries.
 */
package com.baidu.platform.comapi.wnplatform.g;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.walknavi.b_2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The numbered way-points of a walk or bike navigation are drawn as markers on its map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteMarkerOverlayTest {

    @Test
    public void eachWayPointGetsAMarker() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MapView mapView = new MapView(activity);
        b_2.a().B().a(mapView);

        b.b().a(activity, new int[]{120170000, 120180000}, new int[]{30280000, 30290000}, new int[]{1, 2});
        // The expected count matches the two entries in each array.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(mapView.getMap(), "overlays")).size());
    }
}
