/*
 * Holds BidResult, a mutable carrier for one bid's source, price, strategy version and range.
 */
package com.xm.ark.adcore.ad.loader.manager;

import com.xm.ark.adcore.ad.data.BidConfig;

/**
 * 竞价
 */
public class BidManager {

    /**
     * 一次竞价的结果
     */
    public static class BidResult {
        public String bidSourceId;
        public double bidPrice;
        public String autoStrategyVersion;
        public BidConfig.BidRange bidRange;
    }
}
