/*
 * Callbacks an ad reports through: loaded, failed with a message, shown and closed.
 */
package com.xm.ark.adcore.core;

/**
 * 广告回调
 */
public interface IAdListener {

    void onAdLoaded();

    void onAdFailed(String msg);

    void onAdShowed();

    void onAdClosed();
}
