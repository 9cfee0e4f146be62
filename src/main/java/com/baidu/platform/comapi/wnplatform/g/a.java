/*
 * Singleton map overlay that turns parallel arrays of coordinates and guide-kind codes into
 * markers, each drawn from a two-image layout. The bulk method clears the overlay, packs each
 * point into one reused Bundle and hands it to the single-point method. That method reads the
 * Bundle back, renders the icon off-screen and adds a marker only when rendering produced a
 * descriptor. The view fields are overwritten on every render, so they hold only the most recent
 * marker's views.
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

import com.baidu.mapapi.bikenavi.model.RouteGuideKind;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.walknavi.g.a.c;
import com.solrodor.racingcourier.R;

public class a extends ItemizedOverlay {
    private View b;
    private ImageView d;
    private ImageView c_3;
    private Context e;

    /**
     * Holder idiom: the nested class is loaded, and the instance built, only on the first call to
     * b(), and class initialization makes that creation happen once.
     */
    private static class a_2 {
        static final a a = new a();
    }

    public static a b() {
        return a_2.a;
    }

    private a() {
        // The first super argument is null and the second is taken from the b_2 chain as is.
        super(null, b_2.a().B().a());
    }

    /**
     * x, y and type are read at the same index, so y and type must be at least as long as x or
     * ArrayIndexOutOfBoundsException is thrown. x holds longitudes and y latitudes, widened from
     * int to double.
     */
    public void a(Context context, int[] x, int[] y, int[] type) {
        this.e = context;
        Bundle bundle = new Bundle();
        // Existing markers are cleared first, so each call replaces the whole set rather than
        // adding to it.
        this.removeAll();

        for (int i = 0; i < x.length; ++i) {
            // The same Bundle is reused, and every key the single-point method reads is
            // overwritten before each call, so no value from an earlier point carries over.
            bundle.putDouble("x", x[i]);
            bundle.putDouble("y", y[i]);
            // Codes equal to or above the number of RouteGuideKind constants are skipped with no
            // marker, and a negative code throws on the array index.
            if (type[i] < RouteGuideKind.values().length) {
                // Element 0 of the returned array is used as the upper image and element 1 as the
                // lower image.
                int[] resId = c.a(RouteGuideKind.values()[type[i]]);
                bundle.putInt("upResId", resId[0]);
                bundle.putInt("downResId", resId[1]);
                this.a(context, bundle);
            }
        }
    }

    /**
     * Reads keys x (longitude), y (latitude), upResId and downResId; absent keys read as 0.
     */
    public void a(Context context, Bundle bundle) {
        double lng = bundle.getDouble("x");
        double lat = bundle.getDouble("y");
        int upResId = bundle.getInt("upResId");
        int downResId = bundle.getInt("downResId");
        new GeoPoint(lat, lng);
        LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions();
        BitmapDescriptor drawable = this.a(context, upResId, downResId);
        // A null descriptor means rendering failed, and the point is dropped without any marker.
        if (drawable != null) {
            markerOptions.icon(drawable);
            markerOptions.position(latLng);
            this.addItem(markerOptions);
        }

    }

    // Renders the marker layout off-screen and returns it as a bitmap icon, or null on failure.
    private BitmapDescriptor a(Context context, int upResId, int downResId) {
        BitmapDescriptor descriptor = null;

        try {
            // The cast needs an Activity context; any other Context throws ClassCastException,
            // which the catch turns into a null result.
            this.b = ((Activity)context).getLayoutInflater().inflate(R.layout.navi_guide_marker, (ViewGroup)null);
            this.c_3 = (ImageView)this.b.findViewById(R.id.up_image);
            this.c_3.setImageResource(upResId);
            this.d = (ImageView)this.b.findViewById(R.id.down_image);
            this.d.setImageResource(downResId);
            this.b.setDrawingCacheEnabled(true);
            // Both specs are size 0 with mode 0 (UNSPECIFIED), so the layout measures to its
            // content's natural size.
            this.b.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
            // Layout must follow measure so the view has real bounds before its drawing cache is
            // built.
            this.b.layout(0, 0, this.b.getMeasuredWidth(), this.b.getMeasuredHeight());
            this.b.buildDrawingCache();
            Bitmap bitmap = this.b.getDrawingCache();
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            ;
        }

        return descriptor;
    }
}
