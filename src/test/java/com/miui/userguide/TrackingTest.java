/*
 * Robolectric tests of statistics and view tracking, read from MiStatInterface.RECORDS, a list of
 * text records cleared before each test. They check that page starts, clicks and page ends are
 * recorded once the notice is agreed, and that nothing is recorded before agreement. They check
 * that exceptions raised before statistics start are held and then reported in order, and that
 * failed background tasks and main-thread crashes are reported. TrackingManager is tested directly
 * for the order in which a click gets its token and for repeated page tracking. It is tested
 * through HomeActivity for the seven-tap god mode that exposes tokens.
 */
package com.miui.userguide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.userguide.track.ITrackingHandler;
import com.miui.userguide.track.IViewTrackToken;
import com.miui.userguide.track.TrackNode;
import com.miui.userguide.track.TrackingManager;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.MiStatHelper;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.ExecutorHelper;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends AppTestBase {

    @Before
    public void clearRecords() {
        // RECORDS is a static list that outlives each test, so every test starts from an empty
        // one.
        MiStatInterface.RECORDS.clear();
    }

    /**
     * True if any record starts with the prefix; records begin with their kind, such as pageStart,
     * event or exception.
     */
    private static boolean recorded(String prefix) {
        for (String record : MiStatInterface.RECORDS) {
            if (record.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagesClicksAndPageEndsReachTheStatistics() {
        agreeNotice();
        waitFor("statistics", MiStatHelper::isInitialized);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.ug_recycler_view);
        waitFor("feed", () -> texts(list).contains("Set up your phone"));
        assertTrue(MiStatInterface.RECORDS.toString(), recorded("pageStart Home"));

        // The row is picked by its content description, so the click below goes to the feed item
        // for p1.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Set up your phone".contentEquals(list.getChildAt(i).getContentDescription() + "")) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        // The event name joins the title and the content id with no separator, and the page goes
        // along as a parameter.
        assertTrue(MiStatInterface.RECORDS.toString(), recorded("event Click Set up your phonep1 {page=Home}"));
        Intent web = nextRoute(home);
        // Routes from the app carry its package as miref, which the footmark event below includes.
        assertEquals("com.miui.userguide", web.getStringExtra("miref"));

        // Cleared so that the indices below count only the web page's records.
        MiStatInterface.RECORDS.clear();
        org.robolectric.android.controller.ActivityController<WebViewActivity> page =
                Robolectric.buildActivity(WebViewActivity.class, web).setup();
        // Setup alone records exactly one page start, named after the page title.
        assertEquals(Arrays.asList("pageStart Set up your phone"), MiStatInterface.RECORDS);
        // The WebView here loads nothing, so onPageFinished is called by hand with the url taken
        // from the route.
        shadowOf(page.get().<android.webkit.WebView>findViewById(R.id.ug_webview)).getWebViewClient()
                .onPageFinished(page.get().findViewById(R.id.ug_webview), web.getData().getQueryParameter("url"));
        // Index 1 is the record right after the page start.
        String footmark = MiStatInterface.RECORDS.get(1);
        assertTrue(footmark, footmark.startsWith("event Event Footmark {") && footmark.contains("miref=com.miui.userguide")
                && footmark.contains("page=Set up your phone"));
        // Pausing ends the page; the last record is a bare pageEnd with no name.
        page.pause();
        assertEquals("pageEnd", MiStatInterface.RECORDS.get(MiStatInterface.RECORDS.size() - 1));
    }

    @Test
    public void nothingIsRecordedBeforeAgreement() {
        // There is no agreeNotice here, so the notice dialog stays open.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Statistics are initialized even before agreement; only recording is held back.
        waitFor("statistics", MiStatHelper::isInitialized);
        UserGuideHelper.trackClick("Share", null);
        ExceptionUtil.reportFormatted("before agreement");
        assertFalse(MiStatInterface.RECORDS.toString(), recorded("page") || recorded("event") || recorded("exception"));
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void exceptionsWaitForTheStatisticsThenGoInOrder() throws Exception {
        agreeNotice();
        waitFor("statistics", MiStatHelper::isInitialized);
        // Statistics are reset so that the first exception comes before MiStatHelper.init below.
        resetProcessState();
        ExceptionUtil.stashOrReport(new IllegalStateException("first"), null);
        // The first exception is stashed, not reported.
        assertFalse(recorded("exception"));
        MiStatHelper.init();
        // With statistics started and enabled, the next report comes after the stashed one, so
        // "first" is recorded before "second".
        MiStatHelper.setStatEnabled(true);
        ExceptionUtil.stashOrReport(new IllegalStateException("second"), null);
        assertEquals(Arrays.asList("exception java.lang.IllegalStateException: first",
                "exception java.lang.IllegalStateException: second"), exceptions());
    }

    @Test
    public void failedTasksAndMainThreadCrashesAreReported() {
        agreeNotice();
        waitFor("statistics", MiStatHelper::isInitialized);
        // A task that throws on the executor must still be reported.
        ExecutorHelper.post(() -> {
            throw new IllegalStateException("task failed");
        });
        waitFor("task report", () -> exceptions().toString().contains("task failed"));

        // the main thread's handler reports, then leaves the crash to the platform's handler
        Thread main = Thread.currentThread();
        // The default handler is swapped for one that only collects, and it is restored in finally
        // so later tests keep the platform's handler.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        try {
            // Calls the main thread's own handler directly instead of crashing the thread.
            main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("main loop"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertTrue(exceptions().toString().contains("main loop"));
        // Exactly one hand-off to the default handler after the report.
        assertEquals(1, ended.size());
    }

    private static List<String> exceptions() {
        List<String> out = new ArrayList<>();
        for (String record : MiStatInterface.RECORDS) {
            if (record.startsWith("exception")) {
                out.add(record);
            }
        }
        return out;
    }

    /**
     * The token comes from an annotation on the listener class and wins over the content
     * description.
     */
    @TrackNode(token = "annotated")
    static class AnnotatedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * The token comes from the listener itself through IViewTrackToken, and it ranks below the
     * annotation.
     */
    static class TokenListener implements View.OnClickListener, IViewTrackToken {
        @Override
        public void onClick(View v) {
        }

        @Override
        public String getTrackToken(View view) {
            return "from listener";
        }
    }

    @Test
    public void tokensFollowTheirPrecedenceAndPagesTheirNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View[] views = new View[4];
        for (int i = 0; i < views.length; i++) {
            views[i] = new View(activity);
            // Views 0 to 2 share a content description, so their tokens show which source wins;
            // view 3 has none and falls back to a hashed path.
            views[i].setContentDescription(i == 3 ? null : "described");
            root.addView(views[i], 10, 10);
        }
        views[0].setOnClickListener(new AnnotatedListener());
        views[1].setOnClickListener(new TokenListener());
        views[2].setOnClickListener(v -> { });
        views[3].setOnClickListener(v -> { });
        activity.setContentView(root);

        List<String> seen = new ArrayList<>();
        TrackingManager manager = new TrackingManager();
        // The handler writes what reaches it into seen, so the order of page and click events can
        // be checked.
        manager.addHandler(new ITrackingHandler() {
            @Override
            public void trackActivity(Activity a, String reference) {
                seen.add("page");
            }

            @Override
            public void trackFragment(android.app.Fragment fragment, String reference) {
            }

            @Override
            public void dispatchEvent(String category, String eventName, Map<String, String> preset) {
                seen.add(category + " " + eventName);
            }

            @Override
            public void reset() {
            }
        });
        manager.trackActivity(activity, null);
        // A second trackActivity for the same activity adds no second "page" entry.
        manager.trackActivity(activity, null);
        for (View view : views) {
            view.performClick();
        }
        assertEquals(Arrays.asList("page", "Click annotated", "Click from listener", "Click described",
                "Click " + Utils.md5OfString("View3:LinearLayout0:root")), seen);
    }

    /**
     * Advances the main looper by gapMillis before each tap, so the taps are spaced exactly.
     */
    private static void tapVersion(View version, int times, long gapMillis) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMillis));
            version.performClick();
        }
    }

    @Test
    public void godModeNeedsSevenTapsWithinTwoSecondsAndShowsTokens() {
        agreeNotice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        waitFor("Mine", () -> home.findViewById(R.id.ug_tb_recv_push).isShown());
        // The manager stored in Env under "tracking_mgr" is the one that the version taps switch.
        TrackingManager manager = Env.get("tracking_mgr");
        // a device has been up for a while; Robolectric's clock starts near zero
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View version = home.findViewById(R.id.ug_item_version);

        // Seven taps 400 ms apart span 6 gaps of 400 ms, 2.4 s, more than the two-second window,
        // so god mode stays off.
        tapVersion(version, 7, 400);
        assertFalse("seven taps over 2.4 s", manager.isExposureEnabled());
        // Seven taps 100 ms apart span 0.6 s and turn god mode on, and a toast reports the new
        // state.
        tapVersion(version, 7, 100);
        assertTrue(manager.isExposureEnabled());
        waitFor("toast", () -> "God mode: true".equals(ShadowToast.getTextOfLatestToast()));

        // Leaving the Mine page and coming back tracks its views again, now with exposure on,
        // which makes them long-clickable.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        waitFor("tracked again", () -> home.findViewById(R.id.ug_item_feedback).isLongClickable());
        // A long click shows as a toast the view's token, which is kept in its tag under
        // view_track_token_tag.
        home.findViewById(R.id.ug_item_feedback).performLongClick();
        waitFor("token toast", () -> String.valueOf(home.findViewById(R.id.ug_item_feedback).getTag(R.integer.view_track_token_tag))
                .equals(ShadowToast.getTextOfLatestToast()));
        // the highlight keeps working: what it schedules reaches the view, and a tint keeps it in place
        View feedback = home.findViewById(R.id.ug_item_feedback);
        Drawable highlight = feedback.getBackground();
        boolean[] ran = {false};
        // A runnable scheduled through the drawable's current state must run, so the highlight
        // passes scheduling on to the view.
        highlight.getCurrent().scheduleSelf(() -> ran[0] = true, SystemClock.uptimeMillis());
        waitFor("scheduled frame", () -> ran[0]);
        feedback.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        // Setting a tint must not replace the highlight drawable.
        assertSame(highlight, feedback.getBackground());

        // Another fast series of seven taps turns god mode back off.
        tapVersion(version, 7, 100);
        assertFalse(manager.isExposureEnabled());
    }
}
