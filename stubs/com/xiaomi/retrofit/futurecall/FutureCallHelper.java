/*
 * Stand-in for the futurecall library's helpers.
 */
package com.xiaomi.retrofit.futurecall;

import java.util.Collections;
import java.util.List;

public final class FutureCallHelper {

    private FutureCallHelper() {
    }

    public static <T> List<T> nonNullList(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
