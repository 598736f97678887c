/*
 * One priority layer of a stratified load. startLoad loads every loader linked from headLoader at
 * once. Each success is recorded, cached when a cache exists, and reported to the listener once.
 * When every loader in the layer has failed, the group starts the next layer through parentGroup
 * instead of reporting, so only the last layer reports failure. Showing picks the best unshown ad
 * across this layer and all later ones.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;
import android.os.SystemClock;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.cache.ICacheOperate;
import com.xm.ark.adcore.ad.loader.manager.PriceStrategyManager;
import com.xm.ark.adcore.core.bean.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一层的加载组：同时加载本层的加载器，本层全部失败时交给下一层，展示链上最优的已加载广告
 */
public class BaseAdLoader extends AdLoaderStratifyGroup {

    // 广告位ID
    protected final String adPosition;
    // 配置的版本（策略ID）
    protected final String version;
    // 只为填充缓存而加载，自身不展示
    protected boolean preloadEnabled;
    // 实例的缓存，未开启缓存时为空
    protected ICacheOperate cache;
    // 价格信息
    PriceStrategyManager.PriceInfo priceInfo;

    public BaseAdLoader(AdRequest request, PositionConfigBean config) {
        super(request);
        adPosition = request.adPosId;
        version = config != null ? config.getStgId() : null;
        // Null whenever the superclass leaves caching off, which makes shouldPreload false and
        // cacheLoader a no-op.
        cache = cacheEnabled ? worker.getCacheOperate() : null;
    }

    /**
     * 本层及后续各层中仍属于各自组的已加载加载器
     */
    private List<AdLoader> chainLoaders() {
        List<AdLoader> all = new ArrayList<>();
        // The parent group is the next, lower-priority layer in LoaderGroupFactory's chain, so
        // this walks forward from the current layer.
        for (AdLoaderStratifyGroup group = this; group != null; group = group.getParentGroup()) {
            all.addAll(group.ownLoaders());
        }
        return all;
    }

    /**
     * 链上最优的未展示广告；没有时，createMock 为 true 则给出已展示过的广告
     */
    @Override
    public AdLoader peekLoader(boolean createMock) {
        List<AdLoader> chain = chainLoaders();
        AdLoader best = pickBestLoader(chain);
        // Runs only when pickBestLoader finds nothing and createMock is set: scanning from the
        // end, the last loaded loader in the chain wins. Example: for chain [A, B, C] with A and C
        // loaded, the result is C.
        for (int i = chain.size() - 1; best == null && createMock && i >= 0; i--) {
            if (chain.get(i).loadSucceed) {
                best = chain.get(i);
            }
        }
        return best;
    }

    @Override
    public boolean isAdReady() {
        // A preload-only group never reports itself ready, even with ads loaded.
        return !preloadEnabled && peekLoader(false) != null;
    }

    @Override
    public void startLoad() {
        // Uses uptime, the same clock that AdLoader.notifyLoaded compares against the timeout.
        startTime = SystemClock.uptimeMillis();
        if (getLevel() == 0) {
            // 首层可切量为其他实例缓存的更优广告
            tryReplaceLoader(null);
        }
        loadAds();
    }

    @Override
    protected void loadAds() {
        List<AdLoader> chain = new ArrayList<>();
        // The chain is copied first because load can report success synchronously for an
        // already-loaded loader, and those callbacks must not change which loaders this pass
        // visits.
        for (AdLoader loader = headLoader; loader != null; loader = loader.getNextLoader()) {
            chain.add(loader);
        }
        for (AdLoader loader : chain) {
            loadAd(loader);
        }
    }

    protected void loadAd(AdLoader loader) {
        loader.load();
    }

    /**
     * 加载成功的广告是否同时放入缓存
     */
    protected boolean shouldPreload(AdLoader loader) {
        // Every success is cached whenever a cache exists; the loader itself is not consulted.
        return cache != null;
    }

    protected void addLoader(List<AdLoader> list, AdLoader loader) {
        // A loader that loads again reports success again, and this keeps only one entry for it.
        if (!list.contains(loader)) {
            list.add(loader);
        }
    }

    /**
     * 标记加载器的加载状态
     */
    protected void markLoaded(AdLoader loader, boolean loaded) {
        // Sets both flags to the same value, so false here means no result at all, unlike
        // notifyLoadFailed, which records a result.
        loader.loadSucceed = loaded;
        loader.mHasLoadResult = loaded;
    }

    protected void cacheLoader(AdLoader loader) {
        if (cache != null) {
            cache.putCache(cacheKey, loader);
        }
    }

    public void tryCache(AdLoader loader) {
        cacheLoader(loader);
    }

    public boolean isCacheValid() {
        return isCached();
    }

    public void showInActivity(Activity activity, int storyId) {
        AdLoader loader = peekLoader(false);
        // Only unshown ads count; if none is loaded, a show failure with code -1 is reported.
        if (loader == null) {
            notifyShowFailed(new ErrorInfo(-1, "no loaded ad"));
            return;
        }
        loader.show(activity);
    }

    @Override
    public void show(Activity activity, int realPriority) {
        showInActivity(activity, realPriority);
    }

    @Override
    protected void onLoaderSucceeded(AdLoader loader) {
        // Recording and caching happen before the destroyed check, so an ad that arrives after
        // destroy still reaches the cache.
        addLoader(loaders, loader);
        if (shouldPreload(loader)) {
            tryCache(loader);
        }
        if (destroyed) {
            return;
        }
        // The listener hears onAdLoaded only once per group, while the worker gets
        // reportLoadResult on every success.
        boolean first = !loadFinished;
        loadFinished = true;
        worker.reportLoadResult(sessionId);
        if (first && listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    protected void onLoaderFailed(AdLoader loader) {
        // Waits until no loader in this layer can still succeed.
        if (!allLoadFailed()) {
            return;
        }
        if (parentGroup != null) {
            // The next layer takes over and this layer reports nothing; because that layer's level
            // is above 0, it skips tryReplaceLoader.
            parentGroup.startLoad();
            return;
        }
        loadFinished = true;
        if (destroyed) {
            return;
        }
        worker.reportLoadResult(sessionId);
        if (listener != null) {
            // The message comes from the loader whose failure completed the last layer.
            listener.onAdFailed(loader.loadError != null ? loader.loadError.getMessage() : null);
        }
    }
}
