/*
 * Starts the SDK by keeping the application context here and handing the parameters to
 * AdCoreRuntime; isInitialized holds only once both are non-null.
 */
package com.xm.ark.adcore.core;

import android.content.Context;

/**
 * SDK 的启动入口与全局状态
 */
public class AdSceneConfig {

    private static Context context;

    /**
     * 启动 SDK
     */
    public static void init(Context context, SceneAdParams params) {
        // Keeps the application context instead of the caller's, so a passed Activity is not held
        // for the SDK's lifetime; a null context stays null.
        AdSceneConfig.context = context != null ? context.getApplicationContext() : null;
        AdCoreRuntime.params = params;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isDebug() {
        SceneAdParams params = AdCoreRuntime.getParams();
        return params != null && params.isDebug();
    }

    public static boolean isInitialized() {
        return context != null && AdCoreRuntime.getParams() != null;
    }
}
