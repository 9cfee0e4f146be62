/*
 * Shows one page of a shared list of grid items. The page index and a per-page maximum read from
 * an integer resource select a slice of the list, from a start index up to an exclusive end.
 * getCount, getItem, getItemId and getView all add the page's start index to the position they are
 * given. Each cell shows the item's track number and styles itself by the item's selected flag.
 * The list is kept by reference, so later changes to it appear on the next getCount or getView.
 */
package com.solrodor.racingcourier.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.fragment.TrackNumbersFragment;

import java.util.List;

public class CustomGridViewAdapter extends BaseAdapter{

    /**
     * Shared with the caller and with other pages' adapters. Each adapter reads only its own
     * slice.
     */
    private List<TrackNumbersFragment.GridViewItem> mDataList;
    private Context mContext;

    // 第几页  Pager position
    private int mPage;

    // 每页显示的条数  item count per page
    private int mMaxCountPerPage;

    // 开始和结束位置
    private int mFromIndex;
    private int mToIndex;
    private boolean isFull;

    /**
     * needCompatible is accepted but not stored or read here.
     */
    public CustomGridViewAdapter(Context context,
                                 List<TrackNumbersFragment.GridViewItem> datas,
                                 int page,
                                 boolean needCompatible) {
        mContext = context;
        mDataList = datas;
        mPage = page;
        mMaxCountPerPage = context.getResources().getInteger(R.integer.track_number_max_count_per_page);

        // Example with a per-page maximum of 8: page 2 with 20 items gives from 16 and to min(24,
        // 20) = 20, which is four items, so isFull is false.
        mFromIndex = mMaxCountPerPage * page;
        mToIndex = Math.min((page + 1) * mMaxCountPerPage, datas.size());
        // A full page holds max items when the adapter is built; getCount still reads the list size.
        isFull = (mToIndex - mFromIndex) == mMaxCountPerPage;
    }

    @Override

    public int getCount() {
        int result;
        if (mDataList == null) {
            result = 0;
        } else {
            // Recomputed from the current list size, so items removed from a page after
            // construction are reflected.
            int toIndex = Math.min((mPage + 1) * mMaxCountPerPage,
                    mDataList.size());
            // Page-relative count. With a maximum of 8, page 1 and a list that has shrunk to 12
            // items, this gives 12 - 8 = 4.
            result = toIndex - mFromIndex;
        }

        return result;
    }

    @Override
    public Object getItem(int position) {
        // The position is relative to the page, so page 1's position 0 maps to list index
        // mMaxCountPerPage.
        return mDataList.get(mFromIndex + position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's absolute list index, so ids stay unique across pages.
        return mFromIndex + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // The cell is inflated without a parent, so its root layout params come from the grid.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.track_number_gridview_item, null);
            holder.etTrackNumber = (TextView) convertView.findViewById(R.id.track_number);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        TrackNumbersFragment.GridViewItem item = mDataList.get(mFromIndex + position);
        holder.etTrackNumber.setText(item.trackNum);
        // Both branches set the background and the text colour, so a recycled cell never keeps the
        // styling of the item it showed before.
        setSelectedMode(holder.etTrackNumber, item.isSelected);

        return convertView;
    }

    private void setSelectedMode(TextView view, boolean isSelected) {
        if(isSelected) {
            view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_track_num_selected));
            view.setTextColor(ContextCompat.getColor(mContext, R.color.color_online_blue));
        } else {
            view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_track_num_normal));
            view.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
    }

    static class Holder {
        TextView etTrackNumber;
    }
}
