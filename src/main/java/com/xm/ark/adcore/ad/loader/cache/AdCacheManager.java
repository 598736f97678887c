/*
 * Caches loaded loaders in three static pools, each a map from a string key to a list. Loaders get
 * in either through putLoader or by being staged in an Operate and then moved in by saveCache.
 * Reads pick the best usable loader with the shared comparator and then either leave it in place
 * (find, peek, share) or detach it (poll), and every scan also drops loaders that were shown,
 * referenced or destroyed. Pool methods lock the pool instance; Operate methods lock the operate
 * and may then lock its target pool.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdLoaderStratifyGroup;
import com.xm.ark.adcore.ad.loader.LoaderPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.AdLoaderComparator;

/**
 * 广告缓存池：按key缓存已加载的加载器，按 ecpm、优先级、权重取最优。
 * 默认池同时是切量池、二次切量池与共享池（按广告位类型取其他广告位的广告），高价池与竞价池各自独立。
 */
public class AdCacheManager {

    private static final AdCacheManager DEFAULT_POOL = new AdCacheManager();
    private static final AdCacheManager HIGH_ECPM_POOL = new AdCacheManager();
    private static final AdCacheManager BIDDING_POOL = new AdCacheManager();
    /**
     * Shared ordering for all pools: compare(a, b) < 0 means a ranks ahead of b.
     */
    private static final AdLoaderComparator ORDER = new AdLoaderComparator();

    /**
     * Maps each key to its loaders. One list never holds an equal loader twice, but the same
     * loader can sit under several keys.
     */
    private final Map<String, List<AdLoader>> pool = new HashMap<>();

    public static AdCacheManager getInstance() {
        return DEFAULT_POOL;
    }

    /**
     * This accessor, getInstance, getDefaultPool and getSharePool all return the same default pool
     * instance.
     */
    public static AdCacheManager getFallbackInstance() {
        return DEFAULT_POOL;
    }

    public static AdCacheManager getDefaultPool() {
        return DEFAULT_POOL;
    }

    public static AdCacheManager getSharePool() {
        return DEFAULT_POOL;
    }

    public static AdCacheManager getHighEcpmPool() {
        return HIGH_ECPM_POOL;
    }

    public static AdCacheManager getBiddingPool() {
        return BIDDING_POOL;
    }

    public static ICacheOperate createDefaultOperate(String key) {
        return new Operate(DEFAULT_POOL, key);
    }

    public static ICacheOperate createHighEcpmOperate(String key) {
        return new Operate(HIGH_ECPM_POOL, key);
    }

    public static ICacheOperate createBiddingOperate(String key) {
        return new Operate(BIDDING_POOL, key);
    }

    // 已展示、已被引用或已销毁的加载器不再留在池中
    private static boolean isGone(AdLoader loader) {
        return loader.isHasTransferShow() || loader.getCacheQuoteCount() > 0 || loader.isDestroyed();
    }

    /**
     * A loader is usable when it is not gone, it loaded successfully, and its ecpm is above zero
     * unless ignoreEcpm is set. For example, a loaded loader with ecpm 0 passes only when
     * ignoreEcpm is true.
     */
    private static boolean isUsable(AdLoader loader, boolean ignoreEcpm) {
        return !isGone(loader) && loader.isLoadSucceed() && (ignoreEcpm || loader.getEcpm() > 0);
    }

    /**
     * 在给定的key中取最优的可用加载器；给出 positionType 时改为取该类型其他key下的
     */
    private synchronized AdLoader best(List<String> keys, String positionType, boolean ignoreEcpm, boolean remove) {
        boolean share = positionType != null;
        AdLoader best = null;
        String bestKey = null;
        for (Map.Entry<String, List<AdLoader>> entry : pool.entrySet()) {
            // In normal mode (null positionType) only the listed keys are scanned; in share mode
            // every other key is scanned. For example, with keys [A, B], normal mode visits A and
            // B, while share mode visits C, D and any other keys.
            if (keys.contains(entry.getKey()) == share) {
                continue;
            }
            for (Iterator<AdLoader> it = entry.getValue().iterator(); it.hasNext(); ) {
                AdLoader loader = it.next();
                // Gone loaders are pruned from every list that is visited, even when they would
                // not have matched.
                if (isGone(loader)) {
                    it.remove();
                } else if (isUsable(loader, ignoreEcpm) && (!share || positionType.equals(loader.getPositionType()))
                        && (best == null || ORDER.compare(loader, best) < 0)) {
                    best = loader;
                    bestKey = entry.getKey();
                }
            }
        }
        if (best != null) {
            // Records on the loader whether it came from the share scan, even when it stays in the
            // pool.
            best.setAdCodeSharePoolCache(share);
            if (remove) {
                // Removes the winner only from the key it was found under. Other keys that hold
                // the same loader keep it until it becomes gone.
                pool.get(bestKey).remove(best);
                best.setCache(false);
                // A polled loader leaves the pool for a caller, so it is handed to discardLoader
                // on its parent group when it has one.
                AdLoaderStratifyGroup group = best.getParentAdLoaderStratifyGroup();
                if (group != null) {
                    group.discardLoader(best);
                }
            }
        }
        return best;
    }

    public synchronized void putLoader(String key, AdLoader loader) {
        // A null key is ignored, and the loader's flags are left unchanged.
        if (key == null) {
            return;
        }
        List<AdLoader> loaders = pool.get(key);
        if (loaders == null) {
            loaders = new ArrayList<>();
            pool.put(key, loaders);
        }
        if (!loaders.contains(loader)) {
            loaders.add(loader);
        }
        loader.setCache(true);
        // The high-eCPM flag is reset to false when a loader is put in any other pool. The high
        // pool also records the key in LoaderPreferences.
        loader.setHighEcpmPoolCache(this == HIGH_ECPM_POOL);
        if (this == HIGH_ECPM_POOL) {
            LoaderPreferences.getInstance().addHighEcpmPosition(key);
        }
    }

    public void putHighEcpmLoader(String key, AdLoader loader) {
        putLoader(key, loader);
    }

    /**
     * 把实例暂存的加载器移入本池
     */
    public void saveCache(String key, ICacheOperate cacheOperate) {
        // The cast needs an operate built by one of the create methods above. Every staged loader
        // goes under the single given key, into this pool, whichever pool the operate was created
        // for.
        for (AdLoader loader : ((Operate) cacheOperate).drain()) {
            putLoader(key, loader);
        }
    }

    public AdLoader getLoader(String key) {
        // Looks up without removing and accepts loaders with zero ecpm.
        return findLoader(key, true);
    }

    public AdLoader findLoader(String key, boolean ignoreEcpm) {
        return best(Arrays.asList(key), null, ignoreEcpm, false);
    }

    public AdLoader getHighEcpmLoader(String key, boolean ignoreEcpm) {
        return findLoader(key, ignoreEcpm);
    }

    public AdLoader getBiddingLoader(String key, boolean ignoreEcpm) {
        return findLoader(key, ignoreEcpm);
    }

    public AdLoader peekBestLoader(String positionType, String adPosId, String subKey, boolean ignoreEcpm) {
        // Searches adPosId and subKey and returns the best loader across both, without removing
        // it.
        return best(Arrays.asList(adPosId, subKey), null, ignoreEcpm, false);
    }

    public AdLoader pollBestLoader(String positionType, String adPosId, String subKey) {
        // Removes the winner, searching both keys, and requires ecpm above zero.
        return best(Arrays.asList(adPosId, subKey), null, false, true);
    }

    public AdLoader pollLoader(String key) {
        // Removes the winner from a single key and accepts zero ecpm.
        return best(Arrays.asList(key), null, true, true);
    }

    /**
     * 同类型其他广告位缓存的广告
     */
    public AdLoader getShareLoader(String positionType, String adPosId, String vAdPosId, boolean ignoreEcpm) {
        return best(Arrays.asList(adPosId, vAdPosId), positionType, ignoreEcpm, false);
    }

    public boolean isSharePoolHit(String adPosId, String positionType) {
        // Passing adPosId as both excluded keys means every other key of the type is searched, and
        // ecpm must be above zero.
        return getShareLoader(positionType, adPosId, adPosId, false) != null;
    }

    /**
     * 实例的暂存区
     */
    private static class Operate implements ICacheOperate {

        private final AdCacheManager target;
        private final String key;
        /**
         * Maps each stage key to its loaders, kept apart from the pool until they are drained.
         */
        private final Map<String, List<AdLoader>> staged = new HashMap<>();

        Operate(AdCacheManager target, String key) {
            this.target = target;
            this.key = key;
        }

        @Override
        public synchronized AdLoader getCache(String key, String sessionId, int limitEcpm) {
            List<AdLoader> candidates = new ArrayList<>();
            List<AdLoader> own = staged.get(key);
            if (own != null) {
                candidates.addAll(own);
            }
            // Adds the pool's best loader for the key. This only reads the pool, but it still
            // prunes gone loaders there, and it takes the pool lock while this operate's lock is
            // held.
            AdLoader pooled = target.findLoader(key, true);
            if (pooled != null) {
                candidates.add(pooled);
            }
            AdLoader best = null;
            for (AdLoader loader : candidates) {
                // A candidate must be usable, reach limitEcpm and come from a different session.
                // Objects.equals treats two nulls as equal, so a null sessionId also rejects
                // loaders with a null session. For example, limitEcpm 50 rejects a loader at 40.
                if (isUsable(loader, true) && loader.getEcpm() >= limitEcpm && !Objects.equals(sessionId, loader.getSessionId())
                        && (best == null || ORDER.compare(loader, best) < 0)) {
                    best = loader;
                }
            }
            return best;
        }

        @Override
        public synchronized void putCache(String key, AdLoader adLoader) {
            // A null key falls back to the key given at construction.
            String stageKey = key != null ? key : this.key;
            List<AdLoader> loaders = staged.get(stageKey);
            if (loaders == null) {
                loaders = new ArrayList<>();
                staged.put(stageKey, loaders);
            }
            if (!loaders.contains(adLoader)) {
                loaders.add(adLoader);
            }
            // The loader is marked as cached as soon as it is staged, before any pool holds it.
            adLoader.setCache(true);
        }

        synchronized List<AdLoader> drain() {
            List<AdLoader> all = new ArrayList<>();
            for (List<AdLoader> loaders : staged.values()) {
                all.addAll(loaders);
            }
            // Clearing the stage means a second drain returns an empty list, so saving twice moves
            // nothing new.
            staged.clear();
            return all;
        }
    }
}
