/*
 * Covers the normal AdWorker lifecycle on position 101: loading, inspecting, showing and closing.
 * It also covers the flow that shows the ad from onAdLoaded, and a destroyed worker that must load
 * nothing.
 */
package com.xm.ark.adcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xm.ark.adcore.SdkTestBase;
import com.xm.ark.base.common.ad.SceneAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdWorkerTest extends SdkTestBase {

    @Test
    public void loadsShowsAndClosesTheAdOfTheFirstLayer() {
        Recorder recorder = new Recorder();
        AdWorker worker = worker("101", recorder);
        worker.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));

        assertTrue(worker.isReady());
        assertEquals("a1", worker.getAdInfo().getPlacementId());
        assertSame(demo, worker.getAdSource());
        // Position 101 has two loader layers, and the first one, placement a1 from demo, fills.
        assertEquals(2, worker.getLoaderChainLength());

        worker.showAd(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        worker.closeAd();
        // closed is recorded twice, first after the show and then from closeAd. Afterwards the
        // worker is not ready and its loader is destroyed.
        assertEquals(Arrays.asList("loaded", "showed", "closed", "closed"), recorder.calls);
        assertFalse(worker.isReady());
        assertTrue(worker.getCurrentAdLoader().isDestroyed());
    }

    @Test
    public void readmeExampleLoadsAndShowsAnAd() {
        AdSceneConfig.init(activity, new SceneAdParams(server.getBaseUrl(), false, true, Arrays.asList(demo)));
        Recorder recorder = new Recorder();
        AdWorker[] holder = new AdWorker[1];
        // The holder array lets the listener reach the worker it is passed to. Only onAdShowed is
        // forwarded to recorder, so seeing showed proves that showAd ran from onAdLoaded.
        holder[0] = new AdWorker(activity, new SceneAdRequest("101"), null, new Recorder() {
            @Override
            public void onAdLoaded() {
                holder[0].showAd(activity, 0);
            }

            @Override
            public void onAdShowed() {
                recorder.onAdShowed();
            }
        });
        holder[0].resetLoad();
        waitFor(() -> recorder.calls.contains("showed"));
    }

    @Test
    public void destroyedWorkerLoadsNothing() {
        Recorder recorder = new Recorder();
        AdWorker worker = worker("101", recorder);
        // The destroy step is idled on the looper before resetLoad. The destroyed worker then
        // creates no group and fires no callback.
        worker.destroyOnUi();
        shadowOf(Looper.getMainLooper()).idle();
        worker.resetLoad();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(worker.isDestroyed());
        assertNull(worker.getLoaderGroup());
        assertTrue(recorder.calls.isEmpty());
    }
}
