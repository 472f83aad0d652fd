package com.miui.userguide.track;

/**
 * Marks the category string parameters of dispatchEvent and recordEvent.
 */
public @interface TrackCategory {
}
