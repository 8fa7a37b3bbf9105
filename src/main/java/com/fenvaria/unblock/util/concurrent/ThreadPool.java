/*
 * Contract for a named task pool exposing executor statistics and three execute overloads:
 * Runnables return nothing, Callables a Future, Suppliers a CompletableFuture.
 */
package com.fenvaria.unblock.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

public interface ThreadPool {
    String getName();
    int getActiveCount();
    int getCorePoolSize();
    int getPoolSize();
    int getLargestPoolSize();
    int getMaximumPoolSize();
    long getCompletedTaskCount();
    long getTaskCount();
    void execute(Runnable runnable);
    <T> Future<T> execute(Callable<T> callable);
    <T> CompletableFuture<T> execute(Supplier<T> supplier);
}
