/*
 * Shows one day's earnings report. It reads an OReportDaily from the fragment arguments and fills
 * header views with the date, total income, online hours and trip count. It then builds two lists:
 * one with two fixed commission and bonus rows, and one with a row per trip showing its
 * pickup–drop-off times and fare. The trip list is left out when there are no trips. Tapping a
 * trip opens TripDetailFragment for that trip's uuid.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OReportDaily;
import com.solrodor.racingcourier.json.OSimpleTrip;
import com.solrodor.racingcourier.utility.DateUtils;

import java.util.ArrayList;
import java.util.List;

import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.util.MathUtilities;

/**
 * The arguments Bundle must carry the report under the key REPORTDAILYDETAIL_REPORT, as
 * ReportWeeklyDetailFragment supplies when a day row is tapped.
 */
public class ReportDailyDetailFragment extends BaseFragment {

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.report_daily_detail_title);
        // Inflated with no parent, so the layout root's own layout params are not applied; the
        // view is attached by the fragment system once this method returns it.
        View contentView = inflater.inflate(R.layout.report_daily_detail, null);
        // Requires arguments holding this key; if it is missing, the cast yields null and the
        // field reads below throw a NullPointerException.
        OReportDaily reportDaily = (OReportDaily) getArguments()
                .getSerializable("REPORTDAILYDETAIL_REPORT");
        TextView currentDate = (TextView) contentView
                .findViewById(R.id.date_current);
        TextView dateIncome = (TextView) contentView
                .findViewById(R.id.date_income);
        TextView onlineTime = (TextView) contentView
                .findViewById(R.id.online_time);
        TextView tripCount = (TextView) contentView
                .findViewById(R.id.trip_count);
        ListView mainIncomeList = (ListView) contentView
                .findViewById(R.id.list_main_income);
        ListView timeIncomeList = (ListView) contentView
                .findViewById(R.id.list_time_income);
        View reportListTitleLayout = contentView
                .findViewById(R.id.report_list_title_layout);
        View bottomDivider = contentView
                .findViewById(R.id.bottom_divider);
        // The day is labelled by the report's end value, formatted with E_MM_SPRIT_DD, the same
        // format the weekly list uses for its day rows.
        currentDate.setText(DateUtils.format(reportDaily.end,
                DateUtils.DateFormatType.E_MM_SPRIT_DD));
        // The total is rounded to two decimal places and prefixed with the currency string
        // resource.
        dateIncome.setText(string(R.string.text_rmb_dollar)
                + MathUtilities.round(reportDaily.data.total, 2));
        // online time is given in seconds, shown in hours
        onlineTime.setText(MathUtilities.floatDiv(reportDaily.data.time + "", "3600",
                1)
                + getString(R.string.text_hour));
        // A null trips list is counted as 0 trips rather than dereferenced.
        tripCount.setText((reportDaily.data.trips == null ? 0 : reportDaily.data.trips.size()) + "");
        // The commission and bonus rows are built whether or not the day has any trips.
        initMainIncomeList(inflater, mainIncomeList, reportDaily);
        // Null and empty are handled alike. The section title, the list and the divider below it
        // are hidden together, so no empty header is left on screen.
        if(reportDaily.data.trips == null || reportDaily.data.trips.isEmpty()) {
            reportListTitleLayout.setVisibility(View.GONE);
            timeIncomeList.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        } else {
            reportListTitleLayout.setVisibility(View.VISIBLE);
            timeIncomeList.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
            // The trip adapter and its click listener are only created when there is at least one
            // trip.
            initTimeIncomeList(inflater, timeIncomeList, reportDaily.data.trips);
        }
        return contentView;
    }

    /**
     * Builds a fixed two-row list of commission and bonus. Each row is an Object[] whose slots are
     * read back by position with casts in the processor below. A slot holding a different type
     * than its cast expects throws a ClassCastException when the row is drawn.
     */
    private void initMainIncomeList(final LayoutInflater inflater,
            ListView mainIncomeList, OReportDaily reportDaily) {
        // each row: icon, description text, amount, whether to show the arrow
        List<Object[]> listData = new ArrayList<Object[]>();
        // Both rows pass false in the last slot, so their arrows are never shown.
        listData.add(new Object[] {
                R.drawable.report_weekly_detail_main_item_income,
                R.string.report_weekly_detail_main_item_income,
                MathUtilities.round(reportDaily.data.commision, 2), false });
        listData.add(new Object[] {
                R.drawable.report_weekly_detail_main_item_reward,
                R.string.report_weekly_detail_main_item_reward,
                MathUtilities.round(reportDaily.data.bonus, 2), false });
        GenericAdapter<Object[]> mainIncomeListAdapter = new GenericAdapter<Object[]>(
                getActivity(), listData,
                new DataProcessor<Object[]>() {

                    @Override
                    public View onCreateView(Context context, int position,
                            Object[] curData) {
                        View view = inflater.inflate(
                                R.layout.report_weekly_detail_main_item, null);
                        ImageView iconType = (ImageView) view
                                .findViewById(R.id.icon_type);
                        TextView desc = (TextView) view.findViewById(R.id.desc);
                        TextView price = (TextView) view
                                .findViewById(R.id.price);
                        View arrow = view.findViewById(R.id.arrow_right);
                        // Slots 0 and 1 are resource ids, autoboxed to Integer when the array was
                        // built.
                        iconType.setImageResource((Integer) curData[0]);
                        desc.setText((Integer) curData[1]);
                        price.setText(string(R.string.text_rmb_dollar_space) + curData[2]);
                        if ((boolean) curData[3]) {
                            arrow.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the arrow's space in the row
                            // layout.
                            arrow.setVisibility(View.INVISIBLE);
                        }
                        // The ViewHolder keeps the four views in this order; onUpdateView reads
                        // them back by index 0–3, so the two must stay in step.
                        view.setTag(new DataProcessor.ViewHolder(iconType,
                                desc, price, arrow));
                        return view;
                    }

                    @Override
                    public void onUpdateView(Context context, int position,
                            View convertView, Object[] curData) {
                        // A reused row is assumed to be one made by onCreateView above, since only
                        // those rows carry this ViewHolder tag.
                        View[] views = ((DataProcessor.ViewHolder) convertView
                                .getTag()).getParams();
                        ImageView iconType = (ImageView) views[0];
                        TextView desc = (TextView) views[1];
                        TextView price = (TextView) views[2];
                        View arrow = views[3];
                        iconType.setImageResource((Integer) curData[0]);
                        desc.setText((Integer) curData[1]);
                        price.setText(string(R.string.text_rmb_dollar_space)+ curData[2]);
                        if ((boolean) curData[3]) {
                            arrow.setVisibility(View.VISIBLE);
                        } else {
                            arrow.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        mainIncomeList.setAdapter(mainIncomeListAdapter);
    }

    /**
     * Binds one row per trip with its time span and fare. A tap opens that trip's detail by uuid.
     */
    private void initTimeIncomeList(final LayoutInflater inflater,
            ListView timeIncomeList, List<OSimpleTrip> tripList) {
        final GenericAdapter<OSimpleTrip> timeListAdapter = new GenericAdapter<OSimpleTrip>(
                getActivity(), tripList,
                new DataProcessor<OSimpleTrip>() {
                    
                    // The currency sign is looked up once, when the processor is created, and
                    // reused for every row.
                    private String mRmbSign = getString(R.string.text_rmb_dollar);
                    
                    @Override
                    @SuppressLint("InflateParams")
                    public View onCreateView(Context context, int position,
                            OSimpleTrip curData) {
                        View view = inflater.inflate(
                                R.layout.report_daily_detail_timelist_item,
                                null);
                        TextView desc = (TextView) view.findViewById(R.id.desc);
                        TextView income = (TextView) view
                                .findViewById(R.id.income);
                        // Shows the span as pickup time – drop-off time in HH_MM. Each trip needs
                        // non-null pick_up, drop_off and their coordinate objects.
                        desc.setText(DateUtils.format(curData.pick_up.coordinate.timestamp, DateUtils.DateFormatType.HH_MM) + " - "
                                + DateUtils.format(curData.drop_off.coordinate.timestamp, DateUtils.DateFormatType.HH_MM));
                        // fare.total is a boxed number, converted with floatValue and rounded to
                        // two decimals.
                        income.setText(mRmbSign
                                + MathUtilities.round(curData.fare.total.floatValue(), 2));
                        // Tag order is desc then income, matching views[0] and views[1] in
                        // onUpdateView.
                        view.setTag(new DataProcessor.ViewHolder(desc,
                                income));
                        return view;
                    }

                    @Override
                    public void onUpdateView(Context context, int position,
                            View convertView, OSimpleTrip curData) {
                        View[] views = ((DataProcessor.ViewHolder) convertView
                                .getTag()).getParams();
                        TextView desc = (TextView) views[0];
                        TextView income = (TextView) views[1];
                        desc.setText(DateUtils.format(curData.pick_up.coordinate.timestamp, DateUtils.DateFormatType.HH_MM) + " - "
                                + DateUtils.format(curData.drop_off.coordinate.timestamp, DateUtils.DateFormatType.HH_MM));
                        income.setText(mRmbSign
                                + MathUtilities.round(curData.fare.total.floatValue(), 2));}
                });
        timeIncomeList.setAdapter(timeListAdapter);
        timeIncomeList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                            View view, int position, long id) {
                        // The tapped position is used as an index into the adapter's data to fetch
                        // the trip that was drawn in that row.
                        String curTripUUID = (timeListAdapter.queryData(position)).uuid;
                        Bundle params = new Bundle();
                        params.putString("TRIP_UUID", curTripUUID);
                        // The trip is passed only by its uuid, under the key TRIP_UUID.
                        startFragment(TripDetailFragment.class, params);
                    }
                });
    }
}
