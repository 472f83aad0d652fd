/*
 * Wraps a click listener, forwards every click to it, and calls onDoubleClick when two clicks fall
 * within the double-tap timeout.
 */
package com.miui.vip.comm.helper;

import android.view.View;
import android.view.ViewConfiguration;

public abstract class DoubleClickWrapper implements View.OnClickListener {
    private final View.OnClickListener delegate;
    /**
     * Index 0 holds the latest click time and index 1 the one before it.
     */
    private final long[] timestamps = new long[2];

    DoubleClickWrapper(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    protected abstract void onDoubleClick(View view);

    @Override
    public final void onClick(View v) {
        View.OnClickListener d = this.delegate;
        if (d != null)
            d.onClick(v);
        long[] timestamps = this.timestamps;
        System.arraycopy(timestamps, 0, timestamps, 1, 1);
        timestamps[0] = System.currentTimeMillis();
        long cost = timestamps[0] - timestamps[1];
        // Clicks at 1000 and 1200 ms with a 300 ms timeout give a cost of 200 and fire; a first
        // click compares against 0 and never fires.
        if (cost > 0 && cost <= ViewConfiguration.getDoubleTapTimeout()) {
            onDoubleClick(v);
        }
    }
}
