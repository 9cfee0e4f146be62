// Stand-in for the xcoding.commons framework's RefreshTypeCallback: what a screen runs when a
// refresh type it bound is sent with GenericActivity.sendRefresh.
package xcoding.commons.ui;

import android.os.Bundle;

public interface RefreshTypeCallback {
    /**
     * Runs on the main thread with the Bundle given to sendRefresh (may be null).
     */
    void onRefresh(Bundle data);
}
