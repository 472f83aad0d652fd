/*
 * Holds no members; the private constructor blocks instances of the class.
 */
package com.miui.userguide.util;

public class TimeUtils {

    private TimeUtils() {}
}
