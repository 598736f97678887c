/*
 * Fans each ad event out to a primary listener, which can be replaced, and then to an extra list
 * of listeners. Every event builds a fresh target list, so the current primary listener and the
 * list's current contents are read at dispatch time.
 */
package com.xm.ark.adcore.ad.listener;

import com.xm.ark.adcore.core.IAdListener;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 把广告回调转发给应用的监听与追加的监听
 */
public class AdListenerWrapper implements IAdListener2 {

    private IAdListener listener;
    /**
     * Kept by reference; changes the caller makes to this list show up on the next event.
     */
    private final List<IAdListener> listeners;

    public AdListenerWrapper(IAdListener listener, List<IAdListener> listeners) {
        this.listener = listener;
        this.listeners = listeners;
    }

    public void setListener(IAdListener listener) {
        this.listener = listener;
    }

    /**
     * The primary listener comes first, then the extras in list order. A listener present in both
     * places is called twice, and a null listener or null list is skipped.
     */
    private List<IAdListener> targets() {
        List<IAdListener> targets = new ArrayList<>();
        if (listener != null) {
            targets.add(listener);
        }
        if (listeners != null) {
            targets.addAll(listeners);
        }
        return targets;
    }

    @Override
    public void onAdLoaded() {
        for (IAdListener target : targets()) {
            target.onAdLoaded();
        }
    }

    @Override
    public void onAdFailed(String msg) {
        for (IAdListener target : targets()) {
            target.onAdFailed(msg);
        }
    }

    @Override
    public void onAdShowed() {
        for (IAdListener target : targets()) {
            target.onAdShowed();
        }
    }

    @Override
    public void onAdClosed() {
        for (IAdListener target : targets()) {
            target.onAdClosed();
        }
    }

    @Override
    public void onAdShowFailed(ErrorInfo errorInfo) {
        for (IAdListener target : targets()) {
            // Plain IAdListener targets have no show-failed callback and are passed over.
            if (target instanceof IAdListener2) {
                ((IAdListener2) target).onAdShowFailed(errorInfo);
            }
        }
    }
}
