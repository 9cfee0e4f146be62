/*
 * Stand-in for the Hyphenate customer-service SDK's ISO8601DateFormat (com.hyphenate.helpdesk.util):
 * reads ISO-8601 dates and times (2024-05-01, 2024-05-01T08:30, ...:00.123Z, ...+08:00, ...+0800;
 * without a zone, local time) and writes UTC with milliseconds.
 */
package com.hyphenate.helpdesk.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISO8601DateFormat extends DateFormat {
    // year, month, day, then optionally hour, minute, second, fraction and zone
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");

    public ISO8601DateFormat() {
        calendar = new GregorianCalendar();
        numberFormat = NumberFormat.getIntegerInstance();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return toAppendTo.append(utc.format(date));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        Matcher m = ISO_8601.matcher(source);
        m.region(pos.getIndex(), source.length());
        if (!m.lookingAt()) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        String zone = m.group(8);
        TimeZone timeZone = zone == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone);
        Calendar time = new GregorianCalendar(timeZone);
        time.setLenient(false);
        time.clear();
        time.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                number(m.group(4)), number(m.group(5)), number(m.group(6)));
        if (m.group(7) != null) {
            time.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        try {
            Date date = time.getTime();
            pos.setIndex(m.end());
            return date;
        } catch (IllegalArgumentException outOfRange) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
