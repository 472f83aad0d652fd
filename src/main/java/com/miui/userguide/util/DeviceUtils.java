/*
 * Collects device, build and app facts into a map of one- and two-letter keys, and derives an
 * identifier for this install. getDeviceId prefers an MD5 hash of the telephony device id,
 * prefixed "did-". When that id cannot be read it falls back to a hash of a random UUID, prefixed
 * "uid-" and stored in GeneralPreferences under "guid". Results are cached in static fields. The
 * MIUI version is read through android.os.SystemProperties, whose get method is looked up once by
 * reflection in the static initializer.
 */
package com.miui.userguide.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.vip.comm.Env;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.helper.Logger;
import com.miui.vip.comm.helper.NetworkStateHelper;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import miui.os.Build;

public class DeviceUtils {
    private static final ILogger logger = Logger.create(DeviceUtils.class);

    /**
     * Set only when a telephony id was read; the fallback guid goes to cachedGuid instead.
     */
    private static String cachedDeviceId;
    private static String cachedGuid;

    /**
     * Stays null if the reflection lookup failed, and getMiuiVersion then returns "".
     */
    private static Method systemPropertyGetter = null;
    /**
     * An empty value counts as not yet read, so getMiuiVersion retries on every call until the
     * property returns something non-empty.
     */
    private static String cachedMiuiVersion = "";

    /**
     * Returns null when the lookup throws, for example for an uninstalled package.
     */
    public static PackageInfo getPackageInfo(Context c, String packageName) {
        PackageManager pm = c.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            logger.debug("failed to get package %s for %s", packageName, e);
        }
        return pi;
    }

    /**
     * Checks the flags in the order cm, cu, ct and returns "mi" when none is set.
     */
    public static String getCustomization(){
        if (Build.IS_CM_CUSTOMIZATION)
            return "cm";
        else if (Build.IS_CU_CUSTOMIZATION)
            return "cu";
        else if (Build.IS_CT_CUSTOMIZATION)
            return "ct";
        else
            return "mi";
    }

    /**
     * Checks the cache first without the lock, then again inside the lock, so only one thread
     * queries telephony. While no phone id is readable nothing is cached here, so later calls
     * retry and may switch to a "did-" id once the permission is granted.
     */
    public static String getDeviceId(@NonNull Context c) {
        String deviceId;
        if (cachedDeviceId != null) {
            deviceId = cachedDeviceId;
        } else {
            synchronized (DeviceUtils.class) {
                if (cachedDeviceId != null) {
                    return cachedDeviceId;
                }
                String phoneId = getPhoneDeviceId(c);
                if (!TextUtils.isEmpty(phoneId)) {
                    cachedDeviceId = "did-".concat(Utils.md5OfString(phoneId));
                    deviceId = cachedDeviceId;
                } else {
                    deviceId = getOrCreateGuid();
                }
            }
        }
        return deviceId;
    }

    /**
     * A null map is replaced with a new ArrayMap; otherwise the caller's map is filled in place
     * and returned, and existing values under these keys are overwritten.
     */
    public static Map<String, String> addGeneralParams(Context c, Map<String, String> params) {
        if (params == null) {
            params = new ArrayMap<>();
        }

        params.put("d", getDevice());
        params.put("r", getRegion());
        params.put("mv", getMiuiVersion());
        params.put("v", getIncrementalVersion());
        params.put("n", getNetworkType());
        params.put("t", getBuildChannel());
        // "-1" when the package lookup fails.
        params.put("av", String.valueOf(getVersionCode(c, c.getPackageName())));
        params.put("l", Locale.getDefault().toString());
        params.put("ci", DeviceUtils.getCustomization());
        params.put("ai", DeviceUtils.getDeviceId(c));
        Logger.logDebug("DeviceUtils", "addGeneralParam(): params:" + params);

        return params;
    }

    /**
     * The int versionCode is widened to long; -1 is returned when the package is not found.
     */
    public static long getVersionCode(Context c, String packageName) {
        long versionCode = -1;
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionCode;
    }

    @NonNull
    private static String getOrCreateGuid() {
        String guid;
        if (cachedGuid != null) {
            guid = cachedGuid;
        } else {
            guid = GeneralPreferences.getString("guid", "");
            if (TextUtils.isEmpty(guid)) {
                guid = "uid-".concat(Utils.md5OfString(UUID.randomUUID().toString()));
                GeneralPreferences.putString("guid", guid);
            }
            cachedGuid = guid;
        }
        return guid;
    }

    public static String getDevice() {
        return android.os.Build.DEVICE;
    }

    /**
     * Returns null when READ_PHONE_STATE is denied, when there is no telephony service, or when
     * the call throws.
     */
    public static String getPhoneDeviceId(@NonNull Context c) {
        try {
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED) {
                TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager != null ? telephonyManager.getDeviceId() : null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static String getRegion() {
        return Build.getRegion();
    }

    @NonNull
    public static String getVersionName(@NonNull Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info != null ? info.versionName : "";
    }

    /**
     * Returns "" when the reflective getter is missing, when it throws, or when the property is
     * unset.
     */
    public static String getMiuiVersion() {
        if (!TextUtils.isEmpty(cachedMiuiVersion)) {
            return cachedMiuiVersion;
        }

        if (systemPropertyGetter != null) {
            try {
                cachedMiuiVersion = (String) systemPropertyGetter.invoke(null, "ro.miui.ui.version.name", "");
            } catch (Exception e) {
                Logger.logException("DeviceUtils", "getMIUIBigVersion()", e);
            }
        }

        return cachedMiuiVersion;
    }

    public static String getIncrementalVersion() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    /**
     * "a" for alpha builds, "s" for stable builds, and "d" for anything else.
     */
    public static String getBuildChannel() {
        return Build.IS_ALPHA_BUILD ? "a" : (Build.IS_STABLE_VERSION ? "s" : "d");
    }

    /**
     * "NA" when no helper is registered in Env under "network_helper" or when it reports no state.
     */
    public static String getNetworkType() {
        NetworkStateHelper helper = Env.get("network_helper");
        if (helper == null) {
            return "NA";
        }

        NetworkStateHelper.NetworkState state = helper.getNetworkState();
        String networkType = "NA";
        if (state != null) {
            networkType = state.getTypeName();
        }

        return networkType;
    }

    static {
        // Runs once when the class loads; SystemProperties cannot be called directly here, so its
        // get(String, String) method is reached by reflection.
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            systemPropertyGetter = clz.getMethod("get", String.class, String.class);
        } catch (Exception e) {
            Logger.logError("DeviceUtils", "Reflection error" + e);
        }
    }
}
