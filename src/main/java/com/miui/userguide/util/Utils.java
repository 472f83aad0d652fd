/*
 * Static helpers for context handling, in-app web intents, Chinese-locale strings, failure
 * messages, MD5 hex digests, network state and main-process detection. Two lookups go through the
 * shared Env registry: a cached Chinese context and the network helper. Main-process detection
 * reads the process name from /proc and falls back to ActivityManager. It caches the pid once a
 * check succeeds.
 */
package com.miui.userguide.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.miui.userguide.R;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.NetworkStateHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import miui.security.DigestUtils;

public class Utils {
    /**
     * Returns the argument itself when it is already an Application, otherwise its application
     * context. A null argument throws NullPointerException.
     */
    public static Context getAppContext(@NonNull Context context) {
        Context res = Objects.requireNonNull(context);
        if (!(res instanceof Application)) {
            res = context.getApplicationContext();
        }
        return res;
    }

    public static Intent buildWebIntent(@NonNull Context context, @NonNull String url) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(url);

        return new LocalIntent(context).setPath("/web")
                .addQueryParam("url", url).buildIntent();
    }


    /**
     * Outside a Chinese locale, the first call builds a context configured for Chinese and
     * registers it under "CHINESE_CONTEXT", and later calls reuse it. In a Chinese default locale
     * the app context is used and nothing is cached.
     */
    public static String getChineseString(@NonNull Context context, @StringRes int resId) {
        Context chineseContext = Env.get("CHINESE_CONTEXT");
        if (chineseContext != null) {
            return chineseContext.getString(resId);
        }

        Context appContext = getAppContext(context);
        if (!"zh".equals(Locale.getDefault().getLanguage())) {
            Configuration config = new Configuration(appContext.getResources().getConfiguration());
            config.setLocale(Locale.CHINESE);
            chineseContext = appContext.createConfigurationContext(config);
            Env.register("CHINESE_CONTEXT", chineseContext);
        } else {
            chineseContext = appContext;
        }
        return chineseContext.getString(resId);
    }

    public static String getFailMessage(@NonNull Context context, int code, String message) {
        Objects.requireNonNull(context);
        String resultMessage;
        // For example, message "timeout" with code 504 gives "timeout-504". A null or empty
        // message falls back to the localized retry text with the code inserted.
        if (!TextUtils.isEmpty(message)) {
            resultMessage = message + "-" + code;
        } else {
            resultMessage = context.getString(R.string.load_fail_retry_with_code, String.valueOf(code));
        }

        return resultMessage;
    }

    public static String format(String template, Object... args) {
        // A fixed English locale keeps digits and separators ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, template, args);
    }

    public static String md5OfString(String s) {
        // A null or empty string yields "" rather than a digest. Bytes come from the platform
        // default charset.
        return TextUtils.isEmpty(s) ? "" : md5Hex(s.getBytes());
    }

    public static String md5Hex(byte[] src) {
        return src == null
                ? ""
                : toHex(DigestUtils.get(src, "MD5"));
    }

    public static boolean isNetworkAvailable() {
        NetworkStateHelper helper = Env.get("network_helper");
        // Returns false when no helper is registered under "network_helper".
        return helper != null && helper.getNetworkState().isConnected();
    }

    /**
     * Returns "" when the process list is null or no entry matches the pid.
     */
    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo pi : processInfos) {
            if (pi.pid == pid) {
                return pi.processName;
            }
        }
        return "";
    }

    /**
     * cmdline ends in NUL padding, and trim strips those characters because they fall below a
     * space. Any failure, including an empty file where readLine gives null, is reported and
     * yields null.
     */
    public static String getProcessName() {
        try {
            File cmdFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(cmdFile));
                String processName = reader.readLine();
                return processName.trim();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            ExceptionUtil.stashOrReport(e, "getProcessName fail");
        }
        return null;
    }

    public static String toHex(byte[] src) {
        // Each byte becomes two lowercase hex chars, high nibble first. For example, 0xA7 gives
        // 'a' then '7'. Masking with 0xFF keeps negative bytes from producing negative indices.
        char[] res = new char[src.length * 2];
        for (int i = 0; i < src.length; i++) {
            res[i * 2] = HEX_DIGITS[(src[i] & 0xFF) >>> 4];
            res[i * 2 + 1] = HEX_DIGITS[(src[i] & 0xFF) & 0xF];
        }
        return new String(res);
    }

    /**
     * Only a positive result is cached, so checks in other processes are recomputed on every call.
     * The name must equal the package name exactly, so a process named with a ":suffix" is not the
     * main one.
     */
    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        if (checkedPid == pid) {
            return true;
        }

        String currProcessName = getProcessName();
        if (TextUtils.isEmpty(currProcessName)) {
            currProcessName = getProcessNameByPid(context, pid);
        }

        boolean isMainProcess = TextUtils.equals(currProcessName, context.getPackageName());
        if (isMainProcess) {
            checkedPid = pid;
        }
        return isMainProcess;
    }


    static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Zero until the main process is confirmed. It is volatile so other threads see the cached
     * pid.
     */
    private static volatile int checkedPid;
}
