// Stand-in for the xcoding.commons framework's GenericActivity: the app's AppCompatActivity base,
// with the refresh bus that reaches every live activity and fragment that bound a refresh type.
package xcoding.commons.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericActivity extends AppCompatActivity {
    /** The live receivers and the types each bound; touched on the main thread only. */
    private static final Map<Object, Map<String, RefreshTypeCallback>> RECEIVERS = new LinkedHashMap<Object, Map<String, RefreshTypeCallback>>();

    /**
     * Runs, on the main thread, the callback bound to type by every live activity and fragment,
     * with data. Works from any thread and with any Context of the app.
     */
    public static void sendRefresh(Context context, final String type, final Bundle data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Map<String, RefreshTypeCallback> types : new ArrayList<Map<String, RefreshTypeCallback>>(RECEIVERS.values())) {
                    RefreshTypeCallback callback = types.get(type);
                    if (callback != null) {
                        callback.onRefresh(data);
                    }
                }
            }
        });
    }

    /**
     * Adds owner's bound types to the bus until unregisterRefreshTypes; GenericFragment uses it
     * too. Call on the main thread.
     */
    public static void registerRefreshTypes(Object owner, Map<String, RefreshTypeCallback> types) {
        RECEIVERS.put(owner, types);
    }

    public static void unregisterRefreshTypes(Object owner) {
        RECEIVERS.remove(owner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, RefreshTypeCallback> types = new HashMap<String, RefreshTypeCallback>();
        bindRefreshTypes(types);
        registerRefreshTypes(this, types);
    }

    @Override
    protected void onDestroy() {
        unregisterRefreshTypes(this);
        super.onDestroy();
    }

    /**
     * Called once at creation; put each refresh type this activity handles.
     */
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
    }
}
