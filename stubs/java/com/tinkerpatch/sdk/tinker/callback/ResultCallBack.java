/*
 * Stand-in for the TinkerPatch SDK's ResultCallBack (com.tinkerpatch.sdk.tinker.callback): told the
 * result of applying a patch (Tinker's PatchResult, served).
 */
package com.tinkerpatch.sdk.tinker.callback;

import com.tencent.tinker.lib.service.PatchResult;

public interface ResultCallBack {
    void onPatchResult(PatchResult result);
}
