package com.gl.reonlinegame.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the game's statistics server, which is not rebuilt here: a MockWebServer on
 * loopback that issues a new token for each getTaskToken request and accepts every event post.
 * It cannot read the encrypted reqBody (that needs the server's RSA private key).
 */
public class StatisticsServerStub extends Dispatcher {

    public final MockWebServer server = new MockWebServer();

    /**
     * Starts on a free loopback port and returns the base URL to use as statistics.debugUrl.
     */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server.url("/").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("/cash/task/v2/getTaskToken".equals(request.getPath())) {
            return new MockResponse().setBody("{\"data\":{\"taskToken\":\"" + UUID.randomUUID() + "\"}}");
        }
        if ("/cash/event/v2/callback".equals(request.getPath())) {
            return new MockResponse().setBody("{}");
        }
        return new MockResponse().setResponseCode(404);
    }
}
