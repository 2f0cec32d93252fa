package com.evdedex.infra.database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs database work on one background thread, in the order it was given.
 */
public class DataBaseExecutor {

    /**
     * One thread serializes all database work, so writes never interleave.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DataBaseExecutor");
        // A daemon thread, so a pending query does not keep the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
