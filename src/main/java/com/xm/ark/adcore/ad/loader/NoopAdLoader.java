/*
 * Wraps one loader that is already loaded as the head of a new group, and that group never
 * preloads.
 */
package com.xm.ark.adcore.ad.loader;

/**
 * 只含一个已加载（缓存、预加载）加载器的组
 */
public class NoopAdLoader extends BaseAdLoader {

    private NoopAdLoader(AdRequest request) {
        super(request, null);
    }

    public static NoopAdLoader create(AdRequest request, AdLoader loader) {
        NoopAdLoader group = new NoopAdLoader(request);
        // 从原来的组中取出
        group.discardLoader(loader);
        group.setHeadLoader(loader);
        return group;
    }

    @Override
    protected boolean shouldPreload(AdLoader loader) {
        return false;
    }
}
