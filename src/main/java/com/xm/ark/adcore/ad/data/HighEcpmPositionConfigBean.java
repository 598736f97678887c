/*
 * Config for a high-price ad position: everything PositionConfigBean parses, plus an optional bid
 * floor.
 */
package com.xm.ark.adcore.ad.data;

import org.json.JSONObject;

/**
 * 高价广告位配置
 */
public class HighEcpmPositionConfigBean {

    /**
     * 一个高价广告位的配置，带竞价底价
     */
    public static class HighEcpmPositionConfigItem extends PositionConfigBean {

        public Double bidLimitEcpm;

        public HighEcpmPositionConfigItem(JSONObject json) {
            super(json);
            // Null when the key is absent; a present but non-numeric value gives NaN.
            bidLimitEcpm = json.has("bidLimitEcpm") ? json.optDouble("bidLimitEcpm") : null;
        }
    }
}
