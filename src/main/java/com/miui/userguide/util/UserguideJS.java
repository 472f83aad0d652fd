/*
 * Gives web pages a fixed bridge version string through a JavaScript-callable method.
 */
package com.miui.userguide.util;

import android.webkit.JavascriptInterface;

public class UserguideJS {
    @JavascriptInterface
    public String version() {
        return "2.0";
    }
}
