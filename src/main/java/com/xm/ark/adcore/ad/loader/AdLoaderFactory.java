/*
 * Turns config placements into loaders by matching each placement's sourceType against the ad
 * sources in AdCoreRuntime's params, and rebuilds loaders for an existing chain. New loaders are
 * attached to the worker and session but are neither linked nor grouped; callers do that.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdCoreRuntime;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.SceneAdParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 由代码位所属的广告源创建加载器
 */
public class AdLoaderFactory {

    /**
     * @return 应用未接入该代码位的广告源时返回 null
     */
    static AdLoader create(PositionConfigBean.PositionConfigItem item, AdWorker worker, String sessionId, String positionType) {
        // With no params or no sources, no placement gets a loader.
        SceneAdParams params = AdCoreRuntime.getParams();
        if (params == null || params.getAdSources() == null) {
            return null;
        }
        for (AdSource source : params.getAdSources()) {
            // The first source with a matching type wins; a placement with a null sourceType never
            // matches.
            if (source.getSourceType().equals(item.getSourceType())) {
                AdLoader loader = source.createLoader(item);
                loader.attach(worker, sessionId, positionType);
                return loader;
            }
        }
        return null;
    }

    /**
     * 按前一个加载器的代码位重新创建一个加载器
     */
    public static AdLoader createLoader(String positionType, AdWorker worker, AdLoader preLoader, boolean isForceSlot) {
        if (preLoader == null) {
            return null;
        }
        // The fresh loader reuses the old one's config item and session id, so it requests the
        // same placement again.
        return create(preLoader.item, worker, preLoader.getSessionId(), positionType);
    }

    /**
     * 从给定的加载器起，为链上每个代码位重新创建加载器
     */
    public static AdLoader[] createLoaders(String positionType, AdWorker worker, AdLoader lastSelected, boolean transfer, boolean forceSlot) {
        List<AdLoader> loaders = new ArrayList<>();
        // Walks forward from lastSelected along next links only. Example: for A→B→C with B's
        // source missing, the result is [A', C'], in chain order and not linked to each other.
        for (AdLoader loader = lastSelected; loader != null; loader = loader.getNextLoader()) {
            AdLoader created = createLoader(positionType, worker, loader, forceSlot);
            if (created != null) {
                loaders.add(created);
            }
        }
        return loaders.toArray(new AdLoader[0]);
    }
}
