/*
 * Shows a web page in a WebView inside a pull-to-refresh layout, configured from fragment
 * arguments: URL, extra headers, title, an optional alert dialog and launch flags. For URLs
 * accepted by Utilities.isMatchedWhiteList, session cookies are cleared and the SPManager session
 * cookie is injected before loading. When that cookie is missing or expired, GetCookiesLoader
 * first fetches and saves a new one. The WebViewClient keeps links inside the view and handles
 * tel: and sf-output-copy: URLs itself, while the WebChromeClient drives the progress bar and the
 * fallback title. Back presses walk the page history before leaving, and onDestroyView tears the
 * WebView down.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.StartActivity;
import com.solrodor.racingcourier.json.OCookie;
import com.solrodor.racingcourier.json.wrapper.BCookiesWrapper;
import com.solrodor.racingcourier.loader.GetCookiesLoader;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.URLDecoder;
import java.util.HashMap;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.LogManager;

public class WebFragment extends BaseFragment {

    private final static Class<WebFragment> LOG_TAG = WebFragment.class;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Built in onCreateView, then destroyed and set to null in onDestroyView, so it is only usable
     * between those two calls.
     */
    protected WebView mWebController;
    private ProgressBar mLoadProgressbar;

    private String mRequestUrl;
    /**
     * Extra request headers from WEB_HEADERS; loadUrl sends them only when the map is non-null and
     * has at least one entry.
     */
    private HashMap<String, String> mHeaders;
    /**
     * From WEB_FROM_JPUSH; when true, wakeUpApp relaunches StartActivity once back navigation
     * leaves the page.
     */
    private boolean isFromJPush;
    private boolean isFromRegister;
    private Dialog mDialog;

    public WebFragment() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Adjust-resize makes the window shrink when the soft keyboard opens, so focused form
        // fields in the page are not hidden behind it.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle arguments = getArguments();

        // -1 marks a missing title resource; a resource title wins over WEB_TITLE_STRING, and with
        // neither, the page title can fill it in onReceivedTitle.
        int titleResId = arguments.getInt("WEB_TITLE", -1);

        String titleStr = arguments.getString("WEB_TITLE_STRING");

        mRequestUrl = arguments.getString("WEB_REQUEST_URL");
        //自定义的header参数
        mHeaders = (HashMap<String, String>) arguments.getSerializable("WEB_HEADERS");
        //是否从JPush开启的，如果是JPush的或注册成功的需要关闭当前activity时重新唤醒app，覆盖onBackPressed方法
        isFromJPush = arguments.getBoolean("WEB_FROM_JPUSH", false);

        if (titleResId != -1) {
            setActionBarTitle(titleResId);
        } else if (!TextUtils.isEmpty(titleStr)) {
            setActionBarTitle(titleStr);
        }

        isFromRegister = arguments.getBoolean("BUNDLE_FROM_REGISTER", false);

        boolean needShowDialog = arguments.getBoolean("BUNDLE_NEED_SHOW_DIALOG", false);
        // The dialog appears only when the flag is set and BUNDLE_DIALOG_CONTENT is non-empty; the
        // button label falls back to generic_dialog_ok, and its click only dismisses.
        if (needShowDialog) {
            String content = arguments.getString("BUNDLE_DIALOG_CONTENT", "");
            String buttonText = arguments.getString("BUNDLE_DIALOG_BUTTON_TEXT", string(R.string.generic_dialog_ok));
            if (!TextUtils.isEmpty(content)) {
                mDialog = DialogManager.showAlertDialog(getActivity(), "", content, new String[]{buttonText}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false, false);
                mDialog.show();
            }
        }

        View view = inflater.inflate(R.layout.web, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_controller);
        // the WebView is created in code and added to the refresh layout
        mWebController = new WebView(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.addView(mWebController, params);
        mLoadProgressbar = (ProgressBar) view.findViewById(R.id.load_progressbar);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pull_refresh_rotate_1, R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                mWebController.reload();
            }
        });

        mWebController.requestFocus();
        WebSettings webSettings = mWebController.getSettings();
        // JavaScript is on for page scripts; wide viewport plus overview mode lays pages out at
        // their declared width and zooms out to fit the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        mWebController.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true tells the WebView this client handled the URL; false lets the WebView load
                // it itself.
                boolean result = true;

                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // Branches are tried in order: a non-empty URL with no hit-test result is loaded
                // into this same view and still returns true.
                if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                    view.loadUrl(url);
                } else if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    // A hit test of UNKNOWN_TYPE hands the URL back to the WebView by returning
                    // false, before any scheme checks run.
                    result = false;
                } else if (url.startsWith("tel:")) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; placing the
                        // call is left to the user.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // ignore so a failed dial, such as no dialer app, does not crash
                    }
                } else if (url.startsWith("sf-output-copy:")) {
                    // Strips the scheme and URL-decodes the rest as UTF-8, so sf-output-copy:a%20b
                    // copies "a b" and shows a success toast; an empty payload copies nothing but
                    // still counts as handled.
                    String text = url.replace("sf-output-copy:", "");
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("label_copy_from_h5", URLDecoder.decode(text, "UTF-8"));
                            clipboardManager.setPrimaryClip(clipData);
                            ToastManager.showShort(mActivity, R.string.web_text_copy_success);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogManager.logE(LOG_TAG, "-------parse h5 copy content error, text: " + text, e);
                            CrashReport.postCatchedException(new RuntimeException("-------parse h5 copy content error, text: " + text, e));
                            // A failed decode or copy still counts as handled, so the WebView
                            // does not load the URL itself.
                        }
                    }
                } else {
                    // Any other URL is loaded into this view, keeping navigation inside the app
                    // instead of an outside browser.
                    view.loadUrl(url);
                }

                return result;
            }
        });

        mWebController.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // 100 means the load finished: hide the bar and end a pull-to-refresh spinner; any
                // lower value shows the bar at that percentage.
                if (newProgress == 100) {
                    //refresh接口没有返回callback接口，需要在此处加以判断
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    mLoadProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    mLoadProgressbar.setVisibility(View.VISIBLE);
                    mLoadProgressbar.setProgress(newProgress);
                }
            }

            @Override public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Assumes the host is an AppCompatActivity; the page title is used only while the
                // action bar title is empty, with web_title_web for a blank page title.
                ActionBar actionBar = ((AppCompatActivity) WebFragment.this.getActivity()).getSupportActionBar();
                if (actionBar != null && TextUtils.isEmpty(actionBar.getTitle())) {
                    if (!TextUtils.isEmpty(title)) {
                        WebFragment.this.setActionBarTitle(title);
                    } else {
                        WebFragment.this.setActionBarTitle(R.string.web_title_web);
                    }
                }
            }
        });

        System.out.println("-----url: " + mRequestUrl);
        if (Utilities.isMatchedWhiteList(mRequestUrl)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Stale session cookies are cleared first with the API each Android level offers;
            // removeSessionCookies(null) runs without a completion callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookie();
            } else {
                cookieManager.removeSessionCookies(null);
            }
            OCookie cookie = SPManager.getInstance().getCookies();
            // A missing or expired cookie shows the bar at 5 and fetches a new one whose success
            // handler loads the page; a valid one is injected right away.
            if (cookie == null || cookie.isExpired()) {
                mLoadProgressbar.setProgress(5);
                mLoadProgressbar.setVisibility(View.VISIBLE);
                requestGetSession();
            } else {
                setCookiesAndLoadUrl();
            }
        } else {
            loadUrl();
        }

        return view;
    }

    private void loadUrl() {
        if (mHeaders != null && !mHeaders.isEmpty()) {
            mWebController.loadUrl(mRequestUrl, mHeaders);
        } else {
            mWebController.loadUrl(mRequestUrl);
        }
    }

    /**
     * Builds a Set-Cookie style string: session abc, domain host and path / give
     * session=abc;Domain=host;Path=/, and blank domain or path parts are left out.
     */
    private void setCookiesAndLoadUrl() {
        CookieManager cookieManager = CookieManager.getInstance();
        StringBuilder cookieStr = new StringBuilder();
        // Read back from SPManager, so this serves both the cached path and the fetch path; with
        // no cookie stored, an empty string is set.
        OCookie cookie = SPManager.getInstance().getCookies();
        if (cookie != null) {
            cookieStr.append("session=" + cookie.session);

            if (!TextUtils.isEmpty(cookie.domain)) {
                cookieStr.append(";Domain=" + cookie.domain);
            }

            if (!TextUtils.isEmpty(cookie.path)) {
                cookieStr.append(";Path=" + cookie.path);
            }
        }

        cookieManager.setCookie(mRequestUrl, cookieStr.toString());

        // The cookie is persisted before loading so the first request already carries it:
        // CookieSyncManager below Lollipop, flush from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(mActivity);
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

        loadUrl();
    }

    private void requestGetSession() {
        // restartLoader with id 0 drops any earlier loader under that id, so every call starts a
        // fresh fetch rather than reusing a cached result.
        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BCookiesWrapper>() {
            @Override public Loader<LoaderResult<BCookiesWrapper>> onCreateLoader(int id, Bundle args) {
                return new GetCookiesLoader(mActivity);
            }

            @Override protected void onLoadSuccess(Loader<LoaderResult<BCookiesWrapper>> loader, BCookiesWrapper data, boolean isFromDatabase) {
                // Saving must come first because setCookiesAndLoadUrl reads the cookie back from
                // SPManager.
                SPManager.getInstance().saveCookies(data.cookie);

                setCookiesAndLoadUrl();
            }

            @Override protected void onLoadFailure(Loader<LoaderResult<BCookiesWrapper>> loader, Exception e, boolean isFromDatabase) {
                // On failure the page is never loaded; the bar is hidden and the exception text is
                // shown as a toast.
                mLoadProgressbar.setVisibility(View.INVISIBLE);

                ToastManager.showShort(mActivity, e.toString());
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        boolean result;
        // History is walked first and the press consumed; only at the first page does it wake the
        // app, restart after registration and defer to the base class.
        if (mWebController.canGoBack()) {
            mWebController.goBack();
            result = true;
        } else {
            wakeUpApp();
            if (isFromRegister) Utilities.restartApp(mActivity, false);
            result = super.onBackPressed();
        }

        return result;
    }

    @Override public void onBackBtnPressed() {
        if (mWebController.canGoBack()) {
            mWebController.goBack();
        } else {
            wakeUpApp();
            if (isFromRegister) Utilities.restartApp(mActivity, false);
            super.onBackBtnPressed();
        }
    }

    @Override public void onDestroyView() {
        // The WebView is detached from its parent before destroy, then references are dropped and
        // the dialog dismissed so none outlive the view.
        mSwipeRefreshLayout.removeAllViews();
        mWebController.removeAllViews();
        mWebController.destroy();
        mWebController = null;

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        mLoadProgressbar = null;

        super.onDestroyView();
    }

    private void wakeUpApp() {
        // Acts only for the WEB_FROM_JPUSH launch: starts StartActivity in a new task with the
        // MAIN action and LAUNCHER category, like a launcher icon.
        if (isFromJPush) {
            Intent intent = new Intent(mActivity, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        }
    }
}
