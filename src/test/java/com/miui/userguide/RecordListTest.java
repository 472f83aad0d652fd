package com.miui.userguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.miui.vip.comm.widget.rl.RefreshLoadLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordListTest extends AppTestBase {

    /** Signs in as user, so the app's requests carry that user's cookie. */
    private static void signIn(String user) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(user, "com.xiaomi"));
    }

    /**
     * Accepts the notice, then builds the activity from a VIEW intent whose path chooses which
     * list it shows.
     */
    private static <T extends Activity> T open(Class<T> type, String path) {
        agreeNotice();
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.miui.userguide://localhost" + path))).setup().get();
    }

    private static String message(Activity activity) {
        TextView msg = activity.findViewById(R.id.ug_tv_msg);
        // Returns null when the message view is absent or hidden, so text left in a hidden view
        // never satisfies a wait.
        return msg == null || !msg.isShown() ? null : msg.getText().toString();
    }

    @Test
    public void footmarksShowNewestFirstAndOpenThePage() throws IOException {
        signIn("reader");
        // Type 1 marks fill the footmark list; p3 is posted last and is expected at the top.
        postMark("reader", 1, "p1");
        postMark("reader", 1, "p2");
        postMark("reader", 1, "p3");
        FootmarkListActivity activity = open(FootmarkListActivity.class, "/records/footmark");
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("footmarks", () -> texts(list).contains("Set up your phone"));
        // The titles of p3, p2 and p1 in that order, so the newest mark comes first.
        assertEquals(Arrays.asList("Bluetooth", "Wi-Fi and mobile data", "Set up your phone"),
                Arrays.asList(title(list, 0), title(list, 1), title(list, 2)));

        // The click goes to the inner item layout, not to the row view itself.
        list.getChildAt(0).findViewById(R.id.ug_ll_item).performClick();
        Intent web = nextRoute(activity);
        assertEquals("/web", web.getData().getPath());
        assertEquals("p3", web.getStringExtra("content_id"));
        assertEquals("Bluetooth", web.getStringExtra("title"));
        // The -1 default makes a missing extra fail instead of passing as 0.
        assertEquals(0, web.getIntExtra("state", -1));
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.ug_tv_title)).getText().toString();
    }

    @Test
    public void upvotesListTheLikedPage() throws IOException {
        signIn("liker");
        postMark("liker", 1, "p1");
        postMark("liker", 2, "p9");
        UpvoteListActivity activity = open(UpvoteListActivity.class, "/records/upvote");
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("upvotes", () -> texts(list).contains("Screen lock"));
        // Only the type 2 mark for p9 is listed; the type 1 mark for p1 stays out of the upvote
        // list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void noMarksShowTheEmptyState() {
        signIn("newcomer");
        FootmarkListActivity activity = open(FootmarkListActivity.class, "/records/footmark");
        waitFor("empty", () -> "Nothing here yet".equals(message(activity)));
    }

    @Test
    public void loadMoreReachesTheEndOfPages() throws IOException {
        signIn("bookworm");
        // Six marks with a first page of four leave two for the second page.
        for (int i = 1; i <= 6; i++) {
            postMark("bookworm", 1, "p" + i);
        }
        FootmarkListActivity activity = open(FootmarkListActivity.class, "/records/footmark");
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        RefreshLoadLayout layout = activity.findViewById(R.id.ug_refresh_load_layout);
        // The wait also requires refreshing to end, so the load below starts after the first page
        // is in.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 4 && !layout.isRefreshing());
        layout.updateLoading(true);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 6 && !layout.isLoading());
        // Request count after the last page; the next load must add no request.
        int requests = server.getRequestCount();
        layout.updateLoading(true);
        waitFor("end", () -> !layout.isLoading());
        assertEquals(requests, server.getRequestCount());
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void failureShowsTheWarningWithARetry() throws IOException {
        signIn("unlucky");
        postMark("unlucky", 1, "p1");
        // The list is opened and its warning awaited while the server is down, and the block's
        // return value is handed back as the activity.
        FootmarkListActivity activity = whileServerDown(() -> {
            FootmarkListActivity list = open(FootmarkListActivity.class, "/records/footmark");
            waitFor("warning", () -> "Failed to load, please retry".equals(message(list)));
            return list;
        });
        // the spinner closes a second after the failure; the user taps after that
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(R.id.ug_action_btn).performClick();
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        // The retry reloads from the server, which is up again, and brings back p1's title.
        waitFor("records after retry", () -> texts(list).contains("Set up your phone"));
    }
}
