/*
 * Finds a price's tier in the list that the cached global config keeps for the source key. It
 * returns price info only when some tier contains the price.
 */
package com.xm.ark.adcore.ad.loader.manager;

import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 价格策略：全局配置按广告源给出价格档位 {"min", "max"}
 */
public class PriceStrategyManager {

    /**
     * @return 该广告源没有包含此价格的档位时返回 null
     */
    public static PriceInfo findPriceInfo(String sourceTag, double price, String sourceKey) {
        GlobalConfigBean config = ConfigCache.getGlobalConfig();
        JSONArray tiers = config != null && config.priceStrategies != null ? config.priceStrategies.optJSONArray(sourceKey) : null;
        // A missing config, a missing strategies object or an unknown source key gives no tiers
        // and a null result.
        for (int i = 0; tiers != null && i < tiers.length(); i++) {
            JSONObject tier = tiers.optJSONObject(i);
            // Tiers are half-open. With [0,50) and [50,100), a price of 50 matches the second
            // tier. A tier that lacks min or max yields NaN, which fails every comparison.
            if (tier != null && price >= tier.optDouble("min") && price < tier.optDouble("max")) {
                // The first matching tier wins. The result records only the tag and the price, not
                // the tier.
                return new PriceInfo(sourceTag, price);
            }
        }
        return null;
    }

    /**
     * 一个广告源的价格信息
     */
    public static class PriceInfo {
        public final String sourceTag;
        public final double ecpm;
        public double maxEcpm;
        public double averageEcpm;
        public String maxSourceKey;

        PriceInfo(String sourceTag, double ecpm) {
            this.sourceTag = sourceTag;
            this.ecpm = ecpm;
        }

        public static PriceInfo create(String sourceTag, double maxEcpm, double averageEcpm, String maxSourceKey) {
            // ecpm is set to maxEcpm here.
            PriceInfo info = new PriceInfo(sourceTag, maxEcpm);
            info.maxEcpm = maxEcpm;
            info.averageEcpm = averageEcpm;
            info.maxSourceKey = maxSourceKey;
            return info;
        }
    }
}
