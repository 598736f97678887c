/*
 * Receives the outcome of AdDispatcher.load: exactly one of the two methods per request.
 */
package com.xm.ark.adcore.ad.listener;

import com.xm.ark.adcore.ad.data.PositionConfigBean;

/**
 * 广告位配置的回调，在主线程执行
 */
public interface ConfigCallback {

    void onConfigResult(int resultCode, String msg);

    void onPositionConfig(PositionConfigBean config);
}
