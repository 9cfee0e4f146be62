/*
 * Lists site-history points, one row per entry, showing the entry's name and its district. A null
 * list given to the constructor is replaced with an empty list, so the count is 0 rather than
 * failing. Rows are recycled through a view holder kept in each row's tag.
 */
package com.solrodor.racingcourier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OPOIInfo;

import java.util.ArrayList;
import java.util.List;

public class SiteHistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    private List<OPOIInfo> mSiteHistories;
    /**
     * Returned by getViewTypeCount.
     */
    private final static int VIEW_TYPE_COUNT = 2;

    public SiteHistoryListAdapter(Context mContext, List<OPOIInfo> mSiteHistories) {
        this.mContext = mContext;
        this.mSiteHistories = mSiteHistories;
        inflater = LayoutInflater.from(mContext);

        // The substitute list keeps the get calls in getView from failing on null.
        if(this.mSiteHistories == null){
            this.mSiteHistories = new ArrayList<OPOIInfo>();
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return mSiteHistories == null ? 0 : mSiteHistories.size();
    }

    @Override
    public OPOIInfo getItem(int position) {
        return mSiteHistories == null ? null : mSiteHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SiteHistoryViewHolder holder = null;
        if (view == null) {
            // Passing the parent with attachToRoot false applies the list's layout params without
            // adding the row to the list. The ListView attaches the row itself.
            view = inflater.inflate(R.layout.site_history_item, parent, false);
            holder = new SiteHistoryViewHolder();
            holder.address = (TextView) view.findViewById(R.id.address);
            holder.district = (TextView) view.findViewById(R.id.district);

            view.setTag(holder);
        } else {
            holder = (SiteHistoryViewHolder) view.getTag();
        }

        // The address field shows the point's name, not a street address.
        holder.address.setText(mSiteHistories.get(position).name);
        holder.district.setText(mSiteHistories.get(position).district);

        return view;
    }

    public static class SiteHistoryViewHolder {
        TextView address;
        TextView district;
    }
}
