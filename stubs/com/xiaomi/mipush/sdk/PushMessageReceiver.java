/*
 * Stand-in for the Xiaomi push SDK's receiver: a broadcast carrying a MiPushCommandMessage under
 * "key_command" is a command result, one carrying a MiPushMessage under "key_message" a
 * pass-through message.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("key_command")) {
            onCommandResult(context, (MiPushCommandMessage) intent.getSerializableExtra("key_command"));
        } else {
            onReceivePassThroughMessage(context, (MiPushMessage) intent.getSerializableExtra("key_message"));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
