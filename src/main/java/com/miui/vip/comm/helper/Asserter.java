/*
 * Throws an unchecked AsserterException when called off the main thread, carrying the first
 * optional message or null.
 */
package com.miui.vip.comm.helper;

import android.os.Looper;

public final class Asserter {
    private Asserter() {}

    public static void assertMainThread(String...msg) {
        // A thread without a Looper gets null from myLooper, which also differs from the main
        // looper and so throws.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new AsserterException(firstOrNull(msg));
        }
    }

    private static String firstOrNull(String[] msgs) {
        // Any messages after the first are ignored.
        return msgs != null && msgs.length > 0 ? msgs[0] : null;
    }

    public static class AsserterException extends RuntimeException {
        public AsserterException() {
        }

        public AsserterException(String message) {
            super(message);
        }

        public AsserterException(String message, Throwable cause) {
            super(message, cause);
        }

        public AsserterException(Throwable cause) {
            super(cause);
        }
    }
}
