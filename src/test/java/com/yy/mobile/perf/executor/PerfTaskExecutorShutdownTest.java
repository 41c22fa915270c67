/*
 * Checks that handing setInstance another TaskExecutor shuts down the one it replaces: getInstance
 * then returns the replacement, and work given to the old instance never runs but is logged once
 * under the error-two tag.
 */
package com.yy.mobile.perf.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;

/** Ends the shared pool for good, so it runs in a JVM of its own (surefire's reuseForks=false). */
@RunWith(RobolectricTestRunner.class)
public class PerfTaskExecutorShutdownTest {
    @Test
    public void replacedExecutorIsShutDownAndDropsNewTasks() throws Exception {
        TaskExecutor first = PerfTaskExecutor.getInstance();
        assertSame(first, PerfTaskExecutor.getInstance());
        // A proxy that answers every call with null is enough, since only its identity is
        // compared.
        TaskExecutor other = (TaskExecutor) Proxy.newProxyInstance(TaskExecutor.class.getClassLoader(),
                new Class<?>[]{TaskExecutor.class}, (proxy, method, args) -> null);
        PerfTaskExecutor.setInstance(other);
        assertSame(other, PerfTaskExecutor.getInstance());

        final boolean[] ran = {false};
        ((PerfTaskExecutor) first).post2(() -> ran[0] = true);
        // Gives a worker time to run the task if the old pool were still accepting work.
        Thread.sleep(100);
        assertFalse(ran[0]);
        assertEquals(1, ShadowLog.getLogsForTag("PerfTaskExecutor execute error two:").size());
    }
}
