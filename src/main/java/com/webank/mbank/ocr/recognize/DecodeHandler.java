/*
 * Takes camera preview frames on a looper thread and checks each one in turn: the card inside the
 * on-screen frame must be sharp, must have a detected edge and must not be too skewed. These
 * checks use the native ScanRecNative routines, which all work on one converted image. A frame
 * that passes is saved as a JPEG to a fixed file and uploaded. ID card images are sent as saved,
 * while bank card images are first rotated 90 degrees and re-encoded. The upload callbacks call
 * back into handleIdCardResponse or handleBankCardResponse. These fill the SDK's shared result
 * objects and post a success or failure message to the capture activity's handler. Every rejected
 * frame also posts a failure message, and repeated rejections of one kind change the mask's tip
 * text.
 */
package com.webank.mbank.ocr.recognize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.fujikoli.recdetectdemo.Jni.ScanRecNative;
import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.net.GetBankCardResult;
import com.webank.mbank.ocr.net.GetIDCardResultFirst;
import com.webank.mbank.ocr.net.GetIDCardResultSecond;
import com.webank.mbank.ocr.net.Param;
import com.webank.mbank.ocr.net.Result;
import com.webank.mbank.ocr.net.ResultOfBank;
import com.webank.mbank.ocr.tools.BitmapUtils;
import com.webank.mbank.ocr.tools.ScreenUtils;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.ocr.ui.component.PreviewMaskView;
import com.webank.normal.net.BaseResponse;
import com.webank.normal.tools.WLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 预览帧识别处理：检测清晰度、边框、倾斜度，满足条件后保存图片并上传识别
 */
final class DecodeHandler extends Handler {
    /**
     * Also used as the log tag by IdCardUploadCallback.
     */
    static final String TAG = DecodeHandler.class.getSimpleName();

    private final CaptureActivity captureActivity;
    /**
     * Read only in saveFrameAsJpeg, to get the camera's current preview format and size.
     */
    private CameraHolder cameraHolder;
    /**
     * The decode and quit ids arrive at this handler, while the succeeded and failed ids are sent
     * to the capture activity's handler.
     */
    private final int decodeMsgId;
    private final int succeededMsgId;
    private final int failedMsgId;
    private final int quitMsgId;
    /**
     * Combined with the preview size to map cropRect from screen pixels into preview-frame pixels.
     */
    private Point screenSize;//屏幕尺寸

    /**
     * Package-private so the upload callbacks can set the error code and message on the same SDK
     * instance before calling sendErrorMessage.
     */
    WbCloudOcrSDK ocrSdk;
    /**
     * Start timestamps in milliseconds that feed log output; idUploadStartTime is read by
     * IdCardUploadCallback to log the upload duration.
     */
    long decodeStartTime;
    private long uploadStartTime;
    long idUploadStartTime;
    long bankUploadStartTime;
    private long netStartTime;
    /**
     * The SDK's own result objects, obtained once and filled in place by the response handlers.
     */
    private final EXIDCardResult idCardResult;
    private EXBankCardResult bankCardResult;
    /**
     * Holds the card number from an earlier response whose length was not 16 or 19. It persists
     * across frames so that a second identical reading can be accepted.
     */
    private EXBankCardResult lastBankCardResult;
    /**
     * Fixed at construction from the SDK mode; it selects the bank card or ID card branch in every
     * later step.
     */
    private boolean isBankSide;
    /**
     * Set to "0" for the front side and "1" for the back side, and handed to Param before each ID
     * upload.
     */
    private String cardType;
    /**
     * Holds the front ID image, or the bank card image in bank mode. backImageFile is only
     * assigned in ID mode and stays null otherwise.
     */
    private File frontImageFile;
    private File backImageFile;
    private boolean fileSaved;
    /**
     * Frame rectangle in screen pixels; it is rescaled per frame because preview and screen sizes
     * differ.
     */
    private Rect cropRect;//对焦框的rect
    /**
     * Each kind of rejection increments its own counter and zeroes the other two, so a counter
     * holds consecutive rejections of one kind. A passing frame zeroes all three.
     */
    private int noEdgeCount;//检测不到边框的次数
    private int blurCount;//模糊的次数
    private int skewCount;//倾斜角度大的次数
    /**
     * A frame is rejected as blurry unless the native blur value is strictly greater than the
     * threshold for the current card type.
     */
    private int idCardBlurThreshold;
    private int bankCardBlurThreshold;

    PreviewMaskView previewMaskView;

    /**
     * Reads the camera holder and mask view once, so the activity must already have created them.
     */
    DecodeHandler(CaptureActivity captureActivity) {
        WLogger.d(TAG, "decodeHandler captureActivity");
        this.captureActivity = captureActivity;
        this.cameraHolder = captureActivity.getCameraHolder();
        previewMaskView = captureActivity.getPreviewMaskView();
        decodeMsgId = R.id.decode;
        succeededMsgId = R.id.decode_succeeded;
        failedMsgId = R.id.decode_failed;
        quitMsgId = R.id.quit;
        ocrSdk = WbCloudOcrSDK.getInstance();
        isBankSide = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide.equals(ocrSdk.getModeType());
        idCardResult = ocrSdk.getResultReturn();
        bankCardResult = ocrSdk.getBankCardResult();
        fileSaved = false;

        // Images live in an "ocr" folder under the app's private files directory, and each
        // accepted frame overwrites 1.jpg or 2.jpg.
        String ocrFilePath = captureActivity.getFilesDir().getAbsolutePath() + "/ocr/";
        File ocrDir = new File(ocrFilePath);
        if (!ocrDir.exists()) {
            ocrDir.mkdirs();
        }
        frontImageFile = new File(ocrFilePath + "1.jpg");
        if (!frontImageFile.exists()) {
            try {
                // A failure here is only printed; saveFrameAsJpeg opens the file with
                // FileOutputStream, which creates it if the folder exists.
                frontImageFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        screenSize = ScreenUtils.getScreenSize(captureActivity);
        if (!isBankSide) {
            backImageFile = new File(ocrFilePath + "2.jpg");
            if (!backImageFile.exists()) {
                try {
                    backImageFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // ID and bank modes use different frame rectangles, matching the overlay drawn for
            // each.
            cropRect = ScreenUtils.getIdCardFrameRect(captureActivity, screenSize);
        } else {
            cropRect = ScreenUtils.getBankCardFrameRect(captureActivity, screenSize);
        }

        // Both thresholds are read once; later changes in the SDK do not reach this handler.
        idCardBlurThreshold = WbCloudOcrSDK.getInstance().getIdCardThredHold();
        bankCardBlurThreshold = WbCloudOcrSDK.getInstance().getBankCardThredHold();
    }

    /**
     * 因为相机是旋转90度，手机屏幕是竖屏的，所以求出的较正点都应该所以纵向的长宽进行等比例转换顶点  如
     * 水平宽 = 垂直宽 * 相机水平宽 / 手机高屏幕宽才是相机到手机屏幕对应的视框尺寸
     */
    private Rect scaleRect(Rect originalRect, float widthRatio, float heightRatio) {
        // Transposes while scaling: the new left is top/widthRatio, the new top is
        // left/heightRatio, and so on, and casts truncate. For example, with ratios 1.5 and 1.6875
        // and a crop of (left 100, top 600, right 980, bottom 1200), the result is (400, 59, 800,
        // 580).
        return new Rect((int) (originalRect.top / widthRatio), (int) (originalRect.left / heightRatio),
                (int) (originalRect.bottom / widthRatio), (int) (originalRect.right / heightRatio));
    }

    /**
     * 当拿到身份证照片的网络请求成功时
     *
     * @param baseResponse 网络请求返回对象
     * @param result       身份证返回的结果
     */
    void handleIdCardResponse(BaseResponse baseResponse, Result result) {
        // Success needs code "0" and a non-null result. An empty code records "-30000" with a
        // fixed message, and any other case records the server's code and message; all failures
        // end in sendErrorMessage.
        if (!TextUtils.isEmpty(baseResponse.code)) {
            String code = baseResponse.code;
            if ("0".equals(code)) {
                if (result != null) {
                    ocrSdk.setErrorCode(baseResponse.code);
                    ocrSdk.setErrorMsg(baseResponse.msg);
                    // Storing the ocrId makes the next uploadIdCardImage call take the request
                    // path that sends it.
                    Param.setOcrId(result.ocrId);

                    // The side is read from the activity when the response arrives, not when the
                    // frame was captured.
                    if (captureActivity.isFrontSide()) {
                        idCardResult.frontFullImageSrc = frontImageFile.getAbsolutePath();
                        idCardResult.name = result.name;
                        idCardResult.sex = result.sex;
                        idCardResult.nation = result.nation;
                        idCardResult.birth = result.birth;
                        idCardResult.address = result.address;
                        idCardResult.cardNum = result.idcard;
                        WLogger.d(TAG, "result is" + idCardResult.toString());
                    } else {
                        idCardResult.backFullImageSrc = backImageFile.getAbsolutePath();
                        idCardResult.office = result.authority;
                        idCardResult.validDate = result.validDate;
                        WLogger.d(TAG, "result is" + idCardResult.toString());
                    }
                    // These fields are shared by both sides and are overwritten by every
                    // successful response.
                    idCardResult.sign = result.sign;
                    idCardResult.orderNo = result.orderNo;
                    idCardResult.ocrId = result.ocrId;
                    idCardResult.warning = result.warning;
                    // If the activity has no handler, the success message is dropped, but the
                    // result fields stay filled.
                    Handler handler = captureActivity.getHandler();
                    if (handler != null) {
                        Message message = Message.obtain(handler, succeededMsgId, null);
                        message.sendToTarget();
                    }
                    long netEndTime = System.currentTimeMillis();
                    WLogger.d(TAG, "net time is " + (netEndTime - netStartTime));
                } else {
                    //结果为空
                    ocrSdk.setErrorCode(baseResponse.code);
                    ocrSdk.setErrorMsg(baseResponse.msg);
                    sendErrorMessage();
                }
            } else {
                //扫描失败
                ocrSdk.setErrorCode(baseResponse.code);
                ocrSdk.setErrorMsg(baseResponse.msg);
                sendErrorMessage();
            }
        } else {
            //返回码为空
            ocrSdk.setErrorCode("-30000");
            ocrSdk.setErrorMsg("baseResponse code is null");
            sendErrorMessage();
        }
    }

    /**
     * 当银行卡上传并 解析成功时处理结果
     *
     * @param baseResponse 网络请求返回对象
     * @param resultOfBank 银行卡返回的结果
     */
    void handleBankCardResponse(BaseResponse baseResponse, ResultOfBank resultOfBank) {
        // Same code checks as the ID card path, plus a card-number length check that can require
        // two matching readings.
        if (!TextUtils.isEmpty(baseResponse.code)) {
            String code = baseResponse.code;
            if ("0".equals(code)) {
                if (resultOfBank != null) {
                    WLogger.d(TAG, "cardNo is " + resultOfBank.bankcardNo);
                    String cardNo = resultOfBank.bankcardNo;
                    // Accepted at once only when the number is non-empty and has 16 or 19
                    // characters. A 16-character number passes here, while a 17-character one goes
                    // to the confirmation branch.
                    if (!TextUtils.isEmpty(cardNo) && (cardNo.length() == 16 || cardNo.length() == 19)) {
                        ocrSdk.setErrorCode(baseResponse.code);
                        ocrSdk.setErrorMsg(baseResponse.msg);

                        bankCardResult.ocrId = resultOfBank.ocrId;
                        bankCardResult.bankcardNo = resultOfBank.bankcardNo;
                        bankCardResult.orderNo = resultOfBank.orderNo;
                        bankCardResult.bankcardValidDate = resultOfBank.bankcardValidDate;
                        bankCardResult.warningCode = resultOfBank.warningCode;
                        bankCardResult.warningMsg = resultOfBank.warningMsg;

                        // The cropped card-number image comes back as Base64 and is decoded into a
                        // Bitmap stored on the result.
                        byte[] temp = Base64.decode(resultOfBank.bankcardNoPhoto, Base64.DEFAULT);
                        Bitmap bankCropImage = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                        bankCardResult.bankcardNoPhoto = bankCropImage;
                        WLogger.d(TAG, "bankCardResult is " + bankCardResult.toString());
                        Handler handler = captureActivity.getHandler();
                        if (handler != null) {
                            Message message = Message.obtain(handler, succeededMsgId, null);
                            message.sendToTarget();
                            // Returning skips the net-time log; when the handler is null, control
                            // falls through to it.
                            return;
                        }
                    } else {
                        // The first odd-length reading is remembered and the frame treated as
                        // failed, so scanning continues for a second reading.
                        if (lastBankCardResult == null) {
                            lastBankCardResult = new EXBankCardResult();
                            lastBankCardResult.bankcardNo = resultOfBank.bankcardNo;
                            captureActivity.setDetected(false);
                            sendNativeFailure();
                        } else {
                            // Example: a 17-digit number is stored on the first response. If the
                            // next response has the identical number, it is accepted and copied
                            // into the result. A different number shows the occlusion tip,
                            // replaces the stored number and keeps scanning.
                            if (resultOfBank.bankcardNo != null && resultOfBank.bankcardNo.equals(lastBankCardResult.bankcardNo)) {
                                ocrSdk.setErrorCode(baseResponse.code);
                                ocrSdk.setErrorMsg(baseResponse.msg);
                                bankCardResult.ocrId = resultOfBank.ocrId;
                                bankCardResult.bankcardNo = resultOfBank.bankcardNo;
                                bankCardResult.orderNo = resultOfBank.orderNo;
                                bankCardResult.bankcardValidDate = resultOfBank.bankcardValidDate;
                                bankCardResult.warningCode = resultOfBank.warningCode;
                                bankCardResult.warningMsg = resultOfBank.warningMsg;
                                byte[] temp = Base64.decode(resultOfBank.bankcardNoPhoto, Base64.DEFAULT);
                                Bitmap bankCropImage = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                                bankCardResult.bankcardNoPhoto = bankCropImage;
                                WLogger.d(TAG, "bankCardResult is " + bankCardResult.toString());
                                Handler handler = captureActivity.getHandler();
                                if (handler != null) {
                                    Message message = Message.obtain(handler, succeededMsgId, null);
                                    message.sendToTarget();
                                    return;
                                }
                            } else {
                                // Posted to the mask view so the tip change runs on the UI thread.
                                previewMaskView.post(new OcclusionTipRunnable(this));
                                lastBankCardResult.bankcardNo = resultOfBank.bankcardNo;
                                captureActivity.setDetected(false);
                                sendNativeFailure();
                            }
                        }
                    }
                    long netEndTime = System.currentTimeMillis();
                    WLogger.d(TAG, "net time is " + (netEndTime - netStartTime));
                } else {
                    //结果为空
                    captureActivity.setDetected(false);
                    String codeHint = code;
                    if ("-9012".equals(codeHint) || "-9013".equals(codeHint) || "-9014".equals(codeHint)) {

                        String errorTip = "";
                        if ("-9012".equals(codeHint)) {//银行卡模糊
                            errorTip = "银行卡模糊";
                        } else if ("-9013".equals(codeHint)) {//未找到银行卡
                            errorTip = "未找到银行卡";
                        } else {//请避免遮挡或反光
                            errorTip = "请避免遮挡或反光";
                        }
                        previewMaskView.post(new TipRunnable(this,errorTip));
                    }
                    ocrSdk.setErrorCode(baseResponse.code);
                    ocrSdk.setErrorMsg(baseResponse.msg);
                    sendErrorMessage();
                }
            } else {
                captureActivity.setDetected(false);
                String codeHint = code;
                // Codes -9012, -9013 and -9014 post a blur, card-not-found or occlusion/glare tip
                // before the error message; other codes only send the error.
                if ("-9012".equals(codeHint) || "-9013".equals(codeHint) || "-9014".equals(codeHint)) {

                    String errorTip = "";
                    if ("-9012".equals(codeHint)) {//银行卡模糊
                        errorTip = "银行卡模糊";
                    } else if ("-9013".equals(codeHint)) {//未找到银行卡
                        errorTip = "未找到银行卡";
                    } else {//请避免遮挡或反光
                        errorTip = "请避免遮挡或反光";
                    }
                    previewMaskView.post(new TipRunnable(this,errorTip));
                }
                //扫描失败
                ocrSdk.setErrorCode(baseResponse.code);
                ocrSdk.setErrorMsg(baseResponse.msg);
                sendErrorMessage();
            }
        } else {
            //返回码为空
            ocrSdk.setErrorCode("-30000");
            ocrSdk.setErrorMsg("baseResponse code is null");
            sendErrorMessage();
        }
    }

    /**
     * Both branches post to the same path; they differ only in request class and callback, chosen
     * by whether Param already holds an ocrId.
     */
    private void uploadIdCardImage(File file) {
        idUploadStartTime = System.currentTimeMillis();
        // cardType must already be set, which detectAndProcessFrame does just before calling this.
        Param.setCardType(cardType);
        if (!TextUtils.isEmpty(Param.getOcrId())) {
            WLogger.d(TAG, "不是第一次,要传OcrId");
            GetIDCardResultSecond.requestExec("api/ocrapp/upload", file, new IdCardUploadCallback(this));
        } else {
            WLogger.d(TAG, "是第一次,不要传OcrId");
            GetIDCardResultFirst.requestExec("api/ocrapp/upload", file, new IdCardCallback(this));
        }
    }

    @Override
    public void handleMessage(Message message) {
        // For decode messages, obj carries the frame bytes, arg1 the preview width and arg2 the
        // preview height.
        if (message.what == decodeMsgId) {
            decodeStartTime = System.currentTimeMillis();
            WLogger.d("vicjilin", "decodeStartTime is " + decodeStartTime);
            // Exceptions from one frame are printed so the handler keeps serving later messages.
            try {
                decodePreviewFrame((byte[]) message.obj, message.arg1, message.arg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.what == quitMsgId) {
            try {
                // Quitting this thread's looper stops all further message handling on this
                // handler.
                if (Looper.myLooper() != null)
                    Looper.myLooper().quit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 处理每帧图片，用原生的检测图像清晰度、边缘、倾斜度，如果都满足，则拍照处理
     */
    private void decodePreviewFrame(byte[] data, int cameraPreviewWidth, int cameraPreviewHeight) {
        int width = cameraPreviewWidth;
        int height = cameraPreviewHeight;
        // Overwrites the value handleMessage just set, so logs measure from here.
        decodeStartTime = System.currentTimeMillis();
        WLogger.d("vicjilin", "预览帧数据来：" + System.currentTimeMillis());
        detectAndProcessFrame(data, width, height);
    }

    /**
     * 检测清晰度、检测边框、检测四边形情况、然后保存当前图片到临时文件并上传
     */
    private void detectAndProcessFrame(byte[] data, int width, int height) {
        long beginTime = System.currentTimeMillis();
        // The later native calls receive only coordinates, not the frame, so this conversion has
        // to come first for the current frame.
        ScanRecNative.nativeYUV2RGB(data, width, height);
        long afterTime = System.currentTimeMillis();
        WLogger.d("vicjilin", "init() nativeYUV2RGB is " + (afterTime - beginTime));
        // Filled by the detect call; a 0 in the first slot is treated as no edge found, and the
        // whole array is passed to nativeDistortionDetect.
        int[] rect_int = new int[8];

        /**
         * 计算检测矩形比值,预览尺寸支持的尺寸是纵向，与横屏的xy相反
         */
        float widthRatio = 1f, heightRatio = 1f;
        Rect vRect;
        double minQuadRect;//四边形比例阈值
        double blurThreshold;//图片模糊度阈值
        double blurValue;//计算出图片模糊度均值

        // The bank path swaps axes because the preview is landscape and the screen portrait. With
        // a 1080x2160 screen and a 1280x720 preview, widthRatio = 1080/720 = 1.5 and heightRatio =
        // 2160/1280 = 1.6875.
        if (isBankSide) {
            //横竖屏坐标对应旋转相反，故得到竖向的相对横向的比例值
            widthRatio = 1f * screenSize.x / height;//屏幕宽 除 手机相机高，取比值
            heightRatio = 1f * screenSize.y / width;//屏幕高 除 手机相机宽，取比值
            vRect = scaleRect(cropRect, widthRatio, heightRatio);//转换对焦框矩形顶点
            minQuadRect = 2;//四边形比例阈值
            blurThreshold = 1.5;
            beginTime = System.currentTimeMillis();
            // The detection area is widened by 3 pixels on every side, both here and for edge
            // detection.
            blurValue = ScanRecNative.nativeBlurDetect(vRect.left - 3, vRect.top - 3, vRect.right + 3, vRect.bottom + 3);
            afterTime = System.currentTimeMillis();
            WLogger.d("vicjilin", "nativeBlurDetect " + " 模糊度值" + blurValue + " 模糊度检测耗时：" + (afterTime - beginTime));
            // The negated comparison also rejects a value equal to the threshold, and a NaN
            // result.
            if (!(blurValue > bankCardBlurThreshold)) {
                WLogger.d(TAG, "银行卡图片模糊");
                noEdgeCount = 0;
                blurCount++;
                skewCount = 0;
                // The tip is set only if the activity was flagged detected, and the flag is
                // cleared at once. Later rejected frames therefore leave the tip alone until a
                // frame passes again.
                if (captureActivity.isDetected()) {
                    captureActivity.setDetected(false);
                    if (blurCount >= 2) {
                        //设置预览View提示文字
                        previewMaskView.setTipInfo("请将银行卡正面对齐框边缘");
                    }
                }
                //发送检测失败消息
                sendNativeFailure();
                return;
            }
            beginTime = afterTime;
            //检测边框，得到银行卡四边形的四个顶点坐标
            ScanRecNative.nativeBankCardDetect(vRect.left - 3, vRect.top - 3, vRect.right + 3, vRect.bottom + 3, rect_int, blurThreshold, minQuadRect);
            afterTime = System.currentTimeMillis();
            WLogger.d("vicjilin", "nativeBankCardDetect " + (afterTime - beginTime));
            if (rect_int[0] == 0) {
                noEdgeCount++;
                blurCount = 0;
                skewCount = 0;
                WLogger.d(TAG, "没有检测到边框");
                if (captureActivity.isDetected()) {
                    captureActivity.setDetected(false);
                    if (noEdgeCount >= 2) {
                        //设置预览View提示文字
                        previewMaskView.setTipInfo("请将银行卡正面对齐框边缘");
                    }
                }
                sendNativeFailure();
                return;
            }
        } else {
            WLogger.d(TAG, "ENTER  IDCARD");

            // The ID path does not swap axes. With a 1080x1920 screen and a 1920x1080 preview,
            // widthRatio = 0.5625, so a crop left of 90 maps to 160 and, after the 5-pixel margin,
            // to 155.
            widthRatio = 1f * screenSize.x / width;//屏幕宽 除 相机预览宽，取比值
            heightRatio = 1f * screenSize.y / height;//屏幕高 除 相机预览高，取比值
            vRect = cropRect;
            // The rectangle is widened by 5 pixels on each side after scaling.
            vRect = new Rect((int) (vRect.left / widthRatio) - 5, (int) (vRect.top / heightRatio) - 5,
                    (int) (vRect.right / widthRatio) + 5, (int) (vRect.bottom / heightRatio) + 5);
            minQuadRect = 2;//四边形比例阈值
            blurThreshold = 1.5;

            beginTime = System.currentTimeMillis();
            blurValue = ScanRecNative.nativeBlurDetect(vRect.left, vRect.top, vRect.right, vRect.bottom);
            afterTime = System.currentTimeMillis();
            WLogger.d("vicjilin", "nativeBlurDetect " + "模糊度值是：" + blurValue + "  模糊度值检测耗时：" + (afterTime - beginTime));
            if (!(blurValue > idCardBlurThreshold)) {
                WLogger.d(TAG, "图片模糊");
                noEdgeCount = 0;
                blurCount++;
                skewCount = 0;
                if (captureActivity.isDetected()) {
                    captureActivity.setDetected(false);
                    if (blurCount >= 2) {
                        //设置预览View提示文字
                        if (captureActivity.isFrontSide()) {
                            previewMaskView.setTipInfo("请将人像面对齐边框，避免反光");
                        } else {
                            previewMaskView.setTipInfo("请将国徽面对齐边框，避免反光");
                        }
                    }
                }
                //发送检测失败消息
                sendNativeFailure();
                return;
            }
            beginTime = afterTime;
            // Recomputes the same widened rectangle as vRect, straight from cropRect.
            ScanRecNative.nativeIDCardDetect((int) (cropRect.left / widthRatio) - 5, (int) (cropRect.top / heightRatio) - 5,
                    (int) (cropRect.right / widthRatio) + 5, (int) (cropRect.bottom / heightRatio) + 5
                    , rect_int, blurThreshold, minQuadRect);
            afterTime = System.currentTimeMillis();
            WLogger.d("vicjilin", "nativeBankCardDetect " + (afterTime - beginTime));
            if (rect_int[0] == 0) {
                noEdgeCount++;
                blurCount = 0;
                skewCount = 0;
                WLogger.d(TAG, "没有检测到边框");
                if (captureActivity.isDetected()) {
                    captureActivity.setDetected(false);
                    if (noEdgeCount >= 2) {
                        //设置预览View提示文字
                        if (captureActivity.isFrontSide()) {
                            previewMaskView.setTipInfo("请将人像面对齐边框，避免反光");
                        } else {
                            previewMaskView.setTipInfo("请将国徽面对齐边框，避免反光");
                        }
                    }
                }
                //发送检测失败消息
                sendNativeFailure();
                return;
            }
        }

        // Returns a ratio of the detected shape to its bounding rectangle; values below 0.8 count
        // as too skewed.
        double ratio = ScanRecNative.nativeDistortionDetect(rect_int);
        WLogger.d("vicjilin", "nativeDistortionDetect " + (System.currentTimeMillis() - afterTime));
        if (ratio < 0.8) {
            WLogger.d(TAG, isBankSide ? "银行卡图片倾斜角绝对值对于30" : "身份证图片倾斜角绝对值对于30");
            noEdgeCount = 0;
            blurCount = 0;
            skewCount++;

            if (captureActivity.isDetected()) {
                captureActivity.setDetected(false);
                if (skewCount >= 2) {
                    //设置预览View提示文字
                    if (isBankSide) {
                        previewMaskView.setTipInfo("请将手机水平对准银行卡");
                    } else {
                        previewMaskView.setTipInfo("请将手机水平对准身份证");
                    }
                }
            }
            sendNativeFailure();
            return;
        }
        // A passing frame zeroes all counters and sets the detected flag, which enables tip
        // updates on the next rejections.
        noEdgeCount = 0;
        blurCount = 0;
        skewCount = 0;
        captureActivity.setDetected(true);

        WLogger.d(TAG, "检测出的矩形框：" + rect_int.toString() + "-检测出的图像比外接矩形框比值：" + ratio + "-检测出的图像模糊度值："+blurValue );
        long beginGetbitTime = System.currentTimeMillis();
        //用户提示开始解析
        if (isBankSide) {
            previewMaskView.setTipInfo("请将银行卡正面对齐框边缘");
        } else if (captureActivity.isFrontSide()) {
            previewMaskView.setTipInfo("请将人像面对齐边框，避免反光");
        } else {
            previewMaskView.setTipInfo("请将国徽面对齐边框，避免反光");
        }

        //身份证：保存原图后上传
        if (!isBankSide) {
            // The side is read again here and used for the card type, the target file and the
            // upload, so one frame uses one side throughout.
            cardType = captureActivity.isFrontSide() ? "0" : "1";
            //保存的图片是原图
            fileSaved = saveFrameAsJpeg(data, cameraHolder, captureActivity.isFrontSide() ? frontImageFile : backImageFile);
            // Also the start time for the net-time logs in the response handlers.
            netStartTime = System.currentTimeMillis();
            // A failed save clears the detected flag and reports a failure, so the next frame is
            // checked afresh.
            if (fileSaved) {
                WLogger.d(TAG, "bitmap is not null flag is true getBitMapFile time is " + (netStartTime - beginGetbitTime));
                uploadStartTime = System.currentTimeMillis();
                if (captureActivity.isFrontSide()) {
                    //上传原图到后台
                    uploadIdCardImage(frontImageFile);
                } else {
                    uploadIdCardImage(backImageFile);
                }
            } else {
                WLogger.w(TAG, "bitmap is  null flag is false");
                captureActivity.setDetected(false);
                sendNativeFailure();
            }
        } else {
            //银行卡：保存后旋转再上传
            fileSaved = saveFrameAsJpeg(data, cameraHolder, frontImageFile);
            // Bank mode reuses frontImageFile, which is later rewritten with the rotated image.
            if (fileSaved) {
                //银行卡图片需要旋转90度
                Bitmap bankCropTemp = null;
                FileOutputStream fileOutputStream = null;
                FileInputStream fileInputStream = null;
                try {
                    // decodeStream reads the whole file before the output stream opens. Opening a
                    // FileOutputStream truncates the same file, so this order must be kept.
                    fileInputStream = new FileInputStream(frontImageFile);
                    bankCropTemp = BitmapFactory.decodeStream(fileInputStream);
                    bankCropTemp = BitmapUtils.rotate(bankCropTemp, 90.0F);
                    fileOutputStream = new FileOutputStream(frontImageFile);
                    // Re-encodes at quality 100, replacing the quality-40 preview JPEG.
                    bankCropTemp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The bitmap is only needed to write the file; recycling frees its pixels before
                // the upload reads the file.
                if (bankCropTemp != null && !bankCropTemp.isRecycled()) {
                    bankCropTemp.recycle();
                }

                //上传旋转后的图片
                uploadStartTime = System.currentTimeMillis();
                uploadBankCardImage(frontImageFile);
            } else {
                WLogger.w(TAG, "bank ocr bitmap is  null flag is false");
                captureActivity.setDetected(false);
                sendNativeFailure();
            }
        }
    }

    /**
     * Marks local rejections with "native_fail" in obj, while sendErrorMessage puts the SDK error
     * code there.
     */
    private void sendNativeFailure() {
        Message message = Message.obtain(captureActivity.getHandler(), failedMsgId);
        message.obj = "native_fail";
        message.sendToTarget();
    }

    private void uploadBankCardImage(File frontImageFile) {
        bankUploadStartTime = System.currentTimeMillis();
        // The callback receives this handler; the file parameter shadows the field but refers to
        // the same file.
        GetBankCardResult.requestExec("api/bankcardocrapp/upload", frontImageFile, new BankCardCallback(this));
    }

    /**
     * 保存图片为JPEG.
     */
    private boolean saveFrameAsJpeg(byte[] data, CameraHolder cameraHolder, File fileToSave) {
        boolean isSuccess = false;
        long getBitmapTimeBegin = System.currentTimeMillis();
        // Null or empty data returns false without touching the file.
        if (null != data && data.length != 0) {
            // Format and size come from the camera's current parameters, not from the message
            // arguments.
            Camera.Parameters localParameters = cameraHolder.getCamera().getParameters();
            int imageFormat = localParameters.getPreviewFormat();
            int w = localParameters.getPreviewSize().width;
            int h = localParameters.getPreviewSize().height;

            // The whole frame is compressed; no cropping to the frame rectangle happens here.
            Rect area = new Rect(0, 0, w, h);
            YuvImage yuvImage = new YuvImage(data, imageFormat, w, h, null);
            FileOutputStream outputSteam;
            try {
                outputSteam = new FileOutputStream(fileToSave);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // Quality 40 is what ID card uploads send; bank images are re-encoded afterwards.
            int quality = 40;
            yuvImage.compressToJpeg(area, quality, outputSteam);
            try {
                outputSteam.flush();
                outputSteam.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            long getBitmapTimeEnd = System.currentTimeMillis();
            WLogger.d(TAG, "getBitMap time2=" + (getBitmapTimeEnd - getBitmapTimeBegin));//获取位图文件的时间，
            isSuccess = true;
        }
        return isSuccess;
    }


    /**
     * Callers must set the SDK error code first, because it becomes obj. With no activity handler,
     * only the detected flag is cleared.
     */
    void sendErrorMessage() {
        captureActivity.setDetected(false);
        Handler handler = captureActivity.getHandler();
        if (handler != null) {
            Message message = Message.obtain(handler, failedMsgId);
            message.obj = ocrSdk.getErrorCode();
            message.sendToTarget();
        }
    }

}
