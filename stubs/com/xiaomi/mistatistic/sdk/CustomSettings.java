/*
 * Stand-in for the Xiaomi statistics SDK's settings: keeps whether statistics are enabled.
 */
package com.xiaomi.mistatistic.sdk;

public class CustomSettings {

    public static volatile boolean enabled = true;

    public static void a(boolean value) {
        enabled = value;
    }
}
