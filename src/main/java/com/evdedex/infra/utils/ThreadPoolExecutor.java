package com.evdedex.infra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads: tasks run at once on a pool, or after a delay on a scheduler.
 */
public class ThreadPoolExecutor {

    private static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EvdeDexWorker");
            // Daemon threads do not keep the process alive, so pending work can be lost at exit.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * A cached pool starts a new thread whenever none is idle, so the thread count has no cap.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(DAEMON_THREADS);
    /**
     * A single thread runs delayed tasks one at a time, so a slow task holds back the rest.
     */
    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor(DAEMON_THREADS);

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    /**
     * Runs the task once the delay has passed; nothing can cancel it.
     */
    public static void executeDelayedNonCancelableTask(Runnable task, long delayInMillis) {
        sScheduler.schedule(task, delayInMillis, TimeUnit.MILLISECONDS);
    }
}
