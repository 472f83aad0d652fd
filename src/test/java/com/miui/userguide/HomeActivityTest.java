/*
 * Robolectric tests of the launcher activity against the stub server. They cover the notice dialog
 * and both of its buttons, the home list of topics and feed rows, paging until the end of data,
 * pictures served by the server, retry after a failed first load, and how BaseCallback routes
 * results to its two hooks.
 */
package com.miui.userguide;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.userguide.api.BaseCallback;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestBase {

    private HomeActivity launch() {
        // Uses the manifest's launcher intent, so the activity starts as it would from the home
        // screen.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsNoticeThenRootTopicsAndFeed() {
        HomeActivity activity = launch();
        AlertDialog notice = latestAlert();
        // Without agreeNotice the notice dialog comes first, and loading shows only after its
        // positive button.
        assertNotNull(notice);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("root topics and the first feed rows", () -> texts(list).contains("Camera") && texts(list).contains("Bluetooth"));
        assertTrue(texts(list).containsAll(Arrays.asList("Basics", "Camera", "Security", "Set up your phone", "Wi-Fi and mobile data")));
        assertEquals(Arrays.asList("Home", "Mine"), texts(activity.findViewById(R.id.indicator)));
    }

    @Test
    public void exitOnTheNoticeFinishesWithoutRequests() {
        // Any request made before the exit button finishes the activity would change this count.
        int before = server.getRequestCount();
        HomeActivity activity = launch();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("finish", activity::isFinishing);
        assertEquals(before, server.getRequestCount());
    }

    private static String footerTip(RefreshLoadLayout layout) {
        // Collects the text of every child holding an R.id.tip view and returns the list's
        // toString, such as [No more data].
        List<String> tips = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView tip = layout.getChildAt(i).findViewById(R.id.tip);
            if (tip != null) {
                tips.add(tip.getText().toString());
            }
        }
        return tips.toString();
    }

    @Test
    public void loadMorePagesUntilEopThenPullDownReplaces() {
        agreeNotice();
        HomeActivity activity = launch();
        RefreshLoadLayout layout = activity.findViewById(R.id.ug_refresh_load_layout);
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("first page", () -> texts(list).contains("Bluetooth") && !layout.isRefreshing());
        // each page's last row can be scrolled to once it arrives
        for (String last : new String[]{"Gallery", "Find my device"}) {
            // updateLoading(true) starts the next page load, as a pull-up would. Scrolling 3000
            // pixels on each poll brings the new last row into layout.
            layout.updateLoading(true);
            waitFor(last, () -> {
                list.scrollBy(0, 3000);
                return texts(list).contains(last) && !layout.isLoading();
            });
        }
        layout.updateLoading(true);
        // The third load finds no more data, and the footer tip says so.
        waitFor("no more data", () -> footerTip(layout).contains("No more data"));
        waitFor("load end", () -> {
            // Advances two seconds of looper time per poll, so timed work in the layout can end
            // the loading state.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return !layout.isLoading();
        });

        // A pull-down refresh must replace the list with the first page, so the third page's last
        // row disappears.
        layout.updateRefreshing(true);
        waitFor("refreshed first page", () -> !layout.isRefreshing() && texts(list).contains("Bluetooth")
                && !texts(list).contains("Find my device"));
        // Scrolling up and back rebinds the rows, so a second-page row left from before the
        // refresh would show up here.
        list.scrollBy(0, -3000);
        list.scrollBy(0, 3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(list).contains("Bluetooth"));
        assertFalse(texts(list).contains("Gallery"));
    }

    /** The child of parent whose views show text. */
    private static View rowOf(View parent, String text) {
        // Searches only direct children, and throws if none matches.
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static int centreColour(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            // Zero, for a drawable that is not a bitmap yet, matches neither expected colour, so
            // waitFor keeps polling.
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled, as an ARGB int.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void topicIconsAndBannerShowServedPicturesAndRowsWithoutOneHideIt() {
        agreeNotice();
        HomeActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("feed rows", () -> texts(list).contains("Bluetooth"));
        // The first rowOf finds the list row that holds Camera; the second finds the Camera cell
        // inside it.
        View cameraIcon = rowOf(rowOf(list, "Camera"), "Camera").findViewById(R.id.ug_iv_icon);
        View banner = activity.findViewById(R.id.ug_item_img);
        // the served placeholders: a green circle for Camera, a purple banner
        waitFor("pictures", () -> centreColour(cameraIcon) == 0xff27ae60 && centreColour(banner) == 0xff9b51e0);
        assertTrue(banner.isShown());
        // A feed row whose data has no picture hides its image view.
        assertEquals(View.GONE, rowOf(list, "Bluetooth").findViewById(R.id.ug_iv_img).getVisibility());
    }

    @Test
    public void unreachableServerShowsRetryThatLoadsOnceItAnswers() throws IOException {
        agreeNotice();
        // The activity launches and shows its warning while the server is stopped. The server is
        // back on its port before retry is clicked.
        HomeActivity activity = whileServerDown(() -> {
            HomeActivity home = launch();
            waitFor("the warning", () -> home.findViewById(R.id.ug_action_btn) != null
                    && home.findViewById(R.id.ug_action_btn).isShown());
            return home;
        });
        assertEquals("Failed to load, please retry", ((TextView) activity.findViewById(R.id.ug_tv_msg)).getText().toString());
        activity.findViewById(R.id.ug_action_btn).performClick();
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("topics after retry", () -> texts(list).contains("Camera"));
        // After a successful retry the message view is no longer shown.
        assertFalse(activity.findViewById(R.id.ug_tv_msg).isShown());
    }

    @Test
    public void baseCallbackRoutesCodesAndFailures() {
        List<String> seen = new ArrayList<>();
        BaseCallback<String> callback = new BaseCallback<String>() {
            @Override
            protected void onSuccess(String data) {
                seen.add("ok " + data);
            }

            @Override
            protected void onError(int statusCode, String msg, String data) {
                seen.add("error " + statusCode + " " + msg);
            }
        };
        // Code 0 reaches onSuccess with the data. Any other code reaches onError with code and
        // message. onFailure arrives as code -1 with the fixed message checked below.
        callback.onResult(0, "", "d");
        callback.onResult(7, "bad", null);
        callback.onFailure();
        assertEquals(Arrays.asList("ok d", "error 7 bad", "error -1 unknow error"), seen);
    }
}
