/*
 * Reads and writes string settings in the SharedPreferences that Env holds under "def_shared",
 * looking it up on every call.
 */
package com.miui.userguide.util;

import android.content.SharedPreferences;

import com.miui.vip.comm.Env;

/**
 * The app's general settings, kept in the default shared preferences that BootLoader registers
 * in Env as "def_shared".
 */
public final class GeneralPreferences {

    private GeneralPreferences() {
    }

    private static SharedPreferences getPreferences() {
        return Env.get("def_shared");
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply saves to disk in the background, but getString sees the new value at once.
        getPreferences().edit().putString(key, value).apply();
    }
}
