/*
 * Base class for page-tracking handlers that remember the current page name and the page that led
 * to it, and attach both to every dispatched event. trackFragment takes names from the fragment
 * and then delegates to trackActivity. trackActivity fills any gaps from the activity, validates
 * the page name and calls the subclass hook trackPage. dispatchEvent later copies the stored
 * values into the extras, under keys the subclass supplies, before calling recordEvent. Events
 * carry the last tracked page until reset clears it.
 */
package com.miui.userguide.track;

import android.app.Activity;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.userguide.util.ExceptionUtil;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractTrackingHandler implements ITrackingHandler {
    private String pageName;
    private String referenceName;

    /**
     * get reference key
     *
     * @return reference key
     */
    @NonNull
    protected abstract String getReferenceKey();

    /**
     * get page key
     *
     * @return page key
     */
    @NonNull
    protected abstract String getPageKey();

    /**
     * invoked when an activity page is tracked
     *
     * @param activity current activity
     * @param pageName page name
     */
    protected abstract void trackPage(@NonNull Activity activity, @NonNull String pageName);

    @Override
    public void trackActivity(@NonNull Activity activity, @Nullable String pageName) {
        Objects.requireNonNull(activity);
        // The activity's reference is read only while none is stored, so a value set earlier, for
        // example by a fragment, is kept.
        if (referenceName == null && activity instanceof ITrackReference) {
            referenceName = ((ITrackReference) activity).getReference();
        }
        // A non-empty explicit pageName wins; only when it is empty does an ITrackPage activity
        // supply the name.
        if (TextUtils.isEmpty(pageName) && activity instanceof ITrackPage) {
            pageName = ((ITrackPage) activity).getPageName();
        }
        this.pageName = resolvePageName(activity, pageName);
        trackPage(activity, this.pageName);
    }

    @Override
    public void trackFragment(@NonNull Fragment fragment, @Nullable String pageName) {
        Objects.requireNonNull(fragment);
        // Throws NullPointerException when the fragment is not attached to an activity.
        Activity activity = Objects.requireNonNull(fragment.getActivity());
        // Unlike the activity path, a fragment that implements ITrackReference always overwrites
        // the stored reference, even with null.
        if (fragment instanceof ITrackReference) {
            referenceName = ((ITrackReference) fragment).getReference();
        }
        if (TextUtils.isEmpty(pageName) && fragment instanceof ITrackPage) {
            pageName = ((ITrackPage) fragment).getPageName();
        }
        trackActivity(activity, pageName);
    }

    /**
     * A null name is reported and replaced by the activity's simple class name, so null on
     * HomeActivity yields "HomeActivity". A name equal to the class name, or containing "Activity"
     * or "Fragment", is reported but still returned unchanged.
     */
    private String resolvePageName(@NonNull Activity activity, String pageName) {
        if (pageName == null) {
            ExceptionUtil.reportFormatted("pageName must be set, %s", activity);
            pageName = activity.getClass().getSimpleName();
        } else if (activity.getClass().getSimpleName().equals(pageName)
                || pageName.contains("Activity") || pageName.contains("Fragment")) {
            ExceptionUtil.reportFormatted("pageName must be custom one, " +
                    "don't use activity or fragment class name, %s", activity);
        }
        return pageName;
    }

    protected abstract void recordEvent(@TrackCategory String category, @NonNull String eventName,
                                          @NonNull Map<String, String> extras);

    @Override
    public void dispatchEvent(@TrackCategory String category,
                  @NonNull String eventName, @Nullable Map<String, String> extras) {
        // A caller-supplied map is modified in place, and any entry already under the page or
        // reference key is overwritten. A new map is sized for exactly those two entries.
        if (extras == null) {
            extras = new ArrayMap<>(2);
        }
        String pageKey = getPageKey();
        // Each pair is added only when both its key and its value are non-empty, so a subclass
        // that returns an empty key turns that field off.
        if (!TextUtils.isEmpty(pageKey) && !TextUtils.isEmpty(pageName)) {
            extras.put(pageKey, pageName);
        }
        String referenceKey = getReferenceKey();
        if (!TextUtils.isEmpty(referenceKey) && !TextUtils.isEmpty(referenceName)) {
            extras.put(referenceKey, referenceName);
        }
        recordEvent(category, eventName, extras);
    }

    @Override
    public void reset() {
        // Clearing both fields before onReset stops later events from carrying the previous page
        // or reference.
        pageName = null;
        referenceName = null;
        onReset();
    }

    protected abstract void onReset();
}
