/*
 * Holds a list of OReportWeekly values, which stays null until assigned.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OReportWeekly;

import java.util.List;

public class BReportWeeklyWrapper {
    public List<OReportWeekly> reports;
}
