/*
 * Shows search results for points, with each row giving the point's name and its district.
 * changeData replaces the contents and then asks the list to redraw. The list given to the
 * constructor is used directly, so changeData clears and refills that same list in place unless no
 * list was given.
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

import java.util.List;

public class SiteHistoryResultListAdapter extends BaseAdapter {

    private List<OPOIInfo> mListPOI;
    private Context mContext;

    public SiteHistoryResultListAdapter(Context context, List<OPOIInfo> listPOI){
        this.mListPOI = listPOI;
        this.mContext = context;
    }

    /**
     * If no list is held yet, the incoming list is adopted as is. Otherwise its contents are
     * copied into the existing list, which is mutated.
     */
    public void changeData(List<OPOIInfo> pois) {
        if(mListPOI == null) {
            mListPOI = pois;
        } else {
            mListPOI.clear();
            mListPOI.addAll(pois);
        }

        // Without this call the ListView would keep showing the old rows and the old count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListPOI == null ? 0 : mListPOI.size();
    }

    @Override
    public OPOIInfo getItem(int position) {
        return mListPOI == null ? null : mListPOI.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultViewHolder holder = null;
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated with the parent but not attached, so the list view's layout params apply.
            convertView = inflater.inflate(R.layout.incidentallytarget_search_result_item, parent, false);
            holder = new ResultViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.search_result_name);
            holder.district = (TextView) convertView.findViewById(R.id.district);
            convertView.setTag(holder);
        }
        else{
            holder = (ResultViewHolder) convertView.getTag();
        }

        holder.address.setText(mListPOI.get(position).name);
        holder.district.setText(mListPOI.get(position).district);
        return convertView;
    }

    public static class ResultViewHolder{
        TextView address;
        TextView district;
    }


}
