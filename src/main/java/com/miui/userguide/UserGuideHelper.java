/*
 * Static helpers shared across the app: building share links tagged with a source, opening the
 * system bug report screen, sending click and event records to the tracking manager held in Env,
 * and turning push delivery on or off.
 */
package com.miui.userguide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.LaunchHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Map;
import java.util.Objects;

public final class UserGuideHelper {

    private UserGuideHelper() {}

    @Nullable
    public static String buildShareUrl(@NonNull String pageUrl, @NonNull String source) {
        // A null url throws instead of returning null; an empty one returns null, and so does a
        // parse failure after it is reported. For example, a url with query a=1 and source feed
        // gets miref=feed appended after a=1.
        if (TextUtils.isEmpty(Objects.requireNonNull(pageUrl))) {
            return null;
        } else {
            try {
                return Uri.parse(pageUrl).buildUpon()
                        .appendQueryParameter("miref", Objects.requireNonNull(source))
                        .build().toString();
            } catch (Exception e) {
                ExceptionUtil.stashOrReport(e, "doSharePageUrl fail");
                return null;
            }
        }
    }

    public static void reportBug(@NonNull Context context, String appTitle) {
        Intent intent = new Intent("miui.intent.action.BUGREPORT");
        // An empty title falls back to the app name; the extras ask for no log upload and set the
        // isUpload2BBS flag to true.
        intent.putExtra("appTitle", TextUtils.isEmpty(appTitle) ? context.getString(R.string.app_name) : appTitle);
        intent.putExtra("isUploadLog", false);
        intent.putExtra("isUpload2BBS", true);
        LaunchHelper.launch(context, intent);
    }

    public static void trackClick(String page, Map<String, String> extras) {
        // Click records are keyed by page and events by event key; both use the tracking manager
        // stored in Env under tracking_mgr, which must be registered before either method is
        // called.
        final TrackingManager trackingMgr = Env.get("tracking_mgr");
        trackingMgr.dispatchEvent("Click", page, extras);
    }

    public static void setPushEnabled(boolean enabled) {
        if (enabled) {
            // Push is toggled with the application context held by Env.
            MiPushClient.enablePush(Env.getContext());
        } else {
            MiPushClient.disablePush(Env.getContext());
        }
    }

    public static void trackEvent(String eventKey, Map<String, String> extras) {
        final TrackingManager trackingMgr = Env.get("tracking_mgr");
        trackingMgr.dispatchEvent("Event", eventKey, extras);
    }

}
