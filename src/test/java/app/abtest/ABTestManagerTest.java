/*
 * Tests the SDK against a local config server built from src/test/resources/server-config.json.
 * Listener and layer callbacks push prefixed strings into one static queue, and next() drives the
 * main looper, and with it SystemClock, until an entry arrives. Each test starts a new server.
 * Afterwards tearDown stops it and reset() ends the manager's worker thread and clears the
 * singletons, so the next init builds everything anew. The tests cover a full fetch, reported
 * errors, the limit-ad-tracking flag, cache reuse and expiry, and the cap on checks scheduled by
 * connectivity changes.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cloud.abtest.ABTest;
import com.cloud.abtest.ABTestJsInterface;
import com.cloud.abtest.ABTestListener;
import com.cloud.abtest.ABTestSetting;
import com.cloud.galileo.AbstractGalileo;
import com.cloud.galileo.GalileoDataListener;
import com.cloud.galileo.GalileoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import app.adid.DeviceIdProvider;
import stubs.AdIdService;
import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ABTestManagerTest {

    /**
     * Installed as the device's advertising id and compared with the gaid the server receives.
     */
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    /**
     * Static because the SDK creates Layer1 from its class. A blocking queue is used because
     * entries may come from threads other than the test thread.
     */
    private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Prefixes "vars " or "error " so that one queue can hold both kinds of result. title() strips
     * the "vars " prefix again.
     */
    private final ABTestListener listener = new ABTestListener() {
        @Override
        public void onGetTargetVars(String var) {
            events.add("vars " + var);
        }

        @Override
        public void onError(String msg) {
            events.add("error " + msg);
        }
    };

    private Application app;
    private ConfigServer server;

    public static class Layer1 extends AbstractGalileo {
        @Override
        public void onLoaded(JSONObject info) {
            events.add("loaded " + info);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The queue is static, so entries left over from an earlier test must be dropped.
        events.clear();
        startServer();
    }

    private void startServer() throws Exception {
        server = new ConfigServer(new File("src/test/resources/server-config.json"));
        // The server binds port 0, so every start gets a new port. The property has to be set
        // again whenever startServer runs, as it does after a server.stop() in the cache test.
        System.setProperty("gslb.https://api-test.abconfig.example", server.url());
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        reset();
    }

    /** Ends the worker once its current message, such as a cache save, is done. */
    private void reset() throws InterruptedException {
        if (ABTestManager.instance != null) {
            // Quitting and then joining waits for the worker's current message to finish. A cache
            // save therefore ends before the next init or cache check.
            Looper worker = ABTestManager.instance.handler.getLooper();
            worker.quit();
            worker.getThread().join();
        }
        ABTestManager.instance = null;
        // Without clearing these, the next ABTest.init would find the previous instance.
        ABTest.instances.clear();
    }

    private void start(String appKey) {
        ABTest.init(app, new ABTestSetting.Builder().setAppid(1001).setAbServer(ABTest.SERVER_TEST)
                .setAppKey(appKey).build(), listener);
    }

    /** Runs the main looper, and with it SystemClock, until the SDK reports. */
    private String next() throws InterruptedException {
        // Runs at most 600 rounds of 100 ms of looper time. poll() returns null when nothing
        // arrived in that time.
        for (int i = 0; i < 600 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return events.poll();
    }

    /** A device with an advertising id starts and gets the served variant, saving the cache. */
    private void fetchOnce() throws Exception {
        AdIdService.install(app, GAID);
        start("test-key");
        assertEquals("served", title(next()));
    }

    private File cacheFile() {
        // The cache lives in the app's files directory as "abtest_" followed by the process name.
        return new File(app.getFilesDir(), "abtest_" + SdkUtils.getProcessName(app));
    }

    /** Rewrites the cache as if saved earlier, its variant's info marked as cached. */
    private void rewriteCache(long ageMs, long projectId) throws Exception {
        JSONObject cache = new JSONObject(new String(Files.readAllBytes(cacheFile().toPath())));
        // Backdates the save by ageMs and sets the project the cache claims to belong to.
        cache.put("lastUpdateTime", System.currentTimeMillis() - ageMs).put("project_id", projectId);
        // Replacing the first variant's info makes a "cached" title distinguishable from the
        // server's "served".
        cache.getJSONArray("target_vars").getJSONObject(0).put("info", new JSONObject().put("title", "cached"));
        Files.write(cacheFile().toPath(), cache.toString().getBytes());
    }

    private static String title(String event) throws Exception {
        JSONArray vars = new JSONArray(event.substring("vars ".length()));
        return vars.getJSONObject(0).getJSONObject("info").getString("title");
    }

    @Test
    public void fetchReachesListenerLayersReadersAndCache() throws Exception {
        AdIdService.install(app, GAID);
        // The SIM operator "46001" reaches the request as country "460", its first three digits.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46001");
        GalileoManager.Companion.getGet().register(1, Layer1.class);
        new GalileoManager.Builder(app).setAppId(1001).setABServer(ABTest.SERVER_TEST).setAppKey("test-key")
                .setGalileoListener(new GalileoDataListener() {
                    @Override
                    public void onGetTargetVars(String targetVars) {
                        listener.onGetTargetVars(targetVars);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                }).build();

        // The listener's vars event comes before Layer1's loaded event; next() returns them in
        // that order.
        assertEquals("vars [{\"exp_id\":11,\"layer_id\":1,\"id\":111,\"info\":{\"title\":\"served\"}}]", next());
        assertEquals("loaded {\"title\":\"served\"}", next());
        JSONObject request = server.lastRequest;
        assertEquals(GAID, request.getString("gaid"));
        // A first fetch without a cache sends revision 0.
        assertEquals(0, request.getLong("revision"));
        assertEquals("460", request.getJSONObject("attributes").getString("country"));
        assertEquals("served", GalileoManager.Companion.getVariant(app, 1).getVariant("title", String.class, ""));
        assertEquals("{\"title\":\"served\"}", new ABTestJsInterface(app).getVariants(1));
        assertEquals("{}", new ABTestJsInterface(app).getVariants(2));
        // Resetting first lets the worker finish saving, so that the file check is not racing it.
        reset();
        assertTrue(cacheFile().exists());
    }

    @Test
    public void wrongAppKeyIsReported() throws Exception {
        AdIdService.install(app, GAID);
        start("other-key");
        // The server rejects the key, and the listener receives the text "illegal appkey".
        assertEquals("error illegal appkey", next());
    }

    @Test
    public void missingPlayStoreIsReported() throws Exception {
        // No advertising-id service is installed here, so the start fails with this error.
        start("test-key");
        assertEquals("error Failed to obtain device gaid", next());
    }

    @Test
    public void advertisingIdInfoKeepsTheLimitAdTrackingOptOut() throws Exception {
        AdIdService.install(app, GAID, true);
        // Run on another thread so that next() can keep driving the main looper while the call
        // waits. Both the result and any exception come back through the queue.
        new Thread(() -> {
            try {
                DeviceIdProvider.AdvertisingIdInfo info = DeviceIdProvider.getAdvertisingIdInfo(app);
                events.add(info.advertisingId + " limited " + info.isLimitAdTrackingEnabled);
            } catch (Exception e) {
                events.add("error " + e);
            }
        }).start();
        assertEquals(GAID + " limited true", next());
    }

    @Test
    public void cacheServesUnexpiredAndUnchangedVariants() throws Exception {
        fetchOnce();

        // an unexpired cache answers at start, without the server
        reset();
        // A fresh cache of the same project is used at start. The server is stopped right after,
        // so a "cached" title shows that no fetch was needed.
        rewriteCache(0, 1001);
        server.stop();
        start("test-key");
        assertEquals("cached", title(next()));

        // an expired one asks again; "no new content" hands on the cached variants
        reset();
        // Two hours old. The SDK asks again and sends the cached revision, 4. The server's project
        // has the same revision, so it answers "no new content", and the listener still gets the
        // cached "cached" title.
        rewriteCache(2 * 3600 * 1000L, 1001);
        // The server was stopped above, so a new one on a new port is needed.
        startServer();
        start("test-key");
        assertEquals("cached", title(next()));
        assertEquals(4, server.lastRequest.getLong("revision"));
    }

    @Test
    public void staleCacheIsFetchedAnew() throws Exception {
        fetchOnce();

        // older than 30 days, or of another project: dropped and fetched whole
        long[][] stale = {{31L * 24 * 3600 * 1000, 1001}, {0, 2002}};
        for (long[] cache : stale) {
            reset();
            rewriteCache(cache[0], cache[1]);
            start("test-key");
            assertEquals("served", title(next()));
            // Revision 0 in the request shows that the cache was dropped rather than reused.
            assertEquals(0, server.lastRequest.getLong("revision"));
        }
    }

    @Test
    public void networkChangesScheduleAtMostThreeChecks() throws Exception {
        fetchOnce();
        boolean[] scheduled = new boolean[5];
        for (int i = 0; i < scheduled.length; i++) {
            // Clearing any pending check makes hasMessages reflect only the broadcast that
            // follows.
            ABTestManager.instance.handler.removeMessages(101); // WHAT_CHECK_EMPTY
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers the broadcast to its receiver on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            scheduled[i] = ABTestManager.instance.handler.hasMessages(101);
        }
        // Of five broadcasts, the first schedules nothing, the next three schedule a check and the
        // fifth schedules none.
        assertFalse(scheduled[0]);
        assertTrue(scheduled[1] && scheduled[2] && scheduled[3]);
        assertFalse(scheduled[4]);
    }
}
