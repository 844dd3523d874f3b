/*
 * Reads stored request records from shared preferences, kept as a JSON array under error_key, and
 * turns each element into a RequestBean.
 */
package com.gl.reonlinegame.statistics;

import android.content.SharedPreferences;

import com.gl.reonlinegame.statistics.base.RequestBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class ErrorRecordLoader {

    public static List<RequestBean> loadErrorRequests() {
        SharedPreferences prefs = PrefsHolder.getPrefs();
        final String requestsContent = prefs.getString("error_key", null);
        final List<RequestBean> errors = new ArrayList<>();

        try {
            final JsonArray array = new JsonParser().parse(requestsContent).getAsJsonArray();
            for (JsonElement element : array) {
                final RequestBean request = GsonHolder.getGson().fromJson(element, RequestBean.class);
                errors.add(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return errors;
    }
}
