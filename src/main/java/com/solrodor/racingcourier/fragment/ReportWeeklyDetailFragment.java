/*
 * Shows a week's earnings report. It reads an OReportWeekly from the arguments and fills views
 * with the date range, total income, online hours and trip count. It then builds a two-row
 * commission and bonus list and a list with one row per day. Tapping a day hands that day's
 * OReportDaily to ReportDailyDetailFragment, which is where the daily screen gets its data. Rows
 * follow the same pattern as the daily screen: onCreateView inflates a row and tags it with a
 * ViewHolder, and onUpdateView reads that tag back to rebind a reused row.
 */
package com.solrodor.racingcourier.fragment;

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
import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.utility.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.util.MathUtilities;

public class ReportWeeklyDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.report_weekly_detail_title);
        View contentView = inflater.inflate(R.layout.report_weekly_detail, null);
        // The arguments must hold the report under REPORTWEEKLYDETAIL_REPORT; without it the cast
        // yields null and the field reads below throw.
        OReportWeekly reportWeekly = (OReportWeekly) getArguments().getSerializable(
                "REPORTWEEKLYDETAIL_REPORT");
        TextView dateRange = (TextView) contentView.findViewById(R.id.date_range);
        TextView income = (TextView) contentView.findViewById(R.id.income);
        TextView onlineTime = (TextView) contentView.findViewById(R.id.online_time);
        TextView tripCount = (TextView) contentView.findViewById(R.id.trip_count);
        ListView mainIncomeList = (ListView) contentView.findViewById(R.id.list_main_income);
        ListView dayIncomeList = (ListView) contentView.findViewById(R.id.list_day_income);
        // The range runs from the report's start to its end, both formatted with MM_SPRIT_DD and
        // joined by " - ".
        dateRange.setText(DateUtils.format(reportWeekly.start, DateUtils.DateFormatType.MM_SPRIT_DD)
                + " - " + DateUtils.format(reportWeekly.end, DateUtils.DateFormatType.MM_SPRIT_DD));
        // Weekly totals are boxed numbers, so they are unboxed with floatValue before being
        // rounded to two decimals.
        income.setText(getString(R.string.text_rmb_dollar)
                + MathUtilities.round(reportWeekly.data.total.floatValue(), 2));
        // online time is given in seconds, shown in hours
        onlineTime.setText(MathUtilities.floatDiv(reportWeekly.data.time + "", "3600", 1)
                + getString(R.string.text_hour));
        // The trip count comes from the report's count field, not from the size of a list as on
        // the daily screen.
        tripCount.setText(reportWeekly.data.count + "");
        initMainIncomeList(inflater, mainIncomeList, reportWeekly);
        // Unlike the daily screen's trip list, the day list is always set up here and is never
        // hidden when it is empty.
        initDayIncomeList(inflater, dayIncomeList, reportWeekly.data.days);
        return contentView;
    }

    /**
     * Builds the same two fixed rows as the daily screen, from the weekly commission and bonus
     * values. Slot order is icon, text, amount, arrow flag.
     */
    private void initMainIncomeList(final LayoutInflater inflater, ListView mainIncomeList,
            OReportWeekly reportWeekly) {
        // each row: icon, description text, amount, whether to show the arrow
        List<Object[]> listData = new ArrayList<Object[]>();
        listData.add(new Object[] { R.drawable.report_weekly_detail_main_item_income,
                R.string.report_weekly_detail_main_item_income,
                MathUtilities.round(reportWeekly.data.commision.floatValue(), 2), false });
        listData.add(new Object[] { R.drawable.report_weekly_detail_main_item_reward,
                R.string.report_weekly_detail_main_item_reward,
                MathUtilities.round(reportWeekly.data.bonus.floatValue(), 2), false });
        GenericAdapter<Object[]> mainIncomeListAdapter = new GenericAdapter<Object[]>(
                getActivity(), listData, new DataProcessor<Object[]>() {

                    @Override
                    public View onCreateView(Context context, int position, Object[] curData) {
                        View view = inflater.inflate(R.layout.report_weekly_detail_main_item,
                                null);
                        ImageView iconType = (ImageView) view.findViewById(R.id.icon_type);
                        TextView desc = (TextView) view.findViewById(R.id.desc);
                        TextView price = (TextView) view.findViewById(R.id.price);
                        View arrow = view.findViewById(R.id.arrow_right);
                        iconType.setImageResource((Integer) curData[0]);
                        desc.setText((Integer) curData[1]);
                        price.setText(string(R.string.text_rmb_dollar_space) + curData[2]);
                        // Both rows are built with false, so the arrow is always INVISIBLE and
                        // keeps its space.
                        if ((boolean) curData[3]) {
                            arrow.setVisibility(View.VISIBLE);
                        } else {
                            arrow.setVisibility(View.INVISIBLE);
                        }
                        // onUpdateView reads back views[0]–views[3] by index, so this order must
                        // match it.
                        view.setTag(new DataProcessor.ViewHolder(iconType, desc, price, arrow));
                        return view;
                    }

                    @Override
                    public void onUpdateView(Context context, int position, View convertView,
                            Object[] curData) {
                        // Only rows made by onCreateView above carry this ViewHolder tag.
                        View[] views = ((DataProcessor.ViewHolder) convertView.getTag())
                                .getParams();
                        ImageView iconType = (ImageView) views[0];
                        TextView desc = (TextView) views[1];
                        TextView price = (TextView) views[2];
                        View arrow = views[3];
                        iconType.setImageResource((Integer) curData[0]);
                        desc.setText((Integer) curData[1]);
                        price.setText(string(R.string.text_rmb_dollar_space) + curData[2]);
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
     * Binds one row per day with its label and total income. A tap opens that day's own detail
     * screen.
     */
    private void initDayIncomeList(final LayoutInflater inflater, ListView dayIncomeList,
            final List<OReportDaily> dayList) {
        final GenericAdapter<OReportDaily> dayListAdapter = new GenericAdapter<OReportDaily>(
                getActivity(), dayList, new DataProcessor<OReportDaily>() {

                    @Override
                    public View onCreateView(Context context, int position, OReportDaily curData) {
                        View view = inflater.inflate(R.layout.report_weekly_detail_daylist_item,
                                null);
                        TextView weekAndDate = (TextView) view.findViewById(R.id.week_and_date);
                        TextView income = (TextView) view.findViewById(R.id.income);
                        // The day row uses the same end value and E_MM_SPRIT_DD format as the
                        // header of the daily screen it opens.
                        weekAndDate.setText(DateUtils.format(curData.end,
                                DateUtils.DateFormatType.E_MM_SPRIT_DD));
                        // A day's total is passed straight to round, as on the daily screen, with
                        // no floatValue unboxing.
                        income.setText(string(R.string.text_rmb_dollar_space)
                                + MathUtilities.round(curData.data.total, 2));
                        // Tag order is label then income, matching views[0] and views[1] below.
                        view.setTag(new DataProcessor.ViewHolder(weekAndDate, income));
                        return view;
                    }

                    @Override
                    public void onUpdateView(Context context, int position, View convertView,
                            OReportDaily curData) {
                        View[] views = ((DataProcessor.ViewHolder) convertView.getTag())
                                .getParams();
                        TextView weekAndDate = (TextView) views[0];
                        TextView income = (TextView) views[1];
                        weekAndDate.setText(DateUtils.format(curData.end,
                                DateUtils.DateFormatType.E_MM_SPRIT_DD));
                        income.setText(string(R.string.text_rmb_dollar_space)
                                + MathUtilities.round(curData.data.total, 2));
                    }
                });
        dayIncomeList.setAdapter(dayListAdapter);
        dayIncomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle params = new Bundle();
                // The cast is needed because putSerializable takes a Serializable, and
                // OReportDaily must implement it or the cast throws. The key is the one
                // ReportDailyDetailFragment reads in onCreateView.
                params.putSerializable("REPORTDAILYDETAIL_REPORT", (Serializable) dayListAdapter.queryData(position));
                // The whole day report is passed, so the daily screen needs no further lookup to
                // draw its header and lists.
                startFragment(ReportDailyDetailFragment.class, params);
            }
        });
    }
}
