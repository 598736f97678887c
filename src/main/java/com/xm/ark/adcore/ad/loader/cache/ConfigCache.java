/*
 * Holds the global config with its store time, plus a concurrent map of per-position configs, all
 * in static fields shared across threads.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.os.SystemClock;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置的内存缓存
 */
public class ConfigCache {

    // 全局配置的有效期
    static final long EXPIRE_MILLIS = 30 * 60 * 1000L;

    private static volatile GlobalConfigBean globalConfig;
    private static volatile long globalConfigTime;
    private static final Map<String, PositionConfigBean> POSITION_CONFIGS = new ConcurrentHashMap<>();

    public static GlobalConfigBean getGlobalConfig() {
        return globalConfig;
    }

    public static void putGlobalConfig(GlobalConfigBean config) {
        // The time is written before the config. A thread that reads the new config in isExpired
        // therefore also sees the matching time.
        globalConfigTime = SystemClock.uptimeMillis();
        globalConfig = config;
    }

    public static boolean isExpired() {
        // Uses uptime, which stops during deep sleep. With 1,800,000 ms, a config stored at uptime
        // 0 expires at 1,800,001 ms. When no config is cached, the result is always false.
        return globalConfig != null && SystemClock.uptimeMillis() - globalConfigTime > EXPIRE_MILLIS;
    }

    public static PositionConfigBean getPositionConfig(String adPosId) {
        return adPosId == null ? null : POSITION_CONFIGS.get(adPosId);
    }

    public static void putPositionConfig(String adPosId, PositionConfigBean config) {
        // ConcurrentHashMap rejects a null key or null value with a NullPointerException.
        POSITION_CONFIGS.put(adPosId, config);
    }
}
