/*
 * Runs two identity checks through the cloud SDKs: an ID card OCR scan, and a face verification
 * compared against a given name and ID number. Each flow works the same way. It builds the SDK's
 * InputData from a server-issued OCRSignResponse and puts it, with UI options, in a Bundle. It
 * calls the SDK's init, and only from the login-success callback starts the scanning screen.
 * Outcomes are shown by opening OCRIdcardResultFragment or OCRFaceResultFragment with a Bundle
 * filled with the KEY_/VALUE_ constants. The optional OCRLoginListener changes where a login
 * failure goes: when it is set, the failure text goes to onFailed and no result page opens.
 * isIdCardNo separately checks an ID number string with the SDK's validator.
 */
package com.solrodor.racingcourier.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.fragment.OCRFaceResultFragment;
import com.solrodor.racingcourier.fragment.OCRIdcardResultFragment;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.utility.Utilities;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;
import com.webank.wbcloudfaceverify2.contants.WbFaceVerifyResult;
import com.webank.wbcloudfaceverify2.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.wbcloudfaceverify2.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.wbcloudfaceverify2.tools.IdentifyCardValidate;
import com.webank.wbcloudfaceverify2.tools.WbCloudFaceVerifySdk;
import com.webank.wbcloudfaceverify2.ui.FaceVerifyStatus;

import xcoding.commons.util.LogManager;

public class OCRManager {

    /**
     * Class object passed to LogManager as the log tag for every message written here.
     */
    public static final Class<OCRManager> TAG = OCRManager.class;

    /**
     * Face capture mode placed in every face-verification InputData.
     */
    private static final FaceVerifyStatus.Mode FACE_MODE = FaceVerifyStatus.Mode.REFLECTION;

    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static OCRManager mOcrManager;
    /**
     * Keys and values written into the Bundles handed to the result fragments; the status key
     * holds either the success or the failure value.
     */
    public static final String KEY_RESULT_STATUS = "result_status";
    public static final String VALUE_RESULT_STATUS_SUC = "result_status_suc";
    public static final String VALUE_RESULT_STATUS_FAIL = "result_status_fail";
    public static final String KEY_ERROR = "error";
    public static final String KEY_IDCARD = "idcard";
    public static final String KEY_NAME = "name";
    public static final String KEY_SIGN = "sign";

    public static OCRManager getInstance() {
        if (mOcrManager == null) {
            mOcrManager = new OCRManager();
        }

        return mOcrManager;
    }

    /**
     * 启动身份证OCR扫描
     *
     * @param context     上下文
     * @param ocrSignResp 包含签名和权限用到 orderNo、appId、nonce、
     * @param listener    初始化接口的监听器
     */
    public void startCardOCR(final Context context, final OCRSignResponse ocrSignResp, final OCRLoginListener listener) {
        // The scan type is fixed to the normal mode and is passed to startActivityForOcr after
        // login.
        final WbCloudOcrSDK.WBOCRTYPEMODE type;

        type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal;


        /**
         * 用户必须要输入的数据
         */
        WbCloudOcrSDK.InputData inputData = new WbCloudOcrSDK.InputData(
                ocrSignResp.order_no,
                ocrSignResp.open_api_app_id,
                ocrSignResp.open_api_app_version,
                ocrSignResp.open_api_nonce,
                ocrSignResp.open_api_user_id,
                ocrSignResp.open_api_sign,
                "ip=xxx.xxx.xxx.xxx",
                "lgt=xxx,xxx;lat=xxx.xxx" //地理位置信息
        );

        // The SDK reads the input data and the UI options from this Bundle; scan_time is in
        // milliseconds, so 20000 allows 20 seconds for recognition.
        Bundle bundle = new Bundle();

        bundle.putSerializable("inputData", inputData);
        //设置title 背景色，传入16进制
        bundle.putString("title_bar_color", "#ffffff");
        //设置title 文字内容
        bundle.putString("title_bar_content", context.getString(R.string.ocr_idcard_title));
        //设置扫描界面的提示信息内容
        bundle.putString("water_mask_text", context.getString(R.string.ocr_idcard_tips));
        // 设置识别时间，值为毫秒数
        bundle.putLong("scan_time", 20000);

        // init completes asynchronously; scanning can only start from onLoginSuccess, so nothing
        // after this call may assume login has happened.
        WbCloudOcrSDK.getInstance().init(context, bundle, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                // In this flow the listener hears about a successful login before the scan starts;
                // it is never told the scan result, which goes to a result page instead.
                if(listener != null) {
                    listener.onSuccess();
                }

                /**
                 * 登录成功开启OCR
                 */
                WbCloudOcrSDK.getInstance().startActivityForOcr(context, new WbCloudOcrSDK.IDCardScanResultListener() {
                    @Override
                    public void onFinish(String resultCode, String resultMsg) {
                        Bundle bundle = new Bundle();

                        // A result code of "0" is the success path; any other code is handled in
                        // the else branch.
                        if("0".equals(resultCode)){

                            LogManager.logD(TAG, "识别成功");
                            //判断识别类型
                            WbCloudOcrSDK.WBOCRTYPEMODE mode = WbCloudOcrSDK.getInstance().getModeType();

                            // A bank-card mode result is only logged; any other mode opens the ID
                            // card result page with success status and the sign response, but
                            // without the recognized fields.
                            if(mode.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide)) {
                                LogManager.logD(TAG, "识别的银行卡结果为" + WbCloudOcrSDK.getInstance().getBankCardResult());

                            } else {
                                //身份证识别传给页面处理
                                LogManager.logD(TAG, "识别的身份证结果为" + WbCloudOcrSDK.getInstance().getResultReturn());

                                bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_SUC);
                                bundle.putSerializable(KEY_SIGN, ocrSignResp);
                                // 启动 OCR 身份证结果界面
                                Utilities.startFragment(context, OCRIdcardResultFragment.class, bundle);
                            }

                        } else {
                            // The code "200101" is only logged and opens no page; any other
                            // failure code opens the result page with failure status and the SDK's
                            // message.
                            LogManager.logD(TAG, context.getString(R.string.ocr_fail_error) + resultCode + "--" + resultMsg);
                            //识别失败
                            if("200101".equals(resultCode)) {
                                //本次识别取消
                                LogManager.logD(TAG, "用户取消");

                            } else {
                                //其他错误
                                bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);
                                bundle.putString(KEY_ERROR, resultMsg);
                                // 启动 OCR 身份证结果界面
                                Utilities.startFragment(context, OCRIdcardResultFragment.class, bundle);
                            }
                        }
                    }
                }, type);
            }

            // With a listener, the raw errorMsg goes to onFailed and no page opens. Without one,
            // the result page shows a prefixed message: "-20000" gets the parameter-error prefix,
            // and any other code gets the SDK-error prefix plus code and message.
            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                if(listener != null) {
                    if("-20000".equals(errorCode)) {
                        //参数错误
                        LogManager.logD(TAG, context.getString(R.string.ocr_param_error) + errorMsg);
                    } else {
                        //其他路径为SDK 失败
                        LogManager.logD(TAG,context.getString(R.string.ocr_sdk_error) + "errorCode= " + errorCode + " ;errorMsg=" + errorMsg);
                    }
                    listener.onFailed(errorMsg);
                } else  {
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);

                    if ("-20000".equals(errorCode)) {
                        //参数错误
                        LogManager.logD(TAG, context.getString(R.string.ocr_param_error) + errorMsg);
                        bundle.putString(KEY_ERROR, context.getString(R.string.ocr_param_error) + errorMsg);
                    } else {
                        //其他路径为SDK 失败
                        LogManager.logD(TAG, context.getString(R.string.ocr_sdk_error) + "errorCode= " + errorCode + " ;errorMsg=" + errorMsg);
                        bundle.putString(KEY_ERROR, context.getString(R.string.ocr_sdk_error) + "errorCode= " + errorCode + " ;errorMsg=" + errorMsg);
                    }
                    // 启动 OCR 身份证结果界面
                    Utilities.startFragment(context, OCRIdcardResultFragment.class, bundle);
                }
            }
        });
    }

    /**
     * 启动人脸识别
     *
     * @param context     上下文
     * @param name        身份证姓名
     * @param idCard      身份证号
     * @param ocrSignResp 包含签名和权限用到 orderNo、appId、nonce、
     * @param listener    初始化接口的监听器
     */
    public void startFaceOCR(final Context context, final String name, final String idCard,
                             final OCRSignResponse ocrSignResp, final OCRLoginListener listener) {

        // The "01" document type and the comparison with idCard make the SDK check the face
        // against the given name and ID number.
        Bundle bundle = new Bundle();
        /**
         * 用户必须要输入的数据
         */
        WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                name, //姓名
                "01", //证件类型
                idCard,  //身份证号码
                ocrSignResp.order_no,
                "ip=xxx.xxx.xxx.xxx",
                "lgt=xxx,xxx;lat=xxx.xxx", //地理位置信息
                ocrSignResp.open_api_app_id,
                ocrSignResp.open_api_app_version,
                ocrSignResp.open_api_nonce,
                ocrSignResp.open_api_user_id,
                ocrSignResp.open_api_sign,
                FACE_MODE,
                ocrSignResp.keyLicence
        );

        // showSuccessPage and showFailPage let the SDK show its own end pages, and the code still
        // opens OCRFaceResultFragment afterward in most outcomes.
        bundle.putSerializable("inputData", inputData);

        //刷脸结束是否展示结果页面
        bundle.putBoolean("showSuccessPage", true);
        bundle.putBoolean("showFailPage", true);

        //刷脸界面颜色风格
        bundle.putString("colorMode", "black");

        //对比类型
        bundle.putString("compareType", "idCard");

        // As in the card flow, verification starts only from onLoginSuccess once the asynchronous
        // init reports success.
        WbCloudFaceVerifySdk.getInstance().init(context, bundle, new WbCloudFaceVeirfyLoginListner() {
            @Override
            public void onLoginSuccess() {
                /**
                 * SDK 用户登录成功之后，开始刷脸验证
                 */
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(context, new WbCloudFaceVeirfyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // Unlike the card flow, onSuccess here fires after verification finishes,
                        // whatever its result, and not at login.
                        if(listener != null) {
                            listener.onSuccess();
                        }

                        // Every face result page gets the sign response, name and ID number,
                        // whether the verification succeeded or failed.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(KEY_SIGN, ocrSignResp);
                        bundle.putString(KEY_NAME, name);
                        bundle.putString(KEY_IDCARD, idCard);

                        // A null result is a failure with the empty-error text; a successful
                        // result opens the page with success status; a failed one is routed by its
                        // error below.
                        if (result != null) {
                            if (result.isSuccess()) {
                                LogManager.logD(TAG, "刷脸成功! Sign=" + result.getSign() + "; liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_SUC);
                                // 跳转到人脸认证的结果页
                                Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                            } else {
                                bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);

                                WbFaceError error = result.getError();
                                if (error != null) {
                                    LogManager.logD(TAG, "刷脸失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                                    // The domain is tested before the code, so a compare-server
                                    // error opens the page even if its code is "41000"; only other
                                    // errors with code "41000" end without a page.
                                    if ("WBFaceErrorDomainCompareServer".equals(error.getDomain())) {
                                        //对比失败
                                        LogManager.logD(TAG, "对比失败，liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                        bundle.putString(KEY_ERROR, "对比失败" + error.getDesc());
                                        // 跳转到人脸认证的结果页
                                        Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);

                                    } else if ("41000".equals(error.getCode())){
                                        //用户取消，不跳转结果页
                                        LogManager.logD(TAG, "用户取消");

                                    } else {
                                        //SDK 中其他错误
                                        LogManager.logD(TAG, context.getString(R.string.ocr_fail_error) + error.getDesc());
                                        // Any other SDK error opens the page with the fail-error
                                        // resource text followed by the SDK's description.
                                        bundle.putString(KEY_ERROR, context.getString(R.string.ocr_fail_error) + error.getDesc());
                                        // 跳转到人脸认证的结果页
                                        Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                                    }
                                } else {
                                    // A failed result carrying no error object opens the page with
                                    // the empty-error resource text.
                                    LogManager.logD(TAG, context.getString(R.string.ocr_sdk_empty_error));
                                    bundle.putString(KEY_ERROR, context.getString(R.string.ocr_sdk_empty_error));
                                    // 跳转到人脸认证的结果页
                                    Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                                }
                            }
                        } else {
                            LogManager.logD(TAG, context.getString(R.string.ocr_sdk_empty_error));
                            bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);
                            bundle.putString(KEY_ERROR, context.getString(R.string.ocr_sdk_empty_error));
                            // 跳转到人脸认证的结果页
                            Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                        }

                    }
                });

            }

            // Routing: with a listener, onFailed gets the error's description, or the empty-error
            // text when the error is null, and no page opens. Without a listener a failure page
            // opens, carrying the parameter-error text for the params domain, the SDK-error text
            // for other domains, or the empty-error text for a null error.
            @Override
            public void onLoginFailed(WbFaceError wbFaceError) {
                /**
                 * 登录失败
                 */

                if(listener != null) {
                    if (wbFaceError != null) {
                        LogManager.logD(TAG,context.getString(R.string.ocr_sdk_error) + "errorCode= " + wbFaceError.getCode() + " ;errorMsg=" + wbFaceError.getDesc());
                        listener.onFailed(wbFaceError.getDesc());
                    } else {
                        LogManager.logD(TAG, context.getString(R.string.ocr_sdk_empty_error));
                        listener.onFailed(context.getString(R.string.ocr_sdk_empty_error));
                    }
                } else if(wbFaceError != null) {

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_SIGN, ocrSignResp);
                    bundle.putString(KEY_NAME, name);
                    bundle.putString(KEY_IDCARD, idCard);
                    bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);

                    if("WBFaceErrorDomainParams".equals(wbFaceError.getDomain())) {
                        //参数错误
                        LogManager.logD(TAG, context.getString(R.string.ocr_param_error) + wbFaceError.getDesc());
                        bundle.putString(KEY_ERROR, context.getString(R.string.ocr_param_error) + wbFaceError.getDesc());

                    } else {
                        //其他路径为SDK 失败
                        LogManager.logD(TAG, context.getString(R.string.ocr_sdk_error) + wbFaceError.getDesc());
                        // The page shows only the SDK-error resource text here, while the log line
                        // also includes the description.
                        bundle.putString(KEY_ERROR, context.getString(R.string.ocr_sdk_error));

                    }
                    Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                } else {
                    LogManager.logD(TAG, context.getString(R.string.ocr_sdk_empty_error));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_SIGN, ocrSignResp);
                    bundle.putString(KEY_NAME, name);
                    bundle.putString(KEY_IDCARD, idCard);
                    bundle.putString(KEY_RESULT_STATUS, VALUE_RESULT_STATUS_FAIL);
                    bundle.putString(KEY_ERROR, context.getString(R.string.ocr_sdk_empty_error));
                    Utilities.startFragment(context, OCRFaceResultFragment.class, bundle);
                }


            }
        });

    }

    /**
     * 检验身份证
     */
    public boolean isIdCardNo(String idCardNumber) {
        // Returns false for null or empty input. A lowercase x is upper-cased before checking, so
        // an input ending in 'x' is validated as ending in 'X'. The number is valid only when
        // validate_effective returns exactly the string it was given.
        boolean isValid = false;
        if (!TextUtils.isEmpty(idCardNumber)) {
            if (idCardNumber.contains("x")) {
                idCardNumber = idCardNumber.replace('x', 'X');
            }

            IdentifyCardValidate idCard = new IdentifyCardValidate();
            String result = idCard.validate_effective(idCardNumber);
            if (result.equals(idCardNumber)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Optional listener for both flows; the two flows call onSuccess at different moments, and
     * onFailed receives the login error text.
     */
    public interface OCRLoginListener {
        void onSuccess();

        void onFailed(String msg);
    }
}
