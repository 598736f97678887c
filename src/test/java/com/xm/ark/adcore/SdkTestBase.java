/*
 * Base class for the JUnit and Robolectric SDK tests. One PlatformServer per test class is started
 * from src/test/resources/platform.json and closed after the class. Before every test, the SDK is
 * initialised against that server with two ad sources and a fresh Activity is built. Tests create
 * AdWorker instances bound to that activity with a Recorder listener, pump the main looper with
 * waitFor until callbacks or server events appear, and read the collected events with events. The
 * server is static, so its recorded events and hit counts build up across all tests of a class.
 */
package com.xm.ark.adcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdSceneConfig;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.SceneAdParams;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.base.common.ad.SceneAdRequest;
import com.xm.ark.stub.DemoAdSource;
import com.xm.ark.stub.PlatformServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in platform server and the SDK with the stand-in network ("demo" answers at once,
 * "slow" after a minute).
 */
public abstract class SdkTestBase {

    protected static PlatformServer server;
    protected final AdSource demo = new DemoAdSource("demo", Map.of("a1", 10.0, "a2", 20.0, "b1", 30.0, "z0", 0.0), 0);
    protected Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PlatformServer(Paths.get("src/test/resources/platform.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startSdk() {
        startSdk(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void startSdk(boolean mTrack) {
        List<AdSource> sources = Arrays.asList(demo, new DemoAdSource("slow", Map.of("s1", 5.0), 60_000));
        AdSceneConfig.init(RuntimeEnvironment.getApplication(), new SceneAdParams(server.getBaseUrl(), false, mTrack, sources));
    }

    /**
     * Runs the main looper and waits for background work until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with a 10 ms sleep, which is roughly five seconds of wall time plus
        // looper work before the test fails. Idling first runs the posted main-thread callbacks,
        // so the condition sees their effects.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }

    protected static List<JSONObject> events(String name, String adPosId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.getEvents()) {
            JSONObject data = event.optJSONObject("data");
            // Both the event name and data.adPosId must match exactly. The caller gets the data
            // object, not the whole event.
            if (event.optString("event").equals(name) && adPosId.equals(data.optString("adPosId"))) {
                found.add(data);
            }
        }
        return found;
    }

    protected AdWorker worker(String adPosId, Recorder recorder) {
        // The params argument is null, so the worker has no AdWorkerParams. Tests that need a
        // scene construct their own AdWorker.
        return new AdWorker(activity, new SceneAdRequest(adPosId), null, recorder);
    }

    /**
     * Records the callbacks an app receives.
     */
    public static class Recorder implements IAdListener2 {
        /**
         * Callbacks are appended in arrival order together with their message or error code, so a
         * test can compare the whole list with an expected sequence.
         */
        public final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdFailed(String msg) {
            calls.add("failed:" + msg);
        }

        @Override
        public void onAdShowed() {
            calls.add("showed");
        }

        @Override
        public void onAdClosed() {
            calls.add("closed");
        }

        @Override
        public void onAdShowFailed(ErrorInfo errorInfo) {
            calls.add("showFailed:" + errorInfo.getCode());
        }
    }
}
