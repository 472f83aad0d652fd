/*
 * Stand-in for the MIUI platform SDK's miui.app.Activity: a plain android.app.Activity.
 */
package miui.app;

public class Activity extends android.app.Activity {
}
