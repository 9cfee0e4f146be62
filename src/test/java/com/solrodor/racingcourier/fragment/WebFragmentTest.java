/*
 * Drives the app from a fresh sign-in through the account tab, the settings list and its
 * basic-info row to the web screen, then checks what that screen's WebView was told to load.
 * Navigation happens by tapping views and letting AppHost run the main looper. The assertions read
 * Robolectric's record of the WebView's last load and the process's cookie store. They also fetch
 * the page straight from the server with the same token.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.first;
import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.manager.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The profile page (account settings → basic info) loads with the token header and session cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class WebFragmentTest {

    @Test
    public void whitelistedPageGetsTokenAndSessionCookie() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        // Row 0 of the account screen's list is tapped, and the activity on top after 2 seconds is
        // taken as the settings screen.
        Activity settings = row(host, (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span), 0, 2);
        // The 3 seconds give the web screen time to start its load before its WebView is
        // inspected.
        Activity web = row(host, (ListView) view(settings, AccountSettingFragment.class).findViewById(R.id.listview), 0, 3);

        String url = AppConfig.ServiceConfig.getServicePath("/greeter/driver/profile");
        WebView page = first(view(web, WebFragment.class), WebView.class);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The header value must be exactly the stored access token, the same value page() sends
        // below.
        assertEquals(SPManager.getInstance().getAccessToken().access_token,
                shadowOf(page).getLastAdditionalHttpHeaders().get("PushEnvelope-Device-Token"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("session="));
        // The page body is read by a separate HTTP request rather than from the WebView, carrying
        // the same token header.
        assertTrue(AccountScreens.page(url).contains("张三"));
    }
}
