package com.solrodor.racingcourier.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.MainActivity;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.manager.SPManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/** Small steps the earnings/account/settings tests share. */
public final class AccountScreens {

    public static final String MOBILE = "13800000001";

    /** From the app's start on a fresh server: the seeded courier signs in; returns MainActivity. */
    public static Activity signedIn(AppHost host) throws Exception {
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity main = EntryFlow.signIn(host, MOBILE);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return main;
    }

    /** Taps the main screen's tab button and returns the activity on top. */
    public static Activity tab(AppHost host, int radioButton) throws Exception {
        host.top().findViewById(radioButton).performClick();
        return host.run(Duration.ofSeconds(3));
    }

    /** Taps row `position` of the list and returns the activity on top after `seconds`. */
    public static Activity row(AppHost host, ListView list, int position, int seconds) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        return host.run(Duration.ofSeconds(seconds));
    }

    /** The view of the activity's (or a nested) fragment of the given class. */
    public static View view(Activity activity, Class<? extends Fragment> type) {
        Fragment found = find(((FragmentActivity) activity).getSupportFragmentManager(), type);
        assertTrue("no " + type.getSimpleName() + " in " + activity, found != null && found.getView() != null);
        return found.getView();
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        for (Fragment f : manager.getFragments()) {
            Fragment found = f == null ? null : type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the given type under the view (depth first), or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page the server serves at the URL to the signed-in courier (as the app's WebView asks for it). */
    public static String page(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
        try (InputStream in = http.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Whether a shown TextView under the view holds text containing the given part. */
    public static boolean shows(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(part)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the activity on top shows the text. */
    public static boolean shows(AppHost host, String part) {
        return shows(host.top().getWindow().getDecorView(), part);
    }
}
