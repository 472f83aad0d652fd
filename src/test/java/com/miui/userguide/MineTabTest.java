/*
 * Robolectric tests of the second pager page, which shows the account, record counts, version and
 * a push switch backed by the stub server. Records are posted for a user straight to the server.
 * Accounts are then added or removed through the shadow AccountManager to watch the page follow
 * them. Push switching is checked both in the local mipush preferences and on the server,
 * including a failed switch while the server is stopped.
 */
package com.miui.userguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineTabTest extends AppTestBase {

    private HomeActivity openMineTab() {
        // Agreeing first keeps the notice dialog from blocking loading. The push switch being
        // shown marks the page's data as loaded.
        agreeNotice();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor("the Mine page data", () -> activity.findViewById(R.id.ug_tb_recv_push).isShown());
        return activity;
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean pushEnabled() {
        // Reads the mipush preferences directly, where a missing value counts as enabled.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mipush", 0).getBoolean("enabled", true);
    }

    @Test
    public void showsAccountCountsAndSwitchesPush() throws IOException {
        // Two type 1 marks and one type 2 mark for alice, shown below as a footmark count of 2 and
        // an upvote count of 1.
        postMark("alice", 1, "p1");
        postMark("alice", 1, "p2");
        postMark("alice", 2, "p3");
        HomeActivity activity = openMineTab();
        assertEquals("Click to log in", text(activity, R.id.ug_tv_nickname));
        assertEquals("1.0.0", text(activity, R.id.ug_version_code));

        // Adding the account through the shadow makes the open page reload for alice without
        // relaunching.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("alice", "com.xiaomi"));
        waitFor("alice's page", () -> "alice".equals(text(activity, R.id.ug_tv_account))
                && "2".equals(text(activity, R.id.ug_tv_footmark)));
        assertEquals("alice", text(activity, R.id.ug_tv_nickname));
        assertEquals("1", text(activity, R.id.ug_tv_upvote));
        // Waits out the account reload's requests, so the switch click below is the only request
        // in flight.
        settle();

        activity.findViewById(R.id.ug_tb_recv_push).performClick();
        waitFor("push off", () -> !pushEnabled());
        // The server's mine answer for alice must already hold the new off state.
        assertTrue(call("alice", "GET", "mine", null).contains("\"pushOpened\":false"));

        activity.findViewById(R.id.ug_tv_footmark_label).performClick();
        assertEquals("/records/footmark", nextRoute(activity).getData().getPath());
        activity.findViewById(R.id.ug_item_privacy).performClick();
        String url = nextRoute(activity).getData().getQueryParameter("url");
        // The privacy link must carry language and region parameters; the URL doubles as the
        // failure message.
        assertTrue(url, url.contains("privacy.html?lang=") && url.contains("region="));

        // Registers a resolver for the bug report action, so the feedback item has an activity to
        // start.
        ResolveInfo bugReport = new ResolveInfo();
        bugReport.activityInfo = new ActivityInfo();
        bugReport.activityInfo.packageName = "bugreport";
        bugReport.activityInfo.name = "Report";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("miui.intent.action.BUGREPORT"), bugReport);
        activity.findViewById(R.id.ug_item_feedback).performClick();
        assertEquals("miui.intent.action.BUGREPORT", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineClickOnTheNameOnlyToasts() {
        HomeActivity activity = openMineTab();
        setNetwork(false);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the launches made while opening the tab
        }
        activity.findViewById(R.id.ug_tv_nickname).performClick();
        waitFor("toast", () -> "Network is not available".equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the click only toasts and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedSwitchKeepsTheOldStateAndToastsRetry() throws IOException {
        HomeActivity activity = openMineTab();
        ImageView push = activity.findViewById(R.id.ug_tb_recv_push);
        whileServerDown(() -> {
            push.performClick();
            waitFor("retry toast", () -> "Failed to load, please retry".equals(ShadowToast.getTextOfLatestToast()));
            return null;
        });
        // After the failed request, the preference, clickability and switch-on drawable are all
        // unchanged.
        assertTrue(pushEnabled());
        assertTrue(push.isClickable());
        assertEquals(R.drawable.switch_on, shadowOf(push.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removingTheAccountShowsTheLoginPromptAgain() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob", "com.xiaomi"));
        HomeActivity activity = openMineTab();
        waitFor("bob", () -> "bob".equals(text(activity, R.id.ug_tv_nickname)));
        // Removing the account must bring the page back to its logged-out state.
        AccountManager.get(activity).removeAccountExplicitly(new Account("bob", "com.xiaomi"));
        waitFor("login prompt", () -> "Click to log in".equals(text(activity, R.id.ug_tv_nickname)));
        assertFalse("bob".equals(text(activity, R.id.ug_tv_account)));
    }
}
