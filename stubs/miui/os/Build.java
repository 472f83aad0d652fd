/*
 * Stand-in for the MIUI platform SDK's miui.os.Build: a stable, uncustomised build whose region is
 * the default locale's country.
 */
package miui.os;

import java.util.Locale;

public class Build {

    public static final boolean IS_CM_CUSTOMIZATION = false;
    public static final boolean IS_CU_CUSTOMIZATION = false;
    public static final boolean IS_CT_CUSTOMIZATION = false;
    public static final boolean IS_ALPHA_BUILD = false;
    public static final boolean IS_STABLE_VERSION = true;

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }
}
