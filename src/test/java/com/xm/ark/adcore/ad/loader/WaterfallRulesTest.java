/*
 * Exercises the loader chain of a BaseAdLoader group directly, without a full load. group builds a
 * group for position 401 with session s1 and strategy v4, and loader makes a demo-source AdLoader
 * with a given ecpm, priority and weight and a preset load result. The tests edit the linked
 * chain, rank loaders, cut a cycle and retry, push prices up through parent groups, and check that
 * load callbacks act only once. The last two tests cover the cache-filling subclass and
 * AdWorker.cloneWorker. Each call to group replaces the worker field, so loaders created
 * afterwards belong to the latest worker.
 */
package com.xm.ark.adcore.ad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xm.ark.adcore.SdkTestBase;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.config.AdConfigManager;
import com.xm.ark.adcore.core.AdWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.ErrorReporter;

@RunWith(RobolectricTestRunner.class)
public class WaterfallRulesTest extends SdkTestBase {

    private AdWorker worker;

    /**
     * With cacheFilling true this returns a CacheAwareAdLoader. Both kinds get the same request
     * and a config whose stgId is v4, which later forms part of the cache key.
     */
    private BaseAdLoader group(boolean cacheFilling) throws Exception {
        worker = worker("401", new Recorder());
        AdRequest request = new AdRequest();
        request.setAdWorker(worker);
        request.setAdPosId("401");
        request.setAdPositionType(4);
        request.setSessionId("s1");
        PositionConfigBean config = new PositionConfigBean(new JSONObject().put("stgId", "v4"));
        return cacheFilling ? new CacheAwareAdLoader(request, config) : new BaseAdLoader(request, config);
    }

    /**
     * loadSucceed and mHasLoadResult are set directly, so ranking and failure checks see a
     * finished load. The priorityS and weightL keys carry the priority and weight.
     */
    private AdLoader loader(String placement, double ecpm, int priority, double weight, boolean loaded) throws Exception {
        AdLoader loader = AdLoaderFactory.create(new PositionConfigBean.PositionConfigItem(new JSONObject()
                .put("sourceType", "demo").put("placementId", placement).put("ecpm", ecpm)
                .put("priorityS", priority).put("weightL", weight)), worker, "s1", "4");
        loader.loadSucceed = loaded;
        loader.mHasLoadResult = true;
        return loader;
    }

    @Test
    public void chainEditsKeepTheLinksAndIndexes() throws Exception {
        BaseAdLoader group = group(false);
        AdLoader a = loader("a", 1, 1, 1, false);
        AdLoader b = loader("b", 1, 1, 1, false);
        AdLoader c = loader("c", 1, 1, 1, false);
        for (AdLoader loader : Arrays.asList(a, b, c)) {
            group.addLoader(loader);
        }
        // The count runs from the head. indexOf is zero-based, so c, added last, is at 2.
        assertEquals(3, group.countLoaders());
        assertEquals(2, group.indexOf(c));
        // Moving c to the head links it to the old head a, giving c, a, b. Removing a then relinks
        // c straight to b.
        group.turnToFirst(c);
        assertSame(c, group.headLoader);
        assertSame(a, c.getNextLoader());
        group.removeLoader(a, false);
        assertEquals(Arrays.asList(c, b), Arrays.asList(group.headLoader, c.getNextLoader()));

        BaseAdLoader other = group(false);
        AdLoader d = loader("d", 1, 1, 1, false);
        other.addLoader(d);
        // discardLoader detaches d from the group that holds it, even though that is other and not
        // group. As a result other is left empty and d has no parent.
        group.discardLoader(d);
        assertTrue(other.isEmpty());
        assertNull(d.getParentAdLoaderStratifyGroup());
        // setHeadLoader adopts d as group's only loader and makes group its parent.
        group.setHeadLoader(d);
        assertEquals(1, group.countLoaders());
        assertSame(group, d.getParentAdLoaderStratifyGroup());

        // With other as parent, markDestroyed reaches up the chain: other is flagged destroyed and
        // its listener cleared. clearLoaders(true) destroys d as well as unlinking it.
        group.setParentGroup(other);
        group.clearLoaders(true);
        assertTrue(d.isDestroyed() && group.isEmpty());
        group.markDestroyed();
        assertTrue(other.destroyed);
        assertNull(other.listener);
    }

    @Test
    public void bestLoaderIsChosenByEcpmPriorityAndWeight() throws Exception {
        BaseAdLoader group = group(false);
        // Arguments are ecpm, priority, weight and loaded. failed has the highest ecpm and shown
        // the next highest, yet neither is picked, because one never loaded and the other has been
        // shown. priority and weight tie on ecpm 10 and priority 2, so the larger weight of 5
        // wins.
        AdLoader low = loader("low", 5, 9, 9, true);
        AdLoader priority = loader("priority", 10, 2, 1, true);
        AdLoader weight = loader("weight", 10, 2, 5, true);
        AdLoader failed = loader("failed", 99, 1, 1, false);
        AdLoader shown = loader("shown", 50, 1, 1, true);
        shown.show(activity);
        assertSame(weight, group.pickBestLoader(Arrays.asList(low, priority, failed, shown, weight)));
        // compareLoaders returns 1 when the first loader ranks higher and -1 when it ranks lower.
        // priority beats low on ecpm (10 against 5), loses to weight on weight (1 against 5), and
        // any loader beats null.
        assertEquals(1, group.compareLoaders(priority, low));
        assertEquals(-1, group.compareLoaders(priority, weight));
        assertEquals(1, group.compareLoaders(low, null));

        group.addLoader(low);
        group.addLoader(failed);
        // While low still has a successful load, the group has not all failed and failed cannot be
        // promoted. Clearing low's success flips both checks.
        assertFalse(group.allLoadFailed());
        assertFalse(group.canPromote(failed));
        low.loadSucceed = false;
        assertTrue(group.allLoadFailed());
        assertTrue(group.canPromote(failed));
    }

    @Test
    public void cycleIsCutAndReportedAndOnlyTheLastGroupRetries() throws Exception {
        BaseAdLoader group = group(false);
        AdLoader a = loader("a1", 1, 1, 1, false);
        AdLoader b = loader("a2", 1, 1, 1, false);
        group.addLoader(a);
        group.addLoader(b);
        // Pointing b back at a forms the cycle a, b, a. The test expects verifyChain to return
        // true, cut b's next link and report error code 1 to the server, which waitFor watches
        // for.
        b.setNextLoader(a);
        a.markParentHasProcess();
        b.markParentHasProcess();
        assertTrue(group.verifyChain());
        assertNull(b.getNextLoader());
        waitFor(() -> server.getEvents().stream().anyMatch(e -> e.optString("event").equals("error")
                && e.optJSONObject("data").optInt("code") == 1));

        // While group has a parent, retryIfNeeded leaves a unloaded even after the looper idles.
        // Only once parentGroup is null are both loaders loaded again, and because demo answers at
        // once, a single idle is enough.
        BaseAdLoader last = group(false);
        group.setParentGroup(last);
        group.retryIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.loadSucceed);
        group.parentGroup = null;
        group.retryIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.loadSucceed && b.loadSucceed);
    }

    @Test
    public void pricesAreRefreshedUpTheChain() throws Exception {
        // The global config must be in place before refreshPrices, which the test expects to cause
        // one more /config/global request.
        AdConfigManager.getInstance().requestConfig();
        waitFor(() -> AdConfigManager.getInstance().hasConfig() && !AdConfigManager.getInstance().isRequesting());
        BaseAdLoader group = group(false);
        BaseAdLoader parent = group(false);
        group.setParentGroup(parent);
        Map<String, Double> prices = new HashMap<>();
        prices.put("demo", 60.0);
        prices.put("unknown", -1.0);
        int before = server.getHits("/config/global");
        // Prices are keyed by source type: demo gets maxEcpm 60 and the -1 entry for the unknown
        // source is dropped. The resulting map, and demo's price object, end up shared with the
        // parent group.
        group.refreshPrices(prices, group);

        assertEquals(60.0, group.ecpmMap.get("demo").maxEcpm, 0);
        assertNull(group.ecpmMap.get("unknown"));
        assertSame(group.ecpmMap, parent.ecpmMap);
        assertSame(group.ecpmMap.get("demo"), parent.priceInfo);
        waitFor(() -> server.getHits("/config/global") > before);
    }

    @Test
    public void loadResultsActOnceAndBiddingFailuresAreRecorded() throws Exception {
        BaseAdLoader group = group(false);
        // With bidding on, a failed load also produces a bid_record event for its placement.
        group.bidding = true;
        AdLoader a = loader("once", 1, 1, 1, false);
        group.addLoader(a);
        // Two failures and one success arrive for the same loader. The loader leaves the list
        // after the first result, and only one bid_record for once is expected.
        group.postLoadFailed(a);
        group.postLoadFailed(a);
        group.postLoadSuccess(a);
        assertTrue(group.loaders.isEmpty());
        // Waiting for this code-9 marker gives the earlier reports time to reach the server before
        // the bid_record count is taken.
        ErrorReporter.report(9, "marker");
        waitFor(() -> server.getEvents().stream().anyMatch(e -> e.optString("event").equals("error")
                && e.optJSONObject("data").optInt("code") == 9));
        assertEquals(1, server.getEvents().stream().filter(e -> e.optString("event").equals("bid_record")
                && "once".equals(e.optJSONObject("data").optString("placementId"))).count());
    }

    @Test
    public void cacheFillingGroupCachesItsLoadersAndShowsNothing() throws Exception {
        CacheAwareAdLoader group = (CacheAwareAdLoader) group(true);
        AdLoader a = loader("a1", 10, 1, 1, false);
        // This loader reports no cache support and does nothing on load or show. It is used to
        // check that tryCache leaves such a loader alone.
        AdLoader plain = new AdLoader(demo, a.item) {
            @Override
            public boolean isSupportCache() {
                return false;
            }

            @Override
            protected void loadAd() {
            }

            @Override
            protected void showAd(android.app.Activity activity) {
            }
        };
        // The key is adPosId + sessionId + stgId, so 401 + s1 + v4.
        assertEquals("401s1v4", group.getCacheKey());
        group.addLoader(a);
        // startLoad marks each loader as a cache entry and hands the group's cache to the worker.
        // The demo load then completes on the next idle.
        group.startLoad();
        assertEquals(Arrays.asList(a), group.loaders);
        assertTrue(a.isCache());
        assertTrue(worker.getCacheOperate() == group.cache);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.loadSucceed);

        group.tryCache(plain);
        assertFalse(plain.isCache());
        // A cache-filling group never shows: show leaves the loader untransferred and the group
        // stays not ready.
        group.show(activity, 0);
        assertFalse(a.isHasTransferShow());
        assertFalse(group.isAdReady());
    }

    @Test
    public void clonedWorkerLoadsTheSamePosition() {
        Recorder recorder = new Recorder();
        AdWorker original = worker("401", new Recorder());
        // The original is destroyed before cloning. The clone keeps position 401 and still loads
        // under a new listener.
        original.destroyOnUi();
        shadowOf(Looper.getMainLooper()).idle();
        AdWorker clone = AdWorker.cloneWorker(original);
        clone.setAdListener(recorder);
        clone.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));
        assertEquals("401", clone.getAdPosId());
    }
}
