/*
 * Takes a root view to track, and can be told to clear its collected state.
 */
package com.miui.userguide.track;

import android.view.View;

public interface ITrackingTree {

    void performTrack(View view);

    void clearTree();

}
