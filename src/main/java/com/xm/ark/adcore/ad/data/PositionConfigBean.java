/*
 * Parses one ad position's config JSON into read-only values: the position and strategy identity,
 * the strategy flags, and the list of placements. Missing keys fall back to null strings, 0 ints
 * and false booleans, except success, which defaults to true. Placements keep their JSON order,
 * which LoaderGroupFactory relies on when it groups them into layers by priorityS.
 */
package com.xm.ark.adcore.ad.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告位配置：广告位信息、策略与分层的代码位列表
 */
public class PositionConfigBean {

    /**
     * Public and mutable, unlike the other fields; it starts as the JSON value or null.
     */
    public String errorMsg;

    /**
     * A response without a success key counts as successful.
     */
    private final boolean success;
    private final String adPosName;
    private final int adPositionType;
    private final String adPositionTypeName;
    private final String vAdPosId;
    private final String vadPosName;
    private final String cpAdPosId;
    private final String stgId;
    private final String stgName;
    private final String crowdId;
    private final String moduleId;
    private final String moduleName;
    private final String useLocalStgReason;
    private final int bidStrategyType;
    private final boolean autoStrategy;
    private final boolean enableCache;
    private final boolean localCacheConfig;
    private final boolean configFromCache;
    /**
     * Null when the JSON has no adConfig array and an empty list when the array is empty; isEmpty
     * treats both alike.
     */
    private final List<PositionConfigItem> adConfig;

    public PositionConfigBean(JSONObject json) {
        errorMsg = json.optString("errorMsg", null);
        success = json.optBoolean("success", true);
        adPosName = json.optString("adPosName", null);
        adPositionType = json.optInt("adPositionType");
        adPositionTypeName = json.optString("adPositionTypeName", null);
        vAdPosId = json.optString("vAdPosId", null);
        vadPosName = json.optString("vadPosName", null);
        cpAdPosId = json.optString("cpAdPosId", null);
        stgId = json.optString("stgId", null);
        stgName = json.optString("stgName", null);
        crowdId = json.optString("crowdId", null);
        moduleId = json.optString("moduleId", null);
        moduleName = json.optString("moduleName", null);
        useLocalStgReason = json.optString("useLocalStgReason", null);
        bidStrategyType = json.optInt("bidStrategyType");
        autoStrategy = json.optBoolean("autoStrategy");
        enableCache = json.optBoolean("enableCache");
        localCacheConfig = json.optBoolean("localCacheConfig");
        configFromCache = json.optBoolean("configFromCache");
        // optJSONArray also returns null when adConfig exists but is not an array.
        JSONArray items = json.optJSONArray("adConfig");
        if (items == null) {
            adConfig = null;
        } else {
            adConfig = new ArrayList<>();
            // Each element is read with optJSONObject, so every entry is expected to be a JSON
            // object.
            for (int i = 0; i < items.length(); i++) {
                adConfig.add(new PositionConfigItem(items.optJSONObject(i)));
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAdPosName() {
        return adPosName;
    }

    public int getAdPositionType() {
        return adPositionType;
    }

    public String getAdPositionTypeName() {
        return adPositionTypeName;
    }

    public String getVAdPosId() {
        return vAdPosId;
    }

    public String getVadPosName() {
        return vadPosName;
    }

    public String getCpAdPosId() {
        return cpAdPosId;
    }

    public String getStgId() {
        return stgId;
    }

    public String getStgName() {
        return stgName;
    }

    public String getCrowdId() {
        return crowdId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getUseLocalStgReason() {
        return useLocalStgReason;
    }

    public int getBidStrategyType() {
        return bidStrategyType;
    }

    public boolean isAutoStrategy() {
        return autoStrategy;
    }

    /**
     * True for any positive bidStrategyType, such as 1 or 2; 0, the default when the key is
     * missing, means no bidding. BiddingSwitch uses this.
     */
    public boolean isBidStrategy() {
        return bidStrategyType > 0;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public boolean isLocalCacheConfig() {
        return localCacheConfig;
    }

    public boolean isConfigFromCache() {
        return configFromCache;
    }

    /**
     * Returns the internal list itself, not a copy, and may return null.
     */
    public List<PositionConfigItem> getAdConfig() {
        return adConfig;
    }

    /**
     * True both when adConfig is null and when it is empty, meaning the position has no
     * placements.
     */
    public boolean isEmpty() {
        return adConfig == null || adConfig.isEmpty();
    }

    /**
     * 一个代码位：广告源、代码位ID、所在层的优先级、权重与价格
     */
    public static class PositionConfigItem {

        private final String sourceType;
        private final String placementId;
        /**
         * Layer key: LoaderGroupFactory puts items with the same priorityS in one group. Defaults
         * to 0.
         */
        private final int priorityS;
        private final double weightL;
        /**
         * Configured price, 0 when absent; AdLoader starts with it and replaces it with the price
         * reported when the ad loads.
         */
        private final double ecpm;

        public PositionConfigItem(JSONObject json) {
            sourceType = json.optString("sourceType", null);
            placementId = json.optString("placementId", null);
            priorityS = json.optInt("priorityS");
            // The weight defaults to 0 when absent, like ecpm.
            weightL = json.optDouble("weightL", 0);
            ecpm = json.optDouble("ecpm", 0);
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getPlacementId() {
            return placementId;
        }

        public int getPriorityS() {
            return priorityS;
        }

        public double getWeightL() {
            return weightL;
        }

        public double getEcpm() {
            return ecpm;
        }
    }
}
