// Stand-in for the xcoding.commons framework's Baidu LocationManager: one LocationClient for the
// app, in BD09LL, that sorts its results into fixes and errors for the registered listeners and
// keeps the last fix in preferences across restarts.
package xcoding.commons.lbs.bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import xcoding.commons.util.LogManager;

public final class LocationManager {
    private static final String PREFS = "xcoding_lbs_bd";
    private static final String KEY_LAST = "last_location";
    private static LocationManager sInstance = null;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final LocationClient mClient;
    private final LocationClientOption mOption = new LocationClientOption();
    private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

    private LocationManager(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mClient = new LocationClient(context);
        mOption.setCoorType("bd09ll");
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mClient.setLocOption(mOption);
        mClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                boolean fix = location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation;
                if (fix) {
                    persist(location);
                }
                for (LocationListener listener : new ArrayList<LocationListener>(mListeners)) {
                    if (fix) {
                        listener.onChanged(location);
                    } else {
                        listener.onError(location);
                    }
                }
            }
        });
    }

    /**
     * The manager of the context's application.
     */
    public static synchronized LocationManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new LocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Lets handler change the option, then applies it.
     */
    public void updateOption(UpdateHandler handler) {
        handler.onHandle(mOption);
        mClient.setLocOption(mOption);
    }

    public void registerListener(LocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    public void startLocation() {
        mClient.start();
    }

    public void stopLocation() {
        mClient.stop();
    }

    /**
     * The last fix received, kept across restarts, or null.
     */
    public BDLocation getLastPersistentLocation() {
        String saved = mPreferences.getString(KEY_LAST, null);
        if (saved == null) {
            return null;
        }
        try {
            return (BDLocation) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT))).readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogManager.logW(LocationManager.class, "unreadable saved location", e);
            return null;
        }
    }

    private void persist(BDLocation location) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(location);
            out.close();
            mPreferences.edit().putString(KEY_LAST, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            LogManager.logW(LocationManager.class, "cannot save the location", e);
        }
    }

    public interface UpdateHandler {
        void onHandle(LocationClientOption option);
    }
}
