package com.miui.userguide.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class IntentUtil {
    private IntentUtil() {
        // noop
    }

    public static int getIntExtra(Intent intent, String key, int def) {
        int found = def;
        if (intent != null) {
            found = intent.getIntExtra(key, def);
            // An extra equal to def cannot be told apart from a missing one, so the data uri is
            // checked in both cases.
            if (found == def) {
                // fall back to the data uri's query parameter
                Uri uri = intent.getData();
                String param = uri != null ? uri.getQueryParameter(key) : null;
                // Only plain digits are read, so a negative number in the uri is ignored. A digit
                // string beyond int range, such as "9999999999", is ignored too.
                if (!TextUtils.isEmpty(param) && TextUtils.isDigitsOnly(param)) {
                    try {
                        found = Integer.parseInt(param);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        return found;
    }

    public static String getStringExtra(Intent intent, String key) {
        String found = null;
        if (intent != null) {
            found = intent.getStringExtra(key);
            // The uri query parameter is used only when the extra is absent.
            if (found == null) {
                Uri uri = intent.getData();
                found = uri != null ? uri.getQueryParameter(key) : null;
            }
        }
        return found;
    }
}
