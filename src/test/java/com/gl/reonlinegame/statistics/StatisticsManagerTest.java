/*
 * Tests StatisticsManager against a loopback server that issues a new token for each token request
 * and accepts every event, plus a second server whose calls all fail. setUp clears the static
 * manager, the preferences holder and the cached API client so no state carries over between
 * tests, and pointAt switches the base URL. Requests go out on other threads. Tests therefore
 * block in take for up to 5 s, poll with await, or sleep 200 ms before checking a request count to
 * show nothing more was sent.
 */
package com.gl.reonlinegame.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.MyProcessLifecycleOwner;

import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.statistics.base.RequestBean;
import com.gl.reonlinegame.statistics.http.response.BaseResponse;
import com.gl.reonlinegame.statistics.manager.EventCallback;
import com.gl.reonlinegame.statistics.manager.EventRequestThread;
import com.gl.reonlinegame.statistics.manager.StatisticsManager;
import com.gl.reonlinegame.statistics.manager.TokenCallback;
import com.gl.reonlinegame.statistics.manager.TokenRequestThread;
import com.gl.reonlinegame.stubs.StatisticsServerStub;
import com.gl.reonlinegame.utils.AESJniUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {

    /**
     * These must match the paths StatisticsServerStub answers; any other path gets a 404.
     */
    private static final String TOKEN_PATH = "/cash/task/v2/getTaskToken";
    private static final String EVENT_PATH = "/cash/event/v2/callback";

    private final StatisticsServerStub stub = new StatisticsServerStub();
    /**
     * This server is started only when useFailingServer asks it for a URL, and it is shut down
     * after every test.
     */
    private final MockWebServer failing = new MockWebServer();
    private StatisticsManager manager;

    @Before
    public void setUp() throws IOException {
        // Dropping the singleton makes getInstance build a new manager, so values set on the
        // previous one do not leak into this test.
        StatisticsManager.instance = null;
        PrefsHolder.prefs = null;
        // Each run attaches a new process lifecycle owner, so MyProcessLifecycleOwner.get returns
        // this test's owner.
        GLConfigure.setApplication(RuntimeEnvironment.getApplication());
        GLConfigure.isDebug = true;
        GLConfigure.mAppType = 0;
        pointAt(stub.start());
        manager = StatisticsManager.getInstance();
    }

    @After
    public void tearDown() throws IOException {
        stub.server.shutdown();
        failing.shutdown();
    }

    private static void pointAt(String url) {
        System.setProperty("statistics.debugUrl", url);
        // Clearing the cached client makes the next request read the new property.
        ApiClient.api = null;
    }

    private void useFailingServer() {
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every call to this server fails, which drives the client into its failure and
                // retry path.
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
            }
        });
        pointAt(failing.url("/").toString());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 100 × 50 ms ≈ 5 s, then asserts plainly, so a missing reply fails the
        // test instead of hanging it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecordedRequest take() throws InterruptedException {
        // Null after 5 s means no request arrived.
        RecordedRequest request = stub.server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the server received nothing", request);
        return request;
    }

    private static String encryptedUid(String uid) throws Exception {
        // This is the form the host passes to setToken: JSON holding the uid, AES-encrypted under
        // getAesKey and Base64-encoded.
        return AESJniUtils.encrypt("{\"uid\":\"" + uid + "\"}", AesKeyProvider.getAesKey());
    }

    @Test
    public void startUpRequestsTokenForPassedUidAndKeepsIt() throws Exception {
        StatisticsManager.start().setKey("k").setToken(encryptedUid("u1")).init();

        RecordedRequest request = take();
        assertEquals(TOKEN_PATH, request.getPath());
        // The form body has one reqBody field whose value is encrypted, so only the prefix is
        // checked.
        assertTrue(request.getBody().readUtf8().startsWith("reqBody="));
        assertNotNull(request.getHeader("reqID"));
        assertNotNull(request.getHeader("reqTag"));
        await(() -> manager.getToken() != null);
        // The token is also saved in preferences under token_key.
        assertEquals(manager.getToken(), PrefsHolder.getPrefs().getString("token_key", ""));

        // init registers the lifecycle observer on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // One observer after idling means init added its lifecycle observer exactly once.
        assertEquals(1, ((LifecycleRegistry) MyProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }

    @Test
    public void tokenOrderIsMemoryThenPrefsThenPassedToken() throws Exception {
        PrefsHolder.getPrefs().edit().putString("token_key", "saved").apply();
        StatisticsManager.start().setKey("k").setToken(encryptedUid("u1")).init();
        // A saved token wins over the passed one, and the second init keeps the in-memory token;
        // the zero count below shows that neither init fetched a token.
        assertEquals("saved", manager.getToken());

        manager.token = "memory";
        StatisticsManager.start().init();
        assertEquals("memory", manager.getToken());
        // Leaves time for a background request to arrive, so the zero count is meaningful.
        Thread.sleep(200);
        assertEquals(0, stub.server.getRequestCount());
    }

    @Test
    public void tokenFailureRetriesUntilLimitThenClearsRequesting() throws Exception {
        manager.requesting = true;
        // With the last argument at 6, the failure gives up and clears requesting so a later
        // lookup can start; at 5 it sends another token request.
        new TokenCallback(new TokenRequestThread(manager, "u1", 6)).onFailure(null, new IOException("down"));
        assertEquals(false, manager.requesting);

        new TokenCallback(new TokenRequestThread(manager, "u1", 5)).onFailure(null, new IOException("down"));
        assertEquals(TOKEN_PATH, take().getPath());
    }

    @Test
    public void accountLookupFromAccountManager() throws Exception {
        // With an account of this type present, loadAccount leads to a token request.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("uid-r", "com." + "bi" + "gbi" + "g.Ac" + "count"));
        manager.loadAccount();
        assertEquals(TOKEN_PATH, take().getPath());
        await(() -> manager.getToken() != null);
    }

    /**
     * These are the rows the manager reads below Android R. Only the last row holds the expected
     * value in the first column, and the single request asserted below shows that the other rows,
     * including the null one, do not each start a lookup.
     */
    public static class ChannelProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String user = "bi" + "gbi" + "guser";
            MatrixCursor cursor = new MatrixCursor(new String[]{user, "uid"});
            cursor.addRow(new Object[]{"other", "uid-wrong"});
            cursor.addRow(new Object[]{null, "uid-null"});
            cursor.addRow(new Object[]{user, "uid-q"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void accountLookupFromChannelProviderBelowR() throws Exception {
        // Registered under the authority for mAppType 0, the type setUp selects.
        Robolectric.setupContentProvider(ChannelProvider.class, AesKeyProvider.getProviderAuthority(0));
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to Q sends loadAccount down the provider path; the finally block
        // restores it even if the call throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            manager.loadAccount();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(TOKEN_PATH, take().getPath());
        await(() -> manager.getToken() != null);
        Thread.sleep(200);
        // Still one request after the wait, so the provider yielded a single lookup.
        assertEquals(1, stub.server.getRequestCount());
    }

    @Test
    public void eventsAreSentOnlyWithKeyAndToken() throws Exception {
        manager.key = "k";
        manager.RecordNews();
        Thread.sleep(200);
        // A key alone is not enough: nothing is sent without a token.
        assertEquals(0, stub.server.getRequestCount());

        manager.token = "t1";
        manager.RecordNews();
        manager.updateLevel(7);
        manager.updateLuckWheel();
        manager.watchAdVideo();
        // One post arrives per call, each with the manager's token in the token header.
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = take();
            assertEquals(EVENT_PATH, request.getPath());
            assertEquals("t1", request.getHeader("token"));
        }
    }

    @Test
    public void failedEventIsCachedAfterRetriesAndRemovedWhenResent() throws Exception {
        manager.key = "k";
        manager.token = "t1";
        useFailingServer();
        manager.RecordNews();
        await(() -> ErrorRecordLoader.loadErrorRequests().size() == 1);
        // At least seven calls reached the failing server before the event was cached.
        assertTrue(failing.getRequestCount() >= 7);
        RequestBean cached = ErrorRecordLoader.loadErrorRequests().get(0);
        // RecordNews is cached with event type 3 and num 1.
        assertEquals(3, cached.getEventType());
        assertEquals(1, cached.getNum());

        pointAt(stub.server.url("/").toString());
        // With the accepting server back, the cached event is resent and removed once the post
        // succeeds.
        manager.reRequestError();
        assertEquals(EVENT_PATH, take().getPath());
        await(() -> ErrorRecordLoader.loadErrorRequests().isEmpty());
    }

    @Test
    public void eventCallbackRetryLimitCacheDedupeAndRemoval() throws Exception {
        manager.key = "k";
        manager.token = "t1";
        // With code -1 and the last argument at 5, a failure posts again and caches nothing.
        new EventCallback(new EventRequestThread(manager, 2, 9, -1, 5)).onFailure(null, new IOException("down"));
        assertEquals(EVENT_PATH, take().getPath());
        assertTrue(ErrorRecordLoader.loadErrorRequests().isEmpty());

        // At 6 the failure caches the event instead; its stored code is kept to refer to that
        // entry.
        new EventCallback(new EventRequestThread(manager, 2, 9, -1, 6)).onFailure(null, new IOException("down"));
        List<RequestBean> cache = ErrorRecordLoader.loadErrorRequests();
        assertEquals(1, cache.size());
        int code = cache.get(0).getCode();

        // a cached event that fails again is not stored twice
        new EventCallback(new EventRequestThread(manager, 2, 9, code, 6)).onFailure(null, new IOException("down"));
        assertEquals(1, ErrorRecordLoader.loadErrorRequests().size());

        // A success on a call carrying the stored code removes the cached entry.
        new EventCallback(new EventRequestThread(manager, 2, 9, code, 0)).onResponse(null, Response.success(new BaseResponse()));
        assertTrue(ErrorRecordLoader.loadErrorRequests().isEmpty());

        // an error status counts as a failure, so the event is cached rather than lost
        new EventCallback(new EventRequestThread(manager, 2, 9, -1, 6))
                .onResponse(null, Response.error(500, ResponseBody.create(null, "")));
        assertEquals(1, ErrorRecordLoader.loadErrorRequests().size());
    }

    @Test
    public void headersCarryRequestIdTagTokenAndContentType() {
        Map<String, String> headers = HeaderBuilder.buildHeaders("sign", "data", "enc");
        // reqID is the MD5 of the third argument, then "###", then the second argument: here
        // md5("enc###data").
        assertEquals(DigestUtils.md5("enc###data"), headers.get("reqID"));
        // 344 is the Base64 length of 256 bytes: 256 / 3 rounds up to 86 groups of 4 characters.
        assertEquals(344, headers.get("reqTag").length());
        // There is no token header while the manager has no token; once token is set, the header
        // appears.
        assertNull(headers.get("token"));
        assertEquals("application/x-www-form-urlencoded", headers.get("Content-Type"));

        manager.token = "t1";
        assertEquals("t1", HeaderBuilder.buildHeaders("sign", "data", "enc").get("token"));
    }

    @Test
    public void lifecycleResendsOnCreateLooksUpAccountOnResumeReportsDwellOnStop() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        RequestBean bean = new RequestBean();
        bean.setEventType(4);
        bean.setNum(1);
        bean.setCode(42);
        // Seeds the cache with one failed event; because a token is already set, init resends it
        // and the cache empties.
        PrefsHolder.getPrefs().edit().putString("error_key", GsonHolder.getGson().toJson(List.of(bean))).apply();
        manager.token = "t1";
        StatisticsManager.start().setKey("k").init();
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest resent = take();
        assertEquals(EVENT_PATH, resent.getPath());
        assertEquals("t1", resent.getHeader("token"));
        await(() -> ErrorRecordLoader.loadErrorRequests().isEmpty());

        // Clearing the token makes the activity's resume look up the account and request a new
        // token.
        manager.token = null;
        shadowOf(AccountManager.get(application))
                .addAccount(new Account("uid-l", "com." + "bi" + "gbi" + "g.Ac" + "count"));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(TOKEN_PATH, take().getPath());
        await(() -> manager.getToken() != null);

        // Advancing 125400 ms before the stop gives a duration of 125 s, since integer division
        // drops the 400 ms; the stop then posts the dwell event with the new token.
        ShadowSystemClock.advanceBy(Duration.ofMillis(125400));
        activity.pause().stop();
        assertEquals(125, manager.getDuration() / 1000);
        RecordedRequest dwell = take();
        assertEquals(EVENT_PATH, dwell.getPath());
        assertEquals(manager.getToken(), dwell.getHeader("token"));
    }
}
