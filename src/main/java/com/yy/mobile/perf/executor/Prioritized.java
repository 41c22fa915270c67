/*
 * Exposes a task's numeric priority, which PooledTask uses to order itself.
 */
package com.yy.mobile.perf.executor;

public interface Prioritized {
    public int getPriority();
}
