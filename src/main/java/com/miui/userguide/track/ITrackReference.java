/*
 * Lets an activity or fragment supply a possibly null reference name for tracking.
 */
package com.miui.userguide.track;

import android.support.annotation.Nullable;

public interface ITrackReference {
    @Nullable
    String getReference();
}
