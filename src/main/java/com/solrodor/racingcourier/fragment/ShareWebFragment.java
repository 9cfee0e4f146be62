/*
 * Extends WebFragment with a WebViewClient that intercepts links clicked in the page. Native-share
 * links are decoded and sent to WeChat through the Open SDK, tel: links open the dialer,
 * sf-output-copy: links put their decoded text on the clipboard, and other URLs load in the same
 * WebView. A share link carries Base64-encoded JSON in its "native" parameter with target, type,
 * platform and share_link fields. The type picks a mini program share or a webpage share, and
 * platform picks the merchant or customer mini program or the WeChat scene. Failures show a toast
 * and are logged and reported through Bugly's CrashReport.
 */
package com.solrodor.racingcourier.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OMiniProgramConfig;
import com.solrodor.racingcourier.json.OWXWebpageConfig;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.Map;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.Base64;
import xcoding.commons.util.LogManager;

public class ShareWebFragment extends WebFragment {
    /**
     * Values of the JSON "platform" field for a mini program share: this one selects the merchant
     * config and cover image.
     */
    private static final int TARGET_B = 0;
    /**
     * Selects the customer config and cover image.
     */
    private static final int TARGET_C = 1;

    /**
     * Accepted values of the JSON "type" field; anything else makes gotoWxShare return false.
     */
    private static final String TYPE_MINI_PROGRAM = "miniProgram";
    private static final String TYPE_SESSION_TIMELINE = "sessionAndTimeline";

    /**
     * Fixed size the mini program cover is scaled to before it becomes the message thumbnail.
     */
    private static final int THUMB_SIZE_WIDTH = 650;
    private static final int THUMB_SIZE_HEIGHT = 510;

    private static final Class<ShareWebFragment> LOG_TAG = ShareWebFragment.class;

    /**
     * Set in onCreateView; both share methods send through it, so they rely on the view having
     * been created.
     */
    private IWXAPI mWXApi;

    /**
     * While it is -1, onCreateActionBarItems returns null and no share item is shown.
     */
    private int mActionBarItemIconResId = -1;

    @Override
    public ActionBarItem[] onCreateActionBarItems() {
        return mActionBarItemIconResId == -1 ? null :
                new ActionBarItem[] {
                        new ActionBarItem() {
                            @Override
                            protected int onReturnTextResId() {
                                return R.string.web_icon_text_share;
                            }

                            @Override
                            protected int onReturnIconResId() {
                                return mActionBarItemIconResId;
                            }

                            @Override
                            protected void onItemClick() {

                            }
                        }
                };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        mWXApi = WXAPIFactory.createWXAPI(mActivity, "WX_APP_ID_PLACEHOLDER");

        mWebController.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Read before branching; for a non-native URL a null result loads the URL directly
                // and returns true.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();

                boolean webViewKeyDown = true;
                if (!TextUtils.isEmpty(url)) {
                    // The return value of gotoWxShare decides the outcome: true consumes the URL,
                    // false lets the WebView load it itself.
                    if (Utilities.isGoToNativeUrl(url)) {
                        return gotoWxShare(url);
                    } else {
                        if (hitTestResult == null) {
                            view.loadUrl(url);
                            return true;
                        }
                    }
                } else {
                    // An empty URL with an UNKNOWN_TYPE hit result returns false, leaving the
                    // navigation to the WebView.
                    if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false;
                    }
                }

                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // ignore so a failed dial, such as no dialer app, does not crash
                    }
                } else if (url.startsWith("sf-output-copy:")) {
                    // The text after the prefix is URL-encoded and decoded as UTF-8 below; for
                    // example "sf-output-copy:a%20b" copies "a b".
                    String text = url.replace("sf-output-copy:", "");
                    if (!TextUtils.isEmpty(text)) { //与H5的协定，text里面包含了被复制的内容
                        try {
                            ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label_copy_from_h5", URLDecoder.decode(text, "UTF-8"));
                            //覆盖剪贴板
                            clipboard.setPrimaryClip(clip);
                            ToastManager.showShort(mActivity, R.string.web_text_copy_success);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String msg = "-------parse h5 copy content error, text: " + text;
                            LogManager.logE(LOG_TAG, msg, e);
                            CrashReport.postCatchedException(new RuntimeException(msg, e));
                            // A failed decode still counts as handled, so the WebView does not
                            // load the URL itself.
                            webViewKeyDown = true;
                        }
                    }
                } else {
                    // Any other URL is loaded in this same WebView and the method reports it as
                    // handled.
                    view.loadUrl(url);
                }

                return webViewKeyDown;
            }
        });
        return contentView;
    }

    /**
     * The target comes from the JSON "platform" field and the path from "share_link", both passed
     * by gotoWxShare.
     */
    private void shareMiniProgram(int target, String path) {
        OMiniProgramConfig config;
        Bitmap bmp;
        if (target == TARGET_B) { //分享到商家端小程序
            config = SPManager.getInstance().getMechantMiniProgramConfig();
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wxshare_bitmap_b);
        } else if (target == TARGET_C) { //分享到用户端小程序
            config = SPManager.getInstance().getCustomerMiniProgramConfig();
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wxshare_bitmap_c);
        } else {
            ToastManager.showShort(mActivity, R.string.share_error_miniprogram_target);

            String info = "-----share mini program to the wrong target: " + target;
            LogManager.logE(LOG_TAG, info);
            CrashReport.postCatchedException(new RuntimeException(info));

            return;
        }

        // A missing stored config aborts the share with a toast and a crash report.
        if(config == null) {
            ToastManager.showShort(mActivity, R.string.share_error_params_error);

            String info = "-----share mini program error, config is null: " + target;
            LogManager.logE(LOG_TAG, info);
            CrashReport.postCatchedException(new RuntimeException(info));

            // The decoded bitmap is recycled before the early return since it will not be used.
            if (bmp != null) {
                bmp.recycle();
            }

            return;
        }

        WXMiniProgramObject miniProgram  =  new  WXMiniProgramObject();

        // The web page URL, mini program id, title and description all come from the config stored
        // by SPManager.
        miniProgram.webpageUrl = config.mini_program_webpage_url; //兼容低版本的网页链接
        miniProgram.userName = config.mini_program_id;     //小程序原始id

        LogManager.logW(LOG_TAG, "------path: " + path);

        miniProgram.path =  path;            //小程序页面路径

        WXMediaMessage msg =  new  WXMediaMessage(miniProgram);
        msg.title = config.mini_program_title;                    // 小程序消息title
        msg.description = config.mini_program_description;               // 小程序消息desc

        //缩放封面图片
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
        // Only the scaled copy is used from here on, so the original is recycled right away.
        bmp.recycle();

        msg.thumbData = Utilities.bmpToByteArray(thumbBmp, true);  // 小程序消息封面图片

        SendMessageToWX.Req req =  new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Mini program shares always go to a chat session, whatever the platform value was.
        req.scene =  SendMessageToWX.Req.WXSceneSession;         // 目前支持会话: WXSceneSession,微信朋友圈：WXSceneTimeline
        mWXApi.sendReq(req);
    }

    private void shareToWX(int scene, String url) {
        // Here the platform value is used directly as the WeChat scene, so only the session and
        // timeline constants pass; anything else shows a toast and returns.
        if (scene == SendMessageToWX.Req.WXSceneSession ||
                scene == SendMessageToWX.Req.WXSceneTimeline) {
        } else {
            ToastManager.showShort(mActivity, R.string.share_error_scene_target);
            return;
        }

        // Unlike the mini program share, one stored webpage config supplies the title and
        // description for both scenes.
        OWXWebpageConfig config = SPManager.getInstance().getInviteDriverWebpageConfig();

        if(config == null) {
            ToastManager.showShort(mActivity, R.string.share_error_params_error);

            String info = "-----share url error, config is null, scene: " + scene;
            LogManager.logE(LOG_TAG, info);
            CrashReport.postCatchedException(new RuntimeException(info));
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        LogManager.logW(LOG_TAG, "------url: " + url);

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = config.title;
        msg.description = config.description;

        //读取图片资源
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wxshare_bitmap_logo);

        msg.thumbData = Utilities.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;  // 目前支持会话: WXSceneSession,微信朋友圈：WXSceneTimeline
        mWXApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Produces the type followed by the current time in milliseconds, for example "webpage"
        // plus that number, giving each request its own transaction id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private boolean gotoWxShare(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The "native" parameter holds Base64 text that decodes to a JSON object.
            String nativeValue = Utilities.getValueByName(url, "native");
            if (!TextUtils.isEmpty(nativeValue)) {
                try {
                    Map<String, Object> jsonMap = Utilities.jsonToMap(new String(Base64.decode(nativeValue)));
                    String target = (String) jsonMap.get("target");
                    if ("wxshare".equals(target)) {
                        String type = (String)jsonMap.get("type");
                        // Integer.valueOf throws when platform is missing or not numeric; the
                        // catch below turns that into a false result.
                        int platform = Integer.valueOf((String)jsonMap.get("platform"));
                        String shareLink = (String)jsonMap.get("share_link");

                        // An empty share_link is only reported; the share still goes ahead with
                        // that value.
                        if (TextUtils.isEmpty(shareLink)) {
                            String info = "-------parse wx share value error, share_link is empty";
                            LogManager.logE(LOG_TAG, info);
                            CrashReport.postCatchedException(new RuntimeException(info));
                        }

                        if (TYPE_MINI_PROGRAM.equals(type)) {
                            shareMiniProgram(platform, shareLink);
                        } else if (TYPE_SESSION_TIMELINE.equals(type)) {
                            shareToWX(platform, shareLink);
                        } else {
                            return false;
                        }

                        // Returns true once a share was attempted, even if the share method
                        // stopped early with a toast.
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String info = "-------parse wx share value error: " + e.getMessage();
                    LogManager.logE(LOG_TAG, info);
                    CrashReport.postCatchedException(new RuntimeException(info));
                }
            }
        }
        return false;
    }
}
