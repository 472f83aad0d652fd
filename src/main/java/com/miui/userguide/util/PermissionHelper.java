/*
 * Checks a fixed set of runtime permissions and reports each result to the registered callbacks,
 * always through ExecutorHelper.postToMainThread. requestPermissions reports granted permissions
 * straight away and asks the system only for denied ones, remembering the request code. The host
 * must forward its onRequestPermissionsResult here before those answers can be reported. The
 * callback list is copy-on-write, so a callback may remove itself while it is being notified.
 */
package com.miui.userguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.miui.vip.comm.helper.ExecutorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionHelper {

    private final String[] permissions;
    private final Context context;
    private final List<PermissionCallback> callbacks;

    private int requestCode;

    public PermissionHelper(@NonNull Context context, String[] permissions) {
        callbacks = new CopyOnWriteArrayList<>();
        this.context = Objects.requireNonNull(Utils.getAppContext(context));
        this.permissions = permissions;
    }

    public interface PermissionCallback {
        void onPermissionResult(@NonNull PermissionHelper helper, @NonNull String permission, boolean hasPermission);
    }

    private boolean isPermissionDenied(String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_DENIED;
    }

    private void notifyResult(final String permission, final boolean hasPermission) {
        ExecutorHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (PermissionCallback cb : callbacks) {
                    if (cb != null) {
                        cb.onPermissionResult(PermissionHelper.this, permission, hasPermission);
                    }
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored; the stored code comes from the last
        // requestPermissions call that asked the system for something.
        if (this.requestCode != requestCode) {
            return;
        }
        // Permissions and results pair by index; an empty result array, as when the request is
        // interrupted, reports nothing.
        for (int i = 0; i < grantResults.length; i++) {
            notifyResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public void addCallback(PermissionCallback cb) {
        callbacks.add(cb);
    }

    public boolean requestPermissions(@NonNull Activity activity, int requestCode) {
        Objects.requireNonNull(activity);
        List<String> requests = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (isPermissionDenied(permission)) {
                    requests.add(permission);
                } else {
                    notifyResult(permission, true);
                }
            }
        }
        // Returns true when every permission was already granted, and false when a system request
        // was started and the answers come later.
        if (!requests.isEmpty()) {
            this.requestCode = requestCode;
            ActivityCompat.requestPermissions(activity, requests.toArray(new String[requests.size()]), requestCode);
            return false;
        }
        return true;
    }

    public void removeCallback(PermissionCallback cb) {
        callbacks.remove(cb);
    }
}
