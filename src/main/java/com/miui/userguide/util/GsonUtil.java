/*
 * Holds one Gson instance with default settings, shared by every caller.
 */
package com.miui.userguide.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonUtil {
    private static final Gson gson = new GsonBuilder().create();

    private GsonUtil() {
        // noop
    }

    public static Gson getGson() {
        return gson;
    }
}
