package com.solrodor.racingcourier.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Free-form maps such as event details and device details (HashMap&lt;String, Object&gt;).
 * Written value by value through Gson, so each value keeps its own form: strings, numbers,
 * OCoordinate and OPackage objects, lists, enums by constant name and dates through
 * DateTypeAdapter. Read back as plain values: String, Boolean, Integer or Long for whole numbers,
 * Double otherwise, HashMap for objects and ArrayList for arrays.
 */
public class MapTypeAdapter implements JsonSerializer<HashMap<String, Object>>, JsonDeserializer<HashMap<String, Object>> {

    @Override
    public JsonElement serialize(HashMap<String, Object> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> entry : src.entrySet()) {
            object.add(entry.getKey(), entry.getValue() == null ? JsonNull.INSTANCE : context.serialize(entry.getValue()));
        }
        return object;
    }

    @Override
    public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Not a JSON object: " + json);
        }
        return toMap(json.getAsJsonObject());
    }

    private static HashMap<String, Object> toMap(JsonObject object) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            return toMap(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<>(array.size());
            for (JsonElement item : array) {
                list.add(toValue(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        if (number.matches("-?\\d+")) {
            long value = Long.parseLong(number);
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return primitive.getAsDouble();
    }
}
