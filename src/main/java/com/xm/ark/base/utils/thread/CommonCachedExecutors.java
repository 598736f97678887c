/*
 * Shared Executor backed by one cached thread pool: each task runs at once on an idle thread or on
 * a new one, with no upper bound on thread count, and threads idle for 60 seconds are released.
 */
package com.xm.ark.base.utils.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共的缓存线程池
 */
public class CommonCachedExecutors implements Executor {

    private static final CommonCachedExecutors INSTANCE = new CommonCachedExecutors();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static CommonCachedExecutors getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
