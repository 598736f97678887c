/*
 * Covers how loaded but unshown ads are pooled and reused across AdWorker instances. loaded starts
 * a worker and waits until its Recorder sees the load, and config builds a one-placement demo
 * strategy for a given position type and ecpm. The tests follow an ad from one worker into the
 * default pool and out to the next, and fill the pool through push cache. They also pick the best
 * loader across the common and high-ecpm pools, hand loaders, load results and cache prices to
 * workers directly, and transfer a cached ad between workers of one position.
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
import com.xm.ark.adcore.ad.data.HighEcpmPositionConfigBean;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.WrapperAdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdCacheManager;
import com.xm.ark.adcore.ad.loader.config.AdConfigManager;
import com.xm.ark.adcore.core.bean.CachePlacement;
import com.xm.ark.adcore.core.bean.LoadResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdCacheTest extends SdkTestBase {

    private AdWorker loaded(String adPosId, Recorder recorder) {
        AdWorker worker = worker(adPosId, recorder);
        worker.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));
        return worker;
    }

    private static JSONObject config(int type, String placement, double ecpm) throws Exception {
        // stgId is "s" plus the type, so type 6 gives s6. adConfig holds a single demo placement
        // at priority 1.
        return new JSONObject().put("adPositionType", type).put("stgId", "s" + type).put("adConfig", new org.json.JSONArray()
                .put(new JSONObject().put("sourceType", "demo").put("placementId", placement).put("priorityS", 1).put("ecpm", ecpm)));
    }

    @Test
    public void unshownAdIsTakenFromThePoolByTheNextWorker() {
        // The first worker never shows its ad, so its loader stays in the default pool under
        // position 201.
        AdLoader first = loaded("201", new Recorder()).getCurrentAdLoader();
        assertSame(first, AdCacheManager.getDefaultPool().getLoader("201"));

        Recorder recorder = new Recorder();
        AdWorker second = loaded("201", recorder);
        // The second worker reuses that exact loader instead of loading a new one, and taking it
        // empties the pool.
        assertSame(first, second.getCurrentAdLoader());
        assertNull(AdCacheManager.getDefaultPool().getLoader("201"));
        second.showAd(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the pooled ad adds showed and closed after the earlier loaded once the looper
        // idles.
        assertEquals(Arrays.asList("loaded", "showed", "closed"), recorder.calls);
    }

    @Test
    public void pushCacheFillsThePoolAndSafeLoadAnswersFromIt() {
        Recorder filling = new Recorder();
        AdWorker pusher = worker("202", filling);
        // Push-cache loading puts the ad only into the pool: the worker is not ready and its
        // load-mode bits read 10.
        pusher.loadPushCache();
        waitFor(() -> filling.calls.contains("loaded"));
        assertFalse(pusher.isReady());
        assertEquals("10", pusher.getLoadModeBinary());
        assertTrue(AdCacheManager.getDefaultPool().getLoader("202").isCache());
        // A bid_record for placement x1 on position 202 shows that the push-cache load was
        // reported.
        waitFor(() -> events("bid_record", "202").stream().anyMatch(e -> "x1".equals(e.optString("placementId"))));

        Recorder safe = new Recorder();
        AdWorker worker = worker("202", safe);
        // loadPushCacheSafe answers from the pool synchronously, since loaded is already recorded
        // without waiting. It also sets further load-mode bits, giving 10000010.
        worker.loadPushCacheSafe();
        assertEquals(Collections.singletonList("loaded"), safe.calls);
        assertEquals("10000010", worker.getLoadModeBinary());
    }

    @Test
    public void bestLoaderIsPickedAcrossPoolsAndGivenSourcesLoad() throws Exception {
        AdWorker common = loaded("203", new Recorder());
        Recorder high = new Recorder();
        // The high-ecpm worker loads b1 at 30. With the first flag true, findBestLoader returns
        // that 30 loader; with it false, it returns the common loader at 10.
        worker("203", high).setHighEcpmConfig(new HighEcpmPositionConfigBean.HighEcpmPositionConfigItem(config(6, "b1", 30)), 0, 0);
        waitFor(() -> high.calls.contains("loaded"));
        assertEquals(30, common.findBestLoader(true, false).getEcpm(), 0);
        assertEquals(10, common.findBestLoader(false, false).getEcpm(), 0);

        Recorder failedHigh = new Recorder();
        // A config item with success false fails the worker with its errorMsg passed through
        // unchanged.
        worker("203", failedHigh).setHighEcpmConfig(new HighEcpmPositionConfigBean.HighEcpmPositionConfigItem(
                new JSONObject().put("success", false).put("errorMsg", "no high ecpm")), 0, 0);
        waitFor(() -> !failedHigh.calls.isEmpty());
        assertEquals(Collections.singletonList("failed:no high ecpm"), failedHigh.calls);

        Recorder preload = new Recorder();
        AdWorker preloaded = worker("203", preload);
        AdLoader given = common.getCurrentAdLoader();
        // A preloaded loader is adopted as is: loaded fires after one idle and the same instance
        // becomes the current loader.
        preloaded.setPreloadLoader(given);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("loaded"), preload.calls);
        assertSame(given, preloaded.getCurrentAdLoader());

        Recorder bid = new Recorder();
        AdWorker bidding = worker("203", bid);
        // A load result built from a type-6 config makes the worker report preload type 6.
        bidding.setLoadResult(new LoadResult(new PositionConfigBean(config(6, "a2", 20))));
        waitFor(() -> bid.calls.contains("loaded"));
        assertEquals(6, bidding.getPreloadType());

        Recorder price = new Recorder();
        AdWorker priced = worker("203", price);
        // A cache price wraps the worker's group in a WrapperAdLoader, and its fill_result carries
        // the cache placement id a1.
        priced.setCachePrice(new CachePlacement("a1", "demo", 10.0, 1, 0));
        waitFor(() -> price.calls.contains("loaded"));
        assertTrue(priced.getLoaderGroup() instanceof WrapperAdLoader);
        waitFor(() -> events("fill_result", "203").stream().anyMatch(e -> "a1".equals(e.optString("cachePlacementId"))));
    }

    @Test
    public void betterCachedAdOfAnotherWorkerIsTransferred() {
        // Transfer depends on the global config, so it is fetched first. Position 700 then hands
        // the first worker's cached loader to the second worker and marks that group as
        // transferred.
        AdConfigManager.getInstance().requestConfig();
        waitFor(() -> AdConfigManager.getInstance().hasConfig());
        AdLoader cached = loaded("700", new Recorder()).getCurrentAdLoader();
        Recorder recorder = new Recorder();
        AdWorker worker = loaded("700", recorder);
        assertTrue(worker.isTransferEnabled());
        assertSame(cached, worker.getCurrentAdLoader());
        assertTrue(worker.getLoaderGroup().isTransferred());

        // Position 701 repeats the transfer with a second pair of workers.
        AdLoader unpriced = loaded("701", new Recorder()).getCurrentAdLoader();
        AdWorker second = loaded("701", new Recorder());
        assertSame(unpriced, second.getCurrentAdLoader());
        assertTrue(second.getLoaderGroup().isTransferred());
    }
}
