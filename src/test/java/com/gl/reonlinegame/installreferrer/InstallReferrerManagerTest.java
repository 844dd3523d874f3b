/*
 * Tests the referrer flow through the Play Store binder. install sets the referrer, or none, and
 * start connects to the service. Idling the main looper lets the connection and the callback run
 * before the test asserts.
 */
package com.gl.reonlinegame.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.stubs.PlayStoreReferrerStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerManagerTest {

    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        GLConfigure.setApplication(RuntimeEnvironment.getApplication());
        // Each callback's JSON is collected here; setUp runs before every test, each time with a
        // fresh list.
        InstallReferrerManager.getInstance().setCallback(received::add);
    }

    @Test
    public void referrerIsDeliveredAsJson() throws Exception {
        PlayStoreReferrerStub.install(RuntimeEnvironment.getApplication(), "utm_source=test");
        InstallReferrerManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The callback's JSON carries the referrer text under referrerUrl.
        assertEquals("utm_source=test", new JSONObject(received.get(0)).getString("referrerUrl"));
    }

    @Test
    public void failureCodeIsOnlyLogged() throws Exception {
        // A null referrer makes the service unbindable, so the client reports SERVICE_UNAVAILABLE;
        // the manager only logs it and never calls the callback.
        PlayStoreReferrerStub.install(RuntimeEnvironment.getApplication(), null);
        InstallReferrerManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GLStatistics").get(0).msg.contains("SERVICE_UNAVAILABLE"));
    }
}
