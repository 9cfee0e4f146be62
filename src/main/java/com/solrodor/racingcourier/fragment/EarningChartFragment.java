/*
 * Draws the chart from a serialized OReportWeekly passed in the arguments, building plain views in
 * code: a first pass finds the largest daily total, and a second adds one label, bar and amount
 * row per day, in the order of report.data.days.
 */
package com.solrodor.racingcourier.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OReportDaily;
import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.utility.DateUtils;

import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.MathUtilities;

/**
 * One page of the weekly earnings chart: a bar per day of the week, as long as that day's total
 * is against the best day, with the day and the amount beside it.
 */
public class EarningChartFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        OReportWeekly report = (OReportWeekly) getArguments().getSerializable("EARNINGCHART_CHARTDATA");
        LinearLayout chart = new LinearLayout(getContext());
        chart.setOrientation(LinearLayout.VERTICAL);
        // A missing report, data or day list gives an empty chart rather than an error.
        if (report == null || report.data == null || report.data.days == null) {
            return chart;
        }
        float max = 0;
        for (OReportDaily day : report.data.days) {
            // Days with no data count as zero, and starting max at zero keeps it non-negative.
            max = Math.max(max, day.data == null ? 0 : day.data.total);
        }
        int barHeight = CommonUtilities.dip2px(getContext(), 16);
        int maxBarWidth = CommonUtilities.dip2px(getContext(), 160);
        for (OReportDaily day : report.data.days) {
            float total = day.data == null ? 0 : day.data.total;
            LinearLayout row = new LinearLayout(getContext());
            TextView label = new TextView(getContext());
            label.setText(DateUtils.format(day.start, DateUtils.DateFormatType.E_MM_SPRIT_DD));
            // A fixed minimum label width makes the bars of all rows start at the same x.
            label.setMinWidth(CommonUtilities.dip2px(getContext(), 96));
            View bar = new View(getContext());
            bar.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
            TextView amount = new TextView(getContext());
            amount.setText(getString(R.string.text_rmb_dollar) + MathUtilities.round(total, 2));
            row.addView(label);
            // Width scales linearly: with max 200 and a day's total 50, the bar is a quarter of
            // the 160 dp width. When every total is zero, max stays 0 and all bars get width 0
            // instead of dividing by zero.
            row.addView(bar, new LinearLayout.LayoutParams(max > 0 ? (int) (maxBarWidth * total / max) : 0, barHeight));
            row.addView(amount);
            chart.addView(row);
        }
        return chart;
    }
}
