/*
 * Maps the signed-in account or, failing that, the device onto a push alias, registers with the
 * MiPush service, and turns received messages into local notifications that open the home screen.
 * register starts push registration and adds a permission callback. updateAlias recomputes the
 * alias when READ_PHONE_STATE is granted or when the receiver reports a successful registration,
 * and it contacts the service only if the alias changed. The current alias and the notification id
 * counter are static, so every caller in the process shares them and they start over when the
 * process restarts.
 */
package com.miui.userguide.push;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.miui.userguide.HomeActivity;
import com.miui.userguide.R;
import com.miui.userguide.util.DeviceUtils;
import com.miui.userguide.util.MiAccountHelper;
import com.miui.userguide.util.PermissionHelper;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.helper.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Objects;

public class MiPushManager {
    private static final ILogger logger = Logger.create(MiPushManager.class);

    /**
     * Last alias sent to the service; it stays null until the first updateAlias, so that first
     * call only sets an alias and never unsets one.
     */
    private static String alias;

    private static PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionResult(@NonNull PermissionHelper permissionHelper, @NonNull String permission, boolean granted) {
            // Only a granted READ_PHONE_STATE triggers a refresh; denials and other permissions
            // are ignored.
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) && granted) {
                updateAlias(Env.getContext());
            }
        }
    };

    /**
     * Returns "ug_" plus the MD5 of the current account name when both an account helper and an
     * account are present, and "ug_" plus the device id otherwise.
     */
    private static String buildAlias() {
        MiAccountHelper accountHelper = Env.get("account_helper");
        if (accountHelper != null) {
            Account account = accountHelper.getCurrentAccount();
            if (account != null) {
                return Utils.format("ug_%s", Utils.md5OfString(account.name));
            }
        }
        return Utils.format("ug_%s", DeviceUtils.getDeviceId(Env.getContext()));
    }

    public static void updateAlias(Context context) {
        String newAlias = buildAlias();
        // Objects.equals counts two nulls as equal and a null old value as different, so an
        // unchanged alias makes no service calls at all.
        if (!Objects.equals(alias, newAlias)) {
            if (alias != null) {
                // The old alias is removed before the new one is set, so the device is not left
                // registered under both.
                MiPushClient.unsetAlias(context, alias, null);
            }
            logger.info("update alias: %s", newAlias);
            alias = newAlias;
            MiPushClient.setAlias(context, newAlias, null);
        }
    }

    public static void showNotification(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, updated in place; each one carries the same intent anyway.
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0,
                new Intent[]{
                        intent
                }, PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.appicon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(5)
                .setContentText(message.getDescription())
                .setContentTitle(message.getTitle())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // A fresh id on each call keeps earlier notifications on screen instead of replacing them.
        notificationManager.notify(nextNotificationId(), mBuilder.build());
    }


    private static int notificationId;

    /**
     * Pre-increments, so the first id handed out is 1.
     */
    private static int nextNotificationId() {
        return ++notificationId;
    }

    public static void register(Context context) {
        MiPushClient.registerPush(context,"YOUR_MIPUSH_APP_ID","YOUR_MIPUSH_APP_KEY");
        PermissionHelper permHelper = Env.get("perm_helper");
        // The callback is added after registration has been requested, so a later READ_PHONE_STATE
        // grant refreshes the alias.
        permHelper.addCallback(permissionCallback);
    }

    public static void unregister(Context context) {
        MiPushClient.unregisterPush(context);
    }
}
