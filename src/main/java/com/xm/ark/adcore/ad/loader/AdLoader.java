/*
 * One loader per configured placement. A group calls load, which asks the subclass's loadAd to
 * request an ad from its source; the source answers with notifyLoaded or notifyLoadFailed, and
 * these forward the result to the owning AdLoaderStratifyGroup. Loaders in a layer are linked by
 * next and previous pointers that the group sets. A loader keeps its loaded state, so a cached
 * loader can be handed to another group and report success there again without a new request.
 * After destroy, load and notifyLoaded do nothing.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;
import android.os.SystemClock;

import com.xm.ark.adcore.ad.data.AdInfo;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.base.utils.SceneUtil;

/**
 * 单个代码位的加载器，分层组里链表的一个节点。广告源实现请求与展示，并通过 notify* 回报结果。
 */
public abstract class AdLoader {

    /**
     * Package-private so that BaseAdLoader.markLoaded can set it and peekLoader can read it
     * directly.
     */
    boolean loadSucceed;
    boolean mHasLoadResult;
    boolean isTimeOut;
    boolean hasCallBackADLoadORADFailed;
    ErrorInfo loadError;
    /**
     * AdLoaderFactory.createLoader also reads this to build a fresh loader for the same placement.
     */
    final PositionConfigBean.PositionConfigItem item;

    private final AdSource source;
    private final StatisticsAdBean statisticsAdBean = new StatisticsAdBean();
    private AdWorker targetWorker;
    private String sessionId;
    private String sourceSessionId;
    private String positionType;
    /**
     * Holds the configured price until a load succeeds, then the price the source reported.
     */
    private double ecpm;
    private AdInfo adInfo;
    private AdLoaderStratifyGroup parentGroup;
    private AdLoader nextLoader;
    private AdLoader preLoader;
    private int currentIndex;
    /**
     * Wall-clock time of the last successful load, whereas the timeout check uses uptime.
     */
    private long cacheTime;
    private int cacheQuoteCount;
    /**
     * True while a request is in flight; it blocks duplicate requests.
     */
    private boolean requested;
    private boolean parentHasProcess;
    private boolean hasTransferShow;
    private boolean destroyed;
    private boolean cache;
    private boolean highEcpmPoolCache;
    private boolean adCodeSharePoolCache;

    /**
     * Statistics start with the configured price, and notifyLoaded overwrites it.
     */
    protected AdLoader(AdSource source, PositionConfigBean.PositionConfigItem item) {
        this.source = source;
        this.item = item;
        this.ecpm = item.getEcpm();
        statisticsAdBean.setSourceId(source.getSourceType());
        statisticsAdBean.setPlacementId(item.getPlacementId());
        statisticsAdBean.setPriority(item.getPriorityS());
        statisticsAdBean.setAdEcpm(ecpm);
    }

    /**
     * 绑定发起加载的实例与请求会话
     */
    void attach(AdWorker worker, String sessionId, String positionType) {
        // AdLoaderFactory.create calls this right after the source builds the loader; the session
        // id and ad position id in the statistics are set only here.
        this.targetWorker = worker;
        this.sessionId = sessionId;
        this.positionType = positionType;
        statisticsAdBean.setSessionId(sessionId);
        statisticsAdBean.setAdPosId(worker.getAdPosId());
    }

    /**
     * 向广告源请求广告；已加载成功的直接向当前所属的组回报
     */
    public void load() {
        if (destroyed) {
            return;
        }
        // An already-loaded ad reports again, synchronously, to whichever group owns it now,
        // without contacting the source; with no group the call does nothing.
        if (loadSucceed) {
            hasCallBackADLoadORADFailed = false;
            if (parentGroup != null) {
                parentGroup.postLoadSuccess(this);
            }
            return;
        }
        // A request is still pending, and its notify call will deliver the result.
        if (requested) {
            return;
        }
        requested = true;
        mHasLoadResult = false;
        hasCallBackADLoadORADFailed = false;
        // Each real request gets its own source session id, whereas sessionId stays tied to the
        // group's request.
        sourceSessionId = SceneUtil.newSessionId();
        loadAd();
    }

    /**
     * 展示广告
     */
    public void show(Activity activity) {
        // The flag is set before showAd and is never cleared.
        hasTransferShow = true;
        showAd(activity);
    }

    protected abstract void loadAd();

    protected abstract void showAd(Activity activity);

    /**
     * 广告源回报加载成功及实际价格，需在主线程调用
     */
    protected void notifyLoaded(double ecpm) {
        if (destroyed) {
            return;
        }
        // From here on, the reported price is the one the group sees through getEcpm and the one
        // statistics record.
        this.ecpm = ecpm;
        requested = false;
        mHasLoadResult = true;
        loadSucceed = true;
        cacheTime = System.currentTimeMillis();
        adInfo = new AdInfo(source.getSourceType(), getPositionId(), ecpm);
        statisticsAdBean.setAdEcpm(ecpm);
        statisticsAdBean.setTrueEcpm(ecpm);
        if (parentGroup != null) {
            // Late results still reach the group and are only flagged. For example, a group start
            // at 1000 ms, now 4500 ms and a 3000 ms timeout give 3500 > 3000, so isTimeOut is
            // true.
            isTimeOut = SystemClock.uptimeMillis() - parentGroup.getStartTime() > parentGroup.getLoadTimeout();
            parentGroup.postLoadSuccess(this);
        }
    }

    /**
     * 广告源回报加载失败，需在主线程调用
     */
    protected void notifyLoadFailed(ErrorInfo errorInfo) {
        // Unlike notifyLoaded, this has no destroyed check, so a destroyed loader's failure still
        // reaches its group.
        requested = false;
        mHasLoadResult = true;
        loadSucceed = false;
        // Kept so that the last layer can pass this error's message to onAdFailed.
        loadError = errorInfo;
        if (parentGroup != null) {
            parentGroup.postLoadFailed(this);
        }
    }

    protected void notifyShowed() {
        // Show and close events go to the group's listener; after disconnect they are dropped.
        IAdListener2 listener = parentGroup != null ? parentGroup.listener : null;
        if (listener != null) {
            listener.onAdShowed();
        }
    }

    protected void notifyClosed() {
        IAdListener2 listener = parentGroup != null ? parentGroup.listener : null;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    protected void notifyShowFailed(ErrorInfo errorInfo) {
        if (parentGroup != null) {
            parentGroup.notifyShowFailed(errorInfo);
        }
    }

    public void destroy() {
        // Only sets the flag; the source's ad is not touched here.
        destroyed = true;
    }

    /**
     * 断开与所属组及前后加载器的连接
     */
    public void disconnect() {
        // The loading flags remain, so a loaded loader that has been disconnected can join another
        // group and report through load.
        parentGroup = null;
        nextLoader = null;
        preLoader = null;
    }

    public AdSource getSource() {
        return source;
    }

    public String getPositionId() {
        return item.getPlacementId();
    }

    public String getPositionType() {
        return positionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSourceSessionId() {
        return sourceSessionId;
    }

    public AdWorker getTargetWorker() {
        return targetWorker;
    }

    public StatisticsAdBean getStatisticsAdBean() {
        return statisticsAdBean;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public double getEcpm() {
        return ecpm;
    }

    public int getPriorityS() {
        return item.getPriorityS();
    }

    public double getWeightL() {
        return item.getWeightL();
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public boolean isSupportCache() {
        return true;
    }

    public boolean isSupportNativeRender() {
        return false;
    }

    public boolean isLoadSucceed() {
        return loadSucceed;
    }

    public boolean isHasTransferShow() {
        return hasTransferShow;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The count is only ever incremented; nothing here lowers it.
     */
    public void addCacheQuoteCount() {
        cacheQuoteCount++;
    }

    public int getCacheQuoteCount() {
        return cacheQuoteCount;
    }

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public boolean isHighEcpmPoolCache() {
        return highEcpmPoolCache;
    }

    public void setHighEcpmPoolCache(boolean highEcpmPoolCache) {
        this.highEcpmPoolCache = highEcpmPoolCache;
    }

    public boolean isAdCodeSharePoolCache() {
        return adCodeSharePoolCache;
    }

    public void setAdCodeSharePoolCache(boolean adCodeSharePoolCache) {
        this.adCodeSharePoolCache = adCodeSharePoolCache;
    }

    public boolean isParentHasProcess() {
        return parentHasProcess;
    }

    public void markParentHasProcess() {
        parentHasProcess = true;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public AdLoaderStratifyGroup getParentAdLoaderStratifyGroup() {
        return parentGroup;
    }

    public void setParentAdLoaderStratifyGroup(AdLoaderStratifyGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public AdLoader getNextLoader() {
        return nextLoader;
    }

    public void setNextLoader(AdLoader nextLoader) {
        this.nextLoader = nextLoader;
    }

    public AdLoader getPreLoader() {
        return preLoader;
    }

    public void setPreLoader(AdLoader preLoader) {
        this.preLoader = preLoader;
    }
}
