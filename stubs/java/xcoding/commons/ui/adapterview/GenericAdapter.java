// Stand-in for the xcoding.commons framework's GenericAdapter: a list adapter over its own copy of
// a List, whose rows a DataProcessor creates and binds.
package xcoding.commons.ui.adapterview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class GenericAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final DataProcessor<T> mProcessor;
    private List<T> mData;

    /**
     * A null list shows no rows. The adapter keeps a copy: later changes reach it through setData
     * and removeData.
     */
    public GenericAdapter(Context context, List<T> data, DataProcessor<T> processor) {
        mContext = context;
        mProcessor = processor;
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        notifyDataSetChanged();
    }

    public T queryData(int position) {
        return mData.get(position);
    }

    public void removeData(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = mData.get(position);
        if (convertView == null) {
            return mProcessor.onCreateView(mContext, position, data);
        }
        mProcessor.onUpdateView(mContext, position, convertView, data);
        return convertView;
    }
}
