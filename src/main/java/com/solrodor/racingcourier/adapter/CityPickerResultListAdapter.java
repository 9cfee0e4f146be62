/*
 * Lists city search results by name, recycling rows of Android's one-line list layout and swapping
 * the data wholesale through changeData.
 */
package com.solrodor.racingcourier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.json.OCity;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the city picker: one row per matching city name.
 */
public class CityPickerResultListAdapter extends BaseAdapter {

    private List<OCity> mCities;
    private Context mContext;

    public CityPickerResultListAdapter(Context context, List<OCity> cities) {
        this.mContext = context;
        this.mCities = cities;
    }

    public void changeData(List<OCity> cities) {
        // A copy is kept, so later changes to the caller's list don't show; null clears the list
        // and getCount then reports zero.
        mCities = cities == null ? null : new ArrayList<>(cities);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCities == null ? 0 : mCities.size();
    }

    @Override
    public OCity getItem(int position) {
        // Null only when there is no list, and then getCount is zero, so getView is not asked for
        // any row.
        return mCities == null ? null : mCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).name);
        return convertView;
    }
}
