/*
 * Converts objects to and from JSON with a Gson that has custom Date and HashMap adapters, and
 * checks whether a string parses as JSON.
 */
package com.solrodor.racingcourier.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrodor.racingcourier.json.adapter.DateTypeAdapter;
import com.solrodor.racingcourier.json.adapter.ListParameterizedType;
import com.solrodor.racingcourier.json.adapter.MapTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class JsonManager {

    public static String createJsonString(Object instance) {
        Gson gson = getGson();
        String result = gson.toJson(instance);
        return result;
    }

    public static <T> T getObject(String jsonString, Class<T> clazz) {
        return getGson().fromJson(jsonString, clazz);
    }

    public static <T> T getObject(String jsonString, Type type) {
        return getGson().fromJson(jsonString, type);
    }

    /**
     * The element type is wrapped in ListParameterizedType so Gson builds a List of that element
     * type; the cast to List<T> is unchecked.
     */
    public static <T> List<T> getList(String jsonString, Type type) {
        Type mType = new ListParameterizedType(type);
        return (List<T>) getGson().fromJson(jsonString, mType);
    }

    public static boolean isBadJson(String json) {
        return !isGoodJson(json);
    }

    public static boolean isGoodJson(String json) {
        // Null or empty input counts as bad. Any other string is good only if the parser accepts
        // it without a JsonParseException.
        if (!TextUtils.isEmpty(json)) {
            try {
                new JsonParser().parse(json);
                return true;
            } catch (JsonParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a new Gson on every call, and pretty printing makes createJsonString output span
     * several lines. The HashMap adapter is keyed by the raw HashMap class, because getClass()
     * drops the type arguments.
     */
    private static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        gsonBuilder.registerTypeAdapter(new HashMap<String, Object>().getClass(), new MapTypeAdapter());
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        return gson;
    }
}
