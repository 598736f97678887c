/*
 * Runs work on the Android main thread through one Handler bound to the main Looper. Called from
 * the main thread, the work runs synchronously before the call returns, unless forcePost asks for
 * it to be queued behind the pending messages instead.
 */
package com.xm.ark.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 在主线程执行：已在主线程时直接执行，否则投递到主线程
     */
    public static void runInUIThread(Runnable runnable) {
        runInUIThread(runnable, false);
    }

    /**
     * @param forcePost 为 true 时总是投递到主线程的消息队列
     */
    public static void runInUIThread(Runnable runnable, boolean forcePost) {
        if (!forcePost && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
