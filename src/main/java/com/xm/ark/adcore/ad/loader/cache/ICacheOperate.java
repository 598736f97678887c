/*
 * AdCacheManager.saveCache casts each operate to its own staging class, so only operates built by
 * its create methods can be saved.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;

/**
 * 一个 AdWorker 的缓存操作：暂存加载器，保存时移入所属的缓存池
 */
public interface ICacheOperate {

    AdLoader getCache(String key, String sessionId, int limitEcpm);

    void putCache(String key, AdLoader adLoader);
}
