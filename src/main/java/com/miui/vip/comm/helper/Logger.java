/*
 * Static logging front end that writes to android.util.Log and also passes each message to a
 * listener list. Each static log method checks the level against a shared global tag and force
 * flag. It builds the tag as "global:local" and formats the message only when arguments are given.
 * It then repeats that tag and message work for any listeners present. Instances from create hold
 * their own tag and delegate to these statics, while Installer sets the shared tag and force flag
 * through configure.
 */
package com.miui.vip.comm.helper;

import android.support.annotation.NonNull;
import android.util.Log;

import com.miui.vip.comm.ILogger;
import com.miui.vip.varhandle.LazyVarHandle;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger implements ILogger {

    /**
     * Shared by every instance and static call: it is the prefix of each emitted tag and the tag
     * given to Log.isLoggable, and it is replaced through Installer.apply.
     */
    private static String tag = "Logger"; // default tag

    /**
     * create supplies a CopyOnWriteArrayList, so the log methods iterate over a snapshot while
     * other threads change the list.
     */
    private static LazyVarHandle<List<ILogger>> listeners = new LazyVarHandle<List<ILogger>>() {
        @Override
        protected List<ILogger> create() {
            return new CopyOnWriteArrayList<>();
        }
    };
    /**
     * When true, every level passes isLoggable whatever the system log property says.
     */
    private static boolean forceEnabled;
    private String instanceTag;

    /**
     * The tag object is resolved once through toTagName; a null tag throws NullPointerException.
     */
    public static ILogger create(@NonNull Object tag) {
        Objects.requireNonNull(tag);
        Logger logger = new Logger();
        logger.instanceTag = toTagName(tag);
        return logger;
    }

    @NonNull
    private static String formatTag(String tag) {
        // Null, empty or whitespace-only tags fall back to the global tag alone; otherwise global
        // "Logger" with tag "Net" gives "Logger:Net".
        if (tag == null || tag.trim().length() == 0) {
            return Logger.tag;
        } else {
            return Logger.tag + ":" + tag;
        }
    }

    public static void logException(String tag, String msg, Throwable e) {
        if (isLoggable(Log.ERROR)) {
            Log.e(formatTag(tag), msg, e);
        }
        // A null or empty list skips listener dispatch entirely.
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            // Tag and message are rebuilt here because the Log branch above may not have run.
            tag = formatTag(tag);
            for (ILogger iLogger : iLoggers) {
                iLogger.error(tag, msg, e);
            }
        }
    }


    public static void logVerbose(String tag, String msg, Object... args) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(formatTag(tag), format(msg, args));
        }
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            tag = formatTag(tag);
            msg = format(msg, args);
            for (ILogger iLogger : iLoggers) {
                iLogger.verbose(tag, msg);
            }
        }
    }

    private static boolean isLoggable(int priority) {
        // The level is checked against the global tag, not the per-call tag, so one log property
        // governs every tag.
        return Logger.forceEnabled || Log.isLoggable(Logger.tag, priority);
    }

    private static void configure(@NonNull Object tag, boolean forceEnabled) {
        Objects.requireNonNull(tag);
        Logger.tag = toTagName(tag);
        Logger.forceEnabled = forceEnabled;
    }

    public static void logDebug(String tag, String msg, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(formatTag(tag), format(msg, args));
        }
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            tag = formatTag(tag);
            msg = format(msg, args);
            for (ILogger iLogger : iLoggers) {
                iLogger.info(tag, msg);
            }
        }
    }

    private static String toTagName(@NonNull Object tag) {
        // A Class yields its simple name (Logger.class gives "Logger"); anything else goes through
        // String.valueOf, so a null becomes "null".
        return tag instanceof Class ? ((Class) tag).getSimpleName() : String.valueOf(tag);
    }

    public static void logInfo(String tag, String msg, Object... args) {
        if (isLoggable(Log.INFO)) {
            Log.i(formatTag(tag), format(msg, args));
        }
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            tag = formatTag(tag);
            msg = format(msg, args);
            for (ILogger iLogger : iLoggers) {
                iLogger.warn(tag, msg);
            }
        }
    }

    public static void logWarn(String tag, String msg, Object... args) {
        if (isLoggable(Log.WARN)) {
            Log.w(formatTag(tag), format(msg, args));
        }
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            tag = formatTag(tag);
            msg = format(msg, args);
            for (ILogger iLogger : iLoggers) {
                iLogger.debug(tag, msg);
            }
        }
    }

    public static void logError(String tag, String msg, Object... args) {
        if (isLoggable(Log.ERROR)) {
            Log.e(formatTag(tag), format(msg, args));
        }
        List<ILogger> iLoggers = listeners.peek();
        if (iLoggers != null && iLoggers.size() > 0) {
            tag = formatTag(tag);
            msg = format(msg, args);
            for (ILogger iLogger : iLoggers) {
                iLogger.error(tag, msg);
            }
        }
    }

    private static String format(String fmt, Object... args) {
        // A message such as "100%" with no arguments is returned untouched; with arguments,
        // ("n=%d", 3) gives "n=3" in the default locale.
        if (args != null && args.length > 0) {
            return String.format(Locale.getDefault(), fmt, args);
        }
        return fmt;
    }

    @Override
    public void logThrowable(String msg, Throwable e) {
        logException(instanceTag, msg, e);
    }

    @Override
    public void verbose(String fmt, Object... args) {
        logVerbose(instanceTag, fmt, args);
    }

    @Override
    public void info(String fmt, Object... args) {
        logInfo(instanceTag, fmt, args);
    }

    @Override
    public void warn(String fmt, Object... args) {
        logWarn(instanceTag, fmt, args);
    }

    @Override
    public void debug(String fmt, Object... args) {
        logDebug(instanceTag, fmt, args);
    }

    @Override
    public void error(String fmt, Object... args) {
        logError(instanceTag, fmt, args);
    }

    /**
     * apply needs setTag to have been called first, since a null tag makes configure throw
     * NullPointerException; the settings then hold for every later log call.
     */
    public static class Installer {
        private String tag;
        private boolean enabled;

        public Installer setTag(Object tag) {
            this.tag = toTagName(tag);
            return this;
        }

        public Installer setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void apply() {
            Logger.configure(tag, enabled);
        }
    }

}
