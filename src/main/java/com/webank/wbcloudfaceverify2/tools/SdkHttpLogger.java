package com.webank.wbcloudfaceverify2.tools;

import com.webank.mbank.wehttp.WeLog;
import com.webank.normal.tools.WLogger;

/**
 * Forwards every WeHttp log line unchanged to WLogger at debug level under the WeHttp tag.
 */
class SdkHttpLogger implements WeLog.Logger {
    /**
     * The Sdk.
     */
    final WbCloudFaceVerifySdk sdk;
    /**
     * Instantiates a new Sdk http logger.
     *
     * @param sdk the sdk
     */
    SdkHttpLogger(WbCloudFaceVerifySdk sdk){
        this.sdk = sdk;
    }

    @Override
    public void log(String message) {
        WLogger.d("WeHttp", message);
    }
}
