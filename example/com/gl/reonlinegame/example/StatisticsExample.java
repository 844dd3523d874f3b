/*
 * Runs the SDK the way a host game would, in a fixed order: point the client at the loopback
 * server and turn on debug, then hand over the Application so process lifecycle tracking is
 * attached before any activity exists. Next it starts the referrer lookup and the manager, then
 * drives events and one activity's lifecycle. The token arrives on a background thread, so the
 * code polls for it before reporting, and the final loop drains whatever the server recorded.
 */
package com.gl.reonlinegame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.installreferrer.InstallReferrerManager;
import com.gl.reonlinegame.statistics.AesKeyProvider;
import com.gl.reonlinegame.statistics.manager.StatisticsManager;
import com.gl.reonlinegame.stubs.PlayStoreReferrerStub;
import com.gl.reonlinegame.stubs.StatisticsServerStub;
import com.gl.reonlinegame.utils.AESJniUtils;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The game app's part, run under Robolectric against the statistics server stand-in on this
 * machine: hand over the Application, start the manager, report a few events, move through the
 * lifecycle, read the install referrer, then print what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsExample {

    @Test
    public void run() throws Exception {
        StatisticsServerStub stub = new StatisticsServerStub();
        System.setProperty("statistics.debugUrl", stub.start());
        GLConfigure.isDebug = true;

        // Application.onCreate of the game
        Application application = RuntimeEnvironment.getApplication();
        GLConfigure.setApplication(application);
        PlayStoreReferrerStub.install(application, "utm_source=example&utm_campaign=launch");
        InstallReferrerManager.getInstance().setCallback(json -> System.out.println("referrer: " + json)).start();
        // This is the same form the tests pass to setToken: JSON holding the uid, AES-encrypted
        // under getAesKey and Base64-encoded.
        String channelToken = AESJniUtils.encrypt("{\"uid\":\"player-1\"}", AesKeyProvider.getAesKey());
        StatisticsManager.start().setKey("example-key").setToken(channelToken).init();
        // Runs work posted to the main looper, such as the lifecycle observer registration and the
        // referrer callback, before the activity is built.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        StatisticsManager manager = StatisticsManager.getInstance();
        // Waits at most 100 × 50 ms = 5 s for the token reply.
        for (int i = 0; i < 100 && manager.getToken() == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("token: " + manager.getToken());

        manager.RecordNews();
        manager.updateLevel(3);
        manager.updateLuckWheel();
        manager.watchAdVideo();
        // Moves the clock 90 s forward before the stop, so the reported dwell covers that span.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        game.pause().stop();

        RecordedRequest request;
        // takeRequest returns null once 2 s pass with no new request, which ends the loop.
        while ((request = stub.server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            System.out.println("server received: " + request.getMethod() + " " + request.getPath()
                    + " token=" + request.getHeader("token") + " reqID=" + request.getHeader("reqID")
                    + " body=" + request.getBodySize() + " bytes");
        }
        stub.server.shutdown();
    }
}
