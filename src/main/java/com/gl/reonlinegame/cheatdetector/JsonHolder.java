package com.gl.reonlinegame.cheatdetector;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable holder for a JSON object.
 */
public class JsonHolder implements Serializable {
    public JSONObject json = new JSONObject();

    /**
     * Null or empty input becomes the literal "unknown".
     */
    public String valueOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }
}
