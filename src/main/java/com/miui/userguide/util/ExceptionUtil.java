/*
 * Logs throwables and reports them through MiStatHelper. While MiStatHelper is not initialized,
 * reports are queued in pendingThrowables. Once it is initialized, the next report first flushes
 * the queue, so earlier throwables are recorded before newer ones. The queue is created, filled
 * and drained only under lock.
 */
package com.miui.userguide.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.miui.vip.varhandle.IVarHandle;
import com.miui.vip.varhandle.LazyVarHandle;

import java.util.ArrayList;
import java.util.List;

public final class ExceptionUtil {
    private static final String tag = ExceptionUtil.class.getSimpleName();

    private ExceptionUtil() {
        // noop
    }

    private static final IVarHandle<Handler> mainHandler = new LazyVarHandle<Handler>() {
        @Override
        protected Handler create() {
            return new Handler(Looper.getMainLooper());
        }
    };

    /**
     * Null means nothing is pending; volatile so the check outside the lock in stashOrReport sees
     * a recent value.
     */
    private static volatile List<Throwable> pendingThrowables;
    private static final Object lock = new Object();

    /**
     * Copies and clears the queue under the lock, then records each throwable in the order it was
     * added.
     */
    private static void flushPending() {
        synchronized (lock) {
            if (pendingThrowables != null) {
                final int size = pendingThrowables.size();
                final Throwable[] throwables = pendingThrowables.toArray(new Throwable[size]);
                pendingThrowables = null;
                for (Throwable throwable : throwables) {
                    MiStatHelper.recordException(throwable);
                }
            }
        }
    }

    /**
     * Formats the message with String.format and logs and reports it as a ReportThrowable with an
     * empty tip; for example ("bad id %d", 5) reports "bad id 5".
     */
    public static void reportFormatted(String message, Object... args) {
        try {
            message = String.format(message, args);
            throw new ReportThrowable(message);
        } catch (ReportThrowable e) {
            logAndReport(e, null);
        }
    }

    /**
     * A non-empty tip wraps the throwable as the cause of a new Throwable whose message is the
     * tip.
     */
    public static void stashOrReport(Throwable throwable, String tip) {
        if (!TextUtils.isEmpty(tip)) {
            throwable = new Throwable(tip, throwable);
        }

        if (!MiStatHelper.isInitialized()) {
            synchronized (lock) {
                if (pendingThrowables == null) {
                    pendingThrowables = new ArrayList<>();
                }
                pendingThrowables.add(throwable);
            }
        } else {
            if (pendingThrowables != null) {
                flushPending();
            }
            MiStatHelper.recordException(throwable);
        }
    }

    /**
     * A null tip becomes "", so stashOrReport reports the throwable unwrapped.
     */
    public static void logAndReport(Throwable throwable, String tip, Object... args) {
        if (tip != null) {
            tip = String.format(tip, args);
        } else {
            tip = "";
        }
        Log.e(tag, tip, throwable);

        stashOrReport(throwable, tip);
    }


    static class ReportThrowable extends RuntimeException {
        ReportThrowable(String msg) {
            super(msg);
        }

        ReportThrowable(String msg, Throwable throwable) {
            super(msg, throwable);
        }
    }
}
