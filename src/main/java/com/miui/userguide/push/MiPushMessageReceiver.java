/*
 * Receives MiPush callbacks. A pass-through message is shown as a local notification through
 * MiPushManager. A successful registration refreshes the alias and resets topic subscriptions: all
 * topics are dropped, then the MIUI version and the app version name are subscribed. The device
 * therefore follows only the topics that match what it currently runs, and notification arrivals
 * and clicks are only logged when the message is null.
 */
package com.miui.userguide.push;

import android.content.Context;

import com.miui.userguide.util.DeviceUtils;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.helper.Logger;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private static final ILogger logger = Logger.create(MiPushMessageReceiver.class);
    /**
     * Registration id from the last successful register command seen by this receiver instance; it
     * is only logged.
     */
    private String regId;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        if (message == null) {
            logger.debug("pass through message is empty.");
        } else {
            MiPushManager.showNotification(context, message);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first argument is null when the list is null or empty, so regId can be null even
        // after a successful registration.
        String firstArgument = (arguments != null && !arguments.isEmpty()) ? arguments.get(0) : null;
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                regId = firstArgument;

                // The SDK calls below receive the application context from Utils.getAppContext
                // rather than the receiver's own context.
                Context appContext = Utils.getAppContext(context);

                // update alias
                MiPushManager.updateAlias(appContext);

                // reset topic
                for (String topic : MiPushClient.getAllTopic(appContext)) {
                    // Unsubscribing every existing topic first drops topics for versions the
                    // device no longer runs, before the current ones are subscribed.
                    MiPushClient.unsubscribe(appContext, topic, null);
                }
                MiPushClient.subscribe(appContext, DeviceUtils.getMiuiVersion(), null);
                MiPushClient.subscribe(appContext, DeviceUtils.getVersionName(appContext), null);
                logger.info("receive message successfully. regId: %s", regId);
            } else {
                logger.info("receive message failed.");
            }
        } else {
            logger.info("register failed. failed reason: %s", message.getReason());
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (message == null) {
            logger.debug("notification message is empty when arrived.");
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (message == null) {
            logger.debug("pass through message is empty when clicked.");
        }
    }
}
