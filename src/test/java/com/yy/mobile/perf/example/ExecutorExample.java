/*
 * Runs a background task with a main-thread callback, a delayed task, two serial tasks and an idle
 * task, each printing the thread it ran on. Robolectric keeps the main looper paused, so the
 * closing loop drives it: each pass sleeps real time for the workers, then advances the looper
 * clock.
 */
package com.yy.mobile.perf.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.executor.SerialExecutor;
import com.yy.mobile.perf.executor.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * How an app uses the executor. Robolectric stands in for Android; run it with
 * mvn test -Dtest=ExecutorExample
 */
@RunWith(RobolectricTestRunner.class)
public class ExecutorExample {
    private static Runnable say(final String what) {
        return new Runnable() {
            @Override
            public void run() {
                System.out.println(what + " ran on " + Thread.currentThread().getName());
            }
        };
    }

    @Test
    public void run() throws Exception {
        // The shared singleton; the later cast to PerfTaskExecutor for postWhenIdle relies on
        // getInstance returning that class.
        TaskExecutor executor = PerfTaskExecutor.getInstance();
        executor.postWithCallback(say("background task"), say("its callback"), 0);
        executor.post(say("task delayed 200 ms"), 200);

        SerialExecutor serial = executor.createSerialExecutor();
        serial.post(say("serial task 1"), 0);
        serial.post(say("serial task 2"), 0);

        ((PerfTaskExecutor) executor).postWhenIdle(say("idle task"));

        // The app's main looper: let it run for a while.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            // Each pass moves the looper clock 10 ms, so thirty passes cover the 200 ms delay with
            // time to spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
