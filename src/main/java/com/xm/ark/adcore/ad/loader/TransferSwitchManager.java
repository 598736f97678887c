/*
 * Answers the second-transfer switch from the cached global config, with no state of its own.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;

/**
 * 二次切量的开关，由全局配置给出
 */
public class TransferSwitchManager {

    private static final TransferSwitchManager INSTANCE = new TransferSwitchManager();

    public static TransferSwitchManager getInstance() {
        return INSTANCE;
    }

    public boolean isSecondTransferEnabled(String adPosId, String cacheKey) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        // Returns false until a global config is cached. After that, the switch is on when either
        // the position id or the cache key is in secondTransferPositionList.
        return config != null && (config.secondTransferPositionList.contains(adPosId)
                || config.secondTransferPositionList.contains(cacheKey));
    }
}
