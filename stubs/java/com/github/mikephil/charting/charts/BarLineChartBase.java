/*
 * Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts), a chart
 * renderer: only the View it is, as the app's axis formatter reaches it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BarLineChartBase<T> extends ViewGroup {
    public BarLineChartBase(Context context) {
        super(context);
    }
}
