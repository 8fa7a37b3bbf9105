/*
 * Singleton pool with one core thread, up to six threads, a 60-second idle timeout and a queue
 * sized Integer.MAX_VALUE, so queued tasks wait behind the core thread.
 */
package com.fenvaria.unblock.util.concurrent;

import com.google.inject.Singleton;

@Singleton
public class DefaultThreadPool extends AbstractThreadPool {
    private static final int MIN_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 6;
    private static final int THREAD_KEEP_ALIVE_TIME_IN_SECONDS = 60;
    private static final int QUEUE_CAPACITY = Integer.MAX_VALUE;

    public DefaultThreadPool() {
        super(MIN_POOL_SIZE, MAX_POOL_SIZE, THREAD_KEEP_ALIVE_TIME_IN_SECONDS, QUEUE_CAPACITY);
    }
}
