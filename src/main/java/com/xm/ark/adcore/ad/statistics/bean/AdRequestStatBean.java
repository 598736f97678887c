/*
 * Mutable holder for one request's statistics, filled and read through its getters and setters.
 * Only isReady derives a value, and it reads the stratify start time.
 */
package com.xm.ark.adcore.ad.statistics.bean;

/**
 * Statistics of one ad request (one config session) of an AdWorker.
 */
public class AdRequestStatBean {

    /**
     * Starts non-null, so the getter returns this initial bean until it is replaced. The setter
     * can also store null.
     */
    private StatisticsAdBean statisticsAdBean = new StatisticsAdBean();

    private String positionParam;

    private long configStartTime;

    private long stratifyStartTime;

    private String stratifyBestType;

    private int autoConfigWtfCount;

    private int fillCount;

    private int unitRequestNum;

    private String unitRequestType;

    /**
     * Defaults to true, so loaders count as needing a report until this is cleared.
     */
    private boolean needReportLoader = true;

    /**
     * Starts as false and changes only through setReported.
     */
    private boolean reported;

    public StatisticsAdBean getStatisticsAdBean() {
        return statisticsAdBean;
    }

    public void setStatisticsAdBean(StatisticsAdBean statisticsAdBean) {
        this.statisticsAdBean = statisticsAdBean;
    }

    public void setPositionParam(String positionParam) {
        this.positionParam = positionParam;
    }

    public long getConfigStartTime() {
        return configStartTime;
    }

    public void setConfigStartTime(long configStartTime) {
        this.configStartTime = configStartTime;
    }

    public long getStratifyStartTime() {
        return stratifyStartTime;
    }

    public void setStratifyStartTime(long stratifyStartTime) {
        this.stratifyStartTime = stratifyStartTime;
    }

    public void setStratifyBestType(String stratifyBestType) {
        this.stratifyBestType = stratifyBestType;
    }

    public int getAutoConfigWtfCount() {
        return autoConfigWtfCount;
    }

    public void setAutoConfigWtfCount(int autoConfigWtfCount) {
        this.autoConfigWtfCount = autoConfigWtfCount;
    }

    public int getFillCount() {
        return fillCount;
    }

    public void setFillCount(int fillCount) {
        this.fillCount = fillCount;
    }

    public int getUnitRequestNum() {
        return unitRequestNum;
    }

    public void setUnitRequestNum(int unitRequestNum) {
        this.unitRequestNum = unitRequestNum;
    }

    public String getUnitRequestType() {
        return unitRequestType;
    }

    public boolean isNeedReportLoader() {
        return needReportLoader;
    }

    public void setNeedReportLoader(boolean needReportLoader) {
        this.needReportLoader = needReportLoader;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * True once a positive stratify start time is set. The default of zero, or any negative value,
     * reads as not ready.
     */
    public boolean isReady() {
        return stratifyStartTime > 0;
    }
}
