/*
 * Implements the ThreadPool interface on top of one ThreadPoolExecutor: the statistics getters
 * read it directly, and the three execute overloads hand Runnables, Callables and Suppliers to it.
 * Construction registers a JVM shutdown hook that shuts the executor down and waits up to
 * getTerminationWaitTimeInSeconds, which a subclass may override. The reported name is the
 * concrete class's simple name.
 */
package com.fenvaria.unblock.util.concurrent;

import com.b12n.android.AppLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class AbstractThreadPool implements ThreadPool {
    protected static final int TERMINATION_WAIT_TIME_IN_SECONDS = 5;

    private final ThreadPoolExecutor pool;

    public AbstractThreadPool(int minThreads, int maxThreads, int keepAliveInSeconds, int maxQueueSize) {
        // ThreadPoolExecutor adds threads beyond minThreads only when the queue is full, so with a
        // large maxQueueSize tasks wait behind the core threads; idle extra threads exit after
        // keepAliveInSeconds.
        this(new ThreadPoolExecutor(minThreads, maxThreads, keepAliveInSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(maxQueueSize)));
    }

    public AbstractThreadPool(ThreadPoolExecutor pool) {
        this.pool = pool;
        // One hook per instance, so every constructed pool stays reachable from the runtime until
        // exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                shutdownAndAwaitTermination();
            }
        }));
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getActiveCount() {
        return pool.getActiveCount();
    }

    @Override
    public int getCorePoolSize() {
        return pool.getCorePoolSize();
    }

    @Override
    public int getPoolSize() {
        return pool.getPoolSize();
    }

    @Override
    public int getLargestPoolSize() {
        return pool.getLargestPoolSize();
    }

    @Override
    public int getMaximumPoolSize() {
        return pool.getMaximumPoolSize();
    }

    @Override
    public long getCompletedTaskCount() {
        return pool.getCompletedTaskCount();
    }

    @Override
    public long getTaskCount() {
        return pool.getTaskCount();
    }

    @Override
    public void execute(Runnable runnable) {
        // With the executor's default policy, a full queue at maximum threads or a shut-down pool
        // throws RejectedExecutionException here.
        pool.execute(runnable);
    }

    @Override
    public <T> Future<T> execute(Callable<T> callable) {
        // Exceptions thrown by the callable are captured in the Future and surface from get, not
        // here.
        return pool.submit(callable);
    }

    @Override
    public <T> CompletableFuture<T> execute(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, pool);
    }

    protected void shutdownAndAwaitTermination() {
        pool.shutdown();
        try {
            // Tasks still running after the wait are left alone; the timeout is only logged.
            if (!pool.awaitTermination(getTerminationWaitTimeInSeconds(), TimeUnit.SECONDS)) {
                AppLog.e("Thread pool \"{}\" did not terminate", getName());
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the interrupted thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    protected int getTerminationWaitTimeInSeconds() {
        return TERMINATION_WAIT_TIME_IN_SECONDS;
    }
}
