/*
 * Keeps one shared session. init checks the caller's InputData, keeps the other bundle entries for
 * the scanning screen, puts app id, version and order number into Param's process-wide fields, and
 * posts a login whose csrf token later uploads copy. startActivityForOcr resets results, errors
 * and ocrId, then launches CaptureActivity with the kept entries. The scanning screen reaches this
 * instance through getInstance to read the listener, mode and blur thresholds and to fill the
 * results and error fields. Because init clears the token, uploads built before a successful login
 * carry none.
 */
package com.webank.mbank.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.net.Param;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseParam;
import com.webank.normal.net.BaseResponse;
import com.webank.normal.net.ServerSetting;
import com.webank.normal.tools.WLogger;

import java.io.IOException;
import java.io.Serializable;

/**
 * Entry of the card OCR SDK. init checks the input and logs in to the OCR server;
 * startActivityForOcr opens the scanning screen, whose outcome goes to the
 * IDCardScanResultListener, with the recognized fields in getResultReturn() or
 * getBankCardResult().
 */
public class WbCloudOcrSDK {
    private static final String TAG = "WbCloudOcrSDK";
    /**
     * A frame is sharp enough when ScanRecNative.nativeBlurDetect over the card frame gives more
     * than this.
     */
    private static final int ID_CARD_BLUR_THRESHOLD = 30;
    private static final int BANK_CARD_BLUR_THRESHOLD = 30;

    public enum WBOCRTYPEMODE {
        /** ID card, front side then back side. */
        WBOCRSDKTypeNormal,
        /** Bank card, front side. */
        WBOCRSDKTypeBankSide
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        /**
         * errorCode "-20000": a parameter is missing; "100101": no network; otherwise the
         * server's code.
         */
        void onLoginFailed(String errorCode, String errorMsg);
    }

    public interface IDCardScanResultListener {
        void onFinish(String resultCode, String resultMsg);
    }

    /**
     * Serializable so it can travel in a Bundle; init reads it back under the key inputData.
     */
    public static class InputData implements Serializable {
        public final String orderNo;
        public final String openApiAppId;
        public final String openApiAppVersion;
        public final String openApiNonce;
        public final String openApiUserId;
        public final String openApiSign;
        public final String clientIp;
        public final String gps;

        public InputData(String orderNo, String openApiAppId, String openApiAppVersion, String openApiNonce,
                         String openApiUserId, String openApiSign, String clientIp, String gps) {
            this.orderNo = orderNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.clientIp = clientIp;
            this.gps = gps;
        }
    }

    /**
     * JSON body of the login; clientIp and gps are not checked, so they may be null.
     */
    static class LoginParam extends BaseParam {
        public String orderNo;
        public String clientIp;
        public String gps;
    }

    /**
     * Only code, msg and csrfToken are read from this response; its data is ignored.
     */
    static class LoginResponse extends BaseResponse<Object> {
    }

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static WbCloudOcrSDK instance;

    /**
     * Copy of the init bundle without inputData; null until an init passes the checks.
     */
    private Bundle screenSettings;
    private WBOCRTYPEMODE modeType = WBOCRTYPEMODE.WBOCRSDKTypeNormal;
    private EXIDCardResult resultReturn = new EXIDCardResult();
    private EXBankCardResult bankCardResult = new EXBankCardResult();
    /**
     * Volatile so a value written on one thread is seen by a read on another.
     */
    private volatile String errorCode;
    private volatile String errorMsg;
    private IDCardScanResultListener scanResultListener;

    public static synchronized WbCloudOcrSDK getInstance() {
        if (instance == null) {
            instance = new WbCloudOcrSDK();
        }
        return instance;
    }

    /**
     * Bundle keys: "inputData" (InputData, all fields but clientIp and gps required),
     * "title_bar_color", "title_bar_content", "water_mask_text" and "scan_time" (ms per side,
     * default 20000) for the scanning screen.
     */
    public void init(Context context, Bundle data, final OcrLoginListener listener) {
        // A null bundle counts as missing inputData; a value of another type under that key makes
        // the cast throw.
        InputData input = data == null ? null : (InputData) data.getSerializable("inputData");
        // Reports only the first empty field in this order, e.g. an empty orderNo with a null
        // openApiSign gives orderNo.
        String missing = input == null ? "inputData"
                : TextUtils.isEmpty(input.orderNo) ? "orderNo"
                : TextUtils.isEmpty(input.openApiAppId) ? "openApiAppId"
                : TextUtils.isEmpty(input.openApiAppVersion) ? "openApiAppVersion"
                : TextUtils.isEmpty(input.openApiNonce) ? "openApiNonce"
                : TextUtils.isEmpty(input.openApiUserId) ? "openApiUserId"
                : TextUtils.isEmpty(input.openApiSign) ? "openApiSign" : null;
        if (missing != null) {
            WLogger.e(TAG, missing + " is null!");
            // Check failures reach the listener at once on the calling thread, so listener must
            // not be null.
            listener.onLoginFailed("-20000", "传入参数为空: " + missing);
            return;
        }
        // Copied so removing inputData leaves the caller's bundle unchanged.
        screenSettings = new Bundle(data);
        screenSettings.remove("inputData");
        Param.setAppId(input.openApiAppId);
        Param.setVersion(input.openApiAppVersion);
        Param.setOrderNo(input.orderNo);
        // Drops any token from an earlier login so none goes out until this login succeeds.
        Param.setCsrfToken(null);
        WeHttp.config().timeout(20, 20, 20)
                .cookieWebView(context.getApplicationContext())
                .baseUrl(ServerSetting.baseUrl());

        LoginParam param = new LoginParam();
        param.orderNo = input.orderNo;
        param.clientIp = input.clientIp;
        param.gps = input.gps;
        // app_id and version go unencoded; the other three are Uri-encoded, so a sign of a+b/c is
        // sent as a%2Bb%2Fc.
        String url = "api/ocrapp/login?app_id=" + input.openApiAppId + "&version=" + input.openApiAppVersion
                + "&nonce=" + Uri.encode(input.openApiNonce) + "&user_id=" + Uri.encode(input.openApiUserId)
                + "&sign=" + Uri.encode(input.openApiSign);
        WeHttp.post(url).bodyJson(param).execute(LoginResponse.class, new WeReq.WeCallback<LoginResponse>() {
            @Override
            public void onStart(WeReq req) {
            }

            @Override
            public void onSuccess(WeReq req, LoginResponse response) {
                // A missing or empty code is reported as -30000 rather than as a server code.
                if (response == null || TextUtils.isEmpty(response.code)) {
                    listener.onLoginFailed("-30000", "baseResponse code is null");
                } else if ("0".equals(response.code)) {
                    // The token is stored before the listener runs, so onLoginSuccess may start
                    // scanning at once.
                    Param.setCsrfToken(response.csrfToken);
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(response.code, response.msg);
                }
            }

            @Override
            public void onFailed(WeReq req, int statusCode, int code, String msg, IOException e) {
                WLogger.e(TAG, "login failed: " + statusCode + " " + msg);
                // Every transport failure is reported as 100101 with the library's message;
                // statusCode is only logged.
                listener.onLoginFailed("100101", msg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Opens the scanning screen in the given mode with fresh results.
     */
    public void startActivityForOcr(Context context, IDCardScanResultListener listener, WBOCRTYPEMODE mode) {
        scanResultListener = listener;
        modeType = mode;
        // New objects, so a reference kept from the previous scan keeps its old data.
        resultReturn = new EXIDCardResult();
        bankCardResult = new EXBankCardResult();
        errorCode = null;
        errorMsg = null;
        // Cleared so the new scan does not send the previous scan's ocrId.
        Param.setOcrId(null);
        Intent intent = new Intent(context, CaptureActivity.class);
        // Without an init that passed the checks, no extras are added.
        if (screenSettings != null) {
            intent.putExtras(screenSettings);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public IDCardScanResultListener getIDCardScanResultListener() {
        return scanResultListener;
    }

    public WBOCRTYPEMODE getModeType() {
        return modeType;
    }

    public EXIDCardResult getResultReturn() {
        return resultReturn;
    }

    public EXBankCardResult getBankCardResult() {
        return bankCardResult;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getIdCardThredHold() {
        return ID_CARD_BLUR_THRESHOLD;
    }

    public int getBankCardThredHold() {
        return BANK_CARD_BLUR_THRESHOLD;
    }
}
