/*
 * Wraps a JSONObject in a Serializable holder by writing it out as JSON text and parsing it back
 * on read, and turns empty strings into a fixed placeholder.
 */
package com.gl.reonlinegame.cheatdetector;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHolder implements Serializable {
    /**
     * Transient so default serialization skips it; after deserialization only readObject sets it,
     * and it may then be null.
     */
    public transient JSONObject json = new JSONObject();

    // JSONObject is not Serializable, so the object travels as its JSON text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * Returns "unknown" for null or empty input and the value itself otherwise.
     */
    public String valueOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }
}
