package com.miui.userguide.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LocalIntent {
    private final Context context;
    private String path;
    /**
     * Kept in insertion order; duplicate keys are all appended.
     */
    private List<Pair<String, String>> queryParams;

    public LocalIntent(Context context) {
        this.context = context;
    }

    public Intent buildIntent() {
        String packageName = context.getPackageName();
        Uri.Builder builder = new Uri.Builder()
                .scheme(packageName)
                .authority("localhost");
        if (path != null) {
            builder.path(path);
        }

        if (queryParams != null) {
            for (Pair<String, String> pair : queryParams) {
                builder.appendQueryParameter(pair.first, pair.second);
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        return intent;
    }

    public LocalIntent setPath(String path) {
        this.path = path;
        return this;
    }

    public LocalIntent addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new ArrayList<>();
        }
        // String.valueOf turns a null value into the text "null".
        queryParams.add(new Pair<>(key, String.valueOf(value)));
        return this;
    }
}
