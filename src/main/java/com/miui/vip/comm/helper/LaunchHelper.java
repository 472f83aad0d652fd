/*
 * Starts an activity for an Intent and reports success as a boolean instead of throwing. An intent
 * that no activity resolves is refused. Otherwise an installed LaunchCallback may first see a copy
 * of it, and the nearest Activity in the context chain starts it, with a result when a request
 * code is given. Without an Activity, a plain launch goes through the context with
 * FLAG_ACTIVITY_NEW_TASK, and a launch for a result fails.
 */
package com.miui.vip.comm.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.miui.vip.comm.ILogger;

import java.util.Objects;

public final class LaunchHelper {
    private static final ILogger logger = Logger.create(LaunchHelper.class);
    /**
     * Shared by all callers and set by setup; null means no callback.
     */
    private static LaunchCallback callback;
    private static String defaultPkg = "pkg";

    private LaunchHelper() {
    }

    private static void startWithRequestCode(@NonNull final Activity activity, @NonNull final Intent intent, final int requestCode) {
        // -1 means no result is wanted. launch passes it, and launchForResult with -1 behaves the
        // same way.
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * An empty package name keeps the current default. The callback is always replaced, so passing
     * null removes it.
     */
    public static void setup(final String pkg, final LaunchHelper.LaunchCallback callback) {
        if (!TextUtils.isEmpty(pkg)) {
            defaultPkg = pkg;
        }
        LaunchHelper.callback = callback;
    }

    public static boolean launch(final Context context, final Intent intent) {
        return launchForResult(context, intent, -1);
    }

    public static boolean launchForResult(Context context, Intent intent, final int requestCode) {
        return doLaunch(context, intent, requestCode);
    }

    private static boolean doLaunch(final Context context, @NonNull Intent intent, final int requestCode) {
        Objects.requireNonNull(intent);
        // Read once so a concurrent setup cannot change the callback between the copy and the
        // call.
        final LaunchHelper.LaunchCallback cbk = callback;
        boolean launchOK;

        // Runs outside the try, so a null context throws instead of returning false.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            launchOK = false;
            logger.debug("act not found: %s", intent);
        } else {
            try {
                final Intent realIntent;
                if (cbk != null) {
                    // The callback gets a copy, so its changes never reach the caller's Intent.
                    // Without a callback the caller's own Intent is used and may gain
                    // FLAG_ACTIVITY_NEW_TASK below.
                    realIntent = new Intent(intent);
                } else {
                    realIntent = intent;
                }

                if (cbk != null) {
                    cbk.onLaunch(realIntent);
                }

                if (context instanceof Activity) {
                    startWithRequestCode((Activity) context, realIntent, requestCode);
                    launchOK = true;
                } else {
                    Context ctx = context;
                    while (ctx instanceof ContextWrapper
                            && !(ctx instanceof Activity)) {
                        ctx = ((ContextWrapper) ctx).getBaseContext();
                    }
                    if (ctx instanceof Activity) {
                        startWithRequestCode((Activity) ctx, realIntent, requestCode);
                        launchOK = true;
                    } else {
                        // startActivityForResult exists only on Activity, so a request code cannot
                        // be honoured here.
                        if (requestCode != -1) {
                            logger.error("start act with request code, context must be activity, %s", realIntent);
                            launchOK = false;
                        } else {
                            realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(realIntent);
                            launchOK = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure to start, such as a security error, gives false.
                launchOK = false;
                logger.error("start act fail: %s, %s, %s", intent.getAction(), intent.getDataString(), e);
            }
        }

        return launchOK;
    }

    public static class Installer {
        private LaunchCallback callback;
        private String pkgName;

        public LaunchHelper.Installer setCallback(final LaunchHelper.LaunchCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Applies both values through setup, so a null or empty pkgName keeps the current default
         * package.
         */
        public void install() {
            setup(pkgName, callback);
        }
    }

    public interface LaunchCallback {
        void onLaunch(@NonNull Intent intent);
    }
}
