/*
 * Lets an activity or fragment supply its own page name for tracking.
 */
package com.miui.userguide.track;

import android.support.annotation.NonNull;

public interface ITrackPage {
    @NonNull
    String getPageName();
}
