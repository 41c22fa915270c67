/*
 * Same posting and removal contract as SerialExecutor, each post method a subset of postInternal's
 * arguments, plus a factory that returns a new serial queue each call.
 */
package com.yy.mobile.perf.executor;

/**
 * Runs tasks on the shared priority pool. PerfTaskExecutor.getInstance() hands one out.
 */
public interface TaskExecutor {
    void post(Runnable runnable, long delayMS);

    void postWithPriority(Runnable runnable, long delayMS, int priority);

    void postWithCallback(Runnable runnable, Runnable callback, long delayMS);

    void postInternal(Runnable runnable, Runnable callback, long delayMS, int priority);

    void remove(Runnable runnable);

    SerialExecutor createSerialExecutor();
}
