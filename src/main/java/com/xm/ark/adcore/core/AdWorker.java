/*
 * Drives the whole load-and-show cycle for one ad position and keeps per-session statistics for
 * it. Each public entry method (resetLoad, loadPushCache, setPreloadLoader, setCachePrice,
 * setHighEcpmConfig, setLoadResult and the restart variants) clears stateFlags, sets its mode bits
 * and calls startLoad. startLoad either serves a loader taken from the cache pools or dispatches a
 * position-config request. The request's LoadCallback builds an AdLoaderStratifyGroup, starts it
 * and arms a timeout on the main handler. The AdListenerWrapper installed by setAdListener reacts
 * to the outcome: it clears the loading state and returns unshown ads to a pool if the worker was
 * destroyed meanwhile. Counters gathered in statisticsByKey are reported once per session by
 * reportLoadResult, which then saves to the pool that the mode flags select.
 */
package com.xm.ark.adcore.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ToastUtils;
import com.xm.ark.adcore.ad.controller.AdDispatcher;
import com.xm.ark.adcore.ad.controller.AdRequestBuilder;
import com.xm.ark.adcore.ad.data.AdInfo;
import com.xm.ark.adcore.ad.data.BidConfig;
import com.xm.ark.adcore.ad.data.HighEcpmPositionConfigBean;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.AdListenerWrapper;
import com.xm.ark.adcore.ad.listener.ConfigCallback;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdLoaderStratifyGroup;
import com.xm.ark.adcore.ad.loader.AdRequest;
import com.xm.ark.adcore.ad.loader.BiddingSwitch;
import com.xm.ark.adcore.ad.loader.LoaderGroupFactory;
import com.xm.ark.adcore.ad.loader.LoaderPreferences;
import com.xm.ark.adcore.ad.loader.NoopAdLoader;
import com.xm.ark.adcore.ad.loader.WrapperAdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdCacheManager;
import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.ad.loader.cache.ICacheOperate;
import com.xm.ark.adcore.ad.loader.config.AdConfigManager;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.loader.manager.BidManager;
import com.xm.ark.adcore.ad.loader.manager.PriceStrategyManager;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.ad.statistics.bean.AdRequestStatBean;
import com.xm.ark.adcore.ad.statistics.bean.AdSessionStatBean;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;
import com.xm.ark.adcore.core.bean.CachePlacement;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.adcore.core.bean.LoadResult;
import com.xm.ark.adcore.core.managers.BidRecordManager;
import com.xm.ark.base.common.ad.SceneAdPath;
import com.xm.ark.base.common.ad.SceneAdRequest;
import com.xm.ark.base.utils.thread.CommonCachedExecutors;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.xm.ark.statistics.StatisticsManager;
import com.xmiles.step_xmiles.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdLoaderComparator;
import unnamed.StatisticsUtils;

public class AdWorker {
    @Deprecated
    public static final String TAG = StringDecoder.decode("");

    /**
     * Posts onLoadTimeout on the main looper. cancelLoad and onPositionConfig clear it with
     * removeCallbacksAndMessages(null), which drops every pending callback, so anything else
     * posted here would be lost too.
     */
    private final Handler mainHandler;

    // 状态标识 用于防止重复加载
    private final AtomicBoolean loading;
    /**
     * Resolved once in the constructor. When the request carries a product ID, adPosId is looked
     * up from it and adProductId keeps the product ID; otherwise the request value is the position
     * ID itself and adProductId stays null.
     */
    private final String adPosId;
    private final String adProductId;

    /**
     * Chooses the pool slot for saveCache, putLoader and getCacheOperate. It is assigned in
     * startLoad, onPositionConfig and findCachedLoader before any of those uses.
     */
    protected String cacheKey;
    private AdListenerWrapper adListener;
    /**
     * Set only by destroyAd. startLoad, showLoader and both LoadCallback methods return early once
     * it is true, and onAdLoaded uses it to return an unshown ad to a cache pool.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();
    private Context context;
    private AdWorkerParams workerParams;
    private SceneAdRequest request;
    private StringBuilder logBuilder;
    /**
     * Head of the current loader chain. createLoader, startCachedLoad and startLoaderWithConfig
     * replace it, and readers take a local copy before using it.
     */
    private AdLoaderStratifyGroup loaderGroup;
    /**
     * Placement supplied by setCachePrice. getCachePrice reads it, and so does reportLoadResult in
     * cache-load mode, field by field.
     */
    private CachePlacement cachedPlacement;
    private LoadResult loadResult;
    /**
     * Filled from the PositionConfigBean in startLoad and onPositionConfig. When non-empty,
     * getEffectivePosId prefers it over adPosId.
     */
    private String vAdPosId;
    private int adPositionType;
    private String adPositionTypeName;
    private String logTag;
    /**
     * 加载回调
     */
    private List<IAdListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Built lazily by getCacheOperate and then reused unchanged.
     */
    private ICacheOperate cacheOperate;

    /**
     * Loader handed over by setPreloadLoader; startLoad and onPositionConfig run it through
     * startLoaderWithConfig.
     */
    private AdLoader pendingLoader;
    private HighEcpmPositionConfigBean.HighEcpmPositionConfigItem highEcpmConfig;

    /**
     * Both times come from setHighEcpmConfig. loadStartTime becomes the session's config start
     * time in dispatchConfigResult, and requestFinishTime is written as the finish time on
     * high-ECPM statistics beans.
     */
    private long loadStartTime;
    private long requestFinishTime;
    /**
     * Set by startCachedLoad, both on this worker and on the worker that originally produced the
     * cached loader.
     */
    private boolean loadTriggered;
    /**
     * 记录位置配置开始拉取时间
     */
    private long startLoadTime;

    private final AdTrackSession reporter;

    /**
     * 加载方式状态位
     */
    private int stateFlags = 0;

    /**
     * Each constant is a distinct single bit, so modes combine with OR. Example: reloadAd sets
     * 0x100 | 0x02 = 0x102, which getLoadModeBinary reports as "100000010".
     */
    private static final int FLAG_AUTO = 0x01;
    private static final int FLAG_PUSH_CACHE = 0x02;
    private static final int FLAG_REQUEST = 0x04;
    private static final int FLAG_PRELOAD = 0x08;
    private static final int FLAG_REFRESH = 0x20;
    private static final int FLAG_SECONDARY_LOAD = 0x10;
    private static final int FLAG_HIGH_ECPM = 0x40;
    private static final int FLAG_PUSH_CACHE_LOAD = 0x80;
    private static final int FLAG_LOCAL_STRATEGY = 0x100;
    private static final int FLAG_SECONDARY_STRATEGY = 0x200;
    private static final int FLAG_BIDDING_LOAD = 0x400;
    /**
     * Set by cancelLoad and cleared in onPositionConfig just before a group starts. onLoadTimeout
     * registers the worker with WorkerRegistry only while it is false.
     */
    private boolean cancelled;
    /**
     * Set by the wrapper's onAdClosed and cleared when createLoader replaces the group. While it
     * is true, the debug toast about discarding an unshown ad is suppressed.
     */
    private boolean adClosed;
    /**
     * Reset in the constructor and set by the wrapper's onAdFailed when the failure message equals
     * a fixed StringDecoder string.
     */
    private volatile boolean failureMatched;

    /**
     * Keyed by sessionId. Each load generates a new session, so every session keeps its own
     * counters and report flag.
     */
    private final Map<String, AdRequestStatBean> statisticsByKey = new ConcurrentHashMap<>();

    private final Map<String, PriceStrategyManager.PriceInfo> priceInfoByKey = new HashMap<>();

    public AdWorker(Context context, @NonNull SceneAdRequest request) {
        this(context, request, null, null);
    }

    public AdWorker(Context context, @NonNull SceneAdRequest request, AdWorkerParams workerParams) {
        this(context, request, workerParams, null);
    }

    /**
     * setAdListener runs before request is stored, and it always installs a fresh wrapper even
     * when adListener is null. The adListener null checks elsewhere therefore pass after
     * construction.
     */
    public AdWorker(Context context, @NonNull SceneAdRequest request, AdWorkerParams workerParams, IAdListener adListener) {
        this.context = context;

        mainHandler = new Handler(Looper.getMainLooper());
        // 传入的是产品ID时，换算为对应的广告位ID
        if (AdConfigManager.getInstance().isProductId(request.getAdProductId())) {
            this.adProductId = request.getAdProductId();
            this.adPosId = AdConfigManager.getInstance().getAdPosId(this.adProductId);
        } else {
            this.adProductId = null;
            this.adPosId = request.getAdProductId();
        }
        this.workerParams = workerParams;
        setAdListener(adListener);
        this.request = request;
        logTag = StringDecoder.decode("") + adPosId;
        loading = new AtomicBoolean(false);
        reporter = new AdTrackSession(adPosId);
        failureMatched = false;
    }

    public IAdListener2 getAdListener() {
        return adListener;
    }

    /**
     * Goes through getCacheOperate, so the target pool is fixed by whichever mode and cacheKey
     * were current on its first call.
     */
    public void putCacheLoader(String key, AdLoader adLoader) {
        getCacheOperate().putCache(key, adLoader);
    }

    /**
     * 把加载器的统计信息同步到当前请求的统计数据
     */
    public void copyLoaderStatistics(String sessionId, AdLoader adLoader) {
        AdRequestStatBean statisticBean = getOrCreateStatistics(sessionId);
        StatisticsAdBean loaderBean = adLoader.getStatisticsAdBean();
        StatisticsAdBean sb = statisticBean.getStatisticsAdBean();
        if (sb != null) {
            sb.setCsjRequestId(loaderBean.getCsjRequestId());
            sb.setPlacementRequestId(loaderBean.getPlacementRequestId());
            sb.setSourceId(loaderBean.getSourceId());
            sb.setPlacementId(loaderBean.getPlacementId());
            sb.setAdEcpm(loaderBean.getAdEcpm());
            sb.setAdEcpmReveal(loaderBean.getTrueEcpm());
            sb.setOpenShare(loaderBean.isOpenShare());
        }
    }

    public String getUnitRequestType(String sessionId) {
        return getOrCreateStatistics(sessionId).getUnitRequestType();
    }

    public AdInfo getAdInfo() {
        AdLoader adLoader = getCurrentAdLoader();
        if (adLoader != null) {
            return adLoader.getAdInfo();
        }
        return null;
    }

    /**
     * 加载结果是否已上报
     */
    public boolean isLoadReported(String sessionId) {
        // Asking creates an empty entry for an unknown session, so a new session answers false.
        return getOrCreateStatistics(sessionId).isReported();
    }

    public boolean supportsNativeRender() {
        return getCurrentAdLoader() != null && getCurrentAdLoader().isSupportNativeRender();
    }

    public boolean isStatisticsReady(String sessionId) {
        return getOrCreateStatistics(sessionId).isReady();
    }

    /**
     * 按 sessionId 获取请求统计数据，不存在时创建
     */
    AdRequestStatBean getOrCreateStatistics(String sessionId) {
        AdRequestStatBean statisticBean;
        if (statisticsByKey.containsKey(sessionId)) {
            statisticBean = statisticsByKey.get(sessionId);
        } else {
            statisticBean = new AdRequestStatBean();
            statisticBean.setPositionParam(AdConfigManager.getInstance().getPositionParam(adPosId));
            statisticsByKey.put(sessionId, statisticBean);
        }
        return statisticBean;
    }

    @Keep
    public boolean isReady() {
        // No group yet means not ready. Otherwise the head group decides through isAdReady.
        AdLoaderStratifyGroup group = loaderGroup;
        if (group != null) {
            return group.isAdReady();
        }
        return false;
    }

    /**
     * A WrapperAdLoader is unwrapped to its inner group first, then parent links are counted.
     * Example: a group with a parent and a grandparent gives 3; a null group gives 0.
     * onPositionConfig multiplies the load timeout by this length.
     */
    public int getLoaderChainLength() {
        AdLoaderStratifyGroup group = loaderGroup;
        if (group instanceof WrapperAdLoader) {
            group = ((WrapperAdLoader) group).getInnerGroup();
        }
        int length = 0;
        while (group != null) {
            group = group.getParentGroup();
            length++;
        }
        return length;
    }

    /**
     * 主线程销毁
     */
    public void destroyOnUi() {
        ThreadUtils.runInUIThread(this::destroyAd, false);
    }

    private void dispatchConfigResultOnUi() {
        ThreadUtils.runInUIThread(this::dispatchConfigResult);
    }

    /**
     * 使用预加载的加载器启动加载
     *
     * @param config       配置
     * @param preloadLoader 加载器
     */
    private void startLoaderWithConfig(PositionConfigBean config, AdLoader preloadLoader) {
        AdRequest adRequest = new AdRequest();
        adRequest.setAdWorker(this);
        adRequest.setAdPosId(adPosId);
        adRequest.setAdListener(adListener);
        adRequest.setContext(context);
        adRequest.setWorkerParams(workerParams);
        adRequest.setStgId(config.getStgId());
        adRequest.setAdPositionType(config.getAdPositionType());
        adRequest.setPriorityType(preloadLoader.getPriorityS() == 0 ? 0 : 1);
        adRequest.setSessionId(preloadLoader.getSessionId());

        loaderGroup = NoopAdLoader.create(
                adRequest,
                preloadLoader
        );
        appendLog(StringDecoder.decode("") + preloadLoader.getSource().getSourceType());
        appendLog(StringDecoder.decode("") + preloadLoader.getPriorityS());
        appendLog(StringDecoder.decode("") + preloadLoader.getWeightL());
        appendLog(StringDecoder.decode(""));
        appendLog(StringDecoder.decode("") + preloadLoader.getPositionId());
        loaderGroup.startLoad();
    }

    /**
     * 加载超时后结束加载状态，未取消时登记当前实例
     */
    private void onLoadTimeout() {
        loading.compareAndSet(true, false);
        if (!cancelled) {
            WorkerRegistry.getInstance().register(this);
        }
    }

    /**
     * 取消超时回调并结束加载状态
     */
    private void cancelLoad() {
        mainHandler.removeCallbacksAndMessages(null);
        loading.compareAndSet(true, false);
        cancelled = true;
    }

    /**
     * Returns without touching loaderGroup when the config has no ad config and is not a bid
     * strategy, so loaderGroup keeps its previous value, which may be null. onPositionConfig
     * checks loaderGroup for null right after this call.
     */
    private void createLoader(String sessionId, PositionConfigBean config) {
        if (config.getAdConfig() == null) {
            if (!config.isBidStrategy()) {
                return;
            }
        }
        // The previous group is marked destroyed before being replaced. In debug, a toast warns
        // when its head ad was loaded but never shown or closed.
        if (loaderGroup != null) {
            if (AdSceneConfig.isDebug()) {
                AdLoader loader = getCurrentAdLoader();
                if (loader != null && !loader.isHasTransferShow() && !adClosed) {
                    ToastUtils.showShort(StringDecoder.decode(""));
                }
            }
            adClosed = false;
            loaderGroup.markDestroyed();
        }

        // Time since startLoad set startLoadTime. Example: started at 1000 and now 1250 gives 250
        // ms. The high-ECPM and bidding paths return before startLoad sets it, so they see
        // whatever value it last held.
        long dur = SystemClock.uptimeMillis() - startLoadTime;

        LoaderGroupFactory.GroupParams groupParams = new LoaderGroupFactory.GroupParams();
        groupParams.sessionId = sessionId;
        groupParams.productId = adProductId;
        // Any one of these five modes makes the factory build a bidding group.
        groupParams.bidding = isPushCache() || isCacheLoad() || isRefresh() || isHighEcpm() || isBiddingLoad();
        groupParams.context = context;
        groupParams.worker = this;
        groupParams.config = config;
        groupParams.request = request;
        groupParams.startTime = dur;
        loaderGroup = LoaderGroupFactory.createGroup(groupParams);
    }

    /**
     * 启动一个来自各种缓存的加载器
     *
     * @param config          配置信息
     * @param adLoader        缓存加载器
     * @param sessionCacheKey sessionId
     */
    private void startCachedLoad(PositionConfigBean config, AdLoader adLoader, String sessionCacheKey) {
        AdRequest adRequest = new AdRequest();
        adRequest.setAdWorker(this);
        adRequest.setAdPosId(adPosId);
        adRequest.setAdListener(adListener);
        adRequest.setContext(context);
        adRequest.setWorkerParams(workerParams);
        adRequest.setStgId(config.getStgId());
        adRequest.setAdPositionType(config.getAdPositionType());
        adRequest.setSessionId(sessionCacheKey);
        adRequest.setPriorityType(adLoader.getPriorityS() == 0 ? 0 : 1);

        AdWorker targetWorker = adLoader.getTargetWorker();
        if (targetWorker != null) {
            targetWorker.loadTriggered = true;
            if (targetWorker.isCacheLoad() || targetWorker.isHighEcpm()) {
                // 高价缓存时，把当前配置信息写入缓存加载器的统计数据
                if (targetWorker.isHighEcpm()) {
                    adLoader.getStatisticsAdBean().setAdModule(config.getModuleId());
                    adLoader.getStatisticsAdBean().setAdModuleName(config.getModuleName());
                    adLoader.getStatisticsAdBean().setAdPosName(config.getAdPosName());
                    adLoader.getStatisticsAdBean().setAdPositionType(config.getAdPositionType());
                    adLoader.getStatisticsAdBean().setAdPositionTypeName(config.getAdPositionTypeName());
                }
            } else {
                if (config.isLocalCacheConfig()) {
                    adLoader.getStatisticsAdBean().setStgType(StringDecoder.decode(""));
                } else {
                    adLoader.getStatisticsAdBean().setStgType(StringDecoder.decode(""));
                }
            }
        }
        loaderGroup = NoopAdLoader.create(adRequest, adLoader);
        loadTriggered = true;
        appendLog(StringDecoder.decode("") + adLoader.getSource().getSourceType());
        appendLog(StringDecoder.decode("") + adLoader.getPriorityS());
        appendLog(StringDecoder.decode("") + adLoader.getWeightL());
        appendLog(StringDecoder.decode(""));
        appendLog(StringDecoder.decode("") + adLoader.getPositionId());
        // The fill is recorded before startLoad so that callbacks fired during start see it.
        reporter.markFilled();
        loaderGroup.startLoad();
    }

    /**
     * Walks the chain from the head group and notes whether any group holds two or more loaders
     * (canAdd), stopping once both kinds have been seen. The label chosen depends only on canAdd
     * and on whether the head group is a WrapperAdLoader. Example: groups with 1 and 3 loaders
     * give canAdd true.
     */
    private void markStratifyBestType(String sessionId) {
        boolean canAddCache = false;
        boolean canAdd = false;
        boolean cacheLoad = loaderGroup instanceof WrapperAdLoader;
        AdLoaderStratifyGroup group = loaderGroup;
        while (group != null) {
            if (group.countLoaders() < 2) {
                if (!canAddCache) {
                    canAddCache = true;
                }
            } else {
                if (!canAdd) {
                    canAdd = true;
                }
            }
            if (canAddCache && canAdd) {
                break;
            }
            group = group.getParentGroup();
        }
        String stratifyBestType;
        if (canAdd) {
            if (cacheLoad) {
                stratifyBestType = StringDecoder.decode("");
            } else {
                stratifyBestType = StringDecoder.decode("");
            }
        } else {
            if (cacheLoad) {
                stratifyBestType = StringDecoder.decode("");
            } else {
                stratifyBestType = StringDecoder.decode("");
            }
        }
        getOrCreateStatistics(sessionId).setStratifyBestType(stratifyBestType);
    }

    /**
     * Runs in FLAG_REQUEST mode. reportLoadResult reads this placement's fields when a loader is
     * present, so a non-null placement is expected here.
     */
    public void setCachePrice(CachePlacement placement) {
        resetState();
        addFlag(FLAG_REQUEST);
        this.cachedPlacement = placement;
        startLoad();
    }

    /**
     * Null when no cache placement is set. The value feeds the request builder and the stratify
     * statistics.
     */
    public Double getCachePrice() {
        CachePlacement placement = cachedPlacement;
        if (placement == null) {
            return null;
        }
        return placement.getEcpm();
    }

    public Double getBidLimitEcpm() {
        HighEcpmPositionConfigBean.HighEcpmPositionConfigItem config = highEcpmConfig;
        if (config == null) {
            return null;
        }
        return config.bidLimitEcpm;
    }

    public void setPreloadLoader(AdLoader adLoader) {
        resetState();
        addFlag(FLAG_PRELOAD);
        pendingLoader = adLoader;
        startLoad();
    }

    /**
     * Tells startLoad to skip the network config request: dispatchConfigResult feeds
     * highEcpmConfig straight into LoadCallback, using the two times given here.
     */
    public void setHighEcpmConfig(HighEcpmPositionConfigBean.HighEcpmPositionConfigItem config, long startLoadTime, long finishLoadTime) {
        resetState();
        addFlag(FLAG_HIGH_ECPM);
        highEcpmConfig = config;
        this.loadStartTime = startLoadTime;
        this.requestFinishTime = finishLoadTime;
        startLoad();
    }

    /**
     * Bidding mode: startLoad hands loadResult to dispatchLoadResult instead of requesting a
     * config.
     */
    public void setLoadResult(LoadResult result) {
        resetState();
        this.loadResult = result;
        addFlag(FLAG_BIDDING_LOAD);
        startLoad();
    }

    /**
     * 通知已经使用了缓存
     */
    public void markCacheHit() {
        addFlag(FLAG_SECONDARY_LOAD);
    }

    /**
     * FLAG_PUSH_CACHE_LOAD makes startLoad and onPositionConfig report loaded at once if the
     * default pool already holds a loader for the effective position ID, skipping the request.
     */
    @Keep
    public void loadPushCacheSafe() {
        resetState();
        addFlag(FLAG_PUSH_CACHE);
        addFlag(FLAG_PUSH_CACHE_LOAD);
        startLoad();
    }

    public void loadPushCache() {
        resetState();
        addFlag(FLAG_PUSH_CACHE);
        startLoad();
    }

    /**
     * Local-strategy push-cache reload. getPreloadType gives 4 and setPreloadType gives 1 for this
     * mode.
     */
    public void reloadAd() {
        resetState();
        addFlag(FLAG_LOCAL_STRATEGY);
        addFlag(FLAG_PUSH_CACHE);
        startLoad();
    }

    /**
     * Refresh only: getPreloadType gives -1 and setPreloadType gives 0.
     */
    public void restartLoading() {
        resetState();
        addFlag(FLAG_REFRESH);
        startLoad();
    }

    public void restartLoad() {
        resetState();
        addFlag(FLAG_LOCAL_STRATEGY);
        addFlag(FLAG_REFRESH);
        startLoad();
    }

    /**
     * Secondary strategy with push cache: getPreloadType gives 5.
     */
    public void restartPreload() {
        resetState();
        addFlag(FLAG_SECONDARY_STRATEGY);
        addFlag(FLAG_PUSH_CACHE);
        startLoad();
    }

    public void restartAndClear() {
        resetState();
        addFlag(FLAG_SECONDARY_STRATEGY);
        addFlag(FLAG_REFRESH);
        startLoad();
    }

    /**
     * Auto mode is the only one that goes through the loading guard, the WorkerRegistry tag check
     * and the cache lookup in startLoad.
     */
    public void resetLoad() {
        resetState();
        addFlag(FLAG_AUTO);
        startLoad();
    }

    /**
     * 在各个缓存池中取出排序后最优的加载器
     */
    public AdLoader findBestLoader(boolean isDirectRequest, boolean ignoreBidOrEcpm) {
        String sdkPosId = getEffectivePosId();
        String adPositionType = getPositionTypeId();
        String adPrimaryKey = getPositionKey();
        String newAdPositionType = getAdPositionTypeText();
        List<AdLoader> loaders = new ArrayList<>();
        // 缓存的高价位Loader
        if (isDirectRequest) {
            AdLoader highEcpmLoader = AdCacheManager.getHighEcpmPool().getHighEcpmLoader(adPositionType, ignoreBidOrEcpm);
            loaders.add(highEcpmLoader);
        }
        // 普通Loader
        AdLoader commonLoader = AdCacheManager.getSharePool().getShareLoader(adPrimaryKey, getAdPosId(), getVAdPosId(), ignoreBidOrEcpm);
        loaders.add(commonLoader);
        AdLoader pushLoader = AdCacheManager.getDefaultPool().findLoader(sdkPosId, ignoreBidOrEcpm);
        loaders.add(pushLoader);
        PositionConfigBean currentConfig = ConfigCache.getPositionConfig(adPosId);
        if (BiddingSwitch.getInstance().isEnabled(adPosId, currentConfig)) {
            AdLoader biddingLoader = AdCacheManager.getBiddingPool().getBiddingLoader(newAdPositionType, ignoreBidOrEcpm);
            loaders.add(biddingLoader);
        }
        Collections.sort(loaders, new AdLoaderComparator());
        return loaders.get(0);
    }

    @Deprecated
    @Keep
    public void trackMPrepare() {
        if (AdSceneConfig.isDebug()) {
            Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show();
        }
        AdWorkerParams params = workerParams;
        reporter.prepare(params == null ? null : params.getAdScene());
    }

    @Keep
    public void trackMGet() {
        reporter.recordLoad(getCurrentAdLoader(), getWorkerParams());
        if (loading.get()) {
            notifyShowFailedOnUi(new ErrorInfo(500, StringDecoder.decode("")));
        }
    }

    /**
     * The new worker gets the same request and the same AdWorkerParams instance, so resetting
     * event data here also resets it on the source worker. The listener and load state are not
     * carried over: the clone wraps a null listener. A destroyed source has a null context, so the
     * global context is used instead.
     */
    public static AdWorker cloneWorker(AdWorker adWorker) {
        Context context = adWorker.context;
        if (context == null) {
            context = AdSceneConfig.getContext();
        }
        AdWorkerParams params = adWorker.workerParams;
        if (params != null) {
            params.resetEventDataJsonObject();
        }
        return new AdWorker(context, adWorker.request, adWorker.workerParams);
    }

    /**
     * Every public load entry calls this first, so mode bits from an earlier load never leak into
     * the next one.
     */
    private void resetState() {
        stateFlags = 0;
    }

    private void addFlag(int flag) {
        stateFlags |= flag;
    }

    /**
     * True only when every bit of flag is set; with the single-bit constants this is a plain bit
     * test.
     */
    private boolean hasFlag(int flag) {
        return ((stateFlags & flag) == flag);
    }

    public boolean isAutoLoad() {
        return hasFlag(FLAG_AUTO);
    }

    public boolean isPushCache() {
        return hasFlag(FLAG_PUSH_CACHE);
    }

    public boolean isRequestFlag() {
        return hasFlag(FLAG_REQUEST);
    }

    /**
     * Tests FLAG_REQUEST, the same bit as isRequestFlag, so both return true after setCachePrice.
     */
    public boolean isCacheLoad() {
        return hasFlag(FLAG_REQUEST);
    }

    public boolean isPreload() {
        return hasFlag(FLAG_PRELOAD);
    }

    public boolean isRefresh() {
        return hasFlag(FLAG_REFRESH);
    }

    public boolean isSecondaryLoad() {
        return hasFlag(FLAG_SECONDARY_LOAD);
    }

    public boolean isHighEcpm() {
        return hasFlag(FLAG_HIGH_ECPM);
    }

    public boolean isPushCacheLoad() {
        return hasFlag(FLAG_PUSH_CACHE_LOAD);
    }

    public boolean isLocalStrategy() {
        return hasFlag(FLAG_LOCAL_STRATEGY);
    }

    public boolean isSecondaryStrategy() {
        return hasFlag(FLAG_SECONDARY_STRATEGY);
    }

    public boolean isBiddingLoad() {
        return hasFlag(FLAG_BIDDING_LOAD);
    }

    public void showAd(Activity activity, int pos) {
        showAdWithParams(activity, pos, null);
    }

    /**
     * 显示广告，并携带附加参数
     *
     * @param activity     页面
     * @param extraParam   其他参数
     * @param workerParams AdWorker 的额外参数
     */
    public void showAdWithParams(Activity activity, int extraParam, AdWorkerParams workerParams) {
        if (workerParams != null) {
            this.workerParams = workerParams;
        }
        ThreadUtils.runInUIThread(() -> {
            showLoader(activity, extraParam);
        });
    }

    public void showAdDefault(Activity activity) {
        showAdWithParams(activity, -1, null);
    }

    /**
     * The wrapper's onAdClosed sets adClosed before the head loader is destroyed.
     */
    public void closeAd() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
        AdLoader adLoader = getCurrentAdLoader();
        if (adLoader != null) {
            destroyLoader(adLoader);
        }
    }

    /**
     * 展示失败  主线程回调
     */
    private void notifyShowFailedOnUi(ErrorInfo errorInfo) {
        ThreadUtils.runInUIThread(() -> {
            notifyShowFailed(errorInfo);
        });
    }

    private void notifyShowFailed(ErrorInfo errorInfo) {
        reporter.reportShowFailed(this, getCurrentAdLoader(), errorInfo);
    }

    /**
     * 必须在主线程中执行
     */
    private void showLoader(Activity activity, int extraParam) {
        if (isDestroyed()) {
            return;
        }
        AdLoaderStratifyGroup group = loaderGroup;
        if (group != null) {
            reporter.recordEvent(this, adPosId, group.getCacheKey());
            StatisticsUtils.recordShowRequest(adPosId, loaderGroup.getCacheKey());
            loaderGroup.show(activity, extraParam);
        }
    }

    /**
     * 获取加载成功的加载器
     */
    public AdLoader getCurrentAdLoader() {
        AdLoaderStratifyGroup group = loaderGroup;
        if (group != null) {
            return group.peekFirstLoader();
        }
        return null;
    }

    public AdSource getAdSource() {
        AdLoader adLoader = getCurrentAdLoader();
        if (adLoader != null) {
            return adLoader.getSource();
        }
        return null;
    }

    /**
     * 销毁：仅当实例已登记且广告已交给页面展示时，释放加载器
     */
    private void destroyAd() {
        destroyed.set(true);
        if (adListener != null) {
            adListener.setListener(null);
        }
        AdLoader adLoader = getCurrentAdLoader();
        if (adLoader != null) {
            if (WorkerRegistry.getInstance().contains(this) && adLoader.isHasTransferShow()) {
                destroyLoader(adLoader);
            }
        }
        context = null;
        workerParams = null;
    }

    /**
     * The pool follows the mode: high-ECPM, then bidding, then the default pool. The operate comes
     * from getCacheOperate.
     */
    public void saveCache(String key) {
        ICacheOperate cacheOperate = getCacheOperate();
        if (isHighEcpm()) {
            AdCacheManager.getHighEcpmPool().saveCache(key, cacheOperate);
        } else if (isBiddingLoad()) {
            AdCacheManager.getBiddingPool().saveCache(key, cacheOperate);
        } else {
            AdCacheManager.getDefaultPool().saveCache(key, cacheOperate);
        }
    }

    public boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * 增加监听
     */
    void addListener(IAdListener listener) {
        listeners.add(listener);
    }

    public void setAutoConfigWtfCount(String sessionId, int count) {
        getOrCreateStatistics(sessionId).setAutoConfigWtfCount(count);
    }

    public int getAdPositionType() {
        return adPositionType;
    }

    public AdLoaderStratifyGroup getLoaderGroup() {
        return loaderGroup;
    }

    /**
     * True only when adLoader is the head of the current group; false with no group.
     */
    public boolean containsLoader(AdLoader adLoader) {
        AdLoaderStratifyGroup group = loaderGroup;
        if (group != null) {
            return group.isHeadLoader(adLoader);
        }
        return false;
    }

    public String getAdPositionTypeText() {
        return String.valueOf(adPositionType);
    }

    public AdWorkerParams getWorkerParams() {
        return workerParams;
    }

    /**
     * Every call builds a new wrapper around listener but keeps the same listeners list. The
     * overrides update worker state before or after forwarding to super.
     */
    public void setAdListener(IAdListener listener) {
        adListener = new AdListenerWrapper(listener, listeners) {
            private void reportShowed() {
                AdWorker.this.reporter.reportShowed(AdWorker.this, AdWorker.this.getCurrentAdLoader());
            }

            @Override
            public void onAdClosed() {
                AdWorker.this.adClosed = true;
                super.onAdClosed();
            }

            @Override
            public void onAdFailed(String msg) {
                AdWorker.this.cancelLoad();
                if (StringDecoder.decode("").equals(msg)) {
                    AdWorker.this.failureMatched = true;
                }
                super.onAdFailed(msg);
            }

            @Override
            public void onAdLoaded() {
                AdWorker.this.cancelLoad();
                super.onAdLoaded();
                // 实例已销毁时，把未展示的广告放回缓存
                if (AdWorker.this.isDestroyed()) {
                    AdLoader loader = AdWorker.this.getCurrentAdLoader();
                    if (loader != null && !loader.isHasTransferShow() && !loader.isCache() && loader.getPriorityS() != 0) {
                        if (AdWorker.this.isHighEcpm()) {
                            AdCacheManager.getHighEcpmPool().putHighEcpmLoader(AdWorker.this.cacheKey, loader);
                        } else {
                            AdCacheManager.getDefaultPool().putLoader(AdWorker.this.cacheKey, loader);
                        }
                    }
                }
            }

            @Override
            public void onAdShowFailed(ErrorInfo info) {
                // The failure report is posted to the UI thread, while listeners are told
                // immediately, so they may run before the report.
                AdWorker.this.notifyShowFailedOnUi(info);
                super.onAdShowFailed(info);
            }

            @Override
            public void onAdShowed() {
                // reportShowed is posted to the UI thread, and super runs right away.
                ThreadUtils.runInUIThread(() -> reportShowed());
                super.onAdShowed();
            }
        };
    }

    /**
     * 位置配置回调：根据配置创建加载器并发起加载
     */
    private static class LoadCallback implements ConfigCallback {
        private final String requestSessionId;
        private final AdWorker worker;

        public LoadCallback(AdWorker worker, String requestSessionId) {
            this.requestSessionId = requestSessionId;
            this.worker = worker;
        }

        private void notifyFailed(String msg) {
            worker.appendLog(msg);
            if (worker.adListener != null) {
                worker.adListener.onAdFailed(msg);
            }
        }

        private void notifyPositionFailed(PositionConfigBean config) {
            worker.appendLog(config.getAdPosName());
            if (worker.adListener != null) {
                worker.adListener.onAdFailed(config.getAdPosName()
                        + StringDecoder.decode(""));
            }
        }

        /**
         * In cache-load mode the session is reported before failing, so its statistics are
         * recorded even though no group was built.
         */
        private void notifyNoLoader() {
            if (worker.isCacheLoad()) {
                worker.reportLoadResult(requestSessionId);
            }
            if (worker.adListener != null) {
                worker.adListener.onAdFailed(StringDecoder.decode("")
                        + worker.adProductId
                        + StringDecoder.decode("")
                        + worker.adPosId
                        + StringDecoder.decode(""));
            }
        }

        @Override
        public void onConfigResult(int resultCode, String msg) {
            if (worker == null || worker.isDestroyed()) {
                return;
            }
            // Start time stored on the session before the config request: by startLoad, or by
            // dispatchConfigResult or dispatchLoadResult.
            long startLoadTime = worker.getOrCreateStatistics(requestSessionId).getConfigStartTime();

            StatisticsAdBean statisticsAdBean = new StatisticsAdBean();
            statisticsAdBean.setTargetAdWorkerHashCode(worker.hashCode());
            statisticsAdBean.setSessionId(requestSessionId);
            statisticsAdBean.setAdPosId(worker.adPosId);
            statisticsAdBean.setStartRequestTime(startLoadTime);
            // High-ECPM configs arrive already resolved, so the finish time recorded is the one
            // passed to setHighEcpmConfig rather than the current time.
            if (worker.isHighEcpm()) {
                statisticsAdBean.setFinishRequestTime(worker.requestFinishTime);
            } else {
                statisticsAdBean.setFinishRequestTime(SystemClock.uptimeMillis());
            }
            if (worker.isCacheLoad()) {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            } else if (worker.isHighEcpm()) {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            } else if (worker.isBiddingLoad()) {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            } else if (worker.isLocalStrategy()) {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            } else if (worker.isSecondaryStrategy()) {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            } else {
                statisticsAdBean.setStgType(StringDecoder.decode(""));
            }
            statisticsAdBean.setConfigResultCode(resultCode);
            statisticsAdBean.setConfigResultMessage(msg);
            statisticsAdBean.setLoadMode(worker.getLoadModeBinary());
            if (worker.workerParams != null) {
                statisticsAdBean.setEventDataJsonObject(worker.workerParams.getEventDataJsonObject());
            }
            StatisticsUtils.recordConfigResult(statisticsAdBean);

            StatisticsManager.getInstance(worker.context).uploadAdEvent(
                    3,
                    worker.adPosId,
                    "",
                    "",
                    msg);

            ThreadUtils.runInUIThread(() -> {
                notifyFailed(msg);
            });
        }

        @Override
        public void onPositionConfig(final PositionConfigBean config) {
            if (worker == null || worker.isDestroyed()) {
                return;
            }
            worker.vAdPosId = config.getVAdPosId();
            worker.adPositionType = config.getAdPositionType();
            worker.adPositionTypeName = config.getAdPositionTypeName();
            worker.reporter.fillPositionInfo(config, requestSessionId);
            // High-ECPM and bidding loads key their cache by position type (type 5 gives "5"); all
            // other loads use the effective position ID.
            if (!worker.isHighEcpm() && !worker.isBiddingLoad()) {
                worker.cacheKey = worker.getEffectivePosId();
            } else {
                worker.cacheKey = String.valueOf(config.getAdPositionType());
            }

            if (config.isAutoStrategy() || config.isBidStrategy()) {
                AdConfigManager.getInstance().markStrategyUsed();
            }

            // A non-empty vAdPosId lets WorkerRegistry claim this request through a tag, and a
            // successful claim stops the load here.
            if (worker.isAutoLoad()) {
                if (!TextUtils.isEmpty(worker.vAdPosId)) {
                    if (WorkerRegistry.getInstance().tryAddTag(worker.vAdPosId, worker)) {
                        return;
                    }
                }
                AdLoader adLoader = worker.findCachedLoader(config);
                if (adLoader != null) {
                    worker.startCachedLoad(config, adLoader, requestSessionId);
                    return;
                }
            }
            if (worker.isPreload() && worker.pendingLoader != null) {
                worker.startLoaderWithConfig(config, worker.pendingLoader);
                return;
            }

            // With push-cache-load set and an entry already pooled, success is reported without
            // building a group.
            if (worker.isPushCacheLoad() && AdCacheManager.getDefaultPool().getLoader(worker.cacheKey) != null) {
                if (worker.adListener != null) {
                    worker.adListener.onAdLoaded();
                }
                return;
            }

            int adPositionType = config.getAdPositionType();
            int bestWaiting = AdConfigManager.getInstance().getPositionTypeConfig(adPositionType).bestWaiting;
            AdRequestStatBean statisticBean = worker.getOrCreateStatistics(requestSessionId);
            long startRequestTime = statisticBean.getConfigStartTime();
            // 配置为空但存在策略ID，视为位置配置失败
            if (config.isEmpty() && !TextUtils.isEmpty(config.getStgId())) {
                StatisticsAdBean sb = StatisticsAdBean.makeCommonStatisticsAdBean(config);
                sb.setTargetAdWorkerHashCode(worker.hashCode());
                StatisticsUtils.fillConfigInfo(sb, config);
                sb.setSessionId(requestSessionId);
                sb.setAdPosId(worker.adPosId);
                sb.setStartRequestTime(SystemClock.uptimeMillis());
                if (worker.isCacheLoad()) {
                    sb.setStgType(StringDecoder.decode(""));
                } else if (worker.isHighEcpm()) {
                    sb.setStgType(StringDecoder.decode(""));
                } else if (worker.isBiddingLoad()) {
                    sb.setStgType(StringDecoder.decode(""));
                } else if (worker.isLocalStrategy()) {
                    sb.setStgType(StringDecoder.decode(""));
                } else if (worker.isSecondaryStrategy()) {
                    sb.setStgType(StringDecoder.decode(""));
                } else {
                    sb.setStgType(config.isConfigFromCache()
                            ? StringDecoder.decode("")
                            : StringDecoder.decode(""));
                }
                sb.setUseLocalStg(config.isConfigFromCache());
                if (worker.isHighEcpm()) {
                    sb.setFinishRequestTime(worker.requestFinishTime);
                } else {
                    sb.setFinishRequestTime(SystemClock.uptimeMillis());
                }
                sb.setConfigResultCode(0);
                sb.setStratifyBestWaiting(bestWaiting);
                sb.setLoadMode(worker.getLoadModeBinary());
                if (worker.workerParams != null) {
                    sb.setEventDataJsonObject(worker.workerParams.getEventDataJsonObject());
                }
                StatisticsUtils.recordConfigResult(sb);
                ThreadUtils.runInUIThread(() -> {
                    notifyPositionFailed(config);
                });
                return;
            }
            // reportLoadResult measures fill duration from this stratify start time.
            final long stratifyRequestTime = SystemClock.uptimeMillis();
            statisticBean.setStratifyStartTime(stratifyRequestTime);
            // 分层相关统计数据
            StatisticsAdBean sb = StatisticsAdBean.makeCommonStatisticsAdBean(config);
            sb.setSessionId(requestSessionId);
            sb.setAdPosId(worker.adPosId);
            sb.setStartRequestTime(stratifyRequestTime);
            if (worker.isCacheLoad()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isHighEcpm()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isBiddingLoad()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isLocalStrategy()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isSecondaryStrategy()) {
                sb.setStgType(StringDecoder.decode(""));
            } else {
                sb.setStgType(config.isConfigFromCache()
                        ? StringDecoder.decode("")
                        : StringDecoder.decode(""));
            }
            sb.setStratifyBestWaiting(bestWaiting);
            sb.setUseLocalStg(config.isConfigFromCache());
            sb.setFetchLocalStgReason(config.getUseLocalStgReason());
            sb.setLoadMode(worker.getLoadModeBinary());
            if (worker.workerParams != null) {
                sb.setEventDataJsonObject(worker.workerParams.getEventDataJsonObject());
            }
            sb.setCachePrice(worker.getCachePrice());

            StatisticsUtils.fillConfigInfo(sb, config);

            statisticBean.setStatisticsAdBean(sb);
            // 配置请求统计数据
            sb = StatisticsAdBean.makeCommonStatisticsAdBean(config);
            StatisticsUtils.fillConfigInfo(sb, config);
            sb.setSessionId(requestSessionId);
            sb.setTargetAdWorkerHashCode(worker.hashCode());
            sb.setAdPosId(worker.adPosId);
            sb.setStartRequestTime(startRequestTime);
            if (worker.isCacheLoad()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isHighEcpm()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isBiddingLoad()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isLocalStrategy()) {
                sb.setStgType(StringDecoder.decode(""));
            } else if (worker.isSecondaryStrategy()) {
                sb.setStgType(StringDecoder.decode(""));
            } else {
                sb.setStgType(config.isConfigFromCache()
                        ? StringDecoder.decode("")
                        : StringDecoder.decode(""));
            }
            sb.setUseLocalStg(config.isConfigFromCache());
            sb.setFetchLocalStgReason(config.getUseLocalStgReason());

            if (worker.isHighEcpm()) {
                sb.setFinishRequestTime(worker.requestFinishTime);
            } else {
                sb.setFinishRequestTime(SystemClock.uptimeMillis());
            }
            sb.setConfigResultCode(0);
            sb.setStratifyBestWaiting(bestWaiting);
            sb.setLoadMode(worker.getLoadModeBinary());
            if (worker.workerParams != null) {
                sb.setEventDataJsonObject(worker.workerParams.getEventDataJsonObject());
            }
            StatisticsUtils.recordConfigResult(sb);

            worker.appendLog(StringDecoder.decode("") + worker.adProductId);
            worker.appendLog(StringDecoder.decode("") + worker.adPosId);
            worker.appendLog(StringDecoder.decode("") + config.getCpAdPosId());
            worker.appendLog(StringDecoder.decode("") + config.getVAdPosId());
            worker.appendLog(StringDecoder.decode("") + config.getAdPosName());
            worker.appendLog(StringDecoder.decode("") + config.getStgId());
            // May leave loaderGroup unchanged (see createLoader), so the null check below guards
            // only the case where no group existed before.
            worker.createLoader(requestSessionId, config);

            if (worker.loaderGroup == null) {
                ThreadUtils.runInUIThread(() -> {
                    notifyNoLoader();
                });
                return;
            }
            // The best-type label is set before the group starts, and cancelled is cleared so that
            // a later timeout can register the worker.
            worker.markStratifyBestType(requestSessionId);
            worker.cancelled = false;
            worker.loaderGroup.startLoad();
            int adLoaderLength = worker.getLoaderChainLength();
            // Any older timeout is dropped before the new one is posted. Example: a 5000 ms load
            // timeout with a chain length of 3 posts onLoadTimeout after 15000 ms.
            worker.mainHandler.removeCallbacksAndMessages(null);
            // 超时时间按加载链长度累计
            worker.mainHandler.postDelayed(worker::onLoadTimeout, worker.loaderGroup.getLoadTimeout() * adLoaderLength);
        }
    }

    /**
     * 上报加载结果，并保存缓存
     */
    public synchronized void reportLoadResult(String sessionId) {
        AdRequestStatBean requestStat = getOrCreateStatistics(sessionId);
        boolean isReported = requestStat.isReported();
        int fillCount = requestStat.getFillCount();
        int autoConfigWtfcount = requestStat.getAutoConfigWtfCount();
        int unitRequestNum = requestStat.getUnitRequestNum();
        String unitRequestType = requestStat.getUnitRequestType();
        StatisticsAdBean statisticsAdBean = requestStat.getStatisticsAdBean();
        boolean useLocalStg = statisticsAdBean.isUseLocalStg();
        String fetchLocalStgReason = statisticsAdBean.getFetchLocalStgReason();
        statisticsAdBean.setMSessionId(reporter.getSessionId());
        if (!isReported) {
            AdLoader loader = getCurrentAdLoader();
            long startRequestTime = statisticsAdBean.getStartRequestTime();
            long uptimeMillis = SystemClock.uptimeMillis();
            if (loader != null) {
                StatisticsAdBean cloneBean;
                // A share-pool loader loaded under another session reports through this session's
                // bean; any other loader reports through its own bean.
                if (loader.isAdCodeSharePoolCache() && !loader.getSessionId().equals(sessionId)) {
                    cloneBean = statisticsAdBean;
                } else {
                    cloneBean = loader.getStatisticsAdBean();
                }

                setPreloadType(cloneBean, getStatisticsBean());
                if (isCacheLoad()) {
                    cloneBean.setStgType(StringDecoder.decode(""));
                    cloneBean.setCachePlacementId(cachedPlacement.getPlacementId());
                    cloneBean.setCacheSourceId(cachedPlacement.getSourceId());
                    cloneBean.setCachePlacementEcpm(cachedPlacement.getEcpm());
                    cloneBean.setCachePlacementPriority(cachedPlacement.getPriority());
                    cloneBean.setCurrentPlacementId(loader.getPositionId());
                    cloneBean.setCurrentSourceId(loader.getSource().getSourceType());
                    cloneBean.setCurrentPlacementEcpm(loader.getEcpm());
                    cloneBean.setCurrentPlacementPriority(loader.getStatisticsAdBean().getPriority());
                    cloneBean.setCacheTake(loader.getCacheTime() - cachedPlacement.getCacheTime());
                } else if (isHighEcpm()) {
                    cloneBean.setStgType(StringDecoder.decode(""));
                } else if (isBiddingLoad()) {
                    cloneBean.setStgType(StringDecoder.decode(""));
                } else if (isLocalStrategy()) {
                    cloneBean.setStgType(StringDecoder.decode(""));
                } else if (isSecondaryStrategy()) {
                    cloneBean.setStgType(StringDecoder.decode(""));
                }

                if (loader.getTargetWorker() != null) {
                    cloneBean.setTargetAdWorkerHashCode(loader.getTargetWorker().hashCode());
                }
                // 自动配置
                cloneBean.setHasAutoConfig(statisticsAdBean.getHasAutoConfig());

                // 实际广告位ID
                cloneBean.setPlacementId(loader.getPositionId());

                cloneBean.setFillCount(fillCount);

                cloneBean.setAutoConfigWtfCount(autoConfigWtfcount);

                // 单元广告请求次数
                cloneBean.setUnitRequestNum(unitRequestNum);

                cloneBean.setUnitRequestType(unitRequestType);

                cloneBean.setOpenShare(loader.getStatisticsAdBean().isOpenShare());

                cloneBean.setUseLocalStg(useLocalStg);

                cloneBean.setFetchLocalStgReason(fetchLocalStgReason);

                // Fill duration is measured from the stratify start. A result of zero or less is
                // recomputed with a fresh uptime reading. Example: start 2000 and now 2600 give
                // 600 ms.
                long stratifyStartTime = requestStat.getStratifyStartTime();
                long duration = uptimeMillis - stratifyStartTime;
                if (duration <= 0L) {
                    duration = SystemClock.uptimeMillis() - stratifyStartTime;
                }

                reporter.setTimestamp(duration);

                StatisticsUtils.recordFillResult(cloneBean, stratifyStartTime, uptimeMillis, duration);

                requestStat.setReported(true);

                // The loader chain is reported at most once per session, and the flag is cleared
                // before the call.
                if (requestStat.isNeedReportLoader()) {
                    requestStat.setNeedReportLoader(false);
                    reporter.reportLoader(loaderGroup);
                }

                StatisticsAdBean shareStatisticsAdBean = loader.getStatisticsAdBean();
                // Records a successful load for this loader in BidRecordManager, stamped with
                // wall-clock time.
                BidRecordManager.getInstance().notifyLoaded(true, shareStatisticsAdBean.getSessionId(), loader.getSourceSessionId(),
                        shareStatisticsAdBean.getAdPosId(), loader.getPositionId(),
                        loader.getPositionType(), shareStatisticsAdBean.getTrueEcpm(), shareStatisticsAdBean.getSourceId(),
                        false, System.currentTimeMillis());
            } else {
                // With no head loader, the session bean itself is reported, using its own ad
                // request duration.
                setPreloadType(statisticsAdBean, getStatisticsBean());
                if (isCacheLoad()) {
                    statisticsAdBean.setStgType(StringDecoder.decode(""));
                } else if (isHighEcpm()) {
                    statisticsAdBean.setStgType(StringDecoder.decode(""));
                } else if (isBiddingLoad()) {
                    statisticsAdBean.setStgType(StringDecoder.decode(""));
                } else if (isLocalStrategy()) {
                    statisticsAdBean.setStgType(StringDecoder.decode(""));
                } else if (isSecondaryStrategy()) {
                    statisticsAdBean.setStgType(StringDecoder.decode(""));
                }
                statisticsAdBean.setTargetAdWorkerHashCode(hashCode());
                statisticsAdBean.setFillCount(fillCount);
                statisticsAdBean.setAutoConfigWtfCount(autoConfigWtfcount);

                // 单元广告请求次数
                statisticsAdBean.setUnitRequestNum(unitRequestNum);

                statisticsAdBean.setUnitRequestType(unitRequestType);

                statisticsAdBean.setFinishRequestTime(SystemClock.uptimeMillis());
                StatisticsUtils.recordFillResult(statisticsAdBean, startRequestTime, uptimeMillis,
                        statisticsAdBean.getAdRequestTake());
                reporter.setTimestamp(statisticsAdBean.getAdRequestTake());
                requestStat.setReported(true);

                if (requestStat.isNeedReportLoader()) {
                    requestStat.setNeedReportLoader(false);
                    reporter.reportLoader(loaderGroup);
                }
            }
        }

        // Runs whether or not this call reported, using the current cacheKey.
        saveCache(cacheKey);
    }

    /**
     * Preload type codes for statistics: cache load 3, high ECPM 4, push-cache or refresh with
     * local strategy 1, with secondary strategy 2, otherwise 0. Example: reloadAd (local + push)
     * gives 1 here but 4 from getPreloadType.
     */
    private void setPreloadType(StatisticsAdBean statisticsAdBean, AdSessionStatBean statisticsBean) {
        statisticsAdBean.setMSessionId(statisticsBean.getSessionId());
        if (isCacheLoad()) {
            statisticsAdBean.setPreloadType(3);
        } else if (isHighEcpm()) {
            statisticsAdBean.setPreloadType(4);
        } else if (isPushCache() || isRefresh()) {
            if (isLocalStrategy()) {
                statisticsAdBean.setPreloadType(1);
            } else if (isSecondaryStrategy()) {
                statisticsAdBean.setPreloadType(2);
            } else {
                statisticsAdBean.setPreloadType(0);
            }
        } else {
            statisticsAdBean.setPreloadType(0);
        }
    }

    /**
     * A null loader is ignored; otherwise the loader destroys itself.
     */
    private void destroyLoader(AdLoader adLoader) {
        if (adLoader == null) {
            return;
        }
        adLoader.getParentAdLoaderStratifyGroup();
        adLoader.destroy();
    }

    public void incrementFillCount(String sessionId) {
        AdRequestStatBean requestStat = getOrCreateStatistics(sessionId);
        requestStat.setFillCount(requestStat.getFillCount() + 1);
    }

    public void incrementUnitRequestNum(String sessionId) {
        AdRequestStatBean requestStat = getOrCreateStatistics(sessionId);
        requestStat.setUnitRequestNum(requestStat.getUnitRequestNum() + 1);
    }

    public int getUnitRequestNum(String sessionId) {
        return getOrCreateStatistics(sessionId).getUnitRequestNum();
    }

    public long getRequestTime(String sessionId) {
        return reporter.getElapsedMillis(sessionId);
    }

    /**
     * Returns whichever argument is non-null, and the higher ECPM when both are; loader1 wins
     * ties. Example: 10 vs 10 returns loader1, 8 vs 10 returns loader.
     */
    private AdLoader pickHigherEcpm(AdLoader loader1, AdLoader loader) {
        if (loader != null) {
            if (loader1 != null && loader1.getEcpm() >= loader.getEcpm()) {
                loader = loader1;
            }
        } else {
            loader = loader1;
        }
        return loader;
    }

    /**
     * 在高价池、共享池、本地缓存中找到 ECPM 最高的缓存广告
     */
    private AdLoader findCachedLoader(PositionConfigBean config) {
        String effectivePosId = getEffectivePosId();
        String adConfigTypeKey = getPositionTypeId();
        String adPositionTypeKey = getPositionKey();
        AdLoader highEcpmCachedAdLoader;
        if (LoaderPreferences.getInstance().isHighEcpmEnabled(adPosId, config)) {
            highEcpmCachedAdLoader = AdCacheManager.getHighEcpmPool().getHighEcpmLoader(adConfigTypeKey, false);
            if (highEcpmCachedAdLoader == null) {
                // 缓存无广告后，删除缓存广告位
                LoaderPreferences.getInstance().removeHighEcpmPosition(adConfigTypeKey);
            }
        } else {
            highEcpmCachedAdLoader = null;
        }
        // 共享池
        AdLoader commonCacheAdLoader = AdCacheManager.getSharePool().getShareLoader(adPositionTypeKey, getAdPosId(), getVAdPosId(), false);
        boolean isSharePoolCache = AdCacheManager.getSharePool().isSharePoolHit(effectivePosId, adPositionTypeKey);
        // 本地缓存
        AdLoader serverCachedAdLoader;
        if (config.isEnableCache()) {
            serverCachedAdLoader = AdCacheManager.getDefaultPool().getLoader(effectivePosId);
        } else {
            serverCachedAdLoader = null;
        }

        AdLoader targetLoader = pickHigherEcpm(serverCachedAdLoader, pickHigherEcpm(highEcpmCachedAdLoader, commonCacheAdLoader));
        // A share-pool loader alone counts only when isSharePoolHit confirms it; with no high-ECPM
        // or default-pool loader and no hit, nothing is returned.
        if (highEcpmCachedAdLoader == null && serverCachedAdLoader == null && !isSharePoolCache) {
            targetLoader = null;
        }

        if (targetLoader != null) {
            // When a high-ECPM loader loses to another pool, its own ECPM and the winning price
            // are written into its stats.
            if (highEcpmCachedAdLoader != null && targetLoader != highEcpmCachedAdLoader) {
                highEcpmCachedAdLoader.getStatisticsAdBean().setAdPoolCachePlacementEcpm(highEcpmCachedAdLoader.getEcpm());
                double winPrice = targetLoader.getEcpm();
                highEcpmCachedAdLoader.getStatisticsAdBean().setWinAdPoolCachePlacementEcpm(winPrice);
            }

            targetLoader.addCacheQuoteCount();

            if (targetLoader.isHighEcpmPoolCache()) {
                cacheKey = adConfigTypeKey;
            }

            if (targetLoader.isAdCodeSharePoolCache()) {
                cacheKey = adPositionTypeKey;
            }

            // cacheKey ends as the effective position ID whichever pool supplied the loader,
            // overriding the two assignments above.
            cacheKey = effectivePosId;

            return targetLoader;
        }
        return null;
    }

    /**
     * Outside debug mode nothing is stored and a fixed StringDecoder string is returned. In debug
     * mode each message is appended with a newline and the whole log is returned.
     */
    public String appendLog(String msg) {
        if (!AdSceneConfig.isDebug()) {
            return StringDecoder.decode("");
        }
        if (logBuilder == null) {
            logBuilder = new StringBuilder("");
        }
        logBuilder.append(msg).append("\n");
        return logBuilder.toString();
    }

    public String getLogContent() {
        if (logBuilder == null) {
            logBuilder = new StringBuilder("");
        }
        return logBuilder.toString();
    }

    public AdSessionStatBean getStatisticsBean() {
        return reporter.getStatBean();
    }

    /**
     * Built once, from the mode and cacheKey current at the first call. Later changes to the mode
     * or cacheKey do not rebuild it.
     */
    public ICacheOperate getCacheOperate() {
        if (this.cacheOperate != null) {
            return this.cacheOperate;
        }
        if (isHighEcpm()) {
            this.cacheOperate = AdCacheManager.createHighEcpmOperate(cacheKey);
        } else if (isBiddingLoad()) {
            this.cacheOperate = AdCacheManager.createBiddingOperate(cacheKey);
        } else {
            this.cacheOperate = AdCacheManager.createDefaultOperate(cacheKey);
        }
        return this.cacheOperate;
    }

    /**
     * limitEcpm and sessionId are passed straight to the cache operate, which applies them.
     */
    public AdLoader getCachedLoader(String key, String sessionId, int limitEcpm) {
        return getCacheOperate().getCache(key, sessionId, limitEcpm);
    }

    public String getAdPosId() {
        return adPosId;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * A null path leaves the request's current path in place.
     */
    public void setAdPath(SceneAdPath path) {
        if (path == null) {
            return;
        }
        request.setAdPath(path);
    }

    /**
     * 使用高价配置回调位置配置结果
     */
    private void dispatchConfigResult() {
        if (highEcpmConfig != null) {
            String sessionId = StatisticsUtils.generateSessionId();
            getOrCreateStatistics(sessionId).setConfigStartTime(loadStartTime);

            if (highEcpmConfig.isSuccess()) {
                new LoadCallback(this, sessionId).onPositionConfig(highEcpmConfig);
            } else {
                new LoadCallback(this, sessionId).onConfigResult(-1, highEcpmConfig.errorMsg);
            }
        } else {
            if (adListener != null) {
                adListener.onAdFailed(StringDecoder.decode(""));
            }
        }
    }

    private void dispatchLoadResultOnUi() {
        ThreadUtils.runInUIThread(() -> {
            dispatchLoadResult();
        });
    }

    /**
     * 使用竞价结果回调位置配置结果
     */
    private void dispatchLoadResult() {
        LoadResult result = loadResult;
        if (result != null && result.getResult() != null) {
            String sessionId = StatisticsUtils.generateSessionId();
            getOrCreateStatistics(sessionId).setConfigStartTime(SystemClock.uptimeMillis());

            if (loadResult.getResult().isSuccess()) {
                new LoadCallback(this, sessionId).onPositionConfig(loadResult.getResult());
            } else {
                new LoadCallback(this, sessionId).onConfigResult(-1, loadResult.getResult().errorMsg);
            }
        } else {
            if (adListener != null) {
                adListener.onAdFailed(StringDecoder.decode(""));
            }
        }
    }

    /**
     * A null result or a session without a StatisticsAdBean leaves nothing recorded. Strategy type
     * 2 is written, and the level and price range only when a range is present.
     */
    public void setBidResult(String sessionId, BidManager.BidResult bidResult) {
        if (bidResult == null) {
            return;
        }
        StatisticsAdBean sb = getOrCreateStatistics(sessionId).getStatisticsAdBean();
        if (sb != null) {
            sb.setBidSourceId(bidResult.bidSourceId);
            sb.setBidPrice(bidResult.bidPrice);
            sb.setAutoStrategyVersion(bidResult.autoStrategyVersion);
            sb.setAutoStrategyType(2);
            BidConfig.BidRange range = bidResult.bidRange;
            if (range != null) {
                sb.setBidLevel(range.getAbscissa());
                sb.setBidRange(bidResult.bidRange.getBidPriceLow(), bidResult.bidRange.getBidPriceHigh());
            }
        }
    }

    /**
     * Dereferences the session's StatisticsAdBean, so onPositionConfig must have stored it first.
     */
    public void setHasAutoConfig2(String sessionId, boolean hasAutoConfig) {
        getOrCreateStatistics(sessionId).getStatisticsAdBean().setHasAutoConfig(hasAutoConfig);
    }

    /**
     * Position type as text; before any config is applied adPositionType is 0, giving "0".
     */
    public String getPositionKey() {
        return String.valueOf(this.adPositionType);
    }

    public String getPositionTypeId() {
        return String.valueOf(this.adPositionType);
    }

    public String getVAdPosId() {
        return vAdPosId;
    }

    /**
     * The order of checks matters: init, destroyed, config refresh, closed-position list, then the
     * mode routes. High-ECPM and bidding loads hop through a background executor to the UI thread.
     * Auto loads may end at the registry tag, the loading guard, the existing loaded ad or a
     * cached loader. Preload and push-cache-load are handled next. Everything else dispatches a
     * config request with a LoadCallback.
     */
    private void startLoad() {
        if (!AdSceneConfig.isInitialized()) {
            if (adListener != null) {
                adListener.onAdFailed(StringDecoder.decode(""));
            }
            return;
        }
        if (isDestroyed()) {
            return;
        }
        boolean hasConfig = AdConfigManager.getInstance().hasConfig();
        boolean configExpired = ConfigCache.isExpired();
        // A missing or expired config triggers a single refresh without waiting for it; this load
        // goes on with the cached position config, which may be null.
        if (!hasConfig || configExpired) {
            if (!AdConfigManager.getInstance().isRequesting()) {
                AdConfigManager.getInstance().requestConfig();
            }
        }

        GlobalConfigBean globalConfigBean = ConfigCache.getGlobalConfig();
        List<String> closePositionList = null;
        if (globalConfigBean != null) {
            closePositionList = globalConfigBean.closePositionList;
        }
        // Positions listed as closed in the global config fail straight away.
        if (closePositionList != null && closePositionList.size() > 0 && closePositionList.contains(adPosId)) {
            if (adListener != null) {
                adListener.onAdFailed(StringDecoder.decode(""));
            }
            return;
        }
        reporter.reset();
        if (isHighEcpm()) {
            CommonCachedExecutors.getInstance().execute(this::dispatchConfigResultOnUi);
            return;
        }
        if (isBiddingLoad()) {
            CommonCachedExecutors.getInstance().execute(this::dispatchLoadResultOnUi);
            return;
        }

        startLoadTime = SystemClock.uptimeMillis();
        PositionConfigBean config = ConfigCache.getPositionConfig(adPosId);
        int bidType = 0;
        if (config != null) {
            bidType = config.getBidStrategyType();
        }
        // Each call creates a new session, so statistics from earlier loads stay separate.
        String sessionId = StatisticsUtils.generateSessionId();
        if (isAutoLoad()) {
            StatisticsAdBean ab = new StatisticsAdBean();
            ab.setAdPosId(adPosId);
            ab.setSessionId(sessionId);
            StatisticsUtils.recordAdRequest(ab);

            if (config != null) {
                vAdPosId = config.getVAdPosId();
                adPositionType = config.getAdPositionType();
                adPositionTypeName = config.getAdPositionTypeName();
                reporter.fillPositionInfo(config, sessionId);
                cacheKey = getEffectivePosId();
                if (!TextUtils.isEmpty(vAdPosId)) {
                    if (WorkerRegistry.getInstance().tryAddTag(vAdPosId, this)) {
                        return;
                    }
                }
            }
            // Only auto loads pass this guard; a second auto load while one is running returns
            // silently.
            if (!loading.compareAndSet(false, true)) {
                return;
            }
            // While some group in the chain has not fully failed and the head ad has not been
            // handed to show, success is reported at once; the wrapper's onAdLoaded then clears
            // the loading flag.
            if (!isChainFinished()) {
                AdLoader loader = getCurrentAdLoader();
                if (loader != null && !loader.isHasTransferShow()) {
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                    return;
                }
            }
            String adScene = null;
            if (getWorkerParams() != null) {
                adScene = getWorkerParams().getAdScene();
            }
            reporter.reportStart(adScene);
            if (config != null) {
                vAdPosId = config.getVAdPosId();
                adPositionType = config.getAdPositionType();
                adPositionTypeName = config.getAdPositionTypeName();
                // A cached ad is played right away. Unless bidding is open for this bid type, a
                // request without a listener is also dispatched, so its result never reaches
                // LoadCallback.
                AdLoader cachedLoader = findCachedLoader(config);
                if (cachedLoader != null) {
                    startCachedLoad(config, cachedLoader, sessionId);
                    if (!AdRequestBuilder.isOpenBid(bidType)) {
                        AdRequestBuilder builder1 = AdRequestBuilder.builder().productId(adProductId).adPosId(adPosId)
                                .sessionId(sessionId)
                                .cachePrice(getCachePrice())
                                .preloadType(getPreloadType())
                                .bidType(bidType)
                                .build();
                        AdDispatcher.withContext(context).load(builder1);
                    }
                    return;
                }
            }
        }
        if (isPreload() && config != null) {
            vAdPosId = config.getVAdPosId();
            adPositionType = config.getAdPositionType();
            adPositionTypeName = config.getAdPositionTypeName();
            cacheKey = getEffectivePosId();
            AdLoader adLoader = pendingLoader;
            // With no pending loader, preload mode does nothing and no config request is made.
            if (adLoader != null) {
                startLoaderWithConfig(config, adLoader);
            }
            return;
        }

        if (isPushCacheLoad() && config != null) {
            vAdPosId = config.getVAdPosId();
            String pushCacheKey = getEffectivePosId();
            if (AdCacheManager.getDefaultPool().getLoader(pushCacheKey) != null) {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                return;
            }
        }

        // The config start time must be set before dispatch, because LoadCallback reads it from
        // this same session.
        getOrCreateStatistics(sessionId).setConfigStartTime(SystemClock.uptimeMillis());
        AdRequestBuilder builder = AdRequestBuilder.builder().productId(adProductId).adPosId(adPosId)
                .sessionId(sessionId)
                .cachePrice(getCachePrice())
                .preloadType(getPreloadType())
                .bidType(bidType)
                .listener(new LoadCallback(this, sessionId))
                .build();
        AdDispatcher.withContext(context).load(builder);
    }

    /**
     * The first matching flag wins. Example: setCachePrice gives 2, reloadAd gives 4,
     * restartPreload gives 5, setLoadResult gives 6, resetLoad gives -1.
     */
    public int getPreloadType() {
        if (isRequestFlag()) {
            return 2;
        }
        if (isCacheLoad()) {
            return 3;
        }
        if (isLocalStrategy()) {
            return 4;
        }
        if (isSecondaryStrategy()) {
            return 5;
        }
        if (isBiddingLoad()) {
            return 6;
        }
        return -1;
    }

    /**
     * An empty vAdPosId falls back to adPosId.
     */
    public String getEffectivePosId() {
        if (TextUtils.isEmpty(vAdPosId)) {
            return adPosId;
        }
        return vAdPosId;
    }

    /**
     * Example: resetLoad gives "1", and restartAndClear (0x200 | 0x20) gives "1000100000".
     */
    public String getLoadModeBinary() {
        return Integer.toBinaryString(stateFlags);
    }

    /**
     * True with no group, or when every group up the parent chain reports that all of its loads
     * failed.
     */
    public boolean isChainFinished() {
        AdLoaderStratifyGroup group = loaderGroup;
        if (group == null) {
            return true;
        }
        while (group != null) {
            if (!group.allLoadFailed()) {
                return false;
            }
            group = group.getParentGroup();
        }
        return true;
    }

    public boolean isLoadTriggered() {
        return loadTriggered;
    }

    /**
     * 缓存中是否有该key的可用广告
     */
    public boolean hasCache(String key) {
        return getCachedLoader(key, null, 0) != null;
    }

    public void putPriceInfo(String key, PriceStrategyManager.PriceInfo priceInfo) {
        priceInfoByKey.put(key, priceInfo);
    }

    /**
     * 全局配置允许该广告位切量时，可用其他实例缓存的更优广告替换
     */
    public boolean isTransferEnabled() {
        GlobalConfigBean globalConfigBean = ConfigCache.getGlobalConfig();
        return globalConfigBean != null && globalConfigBean.transferPositionList.contains(getEffectivePosId());
    }
}
