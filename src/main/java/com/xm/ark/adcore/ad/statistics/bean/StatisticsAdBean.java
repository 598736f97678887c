/*
 * Mutable record of one ad load for reporting. A factory fills the config fields through
 * StatisticsUtils, and later steps set the request timing, placement, cache and bid figures
 * through setters. Apart from getAdRequestTake and setBidRange, each member just stores or returns
 * one field.
 */
package com.xm.ark.adcore.ad.statistics.bean;

import com.xm.ark.adcore.ad.data.PositionConfigBean;

import org.json.JSONObject;

import unnamed.StatisticsUtils;

/**
 * Statistics of one ad load (config, placement, cache and bidding figures) reported for an AdWorker.
 */
public class StatisticsAdBean {

    /**
     * sessionId and mSessionId are separate fields, each with its own setter.
     */
    private String sessionId;

    private String mSessionId;

    /**
     * Holds an int hash code. Equal values do not prove the same worker object.
     */
    private int targetAdWorkerHashCode;

    private String adPosId;

    private String adPosName;

    private int adPositionType;

    private String adPositionTypeName;

    private String adModule;

    private String adModuleName;

    private String stgType;

    private String loadMode;

    private int preloadType;

    /**
     * The setter keeps the caller's JSONObject by reference, so later changes to that object show
     * here.
     */
    private JSONObject eventDataJsonObject;

    private int configResultCode;

    private String configResultMessage;

    private boolean useLocalStg;

    private String fetchLocalStgReason;

    /**
     * Both request times start at 0, and getAdRequestTake subtracts them.
     */
    private long startRequestTime;

    private long finishRequestTime;

    private long stratifyBestWaiting;

    private String sourceId;

    private String placementId;

    private String placementRequestId;

    private String csjRequestId;

    private int priority;

    /**
     * adEcpm, adEcpmReveal and trueEcpm are three separate doubles; none is derived from another.
     */
    private double adEcpm;

    private double adEcpmReveal;

    private double trueEcpm;

    private boolean openShare;

    private boolean hasAutoConfig;

    private int autoConfigWtfCount;

    private int fillCount;

    private int unitRequestNum;

    private String unitRequestType;

    /**
     * The current* and cache* fields are parallel sets, each written by its own setters.
     */
    private String currentSourceId;

    private String currentPlacementId;

    private double currentPlacementEcpm;

    private int currentPlacementPriority;

    private String cacheSourceId;

    private String cachePlacementId;

    /**
     * Boxed, so it stays null until set, which is different from 0.0.
     */
    private Double cachePlacementEcpm;

    private int cachePlacementPriority;

    /**
     * Also boxed, and null until set.
     */
    private Double cachePrice;

    private long cacheTake;

    /**
     * These two are primitive, so unlike cachePlacementEcpm they read 0.0 when never set.
     */
    private double adPoolCachePlacementEcpm;

    private double winAdPoolCachePlacementEcpm;

    private String bidSourceId;

    private double bidPrice;

    private int bidLevel;

    /**
     * Written only together, through setBidRange.
     */
    private double bidPriceLow;

    private double bidPriceHigh;

    private String autoStrategyVersion;

    private int autoStrategyType;

    public static StatisticsAdBean makeCommonStatisticsAdBean(PositionConfigBean config) {
        // The new bean is filled from the config by StatisticsUtils.fillConfigInfo; all other
        // fields keep their defaults.
        StatisticsAdBean bean = new StatisticsAdBean();
        StatisticsUtils.fillConfigInfo(bean, config);
        return bean;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setTargetAdWorkerHashCode(int targetAdWorkerHashCode) {
        this.targetAdWorkerHashCode = targetAdWorkerHashCode;
    }

    public String getAdPosId() {
        return adPosId;
    }

    public void setAdPosId(String adPosId) {
        this.adPosId = adPosId;
    }

    public void setAdPosName(String adPosName) {
        this.adPosName = adPosName;
    }

    public void setAdPositionType(int adPositionType) {
        this.adPositionType = adPositionType;
    }

    public void setAdPositionTypeName(String adPositionTypeName) {
        this.adPositionTypeName = adPositionTypeName;
    }

    public void setAdModule(String adModule) {
        this.adModule = adModule;
    }

    public void setAdModuleName(String adModuleName) {
        this.adModuleName = adModuleName;
    }

    public void setStgType(String stgType) {
        this.stgType = stgType;
    }

    public void setLoadMode(String loadMode) {
        this.loadMode = loadMode;
    }

    public void setPreloadType(int preloadType) {
        this.preloadType = preloadType;
    }

    public void setEventDataJsonObject(JSONObject eventDataJsonObject) {
        this.eventDataJsonObject = eventDataJsonObject;
    }

    public void setConfigResultCode(int configResultCode) {
        this.configResultCode = configResultCode;
    }

    public void setConfigResultMessage(String configResultMessage) {
        this.configResultMessage = configResultMessage;
    }

    public boolean isUseLocalStg() {
        return useLocalStg;
    }

    public void setUseLocalStg(boolean useLocalStg) {
        this.useLocalStg = useLocalStg;
    }

    public String getFetchLocalStgReason() {
        return fetchLocalStgReason;
    }

    public void setFetchLocalStgReason(String fetchLocalStgReason) {
        this.fetchLocalStgReason = fetchLocalStgReason;
    }

    public long getStartRequestTime() {
        return startRequestTime;
    }

    public void setStartRequestTime(long startRequestTime) {
        this.startRequestTime = startRequestTime;
    }

    public void setFinishRequestTime(long finishRequestTime) {
        this.finishRequestTime = finishRequestTime;
    }

    public long getAdRequestTake() {
        // For example, start 1000 and finish 1350 give 350. If the finish time is never set, the
        // result is minus the start time, which is negative.
        return finishRequestTime - startRequestTime;
    }

    public void setStratifyBestWaiting(long stratifyBestWaiting) {
        this.stratifyBestWaiting = stratifyBestWaiting;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementRequestId() {
        return placementRequestId;
    }

    public void setPlacementRequestId(String placementRequestId) {
        this.placementRequestId = placementRequestId;
    }

    public String getCsjRequestId() {
        return csjRequestId;
    }

    public void setCsjRequestId(String csjRequestId) {
        this.csjRequestId = csjRequestId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double getAdEcpm() {
        return adEcpm;
    }

    public void setAdEcpm(double adEcpm) {
        this.adEcpm = adEcpm;
    }

    public double getAdEcpmReveal() {
        return adEcpmReveal;
    }

    public void setAdEcpmReveal(double adEcpmReveal) {
        this.adEcpmReveal = adEcpmReveal;
    }

    public double getTrueEcpm() {
        return trueEcpm;
    }

    public void setTrueEcpm(double trueEcpm) {
        this.trueEcpm = trueEcpm;
    }

    public boolean isOpenShare() {
        return openShare;
    }

    public void setOpenShare(boolean openShare) {
        this.openShare = openShare;
    }

    public boolean getHasAutoConfig() {
        return hasAutoConfig;
    }

    public void setHasAutoConfig(boolean hasAutoConfig) {
        this.hasAutoConfig = hasAutoConfig;
    }

    public void setAutoConfigWtfCount(int autoConfigWtfCount) {
        this.autoConfigWtfCount = autoConfigWtfCount;
    }

    public void setFillCount(int fillCount) {
        this.fillCount = fillCount;
    }

    public void setUnitRequestNum(int unitRequestNum) {
        this.unitRequestNum = unitRequestNum;
    }

    public void setUnitRequestType(String unitRequestType) {
        this.unitRequestType = unitRequestType;
    }

    public void setCurrentSourceId(String currentSourceId) {
        this.currentSourceId = currentSourceId;
    }

    public void setCurrentPlacementId(String currentPlacementId) {
        this.currentPlacementId = currentPlacementId;
    }

    public void setCurrentPlacementEcpm(double currentPlacementEcpm) {
        this.currentPlacementEcpm = currentPlacementEcpm;
    }

    public void setCurrentPlacementPriority(int currentPlacementPriority) {
        this.currentPlacementPriority = currentPlacementPriority;
    }

    public void setCacheSourceId(String cacheSourceId) {
        this.cacheSourceId = cacheSourceId;
    }

    public void setCachePlacementId(String cachePlacementId) {
        this.cachePlacementId = cachePlacementId;
    }

    public void setCachePlacementEcpm(Double cachePlacementEcpm) {
        this.cachePlacementEcpm = cachePlacementEcpm;
    }

    public void setCachePlacementPriority(int cachePlacementPriority) {
        this.cachePlacementPriority = cachePlacementPriority;
    }

    public void setCachePrice(Double cachePrice) {
        this.cachePrice = cachePrice;
    }

    public void setCacheTake(long cacheTake) {
        this.cacheTake = cacheTake;
    }

    public void setAdPoolCachePlacementEcpm(double adPoolCachePlacementEcpm) {
        this.adPoolCachePlacementEcpm = adPoolCachePlacementEcpm;
    }

    public void setWinAdPoolCachePlacementEcpm(double winAdPoolCachePlacementEcpm) {
        this.winAdPoolCachePlacementEcpm = winAdPoolCachePlacementEcpm;
    }

    public void setBidSourceId(String bidSourceId) {
        this.bidSourceId = bidSourceId;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setBidLevel(int bidLevel) {
        this.bidLevel = bidLevel;
    }

    public void setAutoStrategyVersion(String autoStrategyVersion) {
        this.autoStrategyVersion = autoStrategyVersion;
    }

    public void setAutoStrategyType(int autoStrategyType) {
        this.autoStrategyType = autoStrategyType;
    }

    public void setBidRange(double bidPriceLow, double bidPriceHigh) {
        // Both bounds are set in one call, so they always come from the same range.
        this.bidPriceLow = bidPriceLow;
        this.bidPriceHigh = bidPriceHigh;
    }
}
