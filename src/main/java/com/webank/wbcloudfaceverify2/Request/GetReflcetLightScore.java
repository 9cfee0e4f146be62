/*
 * Fetches the light score with a GET to the given url and hands the parsed GetLightScoreResponse,
 * holding androidLightScore, to the callback.
 */
package com.webank.wbcloudfaceverify2.Request;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;

import java.io.Serializable;

public class GetReflcetLightScore {
    public static class GetLightScoreResponse implements Serializable{
        public String androidLightScore;
    }

    public static void requestExec(String url , final WeReq.WeCallback<GetLightScoreResponse> callback){
        WeHttp.get(url).execute(GetLightScoreResponse.class,callback);
    }
}
