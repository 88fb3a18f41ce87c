/*
 * Wraps Gson to turn JSON text into a list of Community objects or any given class, and objects
 * back into JSON. Each call builds its own Gson instance, so no state is shared between calls.
 */
package com.cyvotor.android.helper;

import com.cyvotor.android.api.model.Community;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonHelper {

    public static ArrayList<Community> getCommunitiesFromJson(String json) {
        Gson gson = new GsonBuilder().create();
        Community[] array = gson.fromJson(json, Community[].class);
        // Gson yields null for empty input, so callers get an empty list instead of null.
        if (array == null) {
            return new ArrayList<>();
        }
        List<Community> list = Arrays.asList(array);
        // Arrays.asList is fixed-size; copying it gives callers a list they can add to.
        return new ArrayList<>(list);
    }

    public static String convertToString(Object obj) {
        // Null in gives null out, not the JSON text "null".
        if (obj == null) {
            return null;
        }

        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }
}
