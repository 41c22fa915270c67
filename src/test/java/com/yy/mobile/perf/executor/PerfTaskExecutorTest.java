/*
 * Exercises PerfTaskExecutor's observable behaviour under Robolectric: worker versus main-thread
 * placement, delays measured on the main-looper clock, queue order by priority and thread-priority
 * reset, callbacks and failure handling, removal, serial queues, idle and delayed main-thread
 * tasks, and field reflection. All tests share the singleton pool and a synchronized list of run
 * names. The paused main looper advances only through idleUntil or explicit idle calls. Tests that
 * block workers with occupyWorkers open both latches in finally, or the shared pool would stay
 * starved for the tests after them.
 */
package com.yy.mobile.perf.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;

import com.yy.mobile.perf.collect.PerfConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PerfTaskExecutorTest {
    /**
     * Every test instance gets the same singleton, so workers left blocked by one test would stall
     * the next.
     */
    private final PerfTaskExecutor executor = (PerfTaskExecutor) PerfTaskExecutor.getInstance();
    /**
     * Synchronized because worker threads and the main thread append to it at the same time.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private Runnable record(final String name) {
        // Appends @main only for runs on the main thread, which lets assertions tell worker runs
        // from main-looper runs.
        return () -> ran.add(name + (executor.isMainThread() ? "@main" : ""));
    }

    private Runnable recordPriority(final String name) {
        // Records the calling thread's priority as Process reports it at run time, for example
        // raised=0.
        return () -> ran.add(name + "=" + Process.getThreadPriority(Process.myTid()));
    }

    /** Lets the main looper run, stepMs of its clock at a time, until done holds (or 5 s pass). */
    private static void idleUntil(long stepMs, BooleanSupplier done) throws InterruptedException {
        // The real sleep lets workers progress; idleFor then moves the paused looper clock by
        // stepMs; 500 rounds of 10 ms make the 5 s cap.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
        // Checked again so that running out of rounds fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static void await(CountDownLatch latch) {
        try {
            // Bounds every wait to 5 s, so a latch that never opens fails instead of hanging the
            // run.
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps seven of the eight workers busy until hold opens, and the eighth until gate opens. */
    private void occupyWorkers(final CountDownLatch hold, final CountDownLatch gate) {
        // Waiting for all eight starts guarantees every worker holds a blocker before the caller
        // posts anything else.
        final CountDownLatch started = new CountDownLatch(8);
        for (int i = 0; i < 8; i++) {
            // Only the first task waits on gate, so opening gate frees exactly one worker while
            // the other seven stay on hold.
            final CountDownLatch latch = i == 0 ? gate : hold;
            executor.post(() -> {
                started.countDown();
                await(latch);
            }, 0);
        }
        await(started);
    }

    @Test
    public void backgroundTasksRunOnAWorker() throws Exception {
        // The tag set before posting is read back inside run and used as the recorded name.
        PerfTaskExecutor.TaggedRunnable tagged = new PerfTaskExecutor.TaggedRunnable() {
            @Override
            public void run() {
                record((String) getTag()).run();
            }
        };
        tagged.setTag("tagged");
        executor.post(tagged, 0);
        executor.post2(record("post2"));
        // Neither entry carries @main, so both tasks ran off the main thread.
        idleUntil(0, () -> ran.size() == 2);
        assertTrue(ran.containsAll(Arrays.asList("tagged", "post2")));
        // The test thread counts as the main thread, which is why record marks main-looper runs
        // with @main.
        assertTrue(executor.isMainThread());
        assertEquals(Process.myPid(), PerfTaskExecutor.getPid());
    }

    @Test
    public void delayedTaskWaitsForTheMainLooperClock() throws Exception {
        // uptimeMillis is the looper clock, which moves only through idleFor, so the 500 ms passes
        // as idleUntil adds 10 ms per round.
        final long postedAt = SystemClock.uptimeMillis();
        final long[] ranAt = {0};
        executor.post(() -> ranAt[0] = SystemClock.uptimeMillis(), 500);
        idleUntil(10, () -> ranAt[0] != 0);
        // The task started no earlier than 500 ms of looper time after it was posted.
        assertTrue(ranAt[0] - postedAt >= 500);
    }

    @Test
    public void priorityIsClampedOrdersTheQueueAndIsResetAfterTheTask() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        try {
            // After this only one worker can ever become free, so the queued tasks below run
            // strictly one after another.
            occupyWorkers(hold, gate);
            // Both of these wait in the queue, since every worker is still blocked.
            executor.postWithPriority(recordPriority("raised"), 0, 5);
            executor.postWithPriority(recordPriority("lowered"), 0, -3);
            // Frees the single worker, which then drains the queue in its order.
            gate.countDown();
            idleUntil(0, () -> ran.size() == 2);
            // Larger priority values leave the queue first (PooledTask.compareTo).
            assertEquals(Arrays.asList("lowered=10", "raised=0"), ran);

            // The one free worker takes the next task, back at background priority.
            executor.postWithPriority(recordPriority("next"), 0, -1);
            // The same freed worker takes this task right after running raised at 0, so reading 10
            // here shows its priority was reset.
            idleUntil(0, () -> ran.size() == 3);
            assertEquals("next=10", ran.get(2));
        } finally {
            // Counting down an open latch does nothing, so repeating it in finally is harmless and
            // releases workers if an assertion failed.
            gate.countDown();
            hold.countDown();
        }
    }

    @Test
    public void callbackRunsOnMainOnlyAfterTheTaskReturnedAndFailuresAreReported() throws Exception {
        // The task runs on a worker and the callback on the main looper, so the callback's entry
        // carries @main.
        executor.postWithCallback(record("task"), record("callback"), 0);
        idleUntil(0, () -> ran.contains("callback@main"));
        // The unmarked task at index 0 shows the callback did not start before the task returned.
        assertEquals("task", ran.get(0));

        final RuntimeException failure = new IllegalStateException("boom");
        Runnable throwing = () -> {
            throw failure;
        };
        final String tag = "PerfTaskExecutor execute error one:";
        executor.postWithCallback(throwing, record("skipped"), 0);
        // The failure is logged once with the thrown exception attached.
        idleUntil(0, () -> ShadowLog.getLogsForTag(tag).size() == 1);
        assertEquals(failure, ShadowLog.getLogsForTag(tag).get(0).throwable);
        // Drains everything already posted to the main looper, so a callback scheduled after the
        // failure would have run by now.
        shadowOf(Looper.getMainLooper()).idle();
        // A task that throws has its callback skipped.
        assertFalse(ran.contains("skipped@main"));

        // The flag is static, so it is switched on only for this block and reset in finally to
        // keep other tests unaffected.
        PerfConfig.setThrowOnError(true);
        try {
            executor.post(throwing, 0);
            // The condition never holds, so only the rethrow ends the loop early; a timeout would
            // end in an AssertionError, which assertThrows rejects.
            RuntimeException thrown = assertThrows(RuntimeException.class, () -> idleUntil(0, () -> false));
            // The original exception is the cause, and its message appears in the wrapper's
            // message.
            assertEquals(failure, thrown.getCause());
            assertTrue(thrown.getMessage().contains("boom"));
        } finally {
            PerfConfig.setThrowOnError(false);
        }
    }

    @Test
    public void removedTasksNeverRun() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        try {
            occupyWorkers(hold, gate);
            Runnable queued = record("queued");
            // Stays in the queue because all workers are blocked, so remove reaches it before
            // anything can run it.
            executor.post(queued, 0);
            executor.remove(queued);
            // The marker sorts after the queued task, so the one freed worker would reach that first.
            executor.postWithPriority(record("marker"), 0, 1);
            // Frees one worker; by the time marker runs, queued would already have run had it
            // still been queued.
            gate.countDown();
            idleUntil(0, () -> ran.contains("marker"));
        } finally {
            gate.countDown();
            hold.countDown();
        }
        // Second case: a task removed while still waiting out its delay.
        Runnable delayed = record("delayed");
        executor.post(delayed, 100);
        executor.remove(delayed);
        // Moves the looper clock past the 100 ms delay; the sleep then gives a worker time to run
        // it had removal failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(100);
        // Only marker ran: neither removed task did.
        assertEquals(Arrays.asList("marker"), ran);
    }

    @Test
    public void serialQueueRunsOneAtATimeInPostingOrder() throws Exception {
        SerialExecutor serial = executor.createSerialExecutor();
        final Map<String, Long> ranAt = new ConcurrentHashMap<String, Long>();
        Function<String, Runnable> step = name -> () -> {
            ranAt.put(name, SystemClock.uptimeMillis());
            record(name).run();
        };
        Runnable b = step.apply("b");
        Runnable d = step.apply("d");
        // A failing first task must not stall the queue, and a still runs after it.
        serial.post(() -> {
            throw new IllegalStateException("a failing task still hands on the queue");
        }, 0);
        // a waits 100 ms at the head, and nothing behind it starts first, although c, d and e have
        // no delay.
        serial.post(step.apply("a"), 100);
        // b is posted again below, and the expected order puts it last, so the repost moved it to
        // the back with a fresh 100 ms delay; priority 5 does not reorder the queue.
        serial.postWithPriority(b, 100, 5);
        // The callback is recorded with @main and taken out before the order check.
        serial.postWithCallback(step.apply("c"), record("callback"), 0);
        serial.post(d, 0);
        serial.post(step.apply("e"), 0);
        serial.post(b, 100);
        // d is removed while still queued, so it never runs.
        serial.remove(d);
        // Five entries are expected: a, c, e, b and c's callback; the 10 ms steps let both 100 ms
        // delays pass.
        idleUntil(10, () -> ran.size() == 5);
        assertTrue(ran.remove("callback@main"));
        assertEquals(Arrays.asList("a", "c", "e", "b"), ran);
        // b's delay started only once it reached the head.
        assertTrue(ranAt.get("b") - ranAt.get("a") >= 100);
    }

    @Test
    public void removingOrRepostingTheSerialHeadHandsOnTheNextTask() throws Exception {
        SerialExecutor serial = executor.createSerialExecutor();
        Runnable head = record("head");
        // head waits 300 ms at the front, holding next behind it.
        serial.post(head, 300);
        serial.post(record("next"), 0);
        // Removing the waiting head hands the queue on to next without waiting out the 300 ms.
        serial.remove(head);
        idleUntil(50, () -> ran.contains("next"));
        // later shows the queue still accepts and runs work after the head was removed.
        serial.post(record("later"), 0);
        idleUntil(0, () -> ran.contains("later"));
        assertEquals(Arrays.asList("next", "later"), ran);

        // Reposting the waiting head moves it behind the next task and replaces its delay.
        ran.clear();
        serial.post(head, 300);
        serial.post(record("second"), 0);
        // The same Runnable is posted again while still queued, and this time with a 0 ms delay.
        serial.post(head, 0);
        idleUntil(50, () -> ran.size() == 2);
        // Runs the clock past the first 300 ms, so a leftover first posting of head would show up
        // as a third entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        assertEquals(Arrays.asList("second", "head"), ran);

        // A running head that is removed still finishes before the tasks behind it start.
        ran.clear();
        // started and release hold running mid-run so the test can remove it while it executes.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Runnable running = () -> {
            started.countDown();
            await(release);
            ran.add("running");
        };
        Runnable removed = record("removed");
        serial.post(running, 0);
        serial.post(removed, 0);
        serial.post(record("last"), 0);
        await(started);
        // running is already executing, so remove cannot stop it; removed is still queued and is
        // dropped.
        serial.remove(running);
        serial.remove(removed);
        // Gives last 100 ms to start early; the expected order shows it waited for running to
        // finish.
        Thread.sleep(100);
        release.countDown();
        idleUntil(0, () -> ran.size() == 2);
        assertEquals(Arrays.asList("running", "last"), ran);

        // A task that posts itself again while it runs is queued once more.
        ran.clear();
        final SerialExecutor queue = serial;
        // A task that posts itself again from inside run: the second run sees two entries and
        // stops, so exactly two entries appear.
        serial.post(new Runnable() {
            @Override
            public void run() {
                // add on a list always returns true, so the size check alone limits the repost to
                // the first run.
                if (ran.add("self") && ran.size() == 1) {
                    queue.post(this, 0);
                }
            }
        }, 0);
        idleUntil(0, () -> ran.size() == 2);
    }

    @Test
    public void mainThreadTasksRunLaterOrWhenIdleAndCanBeCancelled() {
        executor.postMainDelayed(record("later"), 100);
        Runnable cancelled = record("cancelled");
        executor.postMainDelayed(cancelled, 100);
        // cancelIdle also removes a task posted with postMainDelayed, as the expected result
        // shows.
        executor.cancelIdle(cancelled);
        // At 99 ms of looper time nothing has run; the next 1 ms releases later only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("later@main"), ran);

        executor.postWhenIdle(record("idle"));
        Runnable cancelledIdle = record("cancelledIdle");
        executor.postWhenIdle(cancelledIdle);
        executor.cancelIdle(cancelledIdle);
        // Drains the main looper, which lets the idle task run while cancelledIdle stays dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // Once only: the idle run also drops the 10 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("later@main", "idle@main"), ran);
    }

    @Test
    public void reflectionReadsFieldsDeclaredOnTheObjectsOwnClass() {
        // mQueue is declared on Looper itself, so the lookup succeeds; an unknown name yields null
        // instead of an exception.
        assertTrue(ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue") instanceof MessageQueue);
        assertNull(ReflectionHelper.getFieldValue(Looper.getMainLooper(), "missing"));
    }
}
