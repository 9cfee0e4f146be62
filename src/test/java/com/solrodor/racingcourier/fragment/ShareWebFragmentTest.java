/*
 * Opens the invitation page from the account tab and drives its WebViewClient with the links found
 * in the page the server serves. Links are pulled from href attributes, and query-only links are
 * resolved against the page URL. Toast counts and texts show whether a link was handled without
 * error or copied to the clipboard. A hand-built share payload with an unusable type checks the
 * scene error toast.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.first;
import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The courier invitation page; its WeChat share link goes to the WeChat SDK, its copy link to the clipboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class ShareWebFragmentTest {

    @Test
    public void invitationPageSharesAndCopies() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        Activity share = row(host, (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span), 2, 3);
        // The expected URL is built with the same AppConfig call the app would use for this path.
        String url = AppConfig.ServiceConfig.getServicePath("/greeter/driver/driver_invitation");
        WebView page = first(view(share, ShareWebFragment.class), WebView.class);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The links of the page the server serves, tapped.
        List<String> links = new ArrayList<>();
        // AccountScreens.page fetches the served HTML; each href value is captured up to its
        // closing quote.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(AccountScreens.page(url));
        while (m.find()) {
            // A link starting with ? is appended to the page URL; any other link is kept as
            // written.
            links.add(m.group(1).startsWith("?") ? url + m.group(1) : m.group(1));
        }
        // The hit-test result is set to an anchor type so the URL loads below look like tapped
        // links.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The count is kept so the share click can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();
        // Link 0 is the share link; true means the client handled it instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(page, links.get(0)));
        assertEquals("a share to a chat goes to WeChat without error", toasts, ShadowToast.shownToastCount());
        // Link 2 is the copy link; link 1 is not exercised.
        assertTrue(client.shouldOverrideUrlLoading(page, links.get(2)));
        assertEquals(share.getString(R.string.web_text_copy_success), ShadowToast.getTextOfLatestToast());
        // The copied text must be the signed-in account's mobile.
        assertEquals(AccountScreens.MOBILE, ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // Wrong input: a share link naming no WeChat scene.
        String bad = "{\"target\":\"wxshare\",\"type\":\"sessionAndTimeline\",\"platform\":\"7\",\"share_link\":\"" + url + "\"}";
        // The JSON is Base64-encoded into a native query parameter on the page URL; its type value
        // sessionAndTimeline must give the scene error toast.
        client.shouldOverrideUrlLoading(page, url + "?native=" + Base64.getEncoder().encodeToString(bad.getBytes(StandardCharsets.UTF_8)));
        assertEquals(share.getString(R.string.share_error_scene_target), ShadowToast.getTextOfLatestToast());
    }
}
