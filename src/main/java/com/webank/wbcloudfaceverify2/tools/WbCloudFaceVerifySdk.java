/*
 * Process-wide singleton that sets up the face verification SDK and holds the state of one
 * verification run. init stores the login listener, configures HTTP and crash reporting, resets
 * the counters and requests the light-difference score, then parseBundle checks the caller's
 * Bundle, copying accepted values into the static Param holder and SessionInfo. Once the required
 * fields pass, it builds the sign-on URL and sends the login request, whose reply goes to
 * LoginCallback. Rejected input is sent to the login listener as a WbFaceError with a code such as
 * 11000, and most rejections end parsing. startWbFaceVeirifySdk then keeps the result listener and
 * opens FaceVerifyActivity, while the other accessors hold the flags and counters of the run.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.bugly.webank.crashreport.CrashReport;
import com.tencent.youtufacelive.tools.YTUtils;
import com.tencent.youtulivecheck.YoutuLiveCheck;
import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeLog;
import com.webank.normal.net.ServerSetting;
import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.Request.GetReflcetLightScore;
import com.webank.wbcloudfaceverify2.Request.LoginRequest;
import com.webank.wbcloudfaceverify2.Request.Param;
import com.webank.wbcloudfaceverify2.contants.WbCloudFaceContant;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;
import com.webank.wbcloudfaceverify2.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.wbcloudfaceverify2.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.wbcloudfaceverify2.ui.FaceVerifyActivity;
import com.webank.wbcloudfaceverify2.ui.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {

  static {
    // Runs once, when the class is first initialized, so the four native libraries are loaded
    // before any instance exists; if one cannot be found, System.loadLibrary throws
    // UnsatisfiedLinkError and class initialization fails.
    System.loadLibrary("youtulivecheck");
    System.loadLibrary("YTNextCV");
    System.loadLibrary("YTFaceReflect");
    System.loadLibrary("YTFaceReflectWrap");
  }

  /**
   * Created lazily by getInstance; all the fields below live in this one object, so each later
   * init overwrites the previous run's values.
   */
  private static WbCloudFaceVerifySdk instance;

  /**
   * Set only by parseBundle from the Bundle's INPUT_DATA entry; getFaceMode and getYoutuLicence
   * dereference it without a check, so they need an earlier init with a non-null InputData.
   */
  private InputData inputData;
  private boolean showSuccessPage;
  private boolean showFailPage;
  private String colorMode;
  private String compareType;
  private boolean checkVideo;
  private WbCloudFaceVeirfyResultListener resultListener;     // 认证结果的Listener
  WbCloudFaceVeirfyLoginListner loginListener;                // 初始化接口返回的Listener
  /**
   * Defaults used until changed; initConfig puts lightDiffScore back to "400" on every init before
   * the score request is sent.
   */
  String lightDiffType = "1";  // 默认光线差异类型
  String lightDiffScore = "400"; // 默认光线差异阈值
  /**
   * Both counters are zeroed by initConfig on every init; controlCount only grows, one step per
   * addControlCount call.
   */
  private int retryCount;
  private int controlCount;  // 控制次数
  private boolean finishedVerify; //是否已完成认证
  private boolean sitEnv;
  private boolean provideSrc;
  private String videoPath = ""; //录像保存的路径
  private String picPath = "";  //图像保存的路径
  private String srcPhotoType = ""; //比对源图片类型
  private String srcPhotoString = ""; //比对源图片的base64字符串
  private String ytUfdmtccLoc = ""; //优图ufdmtcc路径
  private String ytUfatLoc = ""; //优图ufat路径
  /**
   * initDeviceInfo only ever sets this to true, for the listed device models; only
   * setIsNeedRotation can clear it.
   */
  private boolean needRotation = false;
  private boolean everFace = false; //是否曾经看见过人脸
  private boolean everLight = true; //是否曾经光照合格
  /**
   * True only when a face has been seen and lighting has passed; everFace starts false, so this
   * stays false until setIsEverFace(true) is called.
   */
  public boolean isEverOk() {
    return isEverFace() && isEverLight();
  }

  //================ init方法调用逻辑 ================
  public void init(Context context, Bundle bundle, WbCloudFaceVeirfyLoginListner loginListener) {
    WLogger.d("WbCloudFaceVerifySdk", "init");
    this.loginListener = loginListener;
    // A null bundle leaves sitEnv at its previous value, and parseBundle then returns at once,
    // with no error reported and no login request sent.
    if (bundle != null) {
      sitEnv = bundle.getBoolean(WbCloudFaceContant.IS_SIT_ENV,false);
    }
    // WeHttp is configured before initConfig sends the light-score request, and parseBundle comes
    // last because it may send the login request.
    initHttp(context);
    initCrashReport(context);
    initConfig();
    parseBundle(context, bundle);
    WLogger.d("WbCloudFaceVerifySdk",
        "sdkInfo=" + "proreleasev2.0.3(FOR 480p TEST)");
    SessionInfo.getInstance().setVersion("proreleasev2.0.3(FOR 480p TEST)");
    // Integer division truncates, e.g. 536870912 bytes gives 524288 KB and then 512 MB. The
    // figures are only logged.
    long availableMemory = CommonUtils2.getAvailableMemory(context);
    long availableMemoryKb = availableMemory / 1024;
    long availableMemoryMb = availableMemoryKb / 1024;
    WLogger.d("WbCloudFaceVerifySdk",
        "startMemorySize=" + availableMemory + ";startMemorySizeKb =" + availableMemoryKb
            + ";startMemorySizeMb =" + availableMemoryMb);
  }

  private void initConfig() {
    // The singleton outlives a run, so the counters must be reset here or the next run would start
    // from the old counts.
    retryCount = 0;
    controlCount = 0;
    WLogger.d("WbCloudFaceVerifySdk",
        "initConfig retryCount=" + retryCount + "; controlCount=" + controlCount);
    lightDiffScore = "400";
    // Sent through LightScoreCallback, which is handed this instance; lightDiffScore keeps the
    // "400" default set just above until something changes it.
    requestLightScore();
  }

  private void initHttp(Context context) {
    //初始化WeHttp
    WLogger.setEnable(false, "cloud face");
    // The request paths built in this class, such as faceid/LightScore.json and the login URL,
    // carry no host, so they depend on the base URL set here.
    WeHttp.config().timeout(20, 20, 20)
        .log(WeLog.Level.NONE, new SdkHttpLogger(this))
        .cookieWebView(context.getApplicationContext())
        .baseUrl(ServerSetting.baseUrl());
  }

  private void parseBundle(Context context, Bundle data) {
    if (data == null) {
      return;
    }

    // Defaults when a key is missing: both result pages shown (parseBoolean("true") is true),
    // black colour mode, no video check and ID-card comparison, so compareType is never null
    // below.
    inputData = (InputData) data.getSerializable(WbCloudFaceContant.INPUT_DATA);
    showSuccessPage = data.getBoolean(WbCloudFaceContant.SHOW_SUCCESS_PAGE, Boolean.parseBoolean("true"));
    showFailPage = data.getBoolean(WbCloudFaceContant.SHOW_FAIL_PAGE, Boolean.parseBoolean("true"));
    colorMode = data.getString(WbCloudFaceContant.COLOR_MODE, WbCloudFaceContant.BLACK);
    checkVideo = data.getBoolean(WbCloudFaceContant.VIDEO_CHECK, Boolean.parseBoolean("false"));
    compareType = data.getString(WbCloudFaceContant.COMPARE_TYPE,WbCloudFaceContant.ID_CARD);

    // Reset on each parse, so a previous run's source-image flag does not carry over.
    provideSrc = false;
    // In source-image mode, type and base64 photo are given together or not at all; a string
    // without a type is rejected, and a type with an empty, non-base64 or too long string is
    // rejected, e.g. a length of 3,000,001 gives 11004.
    if (compareType.equals(WbCloudFaceContant.SRC_IMG)) {
      srcPhotoType = data.getString(WbCloudFaceContant.SRC_PHOTO_TYPE);
      srcPhotoString = data.getString(WbCloudFaceContant.SRC_PHOTO_STRING);
      if (!TextUtils.isEmpty(srcPhotoType)) {
        if (TextUtils.isEmpty(srcPhotoString)) {
          WLogger.e("WbCloudFaceVerifySdk", "srcPhotoString is null");
          reportError("11000", "传入参数为空", "未传入比对源图片，传入srcPhotoString为空");
          return;
        }
        if (!CommonUtils2.isBase64(srcPhotoString)) {
          WLogger.e("WbCloudFaceVerifySdk", "srcPhotoString is not BASE64 encoded!");
          reportError("11003", "使用自带对比源，传入参数错误(非base64)",
              "传入srcPhotoString不是base64 string");
          return;
        }
        int srcDataLength = srcPhotoString.length();
        if (srcDataLength > 3000000) {
          WLogger.e("WbCloudFaceVerifySdk", "srcPhotoString is tooLarge，the length is " + srcDataLength);
          reportError("11004", "使用自带对比源，传入参数错误(超过3M)",
              "传入srcPhotoString超过3M，太大！");
          return;
        }
        // Reached only when all three photo checks pass; with neither type nor string given,
        // provideSrc stays false.
        provideSrc = true;
      } else {
        if (!TextUtils.isEmpty(srcPhotoString)) {
          WLogger.e("WbCloudFaceVerifySdk", "srcPhotoType is null");
          reportError("11000", "传入参数为空", "传入srcPhotoType为空");
          return;
        }
      }
    }

    //检查优图的参数
    ytUfdmtccLoc = data.getString(WbCloudFaceContant.YT_UFDMTCC_LOC);
    ytUfatLoc = data.getString(WbCloudFaceContant.YT_UFAT_LOC);
    //两个参数要么都传，要么都不传
    if (TextUtils.isEmpty(ytUfdmtccLoc)) {
      if (!TextUtils.isEmpty(ytUfatLoc)) {
        WLogger.e("WbCloudFaceVerifySdk", "ytUfdmtccLoc is null!");
        reportError("11000", "传入参数为空", "传入ytUfdmtccLoc为空");
      }
    } else {
      if (TextUtils.isEmpty(ytUfatLoc)) {
        WLogger.e("WbCloudFaceVerifySdk", "ytUfatLoc is null!");
        reportError("11000", "传入参数为空", "传入ytUfatLoc为空");
      }
    }

    // Each required field is checked in turn and copied into Param; the first empty one reports
    // 11000 and returns, so no login request is sent.
    if (inputData != null) {
      if (!TextUtils.isEmpty(inputData.openApiAppId)) {
        Param.setAppId(inputData.openApiAppId);
      } else {
        WLogger.e("WbCloudFaceVerifySdk", "openApiAppId is null!");
        reportError("11000", "传入参数为空", "传入openApiAppId为空");
        return;
      }
      if (!TextUtils.isEmpty(inputData.openApiAppVersion)) {
        Param.setVersion(inputData.openApiAppVersion);
      } else {
        WLogger.e("WbCloudFaceVerifySdk", "openApiAppVersion is null!");
        reportError("11000", "传入参数为空", "传入openApiAppVersion为空");
        return;
      }
      if (!TextUtils.isEmpty(inputData.clientIp)) {
        Param.setClinetIp(inputData.clientIp);
      } else {
        WLogger.e("WbCloudFaceVerifySdk", "clientIp is null!");
        reportError("11000", "传入参数为空", "传入clientIp为空");
        return;
      }

      //检查优图授权书
      if (TextUtils.isEmpty(inputData.keyLicence)) {
        WLogger.e("WbCloudFaceVerifySdk", "keyLicence is null!");
        reportError("11000", "传入参数为空", "传入keyLicence为空");
        return;
      } else {
        //检查优图授权书是否可用
        int iRet = YoutuLiveCheck.initLicenceStr(context, inputData.keyLicence);
        if (0 != iRet) {
          WLogger.e("WbCloudFaceVerifySdk", "keyLicence is not valid!");
          reportError("11001", "传入keyLicence不可用", "传入keyLicence不可用");
          return;
        }
      }

      //设置优图应用版本号
      YTUtils.setAppVersion("v2.0.3");

      //封装数据
      SessionInfo.getInstance().setOcrName(inputData.userName);
      if (TextUtils.isEmpty(inputData.agreementNo)) {
        WLogger.e("WbCloudFaceVerifySdk", "agreementNo is null!");
        reportError("11000", "传入参数为空", "传入agreementNo为空");
        return;
      }
      if (inputData.agreementNo.length()>32 || inputData.agreementNo.length()== 0) {
        reportError("11006", "订单号异常", "订单号不能为0或者超过32位");
      } else {
        Param.setOrderNo(inputData.agreementNo);
      }

      if (inputData.verifyMode == null) {
        WLogger.e("WbCloudFaceVerifySdk", "verifyMode is null!");
        reportError("11000", "传入参数为空", "传入verifyMode为空");
        return;
      }

      //反光模式使用光线差异比对
      if (inputData.verifyMode == FaceVerifyStatus.Mode.REFLECTION) {
        Param.setCompareMode("lightDiff");
      }

      //准备拼接url
      if (compareType.equals(WbCloudFaceContant.ID_CARD)) {
        if (!TextUtils.isEmpty(inputData.userName)) {
          Param.setName(inputData.userName);
        } else {
          WLogger.e("WbCloudFaceVerifySdk", "userName is null!");
          reportError("11000", "传入参数为空", "传入userName为空");
          return;
        }

        if (!TextUtils.isEmpty(inputData.idType)) {
          Param.setIdType(inputData.idType);
        } else {
          WLogger.e("WbCloudFaceVerifySdk", "idType is null!");
          reportError("11000", "传入参数为空", "传入idType为空");
          return;
        }

        if (!TextUtils.isEmpty(inputData.idNo)) {
          String idNo = inputData.idNo;
          //如果出现x的时候
          if (idNo.contains("x")) {
            idNo = idNo.replace('x', 'X');
          }
          String validate = IdentifyCardValidate.validate_effective(idNo);
          if (validate.equals(idNo)) {
            Param.setIdNo(idNo);
          } else {
            WLogger.e("WbCloudFaceVerifySdk", validate);
            reportError("11002", "身份证格式不正确", validate);
            return;
          }
        } else {
          WLogger.e("WbCloudFaceVerifySdk", "idNo is null!");
          reportError("11000", "传入参数为空", "传入idNo为空");
          return;
        }
        // Both branches put the device info into Param before the login request is sent.
        initDeviceInfo(context);
        startLoginRequest();
      } else {
        initDeviceInfo(context);
        startLoginRequest();
      }
    } else {
      WLogger.e("WbCloudFaceVerifySdk", "InputData is null!");
      reportError("11000", "传入参数为空", "传入InputData对象为空");
    }
  }

  /**
   * Builds a parameter-domain WbFaceError with s as code, s2 as description and s3 as reason; with
   * no login listener, nothing is delivered.
   */
  private void reportError(String s, String s2, String s3) {
    if (loginListener != null) {
      WbFaceError error = new WbFaceError();
      error.setDomain("WBFaceErrorDomainParams");
      error.setCode(s);
      error.setDesc(s2);
      error.setReason(s3);
      loginListener.onLoginFailed(error);
    }
  }

  private void startLoginRequest() {
    // buildLoginUrl reports the missing field and returns null when the nonce, user id or sign is
    // empty, in which case no request is made.
    String url = buildLoginUrl();
    if (url == null) {
      return;
    }
    LoginRequest.requestExec(url, compareType, new LoginCallback(this));
  }

  private void requestLightScore() {
    GetReflcetLightScore.requestExec("faceid/LightScore.json",
        new LightScoreCallback(this));
  }

  private static void initCrashReport(Context context) {
    //初始化腾讯bugly
    Context appContext = context.getApplicationContext();
    CrashReport.setSdkExtraData(appContext, "YOUR_BUGLY_APP_ID", "v2.0.3");
    CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(appContext);
    userStrategy.setAppChannel("pro");
    userStrategy.setAppPackageName(context.getApplicationContext().getPackageName());
    userStrategy.setAppVersion("v2.0.3");
    CrashReport.putUserData(appContext, "webank", "pro");
    CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false, userStrategy);
  }

  private String buildLoginUrl() {
    String url = null;
    String nonce = null;
    // Nonce, user id and sign are checked in that order; the first null or empty one reports 11000
    // and makes the method return null.
    if (inputData.openApiNonce == null || inputData.openApiNonce.length() == 0) {
      WLogger.e("WbCloudFaceVerifySdk", "openApiNonce is null!");
      reportError("11000", "传入参数为空", "传入openApiNonce为空");
      return url;
    } else {
      nonce = inputData.openApiNonce;
    }
    String userId = null;
    if (inputData.openApiUserId == null || inputData.openApiUserId.length() == 0) {
      WLogger.e("WbCloudFaceVerifySdk", "openApiUserId is null!");
      reportError("11000", "传入参数为空", "传入openApiUserId为空");
      return url;
    } else {
      userId = inputData.openApiUserId;
    }

    String sign = null;
    if (inputData.openApiSign == null || inputData.openApiSign.length() == 0) {
      WLogger.e("WbCloudFaceVerifySdk", "openApiSign is null!");
      reportError("11000", "传入参数为空", "传入openApiSign为空");
      return url;
    } else {
      sign = inputData.openApiSign;
    }

    // App id and version come from Param, set earlier by parseBundle, and every value is joined as
    // given, e.g. A, 1.0, n, u and s give
    // api/idap/v2/ssoLogin?app_id=A&version=1.0&nonce=n&user_id=u&sign=s.
    url = "api/idap/v2/ssoLogin?app_id=" + Param.getAppId() +
        "&version=" + Param.getVersion() +
        "&nonce=" + nonce +
        "&user_id=" + userId +
        "&sign=" + sign;
    return url;
  }

  private void initDeviceInfo(Context context) {
    String deviceId = CommonUtils2.getImei(context);
    String deviceType = "Android";
    String deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
    String deviceModel = android.os.Build.MODEL;
    WLogger.d("ForYouTuTest", "deviceModel=" + deviceModel);
    String gps = inputData.gps;
    String clientIp = inputData.clientIp;
    String networkType = CommonUtils2.getNetworkType(context);
    //这些机型需要旋转图片
    if (deviceModel.equals("ATH-UL00") || deviceModel.equals("ATH-CL00")
        || deviceModel.equals("ATH-AL00") || deviceModel.equals("ATH-TL00")
        || deviceModel.equals("N5117")
        || deviceModel.equals("N5207")
        || deviceModel.equals("N5209")
        || deviceModel.equals("Nexus 6P")) {
      needRotation = true;
    }
    // Fields are joined with semicolons, the client IP and GPS without key prefixes, and string
    // concatenation turns a null GPS into the text null, e.g.
    // di=ID;dt=Android;dv=30;dm=MODEL;IP;null;st=NET;wv=v2.0.3.
    String deviceInfo = "di=" + deviceId + ";dt=" + deviceType + ";dv=" + deviceVersion
        + ";dm=" + deviceModel + ";" + clientIp + ";" + gps + ";st=" + networkType + ";wv="
        + "v2.0.3";

    // The same string is stored in both Param and SessionInfo.
    Param.setDeviceInfo(deviceInfo);
    SessionInfo.getInstance().setDeviceInfo(deviceInfo);
  }
  //===============================调用逻辑结束======================

  public static WbCloudFaceVerifySdk getInstance() {
    // Double-checked creation: the first check skips the lock once the instance exists, and the
    // second one, inside the lock, stops two threads that both saw null from each creating an
    // instance.
    if (instance == null) {
      synchronized (WbCloudFaceVerifySdk.class) {
        if (instance == null) {
          instance = new WbCloudFaceVerifySdk();
        }
      }
    }
    return instance;
  }

  public FaceVerifyStatus.Mode getFaceMode() {
    return inputData.verifyMode;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public boolean isShowSuccessPage() {
    return showSuccessPage;
  }

  public boolean isShowFailPage() {
    return showFailPage;
  }

  public int getControlCount() {
    return controlCount;
  }

  public void addControlCount() {
    controlCount = controlCount + 1;
  }

  public boolean isFinishedVerify() {
    return finishedVerify;
  }

  public void setIsFinishedVerify(boolean isFinishedVerify) {
    this.finishedVerify = isFinishedVerify;
  }

  public boolean isProvideSrc() {
    return provideSrc;
  }

  public String getLightDiffScore() {
    return lightDiffScore;
  }

  public String getLightDiffType() {
    return lightDiffType;
  }

  public boolean isCheckVideo() {
    return checkVideo;
  }

  public void startWbFaceVeirifySdk(Context context, WbCloudFaceVeirfyResultListener resultListner) {
    // The result listener is stored before the activity starts, so getWbFaceVerifyResultListener
    // can return it; a second call replaces the earlier listener.
    resultListener = resultListner;
    Intent intent = new Intent();
    intent.setClass(context, FaceVerifyActivity.class);
    context.startActivity(intent);
  }

  public String getColorMode() {
    return colorMode;
  }

  public WbCloudFaceVeirfyResultListener getWbFaceVerifyResultListener() {
    return resultListener;
  }

  public String getVideoPath() {
    return videoPath;
  }

  public void setVideoPath(String videoPath) {
    this.videoPath = videoPath;
  }

  public String getPicPath() {
    return picPath;
  }

  public void setPicPath(String picPath) {
    this.picPath = picPath;
  }

  public String getCompareType() {
    return compareType;
  }

  public String getSrcPhotoType() {
    return srcPhotoType;
  }

  public String getSrcPhotoString() {
    return srcPhotoString;
  }

  public String getYoutuLicence() {
    return inputData.keyLicence;
  }

  public String getYtUfdmtccLoc() {
    return ytUfdmtccLoc;
  }

  public String getYtUfatLoc() {
    return ytUfatLoc;
  }

  public boolean isNeedRotation() {
    return needRotation;
  }

  public void setIsNeedRotation(boolean needRotation) {
    this.needRotation = needRotation;
  }

  public boolean isEverFace() {
    return everFace;
  }

  public void setIsEverFace(boolean ever) {
    everFace = ever;
  }

  public boolean isEverLight() {
    return everLight;
  }

  public void setIsEverLight(boolean ever) {
    everLight = ever;
  }

  /**
   * 认证需要的参数
   */
  public static class InputData implements Serializable {

    /**
     * Carrier passed in the Bundle under INPUT_DATA; every field is final and set only by the
     * constructor.
     */
    public final String userName;
    public final String idType;
    public final String idNo;
    public final String agreementNo;
    public final String clientIp;
    public final String gps;
    public final String openApiAppId;
    public final String openApiAppVersion;
    public final String openApiNonce;
    public final String openApiUserId;
    public final String openApiSign;
    public final FaceVerifyStatus.Mode verifyMode;
    public final String keyLicence;


    /**
     * The arguments are positional and mostly Strings, so their order must match the fields; the
     * nonce argument is stored as openApiNonce.
     */
    public InputData(String userName, String idType, String idNo, String agreementNo,
        String clientIp, String gps, String openApiAppId, String openApiAppVersion, String nonce,
        String openApiUserId, String openApiSign, FaceVerifyStatus.Mode verifyMode,
        String keyLicence) {
      this.userName = userName;
      this.idType = idType;
      this.idNo = idNo;
      this.agreementNo = agreementNo;
      this.clientIp = clientIp;
      this.gps = gps;
      this.openApiAppId = openApiAppId;
      this.openApiAppVersion = openApiAppVersion;
      this.openApiNonce = nonce;
      this.openApiUserId = openApiUserId;
      this.openApiSign = openApiSign;
      this.verifyMode = verifyMode;
      this.keyLicence = keyLicence;
    }

    /**
     * Lists every field in declaration order.
     */
    @Override public String toString() {
      return "InputData{" +
          "userName='" + userName + '\'' +
          ", idType='" + idType + '\'' +
          ", idNo='" + idNo + '\'' +
          ", agreementNo='" + agreementNo + '\'' +
          "，clientIp=" + clientIp + '\'' +
          ", gps='" + gps + '\'' +
          ", openApiAppId='" + openApiAppId + '\'' +
          ", openApiAppVersion='" + openApiAppVersion + '\'' +
          ", openApiNonce='" + openApiNonce + '\'' +
          ", openApiUserId='" + openApiUserId + '\'' +
          ", openApiSign='" + openApiSign + '\'' +
          ", verifyMode=" + verifyMode +
          ", keyLicence='" + keyLicence + '\'' +
          '}';
    }

  }
}
