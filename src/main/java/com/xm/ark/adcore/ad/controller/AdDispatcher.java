/*
 * Fetches one ad position's config over the network and hands it back on the main thread. load
 * builds a query path from an AdRequestBuilder, runs AdCoreRuntime.request on
 * CommonCachedExecutors, and parses a code-0 response's data into a PositionConfigBean. That bean
 * is stored in ConfigCache under the adPosId before any callback, so the cache is filled even when
 * no listener was given. A given listener gets exactly one call: onPositionConfig on success,
 * otherwise onConfigResult with the code and message.
 */
package com.xm.ark.adcore.ad.controller;

import android.content.Context;
import android.net.Uri;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.ConfigCallback;
import com.xm.ark.adcore.ad.loader.cache.ConfigCache;
import com.xm.ark.adcore.core.AdCoreRuntime;
import com.xm.ark.base.utils.thread.CommonCachedExecutors;
import com.xm.ark.base.utils.thread.ThreadUtils;

import org.json.JSONObject;

/**
 * 在后台向广告平台请求广告位配置，缓存后在主线程回调
 */
public class AdDispatcher {

    /**
     * May be null; the package parameter is then left out of the query.
     */
    private final Context context;

    private AdDispatcher(Context context) {
        this.context = context;
    }

    public static AdDispatcher withContext(Context context) {
        return new AdDispatcher(context);
    }

    public void load(AdRequestBuilder request) {
        // Query order is adPosId, sessionId, preloadType, bidType, then the optional parameters;
        // for example preloadType 1 and bidType 2 are sent as preloadType=1&bidType=2.
        Uri.Builder uri = new Uri.Builder().path("/config/position")
                .appendQueryParameter("adPosId", request.adPosId)
                .appendQueryParameter("sessionId", request.sessionId)
                .appendQueryParameter("preloadType", String.valueOf(request.preloadType))
                .appendQueryParameter("bidType", String.valueOf(request.bidType));
        if (request.productId != null) {
            uri.appendQueryParameter("productId", request.productId);
        }
        // Only a set price is sent; for example 12.5 is appended as "12.5".
        if (request.cachePrice != null) {
            uri.appendQueryParameter("cachePrice", String.valueOf(request.cachePrice));
        }
        if (context != null) {
            uri.appendQueryParameter("package", context.getPackageName());
        }
        String path = uri.build().toString();
        // The listener is read now, but the background task still reads request.adPosId later as
        // the cache key.
        ConfigCallback callback = request.listener;
        CommonCachedExecutors.getInstance().execute(() -> {
            int code;
            String msg;
            PositionConfigBean config = null;
            try {
                JSONObject response = AdCoreRuntime.request(path, null);
                // A response with no code counts as -1, a failure.
                code = response.optInt("code", -1);
                msg = response.optString("msg", null);
                if (code == 0) {
                    // A missing or non-object data field throws, and the catch then turns a server
                    // code 0 into -1.
                    config = new PositionConfigBean(response.getJSONObject("data"));
                    ConfigCache.putPositionConfig(request.adPosId, config);
                }
            } catch (Exception e) {
                // Any exception, from the request or from parsing, is reported as code -1 with the
                // exception's text as the message.
                code = -1;
                msg = e.toString();
            }
            // Without a listener the work ends here, after caching.
            if (callback == null) {
                return;
            }
            // These copies are needed because code and msg are assigned in more than one branch
            // and so are not effectively final, which the lambda requires.
            PositionConfigBean result = config;
            int resultCode = code;
            String resultMsg = msg;
            ThreadUtils.runInUIThread(() -> {
                // A non-null config implies the server returned code 0 and parsing succeeded.
                if (result != null) {
                    callback.onPositionConfig(result);
                } else {
                    callback.onConfigResult(resultCode, resultMsg);
                }
            }, true);
        });
    }
}
