/*
 * Runs Runnables on a shared eight-thread pool, optionally after a delay counted on the main
 * thread, with an optional callback posted back to the main looper when the work finishes. Each
 * post borrows a PooledTask from a small free list. While the task waits on the main handler it is
 * recorded in delayedTasks, and while it is queued in the pool it is recorded in runningTasks, so
 * remove() can cancel it from either place. SerialTaskExecutor builds a one-at-a-time queue on top
 * by posting only its head task through the singleton and scheduling the next one when that task
 * ends. Idle-time posting hooks the main looper's MessageQueue, with a ten-second fallback.
 */
package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.util.Log;

import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.yy.mobile.perf.collect.PerfConfig;
import com.yy.mobile.perf.log.PerfLog;

import java.util.ArrayList;
import java.util.HashMap;

public class PerfTaskExecutor implements TaskExecutor {
    public final static int PRIORITY_LOWEST = 14;
    public final static int PRIORITY_BACKGROUND = 10;
    public final static int PRIORITY_MEDIUM = 5;
    public final static int PRIORITY_FOREGROUND = 5;
    public final static int PRIORITY_DEFAULT = 0;

    private static final int POOL_SIZE = 8;

    private PerfTaskExecutor() {
        PerfLog.i("", "");
    }

    /**
     * Process-wide singleton; volatile so the double-checked lock in getInstance publishes a fully
     * built object.
     */
    private static volatile TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (PerfTaskExecutor.class) {
                if (instance == null) {
                    instance = new PerfTaskExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * A replaced PerfTaskExecutor is shut down first, which shuts down and nulls the static pool
     * shared by every PerfTaskExecutor, so no later post through one of them reaches a pool.
     */
    public static void setInstance(TaskExecutor executor) {
        if (instance != null) {
            synchronized (PerfTaskExecutor.class) {
                if (instance instanceof PerfTaskExecutor) {
                    ((PerfTaskExecutor) instance).shutdown();
                }
            }
        }
        instance = executor;
    }

    /**
     * Static, so every instance submits to this one pool until shutdown() nulls it.
     */
    private static FifoPriorityThreadPoolExecutor executor = new FifoPriorityThreadPoolExecutor(POOL_SIZE, FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

    /**
     * Maps a caller's runnable to the main-thread wrapper that submits it after its delay, so
     * remove() can pull that wrapper off the main handler; a second delayed post of the same
     * runnable replaces the entry.
     */
    private final HashMap<Runnable, Runnable> delayedTasks = new HashMap<Runnable, Runnable>();
    /**
     * Holds a caller's runnable from submission until its task starts running, so remove() can
     * take a not-yet-started task back out of the pool's queue.
     */
    final HashMap<Runnable, Runnable> runningTasks = new HashMap<Runnable, Runnable>();

    /**
     * Pool work item carrying the caller's runnable, callback and clamped priority; instances are
     * reused through a static free list instead of being allocated for each post.
     */
    static abstract class PooledTask implements Prioritized, Comparable, Runnable {
        Runnable runnable; // NOTE: record runnable, and if running, remove from running list
        Runnable callback;
        int priority;

        private PooledTask() {
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return priority;
        }

        @Override
        public int compareTo(Object o) {
            // Reversed order, so larger priority values sort first: a task with 10 compared to one
            // with 0 gives 0 - 10 = -10, so the 10 comes before the 0.
            return ((Prioritized) o).getPriority() - priority;
        }

        /** for recycle */
        private static int poolSize = 0;
        private final static Object poolLock = new Object();
        private static PooledTask pool;
        private PooledTask nextPooled;

        /**
         * Pops the head of the free list, or returns null when it is empty so the caller allocates
         * a fresh task.
         */
        public static PooledTask obtain() {
            synchronized (poolLock) {
                if (pool != null) {
                    PooledTask ret = pool;
                    pool = pool.nextPooled;
                    ret.nextPooled = null;
                    poolSize--;
                    return ret;
                }
            }
            return null;
        }

        /**
         * Clears the references so a pooled task keeps nothing alive, then pushes it onto the free
         * list unless the list already holds 100 tasks, in which case the object is left for
         * garbage collection.
         */
        final void recycle() {
            runnable = null;
            callback = null;
            priority = PRIORITY_BACKGROUND;
            synchronized (poolLock) {
                if (poolSize < 100) {
                    nextPooled = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }
    }

    /**
     * Same as post with no delay, so the task goes straight to the pool.
     */
    public void post2(Runnable runnable) {
        post(runnable, 0);
    }

    @Override
    public void post(Runnable runnable, long delayMS) {
        postInternal(runnable, null, delayMS, PRIORITY_BACKGROUND);
    }

    @Override
    public void postWithPriority(Runnable runnable, long delayMS, final int priority) {
        postInternal(runnable, null, delayMS, priority);
    }

    @Override
    public void postWithCallback(Runnable runnable, Runnable callback, long delayMS) {
        postInternal(runnable, callback, delayMS, PRIORITY_BACKGROUND);
    }

    @Override
    public void postInternal(final Runnable runnable, final Runnable callback, long delayMS, final int priority) {
        if (runnable == null) {
            return;
        }

        // A negative delay is treated as no delay.
        if (delayMS < 0) {
            delayMS = 0;
        }

        // Only two values survive: any negative value becomes PRIORITY_BACKGROUND (10) and any
        // positive value becomes PRIORITY_DEFAULT (0). For example, PRIORITY_MEDIUM (5) runs at 0,
        // and so does the 10 that post() passes.
        PooledTask obtained;
        int clampedPriority = priority;
        if (clampedPriority < 0) {
            clampedPriority = PRIORITY_BACKGROUND;
        } else if (clampedPriority > 0) {
            clampedPriority = PRIORITY_DEFAULT;
        }

        if ((obtained = PooledTask.obtain()) == null) {
            // Built only when the free list is empty; run() reads the task's own runnable,
            // callback and priority fields, which are assigned below on every post, so a recycled
            // task runs whatever was last assigned to it.
            obtained = new PooledTask() {
                @Override
                public final void run() {
                    try {
                        // Background is the level the finally block restores, so the thread
                        // priority is changed only for other values.
                        if (priority != PRIORITY_BACKGROUND) {
                            Process.setThreadPriority(priority);
                        }
                        // The entry is dropped before the work starts, so from here on remove()
                        // can no longer cancel this run.
                        synchronized (runningTasks) {
                            runningTasks.remove(runnable);
                        }
                        runnable.run();
                        if (callback != null) {
                            // The callback runs on the main looper, and only when the runnable
                            // returned without throwing.
                            getMainHandler().post(callback);
                        }
                    } catch (final Throwable e) {
                        synchronized (runningTasks) {
                            runningTasks.remove(runnable); // NOTE: 出现错误时也移除，防止有残余的runningTasks
                        }
                        PerfLog.e("PerfTaskExecutor execute error one:", e, "");
                        // When the config asks for it, the error is rethrown on the main thread
                        // with its stack trace as the message, so a failure in the pool surfaces
                        // as a main-thread crash.
                        if (PerfConfig.isThrowOnError()) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    throw new RuntimeException(stackTraceOf(e), e);
                                }
                            });
                        }
                    } finally {
                        // Puts the pool thread back to background before it picks up another task.
                        if (priority != PRIORITY_BACKGROUND) {
                            try {
                                Process.setThreadPriority(PRIORITY_BACKGROUND);
                            } catch (final Throwable e) {

                            }
                        }
                        // Recycles after every run, successful or not; the task must not be
                        // touched afterwards because another post may already be reusing it.
                        recycle();
                    }
                }
            };
        }
        final PooledTask task = obtained;

        task.runnable = runnable;
        task.callback = callback;
        task.priority = clampedPriority;
        // The delay is counted on the main handler; when the wrapper fires, it drops its
        // delayedTasks entry and submits the task from the main thread.
        if (delayMS > 0) {
            Runnable delayedRunnable = new Runnable() {
                @Override
                public final void run() {
                    synchronized (delayedTasks) {
                        delayedTasks.remove(runnable);
                    }
                    executeTask(task);
                }
            };
            synchronized (delayedTasks) {
                delayedTasks.put(runnable, delayedRunnable);
            }
            postMainDelayed(delayedRunnable, delayMS);
        } else {
            executeTask(task);
        }
    }

    /**
     * Registers the task in runningTasks before handing it to the pool, so a concurrent remove()
     * can find it; a shut-down pool leaves the task unsubmitted.
     */
    private void executeTask(PooledTask pooledTask) {
        if (pooledTask == null || pooledTask.runnable == null) {
            return;
        }
        try {
            if (!executor.isShutdown()) {
                synchronized (runningTasks) {
                    runningTasks.put(pooledTask.runnable, pooledTask);
                }
                executor.execute(pooledTask);
            }
        } catch (final Throwable throwable) {
            // Submission failures are logged, and with throw-on-error enabled they are also
            // rethrown on the main thread.
            if (PerfConfig.isThrowOnError()) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        throw new RuntimeException(stackTraceOf(throwable), throwable);
                    }
                });
            }
            PerfLog.e("PerfTaskExecutor execute error two:", throwable, "");
        }
    }

    /**
     * Cancels the runnable wherever it may be waiting: its delay on the main handler, the pool's
     * queue, and any postWhenIdle registration; a task that has already started keeps running.
     */
    @Override
    public void remove(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        Runnable delayed = null;
        synchronized (delayedTasks) {
            delayed = delayedTasks.remove(runnable);
        }
        if (delayed != null) {
            // Removes by the wrapper rather than the caller's runnable, because the wrapper is
            // what was posted.
            getMainHandler().removeCallbacks(delayed);
        }

        Runnable running = null;
        synchronized (runningTasks) {
            running = runningTasks.remove(runnable);
        }
        cancelIdle(runnable);
        if (running != null) {
            try {
                if (executor != null) {
                    // ThreadPoolExecutor.remove succeeds only while the task is still queued; any
                    // failure here is ignored.
                    executor.remove(running);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public SerialExecutor createSerialExecutor() {
        return new SerialTaskExecutor();
    }

    /**
     * Runs its runnables one after another in post order. tasks keeps the order, pendingTasks
     * holds the DelayedTask built for each runnable, and scheduled stays true from when the head
     * is handed out until it finishes or is cancelled.
     */
    private static final class SerialTaskExecutor implements SerialExecutor {
        private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
        private HashMap<Runnable, DelayedTask> pendingTasks = new HashMap<Runnable, DelayedTask>();

        private boolean scheduled = false;

        private SerialTaskExecutor() {

        }

        /**
         * Hands out only the head of tasks, and only when nothing is outstanding; each delay
         * therefore counts from when the task reaches the head, not from when it was posted.
         */
        private void scheduleNext() {
            DelayedTask toSchedule = null;
            synchronized (this) {
                if (scheduled) {
                    return;
                }
                if (tasks.size() > 0) {
                    toSchedule = pendingTasks.get(tasks.get(0));
                    toSchedule.posted = true;
                    scheduled = true;
                }
            }

            if (toSchedule != null) {
                // The DelayedTask itself is the runnable given to the singleton, so the shared
                // remove() later cancels it by that key; the call is made outside the lock.
                PerfTaskExecutor.getInstance().postInternal(toSchedule, null, toSchedule.delay, toSchedule.priority);
            }
        }

        @Override
        public final void post(Runnable runnable, long delayMS) {
            postWithPriority(runnable, delayMS, PRIORITY_BACKGROUND);
        }

        @Override
        public final void postWithPriority(Runnable runnable, long delayMS, final int priority) {
            postInternal(runnable, null, delayMS, priority);
        }

        @Override
        public final void postWithCallback(Runnable runnable, Runnable callback, long delayMS) {
            postInternal(runnable, callback, delayMS, PRIORITY_BACKGROUND);
        }

        @Override
        public final void postInternal(final Runnable runnable, final Runnable callback, final long delayMS, final int priority) {
            if (runnable == null) {
                return;
            }
            DelayedTask delayedTask = new DelayedTask() {
                @Override
                public final void run() {
                    synchronized (SerialTaskExecutor.this) {
                        if (claimed) {
                            return; // removed before it started, and remove() handed on the next task
                        }
                        claimed = true;
                    }
                    // The task is removed only after it has run or thrown, so it stays at the head
                    // while running. A repost made meanwhile is kept.
                    try {
                        runnable.run(); // NOTE: run immediately
                        if (callback != null) {
                            getMainHandler().post(callback);
                        }
                    } finally {
                        synchronized (SerialTaskExecutor.this) {
                            if (pendingTasks.get(runnable) == this) {
                                tasks.remove(runnable);
                                pendingTasks.remove(runnable);
                            }
                        }
                        scheduled = false;
                        // Chains to the next head whether the runnable returned or threw.
                        scheduleNext();
                    }
                }
            };
            delayedTask.runnable = runnable;
            delayedTask.callback = callback;
            delayedTask.delay = delayMS;
            delayedTask.priority = priority;
            // Any earlier post of the same runnable is cancelled first, so a repost moves it to
            // the tail. For example, with [A, B] and A handed out but not started, reposting A
            // hands B on and leaves [B, A].
            remove(runnable);
            synchronized (this) {
                tasks.add(runnable);
                pendingTasks.put(runnable, delayedTask);
            }
            scheduleNext();
        }

        @Override
        public final void remove(Runnable runnable) {
            if (runnable == null) {
                return;
            }
            DelayedTask delayedTask = null;
            boolean handOn;
            synchronized (this) {
                tasks.remove(runnable);
                delayedTask = pendingTasks.remove(runnable);
                // A head handed out that has not started yet is cancelled here, so the next task is
                // handed on.
                handOn = delayedTask != null && delayedTask.posted && !delayedTask.claimed;
                if (handOn) {
                    delayedTask.claimed = true;
                    scheduled = false;
                }
            }
            // Asks the shared executor to drop the DelayedTask from its delay or pool queue; if it
            // still starts later, run() sees claimed and returns.
            if (delayedTask != null) {
                PerfTaskExecutor.getInstance().remove(delayedTask);
            }
            if (handOn) {
                scheduleNext();
            }
        }
    }

    /**
     * Adds the delay and scheduling flags the serial queue needs; its run() never calls recycle,
     * so these objects never enter the free list.
     */
    private static abstract class DelayedTask extends PooledTask {
        long delay;
        /** Set once scheduleNext has handed the task to the executor. */
        boolean posted;
        /** Set by whichever comes first: run() starting the task, or remove() cancelling it. */
        boolean claimed;

        private DelayedTask() {
            super();
        }
    }

    /**
     * -1 means not read yet; the first getPid call caches Process.myPid().
     */
    private static int pid = -1;

    public static int getPid() {
        if (pid == -1) {
            pid = Process.myPid();
        }
        return pid;
    }

    /**
     * Unlike post, the runnable runs on the main thread itself, and cancelIdle's removeCallbacks
     * on the main handler also cancels it.
     */
    public void postMainDelayed(final Runnable runnable, long delayMS) {
        if (runnable == null) {
            return;
        }
        getMainHandler().postDelayed(runnable, delayMS);
    }

    /**
     * Runs the runnable once the main thread is idle, or after a 10 second timeout.
     */
    public void postWhenIdle(Runnable runnable) {
        // Keyed by the caller's runnable so cancelIdle and remove can find the registration;
        // registering the same runnable again replaces the map entry.
        final IdleTask idleTask = new IdleTask(runnable);
        synchronized (idleTasks) {
            idleTasks.put(runnable, idleTask);
        }
        // Throws an Error when the main looper's queue could not be read.
        idleTask.register();
    }

    public void cancelIdle(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Also cancels a runnable posted directly with postMainDelayed.
        getMainHandler().removeCallbacks(runnable);

        IdleTask task = null;
        synchronized (idleTasks) {
            task = idleTasks.remove(runnable);
        }
        if (task != null) {
            task.unregister();
        }
    }

    private final static HashMap<Runnable, IdleTask> idleTasks = new HashMap<Runnable, IdleTask>();
    /**
     * Created lazily on first use without locking; volatile makes the reference visible across
     * threads.
     */
    private static volatile HandlEx mainHandler;
    private static Thread mainThread = null;

    static HandlEx getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new HandlEx("MainThreadHandler + 8", Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs its runnable once, on the main thread, at the first moment the main queue goes idle or
     * after 10 seconds, whichever comes first; each path cancels the other before running.
     */
    private static class IdleTask implements MessageQueue.IdleHandler {
        private final static Handler idleHandler = new HandlEx("IdleHandler", Looper.getMainLooper());
        /**
         * Read by reflection from the main Looper's field; it is null when the lookup fails, and
         * register then throws.
         */
        private final static MessageQueue mQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        private Runnable runnable;

        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public final void run() {
                if (mQueue != null) {
                    mQueue.removeIdleHandler(IdleTask.this);
                }
                runnable.run();
                synchronized (idleTasks) {
                    idleTasks.remove(runnable);
                }
            }
        };

        public IdleTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public boolean queueIdle() {
            idleHandler.removeCallbacks(timeoutRunnable);
            runnable.run();
            synchronized (idleTasks) {
                idleTasks.remove(runnable); // NOTE: 需要安全操作idleTasks，防止并发问题
            }
            // Returning false makes MessageQueue drop this handler after this call, so it fires
            // only once.
            return false;
        }

        public final void register() {
            if (mQueue != null) {
                // Fallback after 10000 ms in case the main queue never goes idle.
                idleHandler.postDelayed(timeoutRunnable, 10000);
                mQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdelHandler main thread queue is null!");
            }
        }

        public final void unregister() {
            if (mQueue != null) {
                mQueue.removeIdleHandler(this);
                idleHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    /**
     * Looks up the main looper's thread once, then compares threads by identity.
     */
    public boolean isMainThread() {
        Thread currentThread = Thread.currentThread();
        if (mainThread == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                mainThread = looper.getThread();
            }
        }
        return mainThread == currentThread;
    }

    /**
     * Shuts down and nulls the static pool that all instances share; nothing recreates it.
     */
    public synchronized void shutdown() {
        if (executor != null) {
            try {
                executor.shutdown();
            } catch (Throwable throwable) {
                PerfLog.w("PerfTaskExecutor", "Empty Catch on destroy", throwable);
            }
            executor = null;
        }
    }

    /**
     * Runnable base class that carries an arbitrary caller-supplied tag object.
     */
    public static abstract class TaggedRunnable implements Runnable {
        private Object tag;

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }
    }

    /**
     * Supplies the message of the RuntimeException rethrown on the main thread.
     */
    static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
