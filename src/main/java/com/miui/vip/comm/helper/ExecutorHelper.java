/*
 * Runs background work on a shared thread pool whose queue orders tasks by a priority number, and
 * posts work to the main thread. post and postWithPriority wrap each task in two layers. The inner
 * SlaveRunnable holds the task's owner weakly and skips the task once that owner is gone or no
 * longer alive. The outer TaskFuture carries the priority that the queue compares. Pool threads
 * are InnerThreads that lower their own scheduling priority and pass uncaught errors to the
 * registered crash listeners before the previous handler, while TaskFuture reports exceptions
 * thrown inside tasks to the same listeners. Work the pool rejects goes to a separate
 * single-thread executor.
 */
package com.miui.vip.comm.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import com.miui.vip.varhandle.IVarHandle;
import com.miui.vip.varhandle.LazyVarHandle;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorHelper {
    /**
     * Package-visible so RejectedTaskLogger logs under the same tag. It is also the owner used for
     * tasks posted without one: isOwnerAlive returns true for a String, and this static field
     * keeps the string reachable, so the owner check never skips those tasks.
     */
    static final String logTag = ExecutorHelper.class.getSimpleName();
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum size of the pool; for example, 4 processors give 4 * 2 + 1 = 9 threads.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;
    /**
     * Orders the pool queue, which hands out its smallest element first, so lower priority numbers
     * run earlier.
     */
    private static final Comparator<? super Runnable> priorityComparator = new PriorityComparator();
    private static final IVarHandle<Handler> mainHandler = new LazyVarHandle<Handler>() {
        @Override
        protected Handler create() {
            return new Handler(Looper.getMainLooper());
        }
    };
    private static final IVarHandle<ExecutorService> workExecutor = new LazyVarHandle<ExecutorService>() {
        @Override
        protected ExecutorService create() {
            return newNamedExecutor("WorkThread");
        }
    };
    private static final IVarHandle<ThreadPoolExecutor> cacheExecutor = new LazyVarHandle<ThreadPoolExecutor>() {
        @Override
        protected ThreadPoolExecutor create() {
            return newCacheExecutor();
        }
    };

    /**
     * Read by both crash paths. Because it is a set, a listener added twice (equal by equals) is
     * called once per crash.
     */
    private static Set<OnCrashListener> crashListeners = new CopyOnWriteArraySet<>();

    private ExecutorHelper() {
    }

    /**
     * Walks the chain of base contexts from the view's context until it reaches an Activity.
     * Returns null when the chain ends at a context that is not a wrapper, such as an application
     * context.
     */
    public static Activity getActivity(final View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @NonNull
    private static TaskFuture newTaskFuture(Object owner, Runnable runnable) {
        if (owner == null) {
            owner = logTag;
        }
        SlaveRunnable slaveRunnable;
        if (runnable instanceof SlaveRunnable) {
            slaveRunnable = (SlaveRunnable) runnable;
        } else {
            slaveRunnable = new SlaveRunnable(owner, runnable);
        }
        slaveRunnable.setOwner(owner);
        return new TaskFuture(slaveRunnable);
    }

    /**
     * Rejects null and blank names; the executor has exactly one thread, started at background
     * priority.
     */
    public static ExecutorService newNamedExecutor(@NonNull String threadName) {
        Objects.requireNonNull(threadName);
        if (threadName.trim().length() <= 0) {
            throw new IllegalStateException("invalidate threadName!");
        }
        return Executors.newSingleThreadExecutor(namedThreadFactory(threadName));
    }

    /**
     * Every thread it makes is an InnerThread named after threadName plus the thread id; the given
     * Process priority is applied only once that thread starts running.
     */
    private static ThreadFactory newThreadFactory(final String threadName, final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new InnerThread(priority, threadName, r);
            }
        };
    }

    public static ThreadPoolExecutor getCacheExecutor() {
        return cacheExecutor.get();
    }

    public static void addCrashListener(@NonNull OnCrashListener crashListener) {
        Objects.requireNonNull(crashListener);
        crashListeners.add(crashListener);
    }

    /**
     * The priority must be set before submit, because the queue places a task when it is inserted
     * and a later change would not move it. A runnable that is already a TaskFuture is reused as
     * is, keeping whatever owner check it had, and only its priority is overwritten. For example,
     * a task posted with -1 is taken ahead of queued tasks posted with 0 by post.
     */
    public static void postWithPriority(Object owner, Runnable runnable, int priority) {
        TaskFuture future;
        if (runnable instanceof TaskFuture) {
            future = (TaskFuture) runnable;
        } else {
            future = newTaskFuture(owner, runnable);
        }
        future.priority = priority;
        cacheExecutor.get().submit(future);
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        Objects.requireNonNull(runnable);
        // On the main thread the task runs at once, before this method returns; anywhere else it
        // is only queued, so callers cannot rely on it having run.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    /**
     * Returns false only for a finishing or destroyed Activity, a View whose context chain reaches
     * such an Activity, or a detached or removing Fragment of either kind. Null, a View with no
     * Activity in its context chain, and every other object count as alive, so tasks tied to them
     * run.
     */
    public static boolean isOwnerAlive(Object target) {
        if (target != null) {
            if (target instanceof View) {
                return isOwnerAlive(getActivity((View) target));
            }

            if (target instanceof Activity) {
                final Activity act = (Activity) target;
                if (act.isFinishing()) {
                    return false;
                }

                return !act.isDestroyed();
            }

            if (target instanceof miui.app.Fragment) {
                miui.app.Fragment fragment = (miui.app.Fragment) target;
                return !(fragment.isDetached() || fragment.isRemoving());
            }

            if (target instanceof android.app.Fragment) {
                android.app.Fragment fragment = (android.app.Fragment) target;
                return !(fragment.isDetached() || fragment.isRemoving());
            }
        }
        return true;
    }

    private static ThreadFactory namedThreadFactory(String threadName) {
        // Passed to Process.setThreadPriority.
        return newThreadFactory(threadName, android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static void postToMainThread(Runnable task) {
        mainHandler.get().post(task);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Same as postWithPriority with no owner and priority 0. Such a task sorts ahead of plain
     * runnables given directly to the pool's execute, which get priority 1.
     */
    public static void post(Runnable runnable) {
        postWithPriority(null, runnable, 0);
    }

    @NonNull
    private static InnerThreadPoolExecutor newCacheExecutor() {
        // The queue starts with room for 20 and grows as needed. Being unbounded, it lets the pool
        // grow only up to its core size, so every thread is a core thread, up to maxPoolSize, and
        // stops after 10 idle seconds.
        InnerThreadPoolExecutor executor = new InnerThreadPoolExecutor(maxPoolSize, maxPoolSize,
                10, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(20, priorityComparator),
                newThreadFactory("CacheThread", android.os.Process.THREAD_PRIORITY_BACKGROUND),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                        // fall back to the single work thread
                        workExecutor.get().execute(runnable);
                    }
                });
        // Needed because core size equals maximum size: without it no thread would be subject to
        // the keep-alive time, and idle threads would never end.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public interface OnCrashListener {
        void onCrash(Thread thread, Throwable throwable);
    }

    /**
     * Holds the owner through a WeakReference so that a queued task does not keep an Activity,
     * View or Fragment from being collected.
     */
    private static class SlaveRunnable implements Runnable {
        private final Runnable task;
        private WeakReference<Object> ownerRef;

        SlaveRunnable(Object owner, Runnable task) {
            setOwner(owner);
            this.task = task;
        }

        void setOwner(Object owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public final void run() {
            Runnable task = this.task;
            Object owner = ownerRef.get();
            // Skips when the owner has been collected, when the owner is no longer alive, or when
            // the task itself is a View, Activity or Fragment that is no longer alive. A skipped
            // task is dropped, not retried.
            if (owner == null || !isOwnerAlive(owner) || !isOwnerAlive(task)) {
                Logger.logDebug(logTag, "Run Owner dead, Skip. %s -> %s", owner, task);
                return;
            }

            if (task != null) {
                task.run();
            }
        }
    }

    /**
     * Raw Comparator over queue entries. Two TaskFutures compare by priority. A TaskFuture ranks
     * after any other runnable, so plain runnables come first, and two plain runnables compare
     * equal.
     */
    private static class PriorityComparator implements Serializable, Comparator {
        private static final long serialVersionUID = 1;

        public int comparePriority(Runnable r1, Runnable r2) {
            if (r1 instanceof TaskFuture && r2 instanceof TaskFuture) {
                return ((TaskFuture) r1).comparePriorityTo((TaskFuture) r2);
            } else if (r1 instanceof TaskFuture) {
                return 1;
            } else if (r2 instanceof TaskFuture) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return comparePriority((Runnable) o1, (Runnable) o2);
        }
    }

    /**
     * FutureTask with a null result whose priority field is what the pool queue compares. Because
     * it is a Future, an exception from the task is captured in it rather than thrown on the pool
     * thread.
     */
    private static class TaskFuture<V> extends FutureTask<V> implements Comparable {
        private int priority;

        TaskFuture(Runnable runnable) {
            this(runnable, 0);
        }

        TaskFuture(Runnable runnable, int priority) {
            super(runnable, null);
            this.priority = priority;
        }

        /**
         * A task that throws does not reach the thread's handler, so the crash listeners hear of
         * it here.
         */
        @Override
        protected void setException(Throwable throwable) {
            super.setException(throwable);
            for (OnCrashListener listener : crashListeners) {
                listener.onCrash(Thread.currentThread(), throwable);
            }
        }

        public int comparePriorityTo(@NonNull TaskFuture taskFuture) {
            // For example, priorities 0 and 1 give -1, so the priority-0 task sorts first.
            return priority - taskFuture.priority;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return comparePriorityTo((TaskFuture) o);
        }
    }

    private static class InnerThread extends Thread {
        private final int priority;

        InnerThread(int priority, String threadName, Runnable runnable) {
            super(runnable);
            this.priority = priority;
            // Names look like CacheThread-57. The id exists only once the Thread is constructed,
            // so the name is set after super.
            setName(threadName + "-" + getId());
            // Wraps whatever handler the thread reports at construction. When none has been set
            // explicitly, that is the thread's group, which passes the error on to the default
            // handler.
            setUncaughtExceptionHandler(new CrashHandlerWrapper(getUncaughtExceptionHandler()));
        }

        @Override
        public void run() {
            // Process.setThreadPriority changes the calling thread, so it has to run here on the
            // new thread rather than in the constructor.
            android.os.Process.setThreadPriority(priority);
            super.run();
        }
    }

    private static class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        CrashHandlerWrapper(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // The listeners go first, because the previous handler normally ends the process.
            // Iterates over a snapshot, so listeners added during a crash are not notified of it.
            Object[] listeners = crashListeners.toArray();
            for (Object listener : listeners) {
                // The check is needed because toArray returns plain Object elements.
                if (listener instanceof OnCrashListener) {
                    ((OnCrashListener) listener).onCrash(thread, throwable);
                }
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }

    private static class InnerThreadPoolExecutor extends ThreadPoolExecutor {
        InnerThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @NonNull
        private Runnable wrapTask(Runnable runnable) {
            // Tasks that arrive without a TaskFuture, such as those given to execute or submit
            // directly, get priority 1 and no owner check.
            if (runnable instanceof TaskFuture) {
                return runnable;
            } else {
                return new TaskFuture<>(runnable, 1);
            }
        }

        @Override
        public void execute(final Runnable runnable) {
            super.execute(wrapTask(runnable));
        }

        @Override
        @NonNull
        public Future<?> submit(final Runnable runnable) {
            Runnable next = wrapTask(runnable);
            execute(next);
            return (Future<?>) next;
        }
    }
}
