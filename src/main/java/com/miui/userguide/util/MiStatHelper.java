/*
 * Wraps the statistics SDK in static methods that record nothing until init has succeeded and
 * recording is enabled. init runs once using double-checked locking on a volatile flag, needs
 * Env's context, and leaves initialized false if an SDK call throws, so a later call can retry.
 * The enabled flag may be set before or after init; when it is still unset, init takes it from
 * user-notice agreement. Each record method prints SDK exceptions instead of propagating them.
 */
package com.miui.userguide.util;

import android.app.Activity;
import android.content.Context;

import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.Logger;
import com.xiaomi.mistatistic.sdk.CustomSettings;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import java.util.Map;

public class MiStatHelper {

    private static final String TAG = "MiStatHelper";

    /**
     * Volatile so the unlocked reads in init and isStatDisabled see a finished initialization.
     */
    private static volatile boolean initialized;

    private static final Object lock = TAG;

    /**
     * Null means not yet decided, and isStatDisabled treats that as disabled.
     */
    private static Boolean statEnabled = null;

    public static void init() {
        if (!initialized) {
            synchronized (lock) {
                if (initialized) {
                    return;
                }
                Logger.logDebug(TAG, "initialize()");

                Context context = getContext();
                if (context == null) {
                    // Outside the try, so a missing context propagates to the caller and
                    // initialized stays false.
                    throw new IllegalStateException("context is null");
                }
                try {
                    MiStatInterface.a(context, "2882303761517747251", "5761774717251", "MIUI_10");
                    MiStatInterface.a(2, 0L);
                    MiStatInterface.a(true);

                    // A value set before init is passed to CustomSettings here.
                    if (statEnabled != null) {
                        CustomSettings.a(statEnabled);
                    } else {
                        statEnabled = UserNoticeUtil.isAgreed();
                    }

                    URLStatsRecorder.a();

                    initialized = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void recordPageStart(Activity activity, String pageName) {
        if (!isStatDisabled()) {
            Logger.logDebug(TAG, "recordPageStart(): activity: %s, pageName: %s", activity.getLocalClassName(), pageName);

            try {
                MiStatInterface.a(activity, pageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordCountEvent(String category, String key, Map<String, String> properties) {
        if (!isStatDisabled()) {
            Logger.logDebug(TAG, "recordCountEvent(): category: %s, key: %s, params: %s", category, key, properties);

            try {
                MiStatInterface.a(category, key, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordPageEnd() {
        if (!isStatDisabled()) {
            Logger.logDebug(TAG, "recordPageEnd()");
            try {
                MiStatInterface.a();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordException(Throwable throwable) {
        if (!isStatDisabled()) {
            try {
                MiStatInterface.a(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setStatEnabled(boolean enabled) {
        // Skips the lock when the value is unchanged; a first call, while the flag is null, always
        // gets through.
        if (MiStatHelper.statEnabled != null && MiStatHelper.statEnabled == enabled) {
            return;
        }

        synchronized (MiStatHelper.lock) {
            MiStatHelper.statEnabled = enabled;

            // Before init only the stored flag changes, and init applies it later.
            if (initialized) {
                CustomSettings.a(enabled);
            }
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static Context getContext() {
        return Env.getContext();
    }

    private static boolean isStatDisabled() {
        // True when not initialized, undecided or switched off.
        return !initialized || statEnabled == null || !statEnabled;
    }
}
