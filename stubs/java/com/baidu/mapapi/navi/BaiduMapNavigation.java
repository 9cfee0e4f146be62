/*
 * Stand-in for the Baidu map SDK's BaiduMapNavigation: hands the navigation to the Baidu Map app
 * through its baidumap:// direction URI. Returns false when the points are missing or no
 * installed app takes the intent. Web navigation is not offered, so the web flag changes nothing.
 */
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {

    public static void setSupportWebNavi(boolean support) {
    }

    public static boolean openBaiduMapNavi(NaviParaOption option, Context context) {
        return open(option, "driving", context);
    }

    public static boolean openBaiduMapBikeNavi(NaviParaOption option, Context context) {
        return open(option, "riding", context);
    }

    public static boolean openBaiduMapWalkNavi(NaviParaOption option, Context context) {
        return open(option, "walking", context);
    }

    /** Nothing is held between launches, so there is nothing to release. */
    public static void finish(Context context) {
    }

    private static boolean open(NaviParaOption option, String mode, Context context) {
        if (option.startPoint == null || option.endPoint == null) {
            return false;
        }
        Uri uri = Uri.parse("baidumap://map/direction?origin=" + point(option.startPoint)
                + "&destination=" + point(option.endPoint) + "&coord_type=bd09ll&mode=" + mode
                + "&src=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    private static String point(LatLng p) {
        return p.latitude + "," + p.longitude;
    }
}
