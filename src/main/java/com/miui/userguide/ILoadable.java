/*
 * Declares a single load method with no arguments or result.
 */
package com.miui.userguide;

public interface ILoadable {
    void load();
}
