/*
 * Stand-in for the Xiaomi statistics SDK (an analytics service, not rebuilt here): keeps what it
 * is given, in order, in RECORDS, so that the pages and events that reached it can be read back.
 */
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiStatInterface {

    /** One line each: "init appId", "pageStart name", "pageEnd", "event category key extras", "exception text". */
    public static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    public static void a(Context context, String appId, String appKey, String channel) {
        RECORDS.add("init " + appId);
    }

    public static void a(int policy, long interval) {
    }

    public static void a(boolean enabled) {
    }

    public static void a(Activity activity, String pageName) {
        RECORDS.add("pageStart " + pageName);
    }

    public static void a() {
        RECORDS.add("pageEnd");
    }

    public static void a(String category, String key, Map<String, String> properties) {
        RECORDS.add("event " + category + " " + key + " " + properties);
    }

    public static void a(Throwable throwable) {
        RECORDS.add("exception " + throwable);
    }
}
