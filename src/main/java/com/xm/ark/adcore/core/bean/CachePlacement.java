/*
 * Immutable record of one cached ad's code position: placement and source ids, ecpm, priority and
 * cache time. ecpm is a boxed Double and may be null, unlike priority and cacheTime.
 */
package com.xm.ark.adcore.core.bean;

/**
 * 一个已缓存广告的代码位信息，用于按缓存价格请求
 */
public class CachePlacement {

    private final String placementId;
    private final String sourceId;
    private final Double ecpm;
    private final int priority;
    private final long cacheTime;

    public CachePlacement(String placementId, String sourceId, Double ecpm, int priority, long cacheTime) {
        this.placementId = placementId;
        this.sourceId = sourceId;
        this.ecpm = ecpm;
        this.priority = priority;
        this.cacheTime = cacheTime;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Unboxing a null result into a double throws NullPointerException.
     */
    public Double getEcpm() {
        return ecpm;
    }

    public int getPriority() {
        return priority;
    }

    public long getCacheTime() {
        return cacheTime;
    }
}
