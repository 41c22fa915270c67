/*
 * Holds one process-wide switch, kept volatile so a write on any thread is seen by all readers,
 * that decides how task failures surface.
 */
package com.yy.mobile.perf.collect;

public final class PerfConfig {
    /**
     * Off until an app turns it on. When on, a failing task is re-thrown on the main thread.
     */
    private static volatile boolean throwOnError = false;

    public static boolean isThrowOnError() {
        return throwOnError;
    }

    public static void setThrowOnError(boolean throwOnError) {
        PerfConfig.throwOnError = throwOnError;
    }
}
