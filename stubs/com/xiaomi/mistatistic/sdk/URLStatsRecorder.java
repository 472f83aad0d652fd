/*
 * Stand-in for the Xiaomi statistics SDK's URL recorder: keeps whether it was turned on.
 */
package com.xiaomi.mistatistic.sdk;

public class URLStatsRecorder {

    public static volatile boolean enabled;

    public static void a() {
        enabled = true;
    }
}
