/*
 * Stand-in for the Baidu trace SDK's LBSTraceClient. The trace (Yingyan) cloud service is not
 * reachable here, so a trace is only marked as started or stopped, and a real-time location query
 * answers the entity's current position with the device's latest fix (BD-09, through the Baidu
 * location stand-in); it fails when the trace is not started or the device has no fix.
 */
package com.baidu.trace;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LBSTraceClient {

    private volatile Trace started;
    private final LocationClient mDevice;

    public LBSTraceClient(Context context) {
        mDevice = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        mDevice.setLocOption(option);
    }

    public void startTrace(Trace trace) {
        started = trace;
    }

    /** stopListener stands for the SDK's stop-trace listener. */
    public void stopTrace(Trace trace, Object stopListener) {
        if (started == trace) {
            started = null;
        }
    }

    public void onDestroy() {
        started = null;
    }

    public void queryRealtimeLoc(long serviceId, OnEntityListener listener) {
        Trace trace = started;
        BDLocation latest = trace == null ? null : mDevice.getLastKnownLocation();
        if (latest == null) {
            listener.onRequestFailedCallback(trace == null ? "trace not started" : "entity " + trace.entityName + " has no position");
        } else {
            listener.onReceiveLocation(new TraceLocation(latest));
        }
    }
}
