/*
 * Tracks one ad-loading flow for a single position id by filling one AdSessionStatBean and handing
 * it to TrackReporter as a start, load or result report. Nothing is recorded unless the runtime
 * params have mTrack enabled, and beginTrack switches that flag on when AdCoreRuntime allows it. A
 * session id comes from SceneUtil.newSessionId, and the requestSent and loadStarted flags decide
 * when a new id and a new load record are made. After a show outcome, finishTrack may clear those
 * flags so the next load starts a fresh session. Priority lookups walk a loader group chain upward
 * through getParentGroup, after first unwrapping a priority-0 wrapper.
 */
package com.xm.ark.adcore.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdLoaderStratifyGroup;
import com.xm.ark.adcore.ad.loader.WrapperAdLoader;
import com.xm.ark.adcore.ad.loader.NoopAdLoader;
import com.xm.ark.adcore.ad.statistics.bean.AdSessionStatBean;
import com.xm.ark.adcore.ad.statistics.bean.AdRequestStatBean;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.base.utils.SceneUtil;
import com.xmiles.step_xmiles.StringDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.TrackReporter;

/**
 * 单次广告流程的追踪会话，负责维护并上报统计数据。
 */
class AdTrackSession {

    public static final String TAG = StringDecoder.decode("");

    /**
     * Written into the bean at construction and again by fillPositionInfo, which can overwrite the
     * position fields.
     */
    private final String posId;

    private final AdSessionStatBean statBean;

    /**
     * Set by newSession once a session id exists, and cleared only by finishTrack when it decides
     * to start a new session.
     */
    private final AtomicBoolean requestSent;

    /**
     * Set once recordLoad gets past its session-id check; ensureSession reads it together with
     * requestSent.
     */
    private final AtomicBoolean loadStarted;

    /**
     * Uptime of the first recordEvent since construction or reset; while null, getElapsedMillis
     * returns 0.
     */
    private Long startTime;

    AdTrackSession(String posId) {
        this.posId = posId;
        this.statBean = new AdSessionStatBean();
        this.statBean.setAdPosId(posId);
        this.requestSent = new AtomicBoolean(false);
        this.loadStarted = new AtomicBoolean(false);
    }

    /**
     * Only the request stage can trigger reportStart, so prepare never creates a session id.
     */
    private static final int STAGE_REQUEST = 1;
    private static final int STAGE_PREPARE = 0;

    /**
     * Returns early if params are missing or the runtime disallows tracking. In the request stage
     * with no session id yet, it calls reportStart, which is how the first recordLoad obtains its
     * id.
     */
    private void beginTrack(int stage, String scene) {
        SceneAdParams params = AdCoreRuntime.getParams();
        if (params == null || !AdCoreRuntime.shouldEnableMTrack()) {
            return;
        }
        params.setEnableMTrack(true);
        if (stage == STAGE_REQUEST && TextUtils.isEmpty(this.statBean.getSessionId())) {
            reportStart(scene);
        }
    }

    /**
     * A result code of 500 left on the bean normally starts a new session: both flags are cleared
     * and the bean is reported with the loader priority. If the last request id names statistics
     * not yet reported, those are marked reported instead and nothing is sent. For example, after
     * reportShowed sets 200, only the fill priority index is updated.
     */
    private void finishTrack(AdWorker worker) {
        boolean startNewSession = this.statBean.getResultCode() == 500;
        if (startNewSession) {
            String sessionId = this.statBean.getLastRequestId();
            if (!TextUtils.isEmpty(sessionId)) {
                AdRequestStatBean current = worker.getOrCreateStatistics(sessionId);
                if (!current.isReported()) {
                    current.setReported(true);
                    startNewSession = false;
                }
            }
        }
        this.statBean.setFillPriorityIndex(findPriorityIndex(worker.getLoaderGroup()));
        if (startNewSession) {
            this.loadStarted.set(false);
            this.requestSent.set(false);
            reportPriority(worker.getLoaderGroup());
        }
    }

    private void startLoad(AdLoader loader, AdWorkerParams params) {
        recordLoad(loader, params);
    }

    /**
     * Walks from the tail group toward the root. A group that finished loading gives its priority.
     * A stopped or all-failed group passes to its parent, and any other group gives its own
     * priority. It returns -1 for a null tail or an exhausted chain, and -2 when unwrapping yields
     * null.
     */
    private int findPriorityIndex(AdLoaderStratifyGroup tailGroup) {
        int index = -1;
        if (tailGroup == null) {
            return index;
        }
        AdLoaderStratifyGroup group = unwrap(tailGroup);
        if (group == null) {
            return -2;
        }
        do {
            if (group.isLoadFinished()) {
                return group.getPriority();
            }

            if (group.isStopped()) {
                group = group.getParentGroup();
                continue;
            }

            if (group.allLoadFailed()) {
                group = group.getParentGroup();
            } else {
                index = group.getPriority();
                return index;
            }
        } while (group != null);

        return index;
    }

    private String sceneOf(AdWorkerParams params) {
        return params != null ? params.getAdScene() : null;
    }

    /**
     * Replaces any existing session id, so reportStart, ensureSession and recordLoad each give the
     * bean a new id when they call it.
     */
    private void newSession() {
        this.statBean.setSessionId(SceneUtil.newSessionId());
        this.requestSent.set(true);
    }

    /**
     * Does nothing once both flags are set. Otherwise it creates a session if none was sent, then
     * records a load for the worker's current loader and params.
     */
    private void ensureSession(AdWorker worker) {
        boolean sent = this.requestSent.get();
        boolean started = this.loadStarted.get();

        if (!sent || !started) {
            if (!sent) {
                newSession();
            }
            startLoad(worker.getCurrentAdLoader(), worker.getWorkerParams());
        }
    }

    /**
     * Sends the whole bean as a result report, carrying whatever error and ecpm fields were last
     * set.
     */
    private void reportPriority(AdLoaderStratifyGroup loader) {
        int priority = findLoaderPriority(loader);
        this.statBean.setLoaderPriority(priority);
        TrackReporter.reportResult(this.statBean);
    }

    // A wrapper with priority 0 stands for the group it wraps.
    private AdLoaderStratifyGroup unwrap(AdLoaderStratifyGroup loader) {
        // The inner group may be null, which both priority lookups turn into -2.
        if (loader.getPriority() == 0 && loader instanceof WrapperAdLoader) {
            return ((WrapperAdLoader) loader).getInnerGroup();
        }
        return loader;
    }

    /**
     * Only the timestamp and the elapsed clock are cleared; the session id and both flags stay as
     * they are.
     */
    void reset() {
        this.statBean.setTimestamp(0L);
        this.startTime = null;
    }

    void prepare(String scene) {
        beginTrack(STAGE_PREPARE, scene);
    }

    AdSessionStatBean getStatBean() {
        return this.statBean;
    }

    void reportShowed(AdWorker worker, AdLoader loader) {
        // Result reports are dropped before any session exists or while tracking is off.
        if (this.statBean.getSessionId() == null || !AdCoreRuntime.getParams().isEnableMTrack()) {
            return;
        }

        if (loader != null) {
            this.statBean.setEcpm(loader.getStatisticsAdBean().getAdEcpm());
            this.statBean.setEcpmReveal(loader.getStatisticsAdBean().getAdEcpmReveal());
        }
        // The success path clears the error fields, so an earlier failure on this bean is not
        // carried into the report.
        this.statBean.setSuccess(true);
        this.statBean.setErrorState(0);
        this.statBean.setResultCode(200);
        this.statBean.setErrorMessage("");

        finishTrack(worker);
    }

    void reportShowFailed(AdWorker worker, AdLoader loader, ErrorInfo errorInfo) {
        if (this.statBean.getSessionId() == null || !AdCoreRuntime.getParams().isEnableMTrack()) {
            return;
        }

        if (loader != null) {
            this.statBean.setEcpm(loader.getStatisticsAdBean().getAdEcpm());
            this.statBean.setEcpmReveal(loader.getStatisticsAdBean().getAdEcpmReveal());
        }
        this.statBean.setSuccess(false);
        // The result code is left unchanged here, so finishTrack's 500 check sees whatever code
        // was set earlier.
        this.statBean.setErrorCode(errorInfo.getCode());
        this.statBean.setErrorMessage(errorInfo.getMessage());
        finishTrack(worker);
    }

    void fillPositionInfo(PositionConfigBean positionConfig, String moduleGroupId) {
        statBean.setAdPosId(posId);
        statBean.setAdPosName(positionConfig.getAdPosName());
        statBean.setAdPositionType(positionConfig.getAdPositionType());
        statBean.setAdPositionTypeName(positionConfig.getAdPositionTypeName());
        statBean.setVAdPosId(positionConfig.getVAdPosId());
        statBean.setVadPosName(positionConfig.getVadPosName());
        statBean.setStgId(positionConfig.getStgId());
        statBean.setStgName(positionConfig.getStgName());
        statBean.setCrowdId(positionConfig.getCrowdId());
        statBean.setModuleGroupId(moduleGroupId);
        // priorityS comes from the last config item; a null or empty list gives 0.
        PositionConfigBean.PositionConfigItem itemBean = null;
        if (positionConfig.getAdConfig() != null
                && positionConfig.getAdConfig().size() > 0) {
            itemBean = positionConfig.getAdConfig().get(
                    positionConfig.getAdConfig().size() - 1);
        }
        int priorityIndex = itemBean != null ? itemBean.getPriorityS() : 0;
        statBean.setPriorityS(priorityIndex);
    }

    void reportLoader(AdLoaderStratifyGroup loader) {
        reportPriority(loader);
    }

    long getElapsedMillis(String sessionId) {
        // The result depends only on startTime; for example, a start at 1000 read at 1450 gives
        // 450.
        long effectiveStart = startTime != null ? startTime : SystemClock.uptimeMillis();
        return SystemClock.uptimeMillis() - effectiveStart;
    }

    void reportStart(String scene) {
        if (!AdCoreRuntime.getParams().isEnableMTrack()) {
            return;
        }

        // Per-request fields are reset here. Fill state becomes -1 until markFilled sets 1, and
        // initial scene and first load time are nulled so the next recordLoad captures them again.
        statBean.setRequestTime(SystemClock.uptimeMillis());
        // A blank scene keeps the scene from the previous request.
        if (!TextUtils.isEmpty(scene)) {
            statBean.setScene(scene);
        }
        statBean.setFillState(-1);
        statBean.setInitialScene(null);
        statBean.setFirstLoadTime(null);
        newSession();
        TrackReporter.reportStart(statBean);
    }

    void setTimestamp(long timestamp) {
        statBean.setTimestamp(timestamp);
    }

    void recordLoad(AdLoader currentLoader, AdWorkerParams params) {
        beginTrack(STAGE_REQUEST, sceneOf(params));

        // With tracking disabled beginTrack creates no session, so no load is recorded or
        // reported.
        if (statBean.getSessionId() == null) {
            return;
        }

        loadStarted.set(true);

        long now = SystemClock.uptimeMillis();
        statBean.setLoadTime(now);
        // loadTime moves on every load, while firstLoadTime keeps the first one of the session.
        if (statBean.getFirstLoadTime() == null) {
            statBean.setFirstLoadTime(now);
        }

        if (currentLoader != null) {
            statBean.setHasLoader(true);
            statBean.setEcpm(currentLoader.getStatisticsAdBean().getAdEcpm());
            statBean.setEcpmReveal(currentLoader.getStatisticsAdBean().getAdEcpmReveal());
        } else {
            statBean.setHasLoader(false);
        }
        if (statBean.getInitialScene() == null) {
            statBean.setInitialScene(statBean.getScene());
        }
        // A new id is made only when requestSent was false, for example after finishTrack cleared
        // it while beginTrack skipped reportStart because an id already existed.
        if (requestSent.compareAndSet(false, true)) {
            newSession();
        }
        TrackReporter.reportLoad(statBean);
    }

    /**
     * Returns the priority of the nearest group up the chain that has loaded or finished loading.
     * It gives -1 for a null tail, a no-op loader, a transferred root group, or an exhausted
     * chain, and -2 when unwrapping yields null. The transferred-root check runs before
     * isLoadFinished, so such a root gives -1 even if it finished.
     */
    int findLoaderPriority(AdLoaderStratifyGroup tailGroup) {
        int result = -1;
        if (tailGroup == null) {
            return result;
        }
        AdLoaderStratifyGroup group = unwrap(tailGroup);
        if (group == null) {
            return -2;
        }

        if (group instanceof NoopAdLoader) {
            return -1;
        }

        do {
            if (group.hasLoaded()) {
                result = group.getPriority();
                return result;
            }

            AdLoaderStratifyGroup parent = group.getParentGroup();
            boolean noParent = parent == null;
            boolean subLoaded = group.isTransferred();

            if (noParent && subLoaded) {
                return -1;
            }

            if (group.isLoadFinished()) {
                result = group.getPriority();
                return result;
            }

            group = parent;
        } while (group != null);

        return result;
    }

    void markFilled() {
        statBean.setFillState(1);
    }

    String getSessionId() {
        return statBean.getSessionId();
    }

    /**
     * Ensures a session and a load record exist, then starts the elapsed clock on the first event
     * only; later events leave startTime unchanged.
     */
    void recordEvent(AdWorker worker, String adPosId, String cacheKey) {
        if (!AdCoreRuntime.getParams().isEnableMTrack()) {
            return;
        }

        ensureSession(worker);

        if (startTime == null) {
            startTime = SystemClock.uptimeMillis();
        }
    }
}
