/*
 * Start-up parameters handed to AdSceneConfig.init: the platform base address that every request
 * starts with, the debug and m-track switches, and the list of ad sources. Only the m-track switch
 * can change after construction.
 */
package com.xm.ark.adcore.core;

import com.xm.ark.adcore.ad.source.AdSource;

import java.util.List;

/**
 * SDK 启动参数：广告平台地址、调试与 m-track 开关、应用接入的广告源
 */
public class SceneAdParams {

    private final String netUrl;
    private final boolean debug;
    private boolean enableMTrack;
    private final List<AdSource> adSources;

    public SceneAdParams(String netUrl, boolean debug, boolean enableMTrack, List<AdSource> adSources) {
        this.netUrl = netUrl;
        this.debug = debug;
        this.enableMTrack = enableMTrack;
        this.adSources = adSources;
    }

    public String getNetUrl() {
        return netUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnableMTrack() {
        return enableMTrack;
    }

    /**
     * AdCoreRuntime.shouldEnableMTrack reads the flag anew on each call rather than caching it.
     */
    public void setEnableMTrack(boolean enableMTrack) {
        this.enableMTrack = enableMTrack;
    }

    public List<AdSource> getAdSources() {
        return adSources;
    }
}
