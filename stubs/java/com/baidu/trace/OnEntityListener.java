/*
 * Stand-in for the Baidu trace SDK's OnEntityListener: answers of entity queries.
 */
package com.baidu.trace;

public abstract class OnEntityListener {

    public void onRequestFailedCallback(String message) {
    }

    public void onReceiveLocation(TraceLocation location) {
    }
}
