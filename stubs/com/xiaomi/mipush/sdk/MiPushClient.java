/*
 * Stand-in for the Xiaomi push SDK (a push service, not rebuilt here): keeps, per app in its
 * preferences "mipush", the registration, alias, topics and whether push is enabled. As the SDK
 * does, registering answers the app's receiver (action RECEIVE_MESSAGE) with the register result.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        // The registration id is a random UUID made on this device and reused on later calls; the
        // real push SDK gets it from Xiaomi's push servers.
        String regId = prefs(context).getString("reg_id", UUID.randomUUID().toString());
        prefs(context).edit().putString("app_id", appId).putString("app_key", appKey)
                .putString("reg_id", regId).putBoolean("enabled", true).apply();
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("key_command", new MiPushCommandMessage(COMMAND_REGISTER,
                        Collections.singletonList(regId), ErrorCode.SUCCESS, null)));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static void setAlias(Context context, String alias, String category) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void unsetAlias(Context context, String alias, String category) {
        if (alias.equals(prefs(context).getString("alias", null))) {
            prefs(context).edit().remove("alias").apply();
        }
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean("enabled", true).apply();
    }

    public static void disablePush(Context context) {
        prefs(context).edit().putBoolean("enabled", false).apply();
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("topics", new HashSet<>()));
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(getAllTopic(context));
        topics.add(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
    }

    public static void unsubscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(getAllTopic(context));
        topics.remove(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
    }
}
