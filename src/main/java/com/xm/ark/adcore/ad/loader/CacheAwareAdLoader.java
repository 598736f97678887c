/*
 * Loads ads through the base loader while tracking loaders in a list, with preloading flagged on
 * but shouldPreload returning false and isCacheValid always false. When a cache object exists,
 * each loader is marked unloaded and handed to cacheLoader before the base load runs.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xmiles.step_xmiles.StringDecoder;

public class CacheAwareAdLoader extends BaseAdLoader {

    public CacheAwareAdLoader(AdRequest request, PositionConfigBean config) {
        super(request, config);
        this.preloadEnabled = true;
        // The key combines adPosition, the request id and version with decoded fragments, so it
        // differs per request.
        this.cacheKey = StringDecoder.decode("") + adPosition + StringDecoder.decode("") + request.getRequestId()
                + StringDecoder.decode("") + version + StringDecoder.decode("");
    }

    @Override
    protected boolean shouldPreload(AdLoader loader) {
        return false;
    }

    @Override
    protected void loadAd(AdLoader loader) {
        if (cache == null) {
            addLoader(loaders, loader);
        } else {
            logBuilder.append(StringDecoder.decode(""));
            markLoaded(loader, false);
            addLoader(loaders, loader);
            cacheLoader(loader);
        }

        // The base load runs after either branch.
        super.loadAd(loader);
    }

    /**
     * Loaders without cache support are skipped.
     */
    @Override
    public void tryCache(AdLoader loader) {
        if (loader.isSupportCache()) {
            super.tryCache(loader);
        }
    }

    @Override
    public boolean isCacheValid() {
        return false;
    }

    @Override
    public void showInActivity(Activity activity, int storyId) {
    }
}
