/*
 * Stand-in for the MIUI platform SDK's resource class (miui.R): only the constants the app reads,
 * pointed at the platform's own dialog message view and theme and at the app's strings.
 */
package miui;

public final class R {

    public static final class string {
        public static final int user_agreement = com.miui.userguide.R.string.user_agreement;
        public static final int privacy_policy = com.miui.userguide.R.string.privacy_policy;
    }

    public static final class id {
        /** The message view of an AlertDialog. */
        public static final int message = android.R.id.message;
    }

    public static final class style {
        public static final int Theme_Light = android.R.style.Theme_Material_Light;
    }
}
