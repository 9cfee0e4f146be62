/*
 * Stand-in for the Tencent Youtu face-liveness engine (com.tencent.youtulivecheck.YoutuLiveCheck),
 * native in reality. Its licence check is a licence service: here it always refuses.
 */
package com.tencent.youtulivecheck;

import android.content.Context;

public class YoutuLiveCheck {
    /** What initLicenceStr answers: the licence was not accepted (0 would mean valid). */
    private static final int LICENCE_REFUSED = -1;
    private static final YoutuLiveCheck INSTANCE = new YoutuLiveCheck();

    private YoutuLiveCheck() {
    }

    public static YoutuLiveCheck getInstance() {
        return INSTANCE;
    }

    public static int initLicenceStr(Context context, String licence) {
        return LICENCE_REFUSED;
    }
}
