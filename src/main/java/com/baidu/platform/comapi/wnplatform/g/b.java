/*
 * Singleton map overlay that places numbered route-point markers: parallel coordinate and index
 * arrays become markers whose icon is a layout with a text label rendered to a bitmap. The bulk
 * method clears the overlay and feeds each point through one reused Bundle to a private per-point
 * method. That method logs the point, renders the icon and adds a marker only if rendering
 * succeeded. Whether the label shows the index or a fixed text is decided by a_2.a().c() at render
 * time.
 */
package com.baidu.platform.comapi.wnplatform.g;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.wnplatform.a_2;
import com.solrodor.racingcourier.R;

public class b extends ItemizedOverlay {
    private View b_3;
    private ImageView d;
    private TextView c;
    private Context e;

    private static class a {
        static final b a = new b();
    }

    public static b b() {
        // b.a resolves to the nested holder class, so the instance is created once, on the first
        // call.
        return b.a.a;
    }

    private b() {
        super(null, b_2.a().B().a());
    }

    /**
     * x, y and seraize are read at the same index; shorter y or seraize arrays throw
     * ArrayIndexOutOfBoundsException. Every point gets a marker attempt, with no filtering by
     * value.
     */
    public void a(Context context, int[] x, int[] y, int[] seraize) {
        this.e = context;
        Bundle bundle = new Bundle();
        // Clearing first makes each call replace all markers instead of appending.
        this.removeAll();

        for (int i = 0; i < x.length; ++i) {
            bundle.putDouble("x", x[i]);
            bundle.putDouble("y", y[i]);
            bundle.putInt("index", seraize[i]);
            this.a(context, bundle);
        }

    }

    private void a(Context context, Bundle bundle) {
        double lng = bundle.getDouble("x");
        double lat = bundle.getDouble("y");
        int index = bundle.getInt("index");
        com.baidu.platform.comapi.wnplatform.c.a.a("tag", "addItem:lng:" + lng + "lat:" + lat + "index:" + index);
        new GeoPoint(lat, lng);
        LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions();
        BitmapDescriptor drawable = this.a(context, index);
        // A failed render returns null and that point is skipped.
        if (drawable != null) {
            markerOptions.icon(drawable);
            markerOptions.position(latLng);
            this.addItem(markerOptions);
        }
    }

    // Renders the marker layout off-screen and returns it as a bitmap icon, or null on failure.
    private BitmapDescriptor a(Context context, int index) {
        BitmapDescriptor descriptor = null;

        try {
            // Needs an Activity context; a ClassCastException here is caught and yields a null
            // descriptor.
            this.b_3 = ((Activity) context).getLayoutInflater().inflate(R.layout.navi_route_marker, (ViewGroup) null);
            this.c = (TextView) this.b_3.findViewById(R.id.index);
            this.d = (ImageView) this.b_3.findViewById(R.id.icon);
            // Only when a_2.a().c() returns 2 does the label show the point's index, e.g. index 3
            // shows "3"; any other value gives every marker the same fixed character.
            if (a_2.a().c() == 2) {
                this.c.setText(index + "");
            } else {
                this.c.setText("\u9014");
            }

            this.b_3.setDrawingCacheEnabled(true);
            // Size 0 with mode 0 (UNSPECIFIED) lets the layout take its natural size, and layout
            // then gives it those bounds so the cache has pixels.
            this.b_3.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
            this.b_3.layout(0, 0, this.b_3.getMeasuredWidth(), this.b_3.getMeasuredHeight());
            this.b_3.buildDrawingCache();
            Bitmap bitmap = this.b_3.getDrawingCache();
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            ;
        }

        return descriptor;
    }
}
