/*
 * Lazily creates one default Gson instance and shares it across the statistics code, using
 * double-checked locking on the class.
 */
package com.gl.reonlinegame.statistics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder {
    public static volatile Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            synchronized (GsonHolder.class) {
                if (gson == null) {
                    gson = new GsonBuilder().create();
                }
            }
        }
        return gson;
    }
}
