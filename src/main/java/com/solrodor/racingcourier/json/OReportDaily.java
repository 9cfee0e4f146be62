/*
 * Daily income report made of a time range, type, title, a meta block naming the driver, and a
 * Data block. The Data block holds time, total, commission, bonus and the list of trips.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class OReportDaily implements Serializable {
    private static final long serialVersionUID = 6939886796643221871L;

    /**
     * Type strings for daily and weekly reports; the weekly one lives here, not in OReportWeekly.
     */
    public static final String TYPE_DAILY = "DRIVER_INCOME_DAILY";
    public static final String TYPE_WEEKLY = "DRIVER_INCOME_WEEKLY";

    /**
     * Dotted paths into the report data; EXPANDS_TRIPS matches Data.trips and EXPANDS_DAYS matches
     * OReportWeekly.Data.days.
     */
    public static final String EXPANDS_TRIPS = "report.data.trips";
    public static final String EXPANDS_DAYS = "report.data.days";

    public static class Meta implements Serializable {
        private static final long serialVersionUID = 7507099586570721439L;
        public String driver;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = -9194801406736908692L;
        /**
         * Primitive fields read as 0 when no value is given, unlike OReportWeekly.Data, which uses
         * nullable wrappers.
         */
        public int time;
        public float total;
        public float commision;
        public float bonus;
        public ArrayList<OSimpleTrip> trips;
    }

    public String uuid;
    public Date start;
    public Date end;
    public String type;
    public String title;
    public Meta meta;
    public Data data;

}
