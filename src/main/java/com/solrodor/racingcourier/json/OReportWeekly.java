/*
 * Weekly income report with the same outer shape as OReportDaily. Its Data block adds a trip
 * count, current and potential earnings, and a list of daily reports. All of its numeric fields
 * are nullable wrappers.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class OReportWeekly implements Serializable {
    private static final long serialVersionUID = -7417809648241205647L;

    public static class Meta implements Serializable {
        private static final long serialVersionUID = 2195655378921857943L;
        public String driver;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = -4450892256807464601L;
        public Integer time;
        public Float total;
        public Float commision;
        public Float bonus;
        public Integer count;
        public Double potential_earnings;
        public Double current_earnings;
        /**
         * Each entry is a full OReportDaily, so a weekly report nests daily reports and, through
         * them, their trips.
         */
        public ArrayList<OReportDaily> days;
    }

    public String uuid;
    public String type;
    public String title;
    public Date start;
    public Date end;
    public Meta meta;
    public Data data;


}
