/*
 * Wraps a single OHeatArea in a public field named heatmap.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OHeatArea;

public class BHeatMapWrapper {
    public OHeatArea heatmap;
}
