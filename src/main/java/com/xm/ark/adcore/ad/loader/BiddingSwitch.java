/*
 * Stateless singleton that decides whether the bidding pool is on for a position; the answer
 * depends only on the config, and a null config means off.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.data.PositionConfigBean;

/**
 * 竞价池的开关
 */
public class BiddingSwitch {

    private static final BiddingSwitch INSTANCE = new BiddingSwitch();

    public static BiddingSwitch getInstance() {
        return INSTANCE;
    }

    /**
     * 广告位配置了竞价策略时开启
     */
    public boolean isEnabled(String adPosId, PositionConfigBean config) {
        return config != null && config.isBidStrategy();
    }
}
