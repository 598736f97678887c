/*
 * Answers loader settings from the cached global config.
 */
package com.xm.ark.adcore.ad.loader.config;

import com.xm.ark.adcore.ad.loader.cache.ConfigCache;

/**
 * 加载器相关的配置
 */
public class LoaderConfigManager {

    private static final LoaderConfigManager INSTANCE = new LoaderConfigManager();

    public static LoaderConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isCacheEnabled() {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        // Caching counts as enabled until a config has been cached.
        return config == null || config.cacheEnabled;
    }

    /**
     * 某类广告位缺少配置时重新请求全局配置
     */
    public void refreshConfig(String positionType) {
        // Returns at once when a fetch is already running.
        AdConfigManager.getInstance().requestConfig();
    }
}
