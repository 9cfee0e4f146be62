// Stand-in for the xcoding.commons framework's DataProcessor: the row factory of a GenericAdapter,
// which creates a row view and binds a recycled one.
package xcoding.commons.ui.adapterview;

import android.content.Context;
import android.view.View;

public abstract class DataProcessor<T> {

    public abstract View onCreateView(Context context, int position, T data);

    public abstract void onUpdateView(Context context, int position, View convertView, T data);

    /**
     * Holds a row's child views in the order given; set as the row's tag.
     */
    public static class ViewHolder {
        private final View[] mParams;

        public ViewHolder(View... params) {
            mParams = params;
        }

        public View[] getParams() {
            return mParams;
        }
    }
}
