/*
 * Takes a trip wrapper from the "BUNDLE_TRIP_WRAPPER" extra of a start intent and passes it, with
 * this service as context, to the OrderDispatchManager singleton. The IPC server callbacks for
 * messages and client connects and disconnects are left empty.
 */
package com.solrodor.racingcourier.service;

import android.content.Intent;
import android.os.Bundle;

import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.manager.OrderDispatchManager;

import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ipc.ServerService;

public class OrderDispatchService extends ServerService {


    public static final String MSG_ORDER_DISPATCH_KEY = "IPC_MSG_ORDER_DISPATCH_KEY";

    public static final String MSG_NOTIFY_ORDER_DISPATCH = "order_dispatch";



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is the default, so a null intent or one without the trip extra gets no
        // dispatch and no superclass start handling.
        int result = START_NOT_STICKY;
        if(intent != null && intent.hasExtra("BUNDLE_TRIP_WRAPPER")) {

            BDispatchTripsWrapper data = (BDispatchTripsWrapper) intent.getSerializableExtra("BUNDLE_TRIP_WRAPPER");

            OrderDispatchManager.getInstance().handleDispatch(this, data);

            // The superclass result is used only after the dispatch has been handed off.
            result = super.onStartCommand(intent, flags, startId);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onReceiveMessage(ClientInfo ci, Bundle data, String reqId) {

    }


    @Override
    protected void onClientConnected(ClientInfo ci) {

    }

    @Override
    protected void onClientDisconnected(ClientInfo ci) {

    }
}
