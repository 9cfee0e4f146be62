/*
 * Formats the labels of an MPAndroidChart axis. Only whole-number positions get a label from the
 * caller's array, shifted by one so that position 1 shows the first entry; every other position
 * shows an empty string.
 */
package com.solrodor.racingcourier.manager.util;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class WeekAxisValueFormatter implements IAxisValueFormatter {

    private String[] mLabelDesc;

    private BarLineChartBase<?> mChart;

    public WeekAxisValueFormatter(BarLineChartBase<?> chart, String[] labelDesc) {
        this.mChart = chart;
        this.mLabelDesc = labelDesc;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        mChart.getContext();
        int index = (int) value;

        //只有整数位置显示标签，位置1对应第一个标签，0点不显示
        if (index == value) {
            // Example: a value of 3.0 gives index 3, which shifts to 2 and returns the third
            // label. A value of 2.5 fails the integer check, and 0 becomes -1; both return "".
            index--;
            if (index >= 0 && index < mLabelDesc.length) {
                return mLabelDesc[index];
            }
        }
        return "";
    }
}
