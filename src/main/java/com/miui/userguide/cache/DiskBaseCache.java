/*
 * Opens a size-capped DiskLruCache in a named folder under the app cache directory, exposed to
 * subclasses as diskCache.
 */
package com.miui.userguide.cache;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class DiskBaseCache {
    protected static int bufferSize = 8 * 1024;

    protected String cacheName;
    protected DiskLruCache diskCache;

    protected DiskBaseCache(Context context, String cacheName, int maxSize) {
        try {
            this.cacheName = cacheName;
            // Uses app version 1 with one value per entry. A non-positive maxSize falls back to 8
            // MiB, so 0 becomes 8388608 bytes. On IOException, diskCache stays null.
            diskCache = DiskLruCache.open(getCacheFile(context, cacheName), 1, 1, maxSize > 0 ? maxSize : 8 * 1024 * 1024L);//8m
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getCacheFile(Context context, String uniqueName) {
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }
}
