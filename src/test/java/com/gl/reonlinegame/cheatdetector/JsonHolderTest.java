/*
 * Checks JsonHolder under Robolectric. valueOrUnknown must turn null and empty text into "unknown"
 * and keep any other text unchanged. A holder must also keep its json content through a Java
 * serialization round trip.
 */
package com.gl.reonlinegame.cheatdetector;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHolderTest {

    @Test
    public void emptyValuesBecomeUnknown() {
        JsonHolder holder = new JsonHolder();
        assertEquals("unknown", holder.valueOrUnknown(null));
        assertEquals("unknown", holder.valueOrUnknown(""));
        assertEquals("level", holder.valueOrUnknown("level"));
    }

    @Test
    public void holderSurvivesSerialization() throws Exception {
        JsonHolder holder = new JsonHolder();
        holder.json.put("level", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes into memory; the try block closes the stream, which flushes it before the
        // bytes are read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(holder);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Reading level back as 3 shows that the json content was restored, not only the
            // holder object.
            assertEquals(3, ((JsonHolder) in.readObject()).json.getInt("level"));
        }
    }
}
