// Stand-in for the xcoding.commons framework's CommonUtilities: dp to pixel conversion.
package xcoding.commons.util;

import android.content.Context;

public final class CommonUtilities {
    private CommonUtilities() {
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
