/*
 * Robolectric tests of how sign-in codes from WeChat and Weibo reach the "passport_sns" shared
 * preferences, keyed by provider name. The WeChat entry activity should store its intent's code
 * and finish during create. The Weibo provider should open SnsAuthActivity for a result and store
 * a code only from its own successful result.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.passport.ui.internal.PassportUI;
import com.xiaomi.passport.ui.internal.SNSAuthProvider;
import com.xiaomi.passport.ui.internal.SnsAuthActivity;
import com.xiaomi.passport.ui.sns.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInRelayTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; this reads the file that the providers are expected to
     * write.
     */
    private static SharedPreferences codes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("passport_sns", 0);
    }

    @Test
    public void weChatEntryHandsItsIntentToTheProviderAndFinishes() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("code", "wx-code")).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("wx-code", codes().getString(PassportUI.WE_CHAT_AUTH_PROVIDER, null));
    }

    @Test
    public void weiboStartsTheAuthorizePageAndStoresOnlyItsOwnSuccessfulCode() {
        SNSAuthProvider weibo = PassportUI.INSTANCE.getProvider(PassportUI.WEIBO_AUTH_PROVIDER);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        weibo.startLogin(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1101, started.requestCode);
        assertEquals(SnsAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        String url = started.intent.getStringExtra("url");
        // Only the prefix and suffix are pinned, which leaves the redirect host free.
        assertTrue(url, url.startsWith("https://api.weibo.com/oauth2/authorize?response_type=code&redirect_uri=https://")
                && url.endsWith("&client_id=YOUR_WEIBO_APP_ID"));
        assertEquals(R.drawable.sns_weibo_logo, weibo.getIconRes());

        // Request code 1100 with RESULT_OK and 1101 with RESULT_CANCELED must both be ignored;
        // only 1101 with RESULT_OK, the request code startLogin used, stores "wb-code".
        Intent result = new Intent().putExtra("code", "wb-code");
        weibo.onActivityResult(activity, 1100, Activity.RESULT_OK, result);
        weibo.onActivityResult(activity, 1101, Activity.RESULT_CANCELED, result);
        assertNull(codes().getString(PassportUI.WEIBO_AUTH_PROVIDER, null));
        weibo.onActivityResult(activity, 1101, Activity.RESULT_OK, result);
        assertEquals("wb-code", codes().getString(PassportUI.WEIBO_AUTH_PROVIDER, null));
    }
}
