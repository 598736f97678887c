/*
 * Reads values out of the cached global config and starts background fetches of it. An atomic flag
 * makes sure only one fetch runs at a time. Until a fetch has stored a config, the readers return
 * false, null or default values.
 */
package com.xm.ark.adcore.ad.loader.config;

import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.core.AdCoreRuntime;
import com.xm.ark.base.utils.thread.CommonCachedExecutors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局配置的请求与查询
 */
public class AdConfigManager {

    private static final AdConfigManager INSTANCE = new AdConfigManager();

    private final AtomicBoolean requesting = new AtomicBoolean();
    private final AtomicInteger strategyUsedCount = new AtomicInteger();

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isProductId(String id) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        // Returns false when there is no config or when the id is not a key of products.
        return config != null && config.products.containsKey(id);
    }

    public String getAdPosId(String productId) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        return config != null ? config.products.get(productId) : null;
    }

    public String getPositionParam(String adPosId) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        return config != null ? config.positionParams.get(adPosId) : null;
    }

    public GlobalConfigBean.PositionTypeConfig getPositionTypeConfig(int adPositionType) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        // Always returns an object. A missing config or a missing type entry passes null JSON, so
        // the PositionTypeConfig defaults apply.
        return new GlobalConfigBean.PositionTypeConfig(config != null && config.positionTypes != null
                ? config.positionTypes.optJSONObject(String.valueOf(adPositionType)) : null);
    }

    public boolean hasConfig() {
        return ConfigCache.getGlobalConfig() != null;
    }

    public boolean isRequesting() {
        return requesting.get();
    }

    /**
     * 记录一次自动或竞价策略的使用
     */
    public void markStrategyUsed() {
        strategyUsedCount.incrementAndGet();
    }

    /**
     * 在后台请求全局配置并缓存
     */
    public void requestConfig() {
        // The compare-and-set lets only one caller start a fetch; other callers return at once
        // without waiting for it.
        if (!requesting.compareAndSet(false, true)) {
            return;
        }
        CommonCachedExecutors.getInstance().execute(() -> {
            try {
                // Any exception from the request or from parsing leaves the cached config
                // unchanged.
                ConfigCache.putGlobalConfig(new GlobalConfigBean(AdCoreRuntime.request("/config/global", null)));
            } catch (Exception ignored) {
                // 下次加载时重新请求
            } finally {
                // The flag is reset in finally so that a failed fetch does not block later ones.
                requesting.set(false);
            }
        });
    }
}
