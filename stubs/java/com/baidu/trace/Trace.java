/*
 * Stand-in for the Baidu trace (Yingyan) SDK's Trace: which service and entity a trace reports to.
 */
package com.baidu.trace;

import android.content.Context;

public class Trace {

    final long serviceId;
    final String entityName;
    final int traceType;

    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.traceType = traceType;
    }
}
