/*
 * Mutable holder of the parameters that AdDispatcher.load puts into its query; setters return this
 * for chaining, build returns the same instance, and AdDispatcher reads the package-private fields
 * directly.
 */
package com.xm.ark.adcore.ad.controller;

import com.xm.ark.adcore.ad.listener.ConfigCallback;

/**
 * 广告位配置请求的参数
 */
public class AdRequestBuilder {

    String productId;
    String adPosId;
    String sessionId;
    /**
     * Boxed so that null can mean not set; a null price is left out of the query.
     */
    Double cachePrice;
    /**
     * preloadType and bidType default to 0 and are always sent.
     */
    int preloadType;
    int bidType;
    ConfigCallback listener;

    public static AdRequestBuilder builder() {
        return new AdRequestBuilder();
    }

    /**
     * 是否开启竞价
     */
    public static boolean isOpenBid(int bidType) {
        // Example: 0 or -1 gives false and 1 gives true; this is the same test as
        // PositionConfigBean.isBidStrategy.
        return bidType > 0;
    }

    public AdRequestBuilder productId(String productId) {
        this.productId = productId;
        return this;
    }

    public AdRequestBuilder adPosId(String adPosId) {
        this.adPosId = adPosId;
        return this;
    }

    public AdRequestBuilder sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public AdRequestBuilder cachePrice(Double cachePrice) {
        this.cachePrice = cachePrice;
        return this;
    }

    public AdRequestBuilder preloadType(int preloadType) {
        this.preloadType = preloadType;
        return this;
    }

    public AdRequestBuilder bidType(int bidType) {
        this.bidType = bidType;
        return this;
    }

    public AdRequestBuilder listener(ConfigCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Neither copies nor validates, so later setter calls still change this request.
     */
    public AdRequestBuilder build() {
        return this;
    }
}
