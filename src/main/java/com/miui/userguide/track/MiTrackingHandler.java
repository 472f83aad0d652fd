/*
 * Fills in the key names and recording steps that AbstractTrackingHandler leaves abstract. Page
 * starts, count events and page ends are sent to MiStatHelper. The reference key is "miref" and
 * the page key is "page".
 */
package com.miui.userguide.track;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.MiStatHelper;

import java.util.Map;

public class MiTrackingHandler extends AbstractTrackingHandler {

    @NonNull
    @Override
    protected String getReferenceKey() {
        return "miref";
    }

    @NonNull
    @Override
    protected String getPageKey() {
        return "page";
    }

    @Override
    protected void trackPage(@NonNull Activity activity, @NonNull String pageName) {
        MiStatHelper.recordPageStart(activity, pageName);
    }

    @Override
    protected void recordEvent(@TrackCategory String category, @NonNull String eventName, @NonNull Map<String, String> preset) {
        // An oversized map is only reported, not trimmed. For example, eleven entries trigger the
        // report, and the event is still recorded with all eleven.
        if (preset.size() > 10) {
            ExceptionUtil.reportFormatted("track param map size must <= 10");
        }
        MiStatHelper.recordCountEvent(category, eventName, preset);
    }

    @Override
    protected void onReset() {
        // A reset ends the page in MiStatHelper.
        MiStatHelper.recordPageEnd();
    }

}
