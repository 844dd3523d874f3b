/*
 * Lazily opens the app-private GlMobile preferences once through the configured Application and
 * shares that instance; the Application must be available at the first call.
 */
package com.gl.reonlinegame.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.gl.reonlinegame.GLConfigure;

public class PrefsHolder {
    public static volatile SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (PrefsHolder.class) {
                if (prefs == null) {
                    prefs = GLConfigure.getApplication().getSharedPreferences("GlMobile", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }
}
