package com.solrodor.racingcourier.json.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrodor.racingcourier.utility.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates in JSON are ISO-8601 text. Written in DateUtils' YYYY_MM_DD_T_HH_MM_SS_SSSZ form (e.g.
 * 2018-03-01T08:30:00.000+0800), the same form the app sends in queries. Read leniently: the zone
 * may be Z, +08:00 or +0800 and the fraction of a second may be missing or longer than
 * milliseconds.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})");

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(DateUtils.format(value, DateUtils.DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        Matcher m = ISO_DATE.matcher(text);
        if (!m.matches()) {
            throw new JsonParseException("Not an ISO-8601 date: " + text);
        }
        String millis = m.group(2) == null ? "000" : (m.group(2) + "00").substring(0, 3);
        String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
        try {
            return DateUtils.parse(m.group(1) + "." + millis + zone, DateUtils.DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ);
        } catch (ParseException e) {
            throw new JsonParseException(text, e);
        }
    }
}
