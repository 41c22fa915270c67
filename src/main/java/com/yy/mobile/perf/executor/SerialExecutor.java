/*
 * Declares posting with a delay, a priority or a main-thread callback, each post method taking a
 * subset of postInternal's four arguments, plus removal of a task by the same Runnable reference.
 */
package com.yy.mobile.perf.executor;

/**
 * Runs its tasks one at a time in posting order. TaskExecutor.createSerialExecutor() hands one out.
 */
public interface SerialExecutor {
    void post(Runnable runnable, long delayMS);

    void postWithPriority(Runnable runnable, long delayMS, int priority);

    void postWithCallback(Runnable runnable, Runnable callback, long delayMS);

    void postInternal(Runnable runnable, Runnable callback, long delayMS, int priority);

    void remove(Runnable runnable);
}
