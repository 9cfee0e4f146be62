/*
 * Runs a location client in the background. It is configured in onCreate and starts reporting
 * straight away; its listener ignores each update. onDestroy stops the client and releases it.
 */
package com.solrodor.racingcourier.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sf.lbs.api.location.MapLocation;
import com.sf.lbs.api.location.MapLocationClient;
import com.sf.lbs.api.location.MapLocationClientOption;
import com.sf.lbs.api.location.MapLocationListener;
import com.solrodor.racingcourier.manager.StoreDataManager;

import xcoding.commons.util.LogManager;

public class SfLocationService extends Service {

    public static final Class<SfLocationService> LOG_TAG = SfLocationService.class;

    private MapLocationClient mClient = null;



    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.logI(LOG_TAG, "Sf Location service started");

        String channel = "ex";
        // The client comes from a shared getInstance call with the "ex" channel, and it must get a
        // key before the option is set and location starts.
        mClient = MapLocationClient.getInstance(this, channel);

        String key = "YOUR_LBS_API_KEY";

        mClient.setKey(key);
        // The option sets a GPS move interval of 1000 ms and a packing interval of 30*1000 = 30000
        // ms. The current driver's mobile goes into the extras under "un", so a current driver
        // must already be stored when the service is created.
        MapLocationClientOption option = new MapLocationClientOption();
        //设置gps最小事件，单位毫秒
        option.setGPSMoveInterval(1000);

        //设置定位打包频率
        option.setPackInterval(30*1000);
        //返回典范电话附加信息
        option.getExtrasPara().putString("un", StoreDataManager.getInstance().getCurrentDriver().mobile);
        mClient.setLocationOption(option);

        mClient.addLocationListener(new MapLocationListener() {
            @Override
            public void onLocationChanged(MapLocation mapLocation) {

            }
        });

        mClient.startLocation();
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.logI(LOG_TAG, "Sf Location service destroyed");

        // The client is set to null after release, so a second onDestroy call does nothing.
        if (mClient != null) {
            mClient.stopLocation();
            mClient.onDestroy();
            mClient = null;
        }
    }
}
