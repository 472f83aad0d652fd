/*
 * Disk string cache in the "cache_dir_string" folder, capped at 1 MiB (1048576 bytes), plus two
 * concurrent maps shared process-wide by all instances.
 */
package com.miui.userguide.cache;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DiskStringCache extends DiskBaseCache {
    private static ConcurrentMap<String, String> stringValues = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, Integer> integerValues = new ConcurrentHashMap<>();

    private DiskStringCache(Context context) {
        super(context, "cache_dir_string", 1024 * 1024);
    }
}
