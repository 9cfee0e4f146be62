/*
 * Stand-in for the TinkerPatch SDK's TinkerPatchApplicationLike (com.tinkerpatch.sdk.loader). The app
 * does not start through Tinker's loader application here, so there is no ApplicationLike: null.
 */
package com.tinkerpatch.sdk.loader;

import com.tencent.tinker.loader.app.ApplicationLike;

public final class TinkerPatchApplicationLike {
    private TinkerPatchApplicationLike() {
    }

    public static ApplicationLike getTinkerPatchApplicationLike() {
        return null;
    }
}
