/*
 * Lazily creates one shared fixed pool with one thread per processor, and at least two, and runs
 * submitted tasks on it.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool of background threads for database queries of the screens.
 */
public class ThreadPoolManager {
    private static ThreadPoolManager instance;

    /**
     * This class never shuts the pool down. Tasks beyond the thread count wait in the fixed pool's
     * unbounded queue.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
