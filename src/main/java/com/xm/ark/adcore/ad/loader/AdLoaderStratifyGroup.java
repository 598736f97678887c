/*
 * An abstract tier of ad loading for one request: it keeps the request's settings and a doubly
 * linked chain of AdLoader objects, from headLoader to tailLoader, that subclasses fill and walk
 * in loadAds, startLoad and show. Chain edits go through addLoader, turnToFirst, setHeadLoader and
 * detachLoader, which keep head, tail, the links and each loader's owning group in step. Load
 * results reach the group through postLoadFailed and postLoadSuccess, which move to the UI thread,
 * drop repeat callbacks, mark the loader as processed and call the abstract handlers. Groups may
 * be nested through parentGroup; destruction and price data are pushed up that chain.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.cache.AdCacheManager;
import com.xm.ark.adcore.ad.loader.cache.CacheKeyUtils;
import com.xm.ark.adcore.ad.loader.config.AdConfigManager;
import com.xm.ark.adcore.ad.loader.config.LoaderConfigManager;
import com.xm.ark.adcore.ad.loader.manager.PriceStrategyManager;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.adcore.core.managers.BidRecordManager;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.xmiles.step_xmiles.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import unnamed.ErrorReporter;

/**
 * 分层加载的组
 */
public abstract class AdLoaderStratifyGroup {

    public String logTag;

    //缓存Key
    protected String cacheKey;

    //级别
    private final int level;

    //父组
    protected AdLoaderStratifyGroup parentGroup;

    /**
     * Source of the cache key, cached loaders, price storage and request counters used throughout
     * the group.
     */
    protected final AdWorker worker;

    /**
     * Set to true only by tryReplaceLoader, once the chain has been replaced by a loader taken
     * from a cache.
     */
    protected boolean transferred;

    /**
     * A trace of chain operations. verifyChain sends it to ErrorReporter when it finds a loop.
     */
    protected StringBuffer logBuilder;

    protected final int priority;

    /**
     * Read from LoaderConfigManager when the group is built, not from the request.
     */
    protected boolean cacheEnabled;

    protected boolean retryEnabled;

    protected boolean filterEnabled;

    protected final AdWorkerParams params;

    /**
     * Cleared by markDestroyed, so every use must check for null first.
     */
    @Nullable
    protected IAdListener2 listener;

    protected final Context context;

    protected AdRequest.Statistics statistics;

    public String sessionKey;

    /**
     * A separate list from the linked chain; ownLoaders and hasLoaded scan it.
     */
    protected List<AdLoader> loaders;

    /**
     * A null head means the chain is empty. Nodes are linked through getNextLoader and
     * getPreLoader.
     */
    protected AdLoader headLoader;

    protected AdLoader tailLoader;

    protected final String sessionId;

    protected final String workerId;

    protected final String positionType;

    protected long startTime;

    @Nullable
    protected final String sourceTag;

    protected boolean loadFinished;

    //是否销毁
    protected boolean destroyed;
    //各个来源对应的价格信息
    protected Map<String, PriceStrategyManager.PriceInfo> ecpmMap;

    protected boolean stopped;

    /**
     * When true, handleLoadFailed also reports each failed load to BidRecordManager.
     */
    protected boolean bidding;

    protected boolean adLoadStarted;

    public boolean isBidding() {
        return bidding;
    }

    /**
     * Every field is copied once from the request. The only exceptions are workerId, which is the
     * worker's own cache key and is used when a replaced loader is stored back, and cacheEnabled.
     */
    public AdLoaderStratifyGroup(AdRequest request) {
        //获取当前的请求所对应的AdWorker
        worker = request.getWorker();
        //获取当前广告位的缓存key
        cacheKey = request.getCacheKey();
        priority = request.getPriority();
        positionType = request.getPositionType();
        sessionId = request.getSessionId();
        workerId = worker.getCacheKey();
        //获取到这个请求的广告监听器
        listener = request.getListener();
        //获取到当前的参数
        params = request.getParams();
        //获取当前请求广告的上下文
        context = request.getContext();
        level = request.getLevel();
        statistics = request.getStatistics();
        //当前广告是否加载完成
        loadFinished = false;
        //生成一个会话ID
        sessionKey = worker.getLogTag() + StringDecoder.decode("");
        //创建广告工作线列表
        loaders = new ArrayList<>();
        //是否允许使用缓存广告
        cacheEnabled = LoaderConfigManager.getInstance().isCacheEnabled();
        //创建一个日志池。
        logBuilder = new StringBuffer();
        //设置重试是否被允许
        retryEnabled = request.isRetryEnabled();
        //判断是否允许过滤
        filterEnabled = request.isFilterEnabled();
        sourceTag = request.getSourceTag();
    }

    protected void addObserver(Observer observer) {

    }


    public boolean isTransferred() {
        return transferred;
    }

    public String getPositionType() {
        return positionType;
    }

    /**
     * Compares by identity against the subclass's peekLoader(false), not against the headLoader
     * field, so the answer follows whatever the subclass treats as the head.
     */
    public boolean isHeadLoader(AdLoader loader) {
        AdLoader headLoader = this.peekLoader(false);
        return headLoader != null && headLoader == loader;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Walks forward from the head, comparing by identity, and counts steps. The head is index 0,
     * and the third node is index 2. An empty chain gives -1.
     */
    protected int indexOf(AdLoader loader) {
        if (this.headLoader == null) {
            return -1;
        }
        AdLoader current = this.headLoader;
        int index = 0;
        while (current != null) {
            if (current == loader) {
                break;
            }
            current = current.getNextLoader();
            index++;
        }
        return index;
    }

    public AdLoaderStratifyGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * 获取ecpm、优先级、权重依次最高且加载成功的loader
     */
    protected AdLoader pickBestLoader(@Nullable List<AdLoader> loaders) {
        // A null list gives no loader. An empty list also gives null, because nothing is chosen.
        if (loaders == null) {
            return null;
        }
        AdLoader maxLoader = null;
        // Because maxLoader starts as null, the first eligible loader is always taken, even if its
        // ecpm is 0 or less.
        double ecpm = 0L;
        int adPriority = 0;
        double weight = 0L;
        for (AdLoader loader : loaders) {
            if (loader.isHasTransferShow()) {
                //被切走了
                continue;
            }
            if (!loader.loadSucceed) {
                //没成功
                continue;
            }
            // Example: with ecpm 5, 8, 8, priority 1, 2, 2 and weight 3, 1, 4, the second loader
            // replaces the first on ecpm, and the third wins on weight. Only strict comparisons
            // are used, so on a full tie the earlier loader in list order is kept.
            if (maxLoader == null || ecpm < loader.getEcpm()) {
                //比最大ecpm还大的
                maxLoader = loader;
                ecpm = loader.getEcpm();
                adPriority = loader.getPriorityS();
                weight = loader.getWeightL();
                continue;
            }
            if (ecpm == loader.getEcpm()) {
                //当ecpm相等时，判断优先级
                if (adPriority < loader.getPriorityS()) {
                    //比最大优先级还大
                    maxLoader = loader;
                    ecpm = loader.getEcpm();
                    adPriority = loader.getPriorityS();
                    weight = loader.getWeightL();
                    continue;
                }
                //优先级一样再判断权重
                if (adPriority == loader.getPriorityS()) {
                    if (weight < loader.getWeightL()) {
                        maxLoader = loader;
                        ecpm = loader.getEcpm();
                        adPriority = loader.getPriorityS();
                        weight = loader.getWeightL();
                    }
                }
            }
        }
        return maxLoader;
    }

    /**
     * Appends position ids from start through last, last included. If last is never reached, it
     * stops at the end of the chain. verifyChain uses it to log the chain up to the repeated node.
     */
    protected void appendLoaderIds(AdLoader start, AdLoader last) {
        AdLoader current = start;
        while (current != null) {
            this.logBuilder.append(current.getPositionId());
            this.logBuilder.append(StringDecoder.decode(""));
            if (current == last) {
                current = null;
            } else {
                current = current.getNextLoader();
            }
        }
    }

    /**
     * Both factory helpers build loaders for this group's position type and worker.
     */
    protected AdLoader obtainLoader(AdLoader preLoader, boolean isForceSlot) {
        return AdLoaderFactory.createLoader(positionType, this.worker, preLoader, isForceSlot);
    }

    protected AdLoader[] obtainLoaders(AdLoader lastSelected, boolean transfer) {
        return AdLoaderFactory.createLoaders(positionType, this.worker, lastSelected, transfer, false);
    }

    protected AdLoader fetchLoader(boolean isForceSlot) {
        return this.fetchWorkerLoader(isForceSlot, false);
    }

    /**
     * The choice among the worker's loaders is made entirely by the worker.
     */
    protected AdLoader fetchWorkerLoader(boolean isForceSlot, boolean needCache) {
        return this.worker.findBestLoader(isForceSlot, needCache);
    }

    /**
     * Tries to swap the chain for a better loader that a different worker has cached. It returns
     * true only after setHeadLoader has installed the replacement. A null worker or disabled
     * transfer returns false at once.
     */
    protected boolean tryReplaceLoader(@Nullable AdLoader loader) {
        if (this.worker != null) {
            if (!this.worker.isTransferEnabled()) {
                //不允许切量时直接返回
                return false;
            }
            // peekBestLoader only inspects; pollBestLoader below removes the loader from the
            // cache. A peek with no matching poll result ends in false.
            AdLoader betterLoader = AdCacheManager.getInstance().peekBestLoader(this.worker.getPositionKey(),
                    this.worker.getEffectivePosId(),
                    this.worker.getVAdPosId(), false);
            if (betterLoader != null) {

                // A cached loader that belongs to this same worker is never taken, and the method
                // falls through to false.
                if (betterLoader.getTargetWorker() != this.worker) {
                    //切量
                    if (loader == null) {
                        AdLoader replaceLoader = AdCacheManager.getInstance().pollBestLoader(this.worker.getPositionKey(),
                                this.worker.getEffectivePosId(),
                                this.worker.getVAdPosId());
                        if (replaceLoader != null) {
                            logBuilder.append(StringDecoder.decode(""));
                            this.setHeadLoader(replaceLoader);
                            transferred = true;
                            return true;
                        }
                    } else if (loader.getEcpm() < betterLoader.getEcpm()) {
                        //只有缓存中的ecpm比当前的大时才切量
                        AdLoader replaceLoader = AdCacheManager.getInstance().pollBestLoader(this.worker.getPositionKey(),
                                this.worker.getEffectivePosId(),
                                this.worker.getVAdPosId());
                        if (replaceLoader != null) {
                            //移除当前加载的广告位，换成缓存中的广告位
                            logBuilder.append(StringDecoder.decode(""));
                            // The displaced loader is unlinked and disconnected, stored in the
                            // worker's cache under workerId, and its statistics are copied to its
                            // own target worker before the chain is replaced.
                            this.discardLoader(loader);
                            this.recordLoader(workerId, loader);
                            if (loader.getTargetWorker() != null) {
                                loader.getTargetWorker().copyLoaderStatistics(loader.getSessionId(), loader);
                            }
                            logBuilder.append(StringDecoder.decode(""));
                            this.setHeadLoader(replaceLoader);
                            transferred = true;
                            return true;
                        }
                    }
                }
            } else {
                // When no best loader is cached, the fallback cache is tried only when there is no
                // current loader and second transfer is enabled for the effective position id.
                // That cache is keyed by the worker's cache key.
                boolean hasEnable = TransferSwitchManager.getInstance().isSecondTransferEnabled(this.worker.getEffectivePosId(), CacheKeyUtils.toCacheKey(this.worker.getEffectivePosId()));
                if (loader == null && hasEnable) {
                    betterLoader = AdCacheManager.getFallbackInstance().
                            pollLoader(this.worker.getCacheKey());
                    if (betterLoader != null) {
                        logBuilder.append(StringDecoder.decode(""));
                        this.setHeadLoader(betterLoader);
                        transferred = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 一层的加载超时（毫秒），按广告位类型配置
     */
    public long getLoadTimeout() {
        // positionType must parse as an int; otherwise Integer.parseInt throws
        // NumberFormatException.
        return AdConfigManager.getInstance().getPositionTypeConfig(Integer.parseInt(positionType)).loadTimeout;
    }

    protected AdLoader peekCacheLoaders(String cachePositionId, int priority) {
        return this.worker.getCachedLoader(cachePositionId, this.cacheKey, priority);
    }

    /**
     * Follows next links from the head; an empty chain counts 0.
     */
    public int countLoaders() {
        int count = 0;
        AdLoader loader = this.headLoader;
        while (loader != null) {
            loader = loader.getNextLoader();
            count++;
        }
        return count;
    }

    public abstract AdLoader peekLoader(boolean createMock);

    /**
     * Passes true, which lets the subclass's peekLoader create a mock loader when it chooses to.
     */
    public AdLoader peekFirstLoader() {
        return peekLoader(true);
    }

    protected boolean isEmpty() {
        return this.headLoader == null;
    }

    /**
     * Appends at the tail and logs the position id and weight. Setting currentIndex walks the
     * chain again from the head, so each add costs time in proportion to the chain's length.
     */
    public void addLoader(AdLoader newLoader) {
        this.logBuilder.append(StringDecoder.decode(""))
                .append(newLoader.getPositionId())
                .append(StringDecoder.decode("")).append(newLoader.getWeightL()).append(StringDecoder.decode(""));
        if (headLoader == null) {
            headLoader = newLoader;
        } else {
            tailLoader.setNextLoader(newLoader);
            newLoader.setPreLoader(tailLoader);
        }
        tailLoader = newLoader;
        newLoader.setParentAdLoaderStratifyGroup(this);
        // The owning group is set before indexOf, so detachLoader can later find this loader in
        // this group.
        newLoader.setCurrentIndex(indexOf(newLoader));
    }

    public void setStartTime(long loadStartTime) {
        this.startTime = loadStartTime;
    }

    public void discardLoader(AdLoader loader) {
        removeLoader(loader, true);
    }

    /**
     * The disconnect flag is passed through to AdLoader.disconnect. turnToFirst passes false
     * because it puts the same loader back at once.
     */
    public void removeLoader(AdLoader loader, boolean disconnect) {
        logBuilder.append(StringDecoder.decode(""))
                .append(loader.getPositionId())
                .append(StringDecoder.decode(""))
                .append(loader.getWeightL())
                .append(StringDecoder.decode(""));
        detachLoader(loader, disconnect);
    }

    public void recordLoader(String posId, AdLoader loader) {
        this.worker.putCacheLoader(posId, loader);
    }

    /**
     * Moves target to the front. Example: for chain A-B, turnToFirst(B) first detaches B, which
     * makes A the tail, then links B-A. A has no next, so it stays the tail.
     */
    public void turnToFirst(AdLoader target) {
        logBuilder.append(StringDecoder.decode(""))
                .append(target.getPositionId())
                .append(StringDecoder.decode(""))
                .append(target.getWeightL())
                .append(StringDecoder.decode(""));
        // A target that is already the head is only logged.
        if (target == headLoader) {
            return;
        }
        logBuilder.append(StringDecoder.decode(""));
        removeLoader(target, false);
        if (headLoader != null) {
            headLoader.setPreLoader(target);
            target.setNextLoader(headLoader);
            if (headLoader.getNextLoader() == null) {
                tailLoader = headLoader;
            }
        } else {
            target.setPreLoader(null);
            target.setNextLoader(null);
            tailLoader = target;
        }
        headLoader = target;
        target.setParentAdLoaderStratifyGroup(this);
        target.setCurrentIndex(indexOf(target));
    }

    /**
     * 把链表替换成只有这一个loader
     */
    public void setHeadLoader(AdLoader loader) {
        logBuilder.append(StringDecoder.decode(""));
        headLoader = loader;
        tailLoader = loader;
        if (loader.getParentAdLoaderStratifyGroup() == null) {
            logBuilder.append(StringDecoder.decode(""));
            // With no owning group, detachLoader only logs, and only when the loader still has
            // links. It does not disconnect it.
            discardLoader(loader);
            headLoader = loader;
            tailLoader = loader;
            loader.setParentAdLoaderStratifyGroup(this);
        }
    }

    /**
     * Walks from the head toward target. It returns false if a loader ahead has not reported yet,
     * or has succeeded and not timed out. It returns true once the walk reaches the end or a
     * loader heavier than target. Example: if head A has failed and the next loader weighs 5
     * against target's 3, the result is true without checking that loader.
     */
    protected boolean canPromote(AdLoader target) {
        AdLoader current = headLoader;
        while (current != target) {
            if (!current.mHasLoadResult) {
                //未回调的不处理
                return false;
            }
            if (current.loadSucceed) {
                //有加载成功且未超时的，不处理
                if (!current.isTimeOut) {
                    return false;
                }
            }
            current = current.getNextLoader();
            if (current == null || current.getWeightL() > target.getWeightL()) {
                //链表结束或者权重比目标大，直接返回
                return true;
            }
        }
        return true;
    }

    protected LoaderPair getStatisticsHelper() {
        return null;
    }

    /**
     * 重试
     */
    protected void retryIfNeeded() {
        if (parentGroup != null) {
            return;
        }
        if (verifyChain()) {
            loadAds();
        }
    }

    /**
     * 校验链上的loader是否都已被处理，发现环时断开
     */
    public boolean verifyChain() {
        // Returns false as soon as a loader has not yet been marked processed by handleLoadFailed
        // or handleLoadSuccess. If a loader is seen twice, the walk logs the chain, cuts the link
        // into the repeat, reports the trace and ends, still returning true. An empty chain gives
        // true.
        AdLoader loader = headLoader;
        AdLoader preLoader = null;
        Set<AdLoader> visited = new HashSet<>();
        while (loader != null) {
            if (!isParentProcessed(loader)) {
                return false;
            }
            if (visited.contains(loader)) {
                this.logBuilder.append(StringDecoder.decode(""));
                appendLoaderIds(headLoader, loader);
                this.logBuilder.append(StringDecoder.decode(""));
                if (preLoader != null) {
                    preLoader.setNextLoader(null);
                }
                ErrorReporter.report(1, logBuilder.toString());
                loader = null;
            } else {
                visited.add(loader);
                preLoader = loader;
                loader = loader.getNextLoader();
            }
        }
        return true;
    }

    /**
     * The flag is set by markParentHasProcess in the two result handlers.
     */
    protected boolean isParentProcessed(AdLoader childLoader) {
        return childLoader.isParentHasProcess();
    }

    /**
     * 广告加载的流程
     */
    protected abstract void loadAds();

    /**
     * 加载之后的广告显示
     */

    public abstract void show(Activity activity, int realPriority);

    public abstract void startLoad();

    /**
     * The count is kept per cacheKey on the worker.
     */
    protected void countUnitRequest(AdLoader loader) {
        getWorker().incrementUnitRequestNum(cacheKey);
    }

    //标记这个组被销毁了
    public void markDestroyed() {
        destroyed = true;
        listener = null;
        AdLoaderStratifyGroup parent = getParentGroup();
        if (parent != null) {
            parent.markDestroyed();
        }
    }

    //通知展示失败
    protected void notifyShowFailed(ErrorInfo errorInfo) {
        // Copied to a local first, because markDestroyed can set the field to null.
        IAdListener2 adListener = listener;
        if (adListener == null) {
            return;
        }
        adListener.onAdShowFailed(errorInfo);
    }

    public abstract boolean isAdReady();

    /**
     * 本层自己的加载器中是否有已加载、未展示的广告
     */
    public boolean hasLoaded() {
        // Because pickBestLoader skips loaders that are transferred away or not yet successful,
        // only ads that are ready and still owned by this group count.
        return pickBestLoader(ownLoaders()) != null;
    }

    /**
     * 本层加载过且仍属于本层的加载器
     */
    protected List<AdLoader> ownLoaders() {
        // Builds a new list on each call. Loaders later claimed by another group through
        // addLoader, turnToFirst or setHeadLoader are left out.
        List<AdLoader> own = new ArrayList<>();
        for (AdLoader loader : loaders) {
            if (loader.getParentAdLoaderStratifyGroup() == this) {
                own.add(loader);
            }
        }
        return own;
    }

    protected boolean isCached() {
        return getWorker() != null && getWorker().hasCache(cacheKey);
    }

    //清除链表
    public void clearLoaders(boolean destroy) {
        // With destroy set, only the head is destroyed directly before the chain reference is
        // dropped.
        if (headLoader == null) {
            return;
        }
        if (destroy) {
            headLoader.destroy();
        }
        headLoader = null;
    }

    /**
     * 根据新的策略重新计算分数
     */
    protected void refreshPrices(Map<String, Double> priceMap, AdLoaderStratifyGroup group) {
        //计算最高的分数
        double maxScore = 0L;
        //计算平均的分数
        double averageScore = 0L;
        int itemCount = 0;
        String adId = StringDecoder.decode("");
        Map<String, PriceStrategyManager.PriceInfo> newMap = null;
        PriceStrategyManager.PriceInfo finalPriceInfo = null;
        // An empty priceMap leaves newMap null, so ecpmMap becomes null and the fallback PriceInfo
        // is built from zero scores.
        if (priceMap.size() > 0) {
            newMap = new HashMap<>();
            Set<Map.Entry<String, Double>> entrySet = priceMap.entrySet();
            for (Map.Entry<String, Double> entry : entrySet) {
                Double price = entry.getValue();
                String key = entry.getKey();
                if (price < 0L) {
                    continue;
                }
                itemCount++;
                if (maxScore < price) {
                    maxScore = price;
                    adId = key;
                }
                averageScore += price;
            }
            //算出平均分数
            if (averageScore > 0) {
                averageScore = averageScore / itemCount;
            } else {
                averageScore = 0L;
            }
            priceMap.put(StringDecoder.decode(""), averageScore);
            //对每一个来源都进行处理
            for (Map.Entry<String, Double> entry : entrySet) {
                String key = entry.getKey();
                PriceStrategyManager.PriceInfo itemInfo = null;
                // With a null group, every key maps to null. Otherwise a negative price is looked
                // up at the maximum instead; in the example, c is looked up at 4 and gets
                // maxSourceKey b.
                if (group != null) {
                    double adPrice = entry.getValue();
                    //负数价格按最高分数处理
                    boolean isMaxPrice = false;
                    if (adPrice < 0L) {
                        adPrice = maxScore;
                        isMaxPrice = true;
                    }
                    itemInfo = PriceStrategyManager.findPriceInfo(this.sourceTag, adPrice, key);

                    // The first looked-up info is kept unless the key of the maximum price comes
                    // later, which then replaces it.
                    if (finalPriceInfo == null || key.equals(adId)) {
                        finalPriceInfo = itemInfo;
                    }
                    if (itemInfo == null) {
                        // A missing price rule causes a config refresh for the group's position
                        // type, and the key maps to null.
                        LoaderConfigManager.getInstance().refreshConfig(group.getPositionType());
                    } else {
                        itemInfo.maxEcpm = maxScore;
                        itemInfo.averageEcpm = averageScore;
                        if (isMaxPrice) {
                            itemInfo.maxSourceKey = adId;
                        }
                    }
                }
                newMap.put(key, itemInfo);
            }
        }
        ecpmMap = newMap;
        //没有找到价格信息时，用算出的分数创建一个
        if (finalPriceInfo == null) {
            // Used when no rule was found, or when nothing was looked up.
            finalPriceInfo = PriceStrategyManager.PriceInfo.create(this.sourceTag, maxScore, averageScore, adId);
        }

        if (getWorker() != null) {
            getWorker().putPriceInfo(cacheKey, finalPriceInfo);
        }
        //继续向上传递
        AdLoaderStratifyGroup current = group;
        while (current != null) {
            current.ecpmMap = newMap;
            current = current.getParentGroup();
            if (current instanceof BaseAdLoader) {
                ((BaseAdLoader) current).priceInfo = finalPriceInfo;
            }
        }

    }


    protected abstract void onLoaderFailed(AdLoader loader);

    protected abstract void onLoaderSucceeded(AdLoader loader);

    //是否完成加载
    public boolean isLoadFinished() {
        return loadFinished;
    }

    protected void postLoadFailed(AdLoader loader) {
        // Both posts move handling onto the UI thread, so the result handlers and the chain
        // changes they make happen there.
        ThreadUtils.runInUIThread(() -> handleLoadFailed(loader), false);
    }

    protected void postLoadSuccess(AdLoader loader) {
        ThreadUtils.runInUIThread(() -> handleLoadSuccess(loader), false);
    }

    private void handleLoadFailed(AdLoader loader) {
        // Success and failure share this one flag, so only the first result of either kind is
        // handled for each loader.
        if (loader.hasCallBackADLoadORADFailed) { //防止多次回调
            return;
        }
        // The loader is marked processed before the subclass callback, so a verifyChain run from
        // inside onLoaderFailed already counts this loader as handled.
        loader.markParentHasProcess();
        loader.hasCallBackADLoadORADFailed = true;
        onLoaderFailed(loader);
        if (bidding) {
            BidRecordManager.getInstance().notifyLoaded(false, loader.getStatisticsAdBean().getSessionId(), loader.getSourceSessionId(), loader.getStatisticsAdBean().getAdPosId(), loader.getPositionId(), loader.getPositionType(), loader.getStatisticsAdBean().getTrueEcpm(), loader.getStatisticsAdBean().getSourceId(), false, System.currentTimeMillis());
        }
    }

    private void handleLoadSuccess(AdLoader loader) {
        if (loader.hasCallBackADLoadORADFailed) { //防止多次回调
            return;
        }
        loader.markParentHasProcess();
        loader.hasCallBackADLoadORADFailed = true;
        onLoaderSucceeded(loader);
    }

    public int getPriority() {
        return priority;
    }

    public AdWorker getWorker() {
        return worker;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setParentGroup(AdLoaderStratifyGroup parentGroup) {
        //父组和子组必须都是同一个类
        if (parentGroup.getClass() != this.getClass()) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        this.parentGroup = parentGroup;
    }


    /**
     * A positive result means loader1 ranks higher by ecpm, then priority, then weight. A non-null
     * loader ranks above null, and two nulls give 0.
     */
    protected int compareLoaders(AdLoader loader1, AdLoader loader2) {
        if (loader1 != null && loader2 != null) {
            if (loader1.getEcpm() == loader2.getEcpm()) {
                if (loader1.getPriorityS() == loader2.getPriorityS()) {
                    return loader1.getWeightL() > loader2.getWeightL() ? 1 : -1;
                }
                return loader1.getPriorityS() > loader2.getPriorityS() ? 1 : -1;
            }
            return loader1.getEcpm() > loader2.getEcpm() ? 1 : -1;
        } else if (loader1 != null && loader2 == null) {
            return 1;
        } else {
            if (loader1 == null && loader2 != null) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * 是否已经停止
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * A loader owned by another group is passed on to that group. A loader with no group is only
     * logged, if it still has links. For a loader owned here, the chain is searched by identity
     * and the loader is unlinked if found. disconnect runs even when the search fails.
     */
    private void detachLoader(AdLoader loader, boolean disconnect) {
        if (loader == null) {
            return;
        }
        AdLoaderStratifyGroup parentGroup = loader.getParentAdLoaderStratifyGroup();
        if (parentGroup == this) {
            AdLoader current = this.headLoader;
            while (current != null && current != loader) {
                current = current.getNextLoader();
            }
            if (current != null) {
                // Removing the head moves head to the next node. Removing the tail moves tail back
                // and clears its predecessor's next link. A middle node is spliced out.
                if (current == headLoader) {
                    headLoader = current.getNextLoader();
                } else if (current == tailLoader) {
                    tailLoader = current.getPreLoader();
                    if (current.getPreLoader() != null) {
                        current.getPreLoader().setNextLoader(null);
                    }
                } else {
                    if (current.getPreLoader() != null) {
                        current.getPreLoader().setNextLoader(current.getNextLoader());
                    }
                    if (current.getNextLoader() != null) {
                        current.getNextLoader().setPreLoader(current.getPreLoader());
                    }
                }
                // Clearing the loader's own links lets turnToFirst relink it freely. Its owning
                // group is left as it was.
                current.setPreLoader(null);
                current.setNextLoader(null);
            }
            if (disconnect) {
                loader.disconnect();
            }
        } else if (parentGroup != null) {
            parentGroup.detachLoader(loader, disconnect);
        } else {
            /*
             * loader没有所属的组但仍连着其他loader，记录下来
             */
            if (loader.getPreLoader() != null || loader.getNextLoader() != null) {
                this.logBuilder.append(StringDecoder.decode(""));
                this.logBuilder.append(StringDecoder.decode(""));
            }
        }
    }

    /**
     * Returns true only when every loader in the chain has a result and none succeeded. A loader
     * still pending, or one success, gives false. An empty chain gives true.
     */
    public boolean allLoadFailed() {
        AdLoader loader = headLoader;
        while (loader != null) {
            if (loader.mHasLoadResult) {
                if (loader.loadSucceed) {//有一个加载成功了 就是成功了
                    return false;
                }
            } else {
                return false;
            }
            loader = loader.getNextLoader();
        }
        return true;
    }

}
