package com.solrodor.racingcourier.host;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.manager.NotificationMessageManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the start, sign-in and main-screen tests. */
public final class EntryFlow {

    private EntryFlow() {
    }

    /**
     * A new host for a freshly installed app: the app's singletons, which outlive a test's
     * application in the JVM, start again on its (empty) preferences, as in a new process.
     */
    public static AppHost freshInstall() throws Exception {
        ReflectionHelpers.setStaticField(SPManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StoreDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationMessageManager.class, "instance", null);
        return new AppHost();
    }

    /** Launches the app, signs the courier in with the SMS code the server sent and returns the screen the restart reaches. */
    public static Activity signIn(AppHost host, String mobile) throws Exception {
        host.launch();
        Activity signIn = host.run(Duration.ofSeconds(2));
        ((EditText) signIn.findViewById(R.id.et_signin_username)).setText(mobile);
        signIn.findViewById(R.id.btn_get_vericode).performClick();
        host.run(Duration.ofSeconds(2));
        ((EditText) signIn.findViewById(R.id.et_signin_vericode)).setText(LocalBackend.smsCode(mobile));
        signIn.findViewById(R.id.btn_signin).performClick();
        return host.run(Duration.ofSeconds(6));
    }

    /** The fragment a FragmentBaseActivity hosts, or null. */
    public static Fragment fragment(Activity activity) {
        return activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(Const.FRAGMENT_TAG) : null;
    }

    /** Whether a shown view of the activity's window (e.g. a snackbar) reads the string. */
    public static boolean shows(Activity activity, int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Signs the courier in on a second phone, straight against the server, as that phone's app would. */
    public static void signInElsewhere(String mobile) throws Exception {
        Matcher device = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(post("/greeter/device/initialize", "{\"device\":{\"type\":\"ANDROID\"}}"));
        device.find();
        post("/messages", "{\"message\":{\"type\":\"LOGIN_VERIFY_SMS\",\"receiver\":\"" + mobile + "\"}}");
        post("/devices/" + device.group(1) + "/token?grant_type=sms&mobile=" + mobile + "&sms=" + LocalBackend.smsCode(mobile), "{}");
    }

    private static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("racingcourier.server.host") + ":"
                + System.getProperty("racingcourier.server.port") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.hasNext() ? all.next() : "";
        }
    }
}
