/*
 * Every call shares one static cached pool, which starts threads on demand and reuses idle ones.
 */
package com.obvelio.utils;

import java.util.concurrent.Executors;

/**
 * Runs background work of the Bluetooth layer on one shared pool of reused threads.
 */
public class ExecutorService {

    /**
     * Fully qualified because this class's own name hides java.util.concurrent.ExecutorService.
     */
    private static final java.util.concurrent.ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
