/*
 * Drives AdWorker through its failure paths against the server's position configs. The cases are
 * an SDK that was not started, closed or unknown positions, an expired global config, layers that
 * fail in turn, a slow layer that hits the load timeout, and a show without an Activity. Each test
 * checks the Recorder callbacks, the server's hit counts and events, ConfigCache and
 * WorkerRegistry. loadGlobalConfig waits until a config exists and no request is still running, so
 * later hit counts start from a settled state.
 */
package com.xm.ark.adcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xm.ark.adcore.SdkTestBase;
import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.ad.loader.config.AdConfigManager;
import com.xm.ark.stub.DemoAdSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdWorkerFailureTest extends SdkTestBase {

    private void loadGlobalConfig() {
        AdConfigManager.getInstance().requestConfig();
        waitFor(() -> AdConfigManager.getInstance().hasConfig() && !AdConfigManager.getInstance().isRequesting());
    }

    @Test
    public void refusesWithoutStartAndForAClosedPosition() {
        // Null params leave the SDK unstarted, so resetLoad fails at once with exactly one failed
        // callback and no looper run.
        AdSceneConfig.init(activity, null);
        Recorder notStarted = new Recorder();
        worker("101", notStarted).resetLoad();
        assertEquals(1, notStarted.calls.size());
        assertTrue(notStarted.calls.get(0).startsWith("failed:"));

        // After the restart, position 900 is closed by the global config: the load fails and no
        // position config is cached for it.
        startSdk(false);
        loadGlobalConfig();
        Recorder closed = new Recorder();
        worker("900", closed).resetLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed.calls.size());
        assertTrue(closed.calls.get(0).startsWith("failed:"));
        assertNull(ConfigCache.getPositionConfig("900"));
    }

    @Test
    public void expiredGlobalConfigIsRequestedOnce() {
        loadGlobalConfig();
        // Advancing the shadow clock by 31 minutes makes the cached global config count as
        // expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        assertTrue(ConfigCache.isExpired());
        int before = server.getHits("/config/global");
        // Two loads while the config is expired must cause only one new /config/global request.
        worker("101", new Recorder()).resetLoad();
        worker("101", new Recorder()).resetLoad();
        waitFor(() -> !ConfigCache.isExpired());
        assertEquals(before + 1, server.getHits("/config/global"));
    }

    @Test
    public void configErrorsAndEmptyStrategyFail() {
        Recorder unknown = new Recorder();
        worker("999", unknown).resetLoad();
        waitFor(() -> !unknown.calls.isEmpty());
        // An unknown position fails with the server's message and sends a config_result event with
        // code 404.
        assertEquals(Collections.singletonList("failed:unknown position 999"), unknown.calls);
        waitFor(() -> !events("config_result", "999").isEmpty());
        assertEquals(404, events("config_result", "999").get(0).optInt("configResultCode"));

        Recorder empty = new Recorder();
        worker("104", empty).resetLoad();
        waitFor(() -> !empty.calls.isEmpty());
        // Position 104 has an empty strategy, and its failure message starts with pos13.
        assertTrue(empty.calls.get(0).startsWith("failed:pos13"));
    }

    @Test
    public void failedLayerHandsOnToTheNextAndTheLastFails() {
        Recorder second = new Recorder();
        AdWorker worker = worker("102", second);
        worker.resetLoad();
        waitFor(() -> !second.calls.isEmpty());
        // On position 102 the first layer fails and the second fills with a2. The current group
        // counts as all failed, yet the chain is not finished.
        assertEquals(Collections.singletonList("loaded"), second.calls);
        assertEquals("a2", worker.getAdInfo().getPlacementId());
        assertTrue(worker.getLoaderGroup().allLoadFailed());
        assertFalse(worker.isChainFinished());
        // After a minute of looper time, the worker is no longer in WorkerRegistry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(WorkerRegistry.getInstance().contains(worker));

        Recorder none = new Recorder();
        AdWorker failing = worker("103", none);
        failing.resetLoad();
        waitFor(() -> !none.calls.isEmpty());
        // Position 103 fails in every layer. Only the last failure, no fill: x2, reaches the
        // listener, and the chain is finished.
        assertEquals(Collections.singletonList("failed:no fill: x2"), none.calls);
        assertTrue(failing.isChainFinished());
    }

    @Test
    public void timeoutEndsLoadingAndRegistersTheWorker() {
        Recorder recorder = new Recorder();
        AdWorker worker = worker("105", recorder);
        worker.resetLoad();
        // Position 105 loads from the slow source. A second resetLoad while it is loading fires no
        // callback, and the worker is not yet registered.
        waitFor(() -> worker.getLoaderGroup() != null);
        worker.resetLoad();
        assertTrue(recorder.calls.isEmpty());
        assertFalse(WorkerRegistry.getInstance().contains(worker));

        // After 3000 ms the load times out and the worker enters WorkerRegistry. The slow ad still
        // arrives after a minute and reports loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(WorkerRegistry.getInstance().contains(worker));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(Collections.singletonList("loaded"), recorder.calls);
        // Once the worker has loaded, resetLoad reports loaded again at once.
        worker.resetLoad();
        assertEquals(Arrays.asList("loaded", "loaded"), recorder.calls);
    }

    @Test
    public void failedShowIsReported() {
        Recorder recorder = new Recorder();
        AdWorker worker = worker("101", recorder);
        worker.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));
        // A null Activity makes the demo source fail the show, which arrives as onAdShowFailed
        // with DemoAdSource.ERROR_SHOW.
        worker.showAd(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "showFailed:" + DemoAdSource.ERROR_SHOW), recorder.calls);
    }
}
