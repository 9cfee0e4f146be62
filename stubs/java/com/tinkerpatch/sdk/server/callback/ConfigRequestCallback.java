/*
 * Stand-in for the TinkerPatch SDK's ConfigRequestCallback (com.tinkerpatch.sdk.server.callback):
 * the answer to a dynamic-config request.
 */
package com.tinkerpatch.sdk.server.callback;

import java.util.HashMap;

public interface ConfigRequestCallback {
    void onSuccess(HashMap<String, String> configs);

    void onFail(Exception e);
}
