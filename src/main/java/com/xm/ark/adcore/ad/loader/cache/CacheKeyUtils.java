/*
 * Builds a cache key by prefixing the position id; a null id gives "cache_null".
 */
package com.xm.ark.adcore.ad.loader.cache;

public class CacheKeyUtils {

    /**
     * 广告位的缓存key
     */
    public static String toCacheKey(String adPosId) {
        return "cache_" + adPosId;
    }
}
