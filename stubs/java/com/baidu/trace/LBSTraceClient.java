/*
 * Stand-in for the Baidu trace SDK's LBSTraceClient. The trace (Yingyan) cloud service is not
 * reachable here, so a trace is only marked as started or stopped, and every real-time location
 * query fails through onRequestFailedCallback.
 */
package com.baidu.trace;

import android.content.Context;

public class LBSTraceClient {

    private volatile Trace started;

    public LBSTraceClient(Context context) {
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
        listener.onRequestFailedCallback(started == null
                ? "trace not started" : "trace service " + serviceId + " unavailable");
    }
}
