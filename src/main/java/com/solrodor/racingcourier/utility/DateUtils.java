package com.solrodor.racingcourier.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses dates in the patterns the app uses, each named after its pattern. Display
 * patterns follow the device locale; the ISO form, sent to the server, always uses Locale.US.
 */
public class DateUtils {

    public enum DateFormatType {
        YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
        YYYY_MM_DD_HH_MM("yyyy-MM-dd HH:mm"),
        YYYY_MM_DD_T_HH_MM_SS_SSSZ("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
        MM_SPRIT_DD("MM/dd"),
        E_MM_SPRIT_DD("E MM/dd"),
        HH_MM("HH:mm");

        private final String pattern;

        DateFormatType(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so every call makes its own.
     */
    private static SimpleDateFormat getFormat(DateFormatType type) {
        Locale locale = type == DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ ? Locale.US : Locale.getDefault();
        return new SimpleDateFormat(type.getPattern(), locale);
    }

    public static String format(Date date, DateFormatType type) {
        return getFormat(type).format(date);
    }

    public static Date parse(String text, DateFormatType type) throws ParseException {
        return getFormat(type).parse(text);
    }
}
