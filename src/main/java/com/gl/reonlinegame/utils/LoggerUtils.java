/*
 * Writes debug lines to Android's log under the GLStatistics tag.
 */
package com.gl.reonlinegame.utils;

import android.util.Log;

public class LoggerUtils {

    private static final String TAG = "GLStatistics";

    public static void print(String message) {
        Log.d(TAG, message);
    }
}
