/*
 * Runs the SDK end to end in a Robolectric application. It starts a local config server from a
 * JSON file and points the SDK's server domain at it through a system property. It also installs
 * an advertising id, registers WelcomeLayer for layer 1 and builds the manager with a listener.
 * The main looper is then stepped until the listener reports, and on success until the layer has
 * loaded. The method prints what the listener, the layer class, the variant readers and the JS
 * bridge each see. The callbacks and the polling loop share only the two static fields.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cloud.abtest.ABTest;
import com.cloud.abtest.ABTestJsInterface;
import com.cloud.abtest.ABTestVariant;
import com.cloud.galileo.AbstractGalileo;
import com.cloud.galileo.GalileoDataListener;
import com.cloud.galileo.GalileoManager;
import com.cloud.galileo.GalileoVariantKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import stubs.AdIdService;
import stubs.ConfigServer;

/**
 * An app using the SDK, run under Robolectric against the stand-in config server serving
 * example/config.json (another file with -Dexample.config=PATH):
 * mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Set by the listener callbacks and null until the SDK reports. Its "target" or "error" prefix
     * decides whether the loop below also waits for loaded.
     */
    static String answer;
    /**
     * Static because the SDK is given WelcomeLayer.class rather than an instance, so the instance
     * it creates can only report back through a static field.
     */
    static JSONObject loaded;

    /** The app's class for layer 1; the SDK makes one on every load. */
    public static class WelcomeLayer extends AbstractGalileo {
        @Override
        public void onLoaded(JSONObject info) {
            loaded = info;
        }
    }

    @Test
    public void run() throws Exception {
        // The example.config system property picks the config file, which defaults to a path
        // relative to the working directory.
        ConfigServer server = new ConfigServer(new File(System.getProperty("example.config", "example/config.json")));
        // The key is "gslb." followed by the SDK's test server address, and the value is the local
        // server's base URL. It must be set before build() so that requests reach this server.
        System.setProperty("gslb.https://api-test.abconfig.example", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // Makes Robolectric copy android.util.Log output, including the SDK's debug lines, to
        // standard output.
        ShadowLog.stream = System.out; // the SDK's debug log
        // Without this binder the SDK has no advertising id and reports "Failed to obtain device
        // gaid" through onError, as the manager test shows.
        AdIdService.install(app, "38400000-8cf0-11bd-b23e-10b96e40000d");

        // Registered before build() so that the first load can create a WelcomeLayer for layer 1.
        GalileoManager.Companion.getGet().register(1, WelcomeLayer.class);
        new GalileoManager.Builder(app)
                .setAppId(1001)
                .setAppKey("example-app-key")
                .setABServer(ABTest.SERVER_TEST)
                .setDebugMode(true)
                .setGalileoListener(new GalileoDataListener() {
                    @Override
                    public void onGetTargetVars(String targetVars) {
                        answer = "target vars: " + targetVars;
                    }

                    @Override
                    public void onError(String error) {
                        answer = "error: " + error;
                    }
                })
                .build();
        // The SDK's worker waits on SystemClock, which Robolectric moves only when told.
        for (int i = 0; i < 600 && (answer == null || answer.startsWith("target") && loaded == null); i++) {
            // Loops at most 600 rounds of 100 ms of looper time, which is 60 s of simulated time.
            // && binds tighter than ||, so the loop stops on any error answer, or on a target
            // answer once loaded is set. The 10 ms real sleep leaves the worker thread time to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Stopped once the loop ends, whether or not an answer came.
        server.stop();

        System.out.println(answer);
        System.out.println("WelcomeLayer.onLoaded: " + loaded);
        // May be null, so it is checked before the typed readers are used.
        ABTestVariant welcome = ABTest.instance(app).getVariant(1);
        System.out.println("layer 1: " + (welcome == null ? null : welcome.getVariants()));
        if (welcome != null) {
            // When a key is absent, the readers fall back to the given defaults, here "" and
            // false.
            System.out.println("title: " + GalileoVariantKt.getStringVariant(welcome, "title", "")
                    + ", on: " + GalileoVariantKt.getBooleanVariant(welcome, "on", false));
        }
        ABTestJsInterface bridge = new ABTestJsInterface(app);
        // The bridge returns a layer's info as JSON text. A layer with no assigned variant gives
        // "{}", as the manager test shows for layer 2.
        System.out.println("JS getVariants(2): " + bridge.getVariants(2));
        System.out.println("JS getVariants(9): " + bridge.getVariants(9));
    }
}
