/*
 * Names the Bundle keys and option values that callers use to configure a verification run, and
 * that the initialization code reads back. COMPARE_TYPE takes ID_CARD or SRC_IMG as its value,
 * COLOR_MODE takes BLACK, WHITE or NONE, and the two source-photo keys are read only when the
 * comparison type is SRC_IMG. The key strings themselves are the contract between caller and SDK,
 * so changing one means callers' values put under the old string are no longer read.
 */
package com.webank.wbcloudfaceverify2.contants;

public class WbCloudFaceContant {
  public static final String INPUT_DATA = "inputData";
  public static final String IS_PROVIDED_SRC = "isProvidedSrc";  // 是否使用自带底库比对
  /**
   * When a Bundle has no compareType entry, ID_CARD is used as the comparison type.
   */
  public static final String COMPARE_TYPE = "compareType";  // 身份证比对 或 自带底库比对
  public static final String SHOW_SUCCESS_PAGE = "showSuccessPage";  // 是否显示成功页
  public static final String SHOW_FAIL_PAGE = "showFailPage";  // 是否显示失败页
  public static final String IS_LINE_SRC = "isLineSrc";
  public static final String SRC_IMG = "sourceImage";  // 图片比对
  public static final String SRC_PHOTO_TYPE = "sourcePhotoType";  // 图片格式
  public static final String SRC_PHOTO_STRING= "sourcePhotoStr"; //底库照片的base64字符串
  public static final String ID_CARD = "idCard"; // 身份证比对
  public static final String VIDEO_CHECK = "videoCheck"; // 是否需要视频检测
  public static final String SIGN = "sign"; // 签名
  public static final String IS_RETRY = "isRetry"; // 是否是用户点击重试
  public static final String FACE_MSG = "faceMsg"; //语音文字
  public static final String FACE_LOCAL_ERROR = "faceLocalError"; //sdk本地弹窗错误码
  public static final String SHOW_MSG = "faceShowMsg"; //是否提示用户界面的msg
  public static final String FACE_CODE = "faceCode"; //返回码
  public static final String ERROR_CODE = "errorCode"; //错误码
  public static final String FACE_RESULT_LIVE_RATE = "liveRate"; //获取照片活体得分
  public static final String FACE_RESULT_SIMILIRATY = "similiraty"; //获取照片比对相似度
  public static final String FACE_UPLOAD_VERIFY_SUCCESS = "FACE_UPLOAD_VERIFY_SUCCESS";
  public static final String YT_UFDMTCC_LOC = "ytUfdmtccLoc"; //优图ufdmtcc路径
  public static final String YT_UFAT_LOC = "ytUfatLoc";  //优图ufat路径
  public static final String IS_SIT_ENV = "isSitEnv";  //是否测试环境
  public static final String IS_SHOW_ENV_CHOOSE = "isShowEnvChoose";  //是否展示 选择测试环境或者正式环境
  public static final String BLACK = "black"; //黑色主题
  public static final String WHITE = "white";  //白色主题
  /**
   * When no colorMode is given, BLACK is used.
   */
  public static final String COLOR_MODE = "colorMode"; //ui颜色
  public static final String NONE = "none"; //无ui主题
}
