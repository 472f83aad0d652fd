/*
 * Robolectric tests of the app's push setup, checked through the "mipush" shared preferences and
 * the shadowed notification manager. The first test follows the whole path. Agreeing to the notice
 * registers push. The register result stores the app id, the app key, a "ug_" alias and the
 * topics. An added account then rewrites the alias as "ug_" plus the MD5 of the account name.
 * Finally, broadcast messages become notifications that open HomeActivity. The other tests check
 * that a failed register result or a null message leaves no alias and no notification, and that a
 * repeated updateAlias does not send an alias that has not changed.
 */
package com.miui.userguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miui.userguide.push.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * Every push assertion reads this preference file, where the tests find app_id, app_key, alias
     * and topics.
     */
    private static SharedPreferences push() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mipush", 0);
    }

    private static String md5(String s) throws Exception {
        // With signum 1, BigInteger treats the 16 digest bytes as unsigned, and %032x pads with
        // zeros, so a digest that starts with a zero byte still gives 32 hex digits; getBytes uses
        // the platform charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted through the app's NotificationManager, as Robolectric
        // recorded it.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void agreementRegistersPushAndTheResultSetsAliasTopicsThenAccountAndMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This topic is subscribed before agreement, and the topic set asserted after registration
        // does not contain it.
        MiPushClient.subscribe(app, "0.9", null);
        agreeNotice();
        waitFor("alias", () -> push().getString("alias", null) != null);
        assertEquals("YOUR_MIPUSH_APP_ID", push().getString("app_id", null));
        assertEquals("YOUR_MIPUSH_APP_KEY", push().getString("app_key", null));
        assertTrue(push().getString("alias", null).startsWith("ug_"));
        // Exactly two topics, one of them the empty string; the "0.9" subscribed above is not
        // among them.
        assertEquals(new HashSet<>(Arrays.asList("", "1.0.0")), push().getStringSet("topics", null));

        Robolectric.buildActivity(HomeActivity.class).setup();
        // The account is added after HomeActivity is set up, so the wait is for the alias to
        // become "ug_" plus the MD5 of "dana".
        shadowOf(AccountManager.get(app)).addAccount(new Account("dana", "com.xiaomi"));
        String alias = "ug_" + md5("dana");
        waitFor("account alias", () -> alias.equals(push().getString("alias", null)));

        Intent message = new Intent(MiPushClient.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("key_message", new MiPushMessage("New pages", "Dark mode is in the manual", "https://x/y"));
        // The same message is sent twice and must give two notifications, so identical messages
        // are not merged.
        app.sendBroadcast(message);
        app.sendBroadcast(message);
        waitFor("notifications", () -> notifications().size() == 2);
        Notification n = notifications().get(0);
        assertEquals("New pages", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dark mode is in the manual", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedRegisterAndEmptyMessagesChangeNothing() {
        Context app = RuntimeEnvironment.getApplication();
        MiPushMessageReceiver receiver = new MiPushMessageReceiver();
        receiver.onCommandResult(app, new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER,
                Arrays.asList("id"), ErrorCode.SUCCESS + 1, "refused"));
        receiver.onReceivePassThroughMessage(app, null);
        // The condition holds at once; the label marks this as a pause before checking that
        // nothing changed.
        waitFor("a pause", () -> true);
        assertNull(push().getString("alias", null));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void sameAliasTwiceUnsetsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        com.miui.userguide.push.MiPushManager.updateAlias(app);
        String alias = push().getString("alias", null);
        // The stored alias is overwritten directly, so the assertion below shows whether the
        // second updateAlias sent its alias again.
        MiPushClient.setAlias(app, "kept", null);
        com.miui.userguide.push.MiPushManager.updateAlias(app);
        assertEquals("the unchanged alias is not sent again", "kept", push().getString("alias", null));
        assertTrue(alias.startsWith("ug_"));
    }
}
