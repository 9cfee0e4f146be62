/*
 * Feeds a ListView whose row 0 is a location row driven by updateLocateState and whose later rows
 * are the cities in the order given, each shifted down by one. getLetterPosition maps an index
 * letter to an adapter position for jumping, and the row-0 click listener reads the current state
 * at click time and calls back through OnCityClickListener.
 */
package com.solrodor.racingcourier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OCity;

import java.util.List;
import java.util.Locale;

/**
 * All cities, sorted by the first letter of their code, under a first row that shows the located
 * city. The first row handles its own clicks: it retries locating after a failure and picks the
 * located city once there is one.
 */
public class CityListAdapter extends BaseAdapter {

    /**
     * States for updateLocateState; getView shows any value other than SUCCESS or FAILED as
     * locating, and a click on row 0 in that state does nothing.
     */
    public static final int LOCATING = 111;
    public static final int FAILED = 666;
    public static final int SUCCESS = 888;

    private Context mContext;
    private List<OCity> mCities;
    /**
     * Starts as LOCATING so row 0 shows progress before the first updateLocateState; mLocatedCity
     * stays null until a city is set.
     */
    private int mLocateState = LOCATING;
    private String mLocatedCity;
    private OnCityClickListener mOnCityClickListener;

    public CityListAdapter(Context context, List<OCity> cities) {
        this.mContext = context;
        this.mCities = cities;
    }

    public void setOnCityClickListener(OnCityClickListener listener) {
        this.mOnCityClickListener = listener;
    }

    public void updateLocateState(int state, String city) {
        mLocateState = state;
        mLocatedCity = city;
        notifyDataSetChanged();
    }

    /**
     * Position of the first city whose code starts with the letter, or of the first one after it.
     */
    public int getLetterPosition(String letter) {
        for (int i = 0; i < mCities.size(); i++) {
            // The first character of each code is upper-cased and compared to letter as given, so
            // callers pass upper case and every code must be non-empty; the walk finds the first
            // match only when the list is sorted by code. With codes bj, sh and letter C, i = 1
            // matches and position 2 is returned, the +1 skipping the location row.
            if (mCities.get(i).code.substring(0, 1).toUpperCase(Locale.US).compareTo(letter) >= 0) {
                return i + 1;
            }
        }
        // No code at or after the letter, so the jump goes to the last row.
        return getCount() - 1;
    }

    @Override
    public int getCount() {
        return mCities.size() + 1;
    }

    @Override
    public OCity getItem(int position) {
        return position == 0 ? new OCity(null, mLocatedCity) : mCities.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the location row's view, with its click listener, from being
        // recycled into a city row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView textView = (TextView) convertView;
        if (position > 0) {
            textView.setText(mCities.get(position - 1).name);
            return textView;
        }
        switch (mLocateState) {
            case SUCCESS:
                textView.setText(mContext.getString(R.string.city_picker_located, mLocatedCity));
                break;
            case FAILED:
                textView.setText(R.string.city_picker_locate_failed);
                break;
            default:
                textView.setText(R.string.city_picker_locating);
                break;
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCityClickListener == null) {
                    return;
                }
                if (mLocateState == SUCCESS) {
                    mOnCityClickListener.onCityClick(mLocatedCity);
                } else if (mLocateState == FAILED) {
                    mOnCityClickListener.onLocateClick();
                }
            }
        });
        return textView;
    }

    public interface OnCityClickListener {
        void onLocateClick();

        void onCityClick(String city);
    }
}
