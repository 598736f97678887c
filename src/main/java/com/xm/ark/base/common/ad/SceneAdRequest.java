/*
 * A request for one ad position, named by a fixed product id, with an entrance path that stays
 * null until set and can be replaced later.
 */
package com.xm.ark.base.common.ad;

/**
 * 一个广告位的请求：广告位ID（或产品ID）与入口路径
 */
public class SceneAdRequest {

    private final String adProductId;
    private SceneAdPath adPath;

    public SceneAdRequest(String adProductId) {
        this.adProductId = adProductId;
    }

    public String getAdProductId() {
        return adProductId;
    }

    public void setAdPath(SceneAdPath adPath) {
        this.adPath = adPath;
    }
}
