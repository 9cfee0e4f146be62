/*
 * Stand-in for the Baidu map SDK's BaiduMapRoutePlan: hands a transit route to the Baidu Map app
 * through its baidumap:// direction URI. Returns false when the points are missing or no
 * installed app takes the intent.
 */
package com.baidu.mapapi.utils.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapRoutePlan {

    public static boolean openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        if (option.startPoint == null || option.endPoint == null) {
            return false;
        }
        Uri uri = Uri.parse("baidumap://map/direction?origin="
                + Uri.encode(end(option.startName, option.startPoint))
                + "&destination=" + Uri.encode(end(option.endName, option.endPoint))
                + "&coord_type=bd09ll&mode=transit&src=" + context.getPackageName());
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

    private static String end(String name, LatLng p) {
        String latlng = "latlng:" + p.latitude + "," + p.longitude;
        return name == null ? latlng : "name:" + name + "|" + latlng;
    }
}
