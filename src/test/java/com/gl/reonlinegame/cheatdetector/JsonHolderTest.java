package com.gl.reonlinegame.cheatdetector;

import static org.junit.Assert.assertEquals;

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
}
