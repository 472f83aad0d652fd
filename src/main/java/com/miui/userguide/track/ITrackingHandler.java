/*
 * Receives page starts for activities and fragments, categorized events with optional parameter
 * maps, and a reset call. TrackingManager passes each of these calls to every registered
 * implementation.
 */
package com.miui.userguide.track;

import android.app.Activity;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public interface ITrackingHandler {

    void trackActivity(@NonNull Activity activity, @Nullable String pageName);

    void trackFragment(@NonNull Fragment fragment, @Nullable String pageName);

    void dispatchEvent(@TrackCategory String category, @NonNull String eventName, @Nullable Map<String, String> preset);

    void reset();

}
