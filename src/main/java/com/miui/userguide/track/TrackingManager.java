/*
 * Central tracking entry point that passes page starts, events and resets to every registered
 * handler. On each page start it hands the activity's decor view to a tracking tree. That tree's
 * exposure and click callbacks return as "Exposure" and "Click" events through dispatchEvent, and
 * so reach the same handlers. The last hooked activity is kept in activityHolder, so a repeated
 * trackActivity for the same activity skips the handlers but still re-runs the tree.
 */
package com.miui.userguide.track;

import android.app.Activity;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.miui.userguide.util.ExceptionUtil;
import com.miui.vip.varhandle.WeakRefHolder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TrackingManager implements ITrackingHandler {

    /**
     * CopyOnWriteArraySet lets handlers be added while a dispatch loop runs, without
     * ConcurrentModificationException. Adding the same handler twice keeps one copy.
     */
    private final Set<ITrackingHandler> handlers = new CopyOnWriteArraySet<>();

    private final WeakRefHolder<Activity> activityHolder = new WeakRefHolder<>();
    private final ITrackingTree tree = new AbstractTrackingTree() {
        @Override
        protected void onViewExposed(@NonNull View view, @NonNull String key) {
            // Tree events carry no parameters, so handlers receive a null preset.
            TrackingManager.this.dispatchEvent("Exposure", key, null);
        }

        @Override
        protected boolean isExposureEnabled() {
            return TrackingManager.this.isExposureEnabled();
        }

        @Override
        protected void onViewClicked(@NonNull View view, @NonNull String key) {
            TrackingManager.this.dispatchEvent("Click", key, null);
        }
    };

    private void performTrack(View root) {
        tree.performTrack(root);
    }

    private boolean isCurrentActivity(@NonNull Activity activity) {
        Activity current = activityHolder.get();
        // Compares by identity. The current activity is null before the first hook and after
        // reset, so the first activity always counts as new.
        return current != null && current == activity;
    }

    private void clearTree() {
        tree.clearTree();
    }

    private void hookActivity(@NonNull Activity activity) {
        // The activity is stored before the window check, so an activity without a window still
        // becomes current.
        activityHolder.swap(activity);
        Window window = activity.getWindow();
        if (window == null) {
            ExceptionUtil.reportFormatted("hook window fail %s", activity.getLocalClassName());
            return;
        }
        performTrack(window.getDecorView());
    }

    @Override
    public void trackActivity(@NonNull Activity activity, @Nullable String pageName) {
        // Repeated calls for the same activity notify handlers only once, but every call re-runs
        // performTrack on the decor view.
        if (!isCurrentActivity(activity)) {
            for (ITrackingHandler handler : handlers) {
                handler.trackActivity(activity, pageName);
            }
        }
        hookActivity(activity);
    }

    @Override
    public void trackFragment(@NonNull Fragment fragment, @Nullable String pageName) {
        Activity activity = fragment.getActivity();
        // A detached fragment is only reported; nothing is tracked or hooked.
        if (activity == null) {
            ExceptionUtil.reportFormatted("fragment not attach to activity, don't startPage! (%s)", fragment.getClass().getName());
            return;
        }
        // Fragments have no same-activity check, so every call reaches the handlers.
        for (ITrackingHandler handler : handlers) {
            handler.trackFragment(fragment, pageName);
        }
        hookActivity(activity);
    }

    public void addHandler(ITrackingHandler handler) {
        this.handlers.add(handler);
    }

    @Override
    public void dispatchEvent(@TrackCategory String category, @NonNull String eventName, @Nullable Map<String, String> preset) {
        for (ITrackingHandler handler : handlers) {
            handler.dispatchEvent(category, eventName, preset);
        }
    }

    /**
     * Defaults to false, so exposure stays off until setExposureEnabled(true).
     */
    private boolean exposureEnabled;

    public void setExposureEnabled(boolean exposureEnabled) {
        this.exposureEnabled = exposureEnabled;
    }

    public final boolean isExposureEnabled() {
        return exposureEnabled;
    }

    @Override
    public void reset() {
        // The activity is forgotten first, so the next trackActivity for it notifies handlers
        // again. Then the handlers reset, and then the tree clears.
        activityHolder.swap(null);
        for (ITrackingHandler handler : handlers) {
            handler.reset();
        }
        clearTree();
    }

}
