/*
 * Supplies the tracking token string for a given view.
 */
package com.miui.userguide.track;

import android.support.annotation.NonNull;
import android.view.View;

public interface IViewTrackToken {

    String getTrackToken(@NonNull View view);

}
