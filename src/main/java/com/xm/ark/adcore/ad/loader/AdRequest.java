/*
 * Per-layer request parameters, filled by LoaderGroupFactory.newRequest and read through
 * package-private fields by the group constructors. Each group gets its own AdRequest, which
 * carries the shared worker, listener, session and strategy identity plus that layer's priority
 * and level.
 */
package com.xm.ark.adcore.ad.loader;

import android.content.Context;

import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;

/**
 * 创建一个分层组所需的请求参数
 */
public class AdRequest {

    /**
     * Must be set before getCacheKey is called, because that method calls into it.
     */
    AdWorker worker;
    String adPosId;
    IAdListener2 listener;
    Context context;
    AdWorkerParams params;
    String stgId;
    int adPositionType;
    int priority;
    /**
     * Position among the non-empty layers, set directly by LoaderGroupFactory; 0 is the first
     * layer, which BaseAdLoader.startLoad treats specially.
     */
    int level;
    String sessionId;
    /**
     * No setter exists, so these stay false unless package code sets them.
     */
    boolean retryEnabled;
    boolean filterEnabled;
    /**
     * Each request is created with its own empty Statistics object.
     */
    private final Statistics statistics = new Statistics();

    public void setAdWorker(AdWorker worker) {
        this.worker = worker;
    }

    public void setAdPosId(String adPosId) {
        this.adPosId = adPosId;
    }

    public void setAdListener(IAdListener2 listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWorkerParams(AdWorkerParams params) {
        this.params = params;
    }

    public void setStgId(String stgId) {
        this.stgId = stgId;
    }

    public void setAdPositionType(int adPositionType) {
        this.adPositionType = adPositionType;
    }

    /**
     * 0 表示不分层的请求
     */
    public void setPriorityType(int priority) {
        this.priority = priority;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public AdWorker getWorker() {
        return worker;
    }

    public String getCacheKey() {
        return worker.getCacheKey();
    }

    public int getPriority() {
        return priority;
    }

    public String getPositionType() {
        // Example: type 3 becomes "3"; AdLoaderFactory passes this string to each loader as its
        // position type.
        return String.valueOf(adPositionType);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        // Returns the same value as getSessionId.
        return sessionId;
    }

    public IAdListener2 getListener() {
        return listener;
    }

    public AdWorkerParams getParams() {
        return params;
    }

    public Context getContext() {
        return context;
    }

    public int getLevel() {
        return level;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * 价格策略的标识：广告位的策略ID
     */
    public String getSourceTag() {
        return stgId;
    }

    /**
     * 请求的统计信息
     */
    public static class Statistics {
    }
}
