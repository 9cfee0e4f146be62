/*
 * Stand-in for the TinkerPatch SDK's RollbackCallBack (com.tinkerpatch.sdk.server.callback): told when
 * an installed patch is rolled back.
 */
package com.tinkerpatch.sdk.server.callback;

public interface RollbackCallBack {
    void onPatchRollback();
}
