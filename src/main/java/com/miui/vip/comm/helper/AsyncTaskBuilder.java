/*
 * Builds a WeakAsyncTask around an object, attaches a background callback and a result callback to
 * its holder, and runs it on an optional shared executor or on AsyncTask's default. Holders live
 * in a static WeakHashMap keyed by object, where each value maps an Integer code to a holder, and
 * every change to it locks on that map. schedulePurge registers a one-shot idle handler on the
 * main message queue. That handler later calls releaseAsync, which drops empty holder maps and
 * re-arms scheduling.
 */
package com.miui.vip.comm.helper;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.MessageQueue.IdleHandler;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public class AsyncTaskBuilder<Params, Progress,  Result> {
    /**
     * Shared by every builder; volatile so that a setExecutor call on one thread is seen by tasks
     * started on other threads.
     */
    private static volatile Executor executor;
    private final WeakAsyncTask<Params, Progress,  Result> task;

    /**
     * Keeps at most one purge idle handler pending; releaseSync clears it.
     */
    private static boolean purgeScheduled;
    /**
     * Stays null if the looper field is absent, and schedulePurge then does nothing.
     */
    private static Field mainQueueField;
    static final WeakHashMap<Object, Map<Integer, WeakAsyncTask.Holder>> holders = new WeakHashMap<>();

    public AsyncTaskBuilder(Object obj) {
        task = new WeakAsyncTask<>(obj);
    }

    static {
        // the main looper's message queue is reached by reflection to register an idle handler
        try {
            mainQueueField = Looper.class.getDeclaredField("mQueue");
            mainQueueField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {

        }
    }

    static void schedulePurge() {
        if (!purgeScheduled) {
            try {
                if (mainQueueField != null) {
                    MessageQueue queue = (MessageQueue)mainQueueField.get(Looper.getMainLooper());
                    final IdleHandler handler = new PurgeTask();
                    queue.addIdleHandler(handler);
                    purgeScheduled = true;
                }
            } catch (IllegalAccessException ignored) {

            }

        }
    }

    private WeakAsyncTask.Holder currentHolder() {
        return task.holderRef.get();
    }


    public AsyncTaskBuilder<Params, Progress, Result> setBackgroundCallback(Callback<Params[], Result> callback) {
        WeakAsyncTask.Holder holder = currentHolder();
        // If the holder has already been cleared, the callback is dropped silently and the builder
        // is still returned for chaining.
        if (holder != null)
            holder.backgroundCallback = callback;
        return this;
    }


    public AsyncTaskBuilder<Params, Progress, Result> setResultCallback(Callback<Result, Void> callback) {
        WeakAsyncTask.Holder holder = currentHolder();
        if (holder != null)
            holder.postCallback = callback;
        return this;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        Executor ex = executor;
        // Without a configured executor, AsyncTask.execute uses the platform's default executor.
        return ex != null ? task.executeOnExecutor(ex, params) : task.execute(params);
    }

    static void removeHoldersAsync(Integer code) {
        final Executor ex = executor;
        if (ex != null) {
            ex.execute(new Runnable() {
                @Override
                public void run() {
                    removeHolders(code);
                }
            });
        } else {
            removeHolders(code);
        }
    }

    private static class PurgeTask implements IdleHandler {

        @Override
        public boolean queueIdle() {
            releaseAsync();
            // Returning false removes the handler after this single run.
            return false;
        }
    }

    public static void setExecutor(Executor executor) {
        AsyncTaskBuilder.executor = executor;
    }

    private static void removeHolders(Integer code) {

        synchronized (holders) {
            Iterator<Map.Entry<Object, Map<Integer, WeakAsyncTask.Holder>>> iterator = holders.entrySet().iterator();

            while (iterator.hasNext()) {
                Map<Integer, WeakAsyncTask.Holder> item = iterator.next().getValue();
                // Empty maps are dropped before the code is looked at, so a map emptied by this
                // call stays until a later pass; with {A: {1: h}, B: {}} and code 1, B is removed
                // and A is left as {}.
                if (item == null || item.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                // A null code only prunes empty maps.
                if (code != null) {
                    item.remove(code);
                }
            }
        }
    }

    public static void releaseAsync(final Object...args) {
        final Executor ex = executor;
        if (ex != null) {
            ex.execute(new Runnable() {
                @Override
                public void run() {
                    releaseSync(args);

                }
            });
        } else {
            releaseSync(args);
        }

    }

    private static void releaseSync(Object... args) {
        synchronized (holders) {
            if (args != null) {
                for (Object o : args) {
                    // Removing an object's entry drops all of its holders at once.
                    holders.remove(o);
                }
            }
            // Cleared before pruning so that the next schedulePurge can register a new idle
            // handler.
            purgeScheduled = false;
            // WeakHashMap.size expunges entries whose keys were collected before removeHolders
            // iterates.
            holders.size();
            removeHolders(null);
        }
    }


    public interface Callback<T, K> {
        /**
         * Called with the running task and its input: the background callback turns Params[] into
         * a Result, and the result callback takes that Result and returns Void.
         */
        K compute(AsyncTask task, T param);
    }
}
