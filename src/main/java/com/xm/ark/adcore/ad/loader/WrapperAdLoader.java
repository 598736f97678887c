/*
 * Forwards loading, showing, readiness and the loader callbacks to an inner stratify group, so
 * callers can hold the wrapper while the inner group does the work. Only allLoadFailed and
 * markDestroyed add logic: the first checks the inner group's parent chain, and the second
 * destroys both the wrapper and the inner group.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

/**
 * 包装另一个分层组并代表它（优先级为 0）
 */
public class WrapperAdLoader extends AdLoaderStratifyGroup {

    private final AdLoaderStratifyGroup innerGroup;

    public WrapperAdLoader(AdRequest request, AdLoaderStratifyGroup innerGroup) {
        super(request);
        this.innerGroup = innerGroup;
    }

    public AdLoaderStratifyGroup getInnerGroup() {
        return innerGroup;
    }

    @Override
    public AdLoader peekLoader(boolean createMock) {
        return innerGroup.peekLoader(createMock);
    }

    @Override
    protected void loadAds() {
        innerGroup.loadAds();
    }

    @Override
    public void show(Activity activity, int realPriority) {
        innerGroup.show(activity, realPriority);
    }

    @Override
    public void startLoad() {
        innerGroup.startLoad();
    }

    @Override
    public boolean isAdReady() {
        return innerGroup.isAdReady();
    }

    @Override
    protected void onLoaderFailed(AdLoader loader) {
        innerGroup.onLoaderFailed(loader);
    }

    @Override
    protected void onLoaderSucceeded(AdLoader loader) {
        innerGroup.onLoaderSucceeded(loader);
    }

    @Override
    public boolean allLoadFailed() {
        // Walks up from the inner group through getParentGroup until it reaches null. For example,
        // if the inner group reports true and its parent reports false, the result is false. The
        // wrapper's own state is never checked here.
        for (AdLoaderStratifyGroup group = innerGroup; group != null; group = group.getParentGroup()) {
            if (!group.allLoadFailed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void markDestroyed() {
        // Both are marked so that the wrapper's own state and the inner group agree.
        super.markDestroyed();
        innerGroup.markDestroyed();
    }
}
