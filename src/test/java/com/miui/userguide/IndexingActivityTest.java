/*
 * Robolectric tests of the screen that lists a topic's groups and pages, opened by a route URI
 * whose parent query parameter picks the topic. They cover opening it from a home grid cell and
 * expanding and collapsing a group's children. They also check which pages open with which content
 * ids, the empty screen when parent is missing, and the server's message with retry for an unknown
 * parent.
 */
package com.miui.userguide;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexingActivityTest extends AppTestBase {

    private static View row(RecyclerView list, String title) {
        // Only children holding ug_rl_item count, matched by their title text. null means no
        // laid-out row has that title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.ug_rl_item);
            if (item != null && title.equals(((TextView) item.findViewById(R.id.ug_tv_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void rootTopicOpensItsGroupsAndPagesExpandAndOpen() {
        agreeNotice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView homeList = home.findViewById(R.id.ug_recycler_view);
        waitFor("root topics", () -> texts(homeList).contains("Camera"));
        // The first list child is the grid of root topics, and its second cell is Camera, as the
        // title assertion below confirms.
        ViewGroup grid = (ViewGroup) homeList.getChildAt(0);
        grid.getChildAt(1).performClick();
        // nextRoute skips started intents without a data URI. The test then starts the route
        // intent itself, since Robolectric does not launch it.
        Intent intent = nextRoute(home);
        assertEquals("/indexing", intent.getData().getPath());

        IndexingActivity activity = Robolectric.buildActivity(IndexingActivity.class, intent).setup().get();
        assertEquals("Camera", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("groups", () -> texts(list).contains("Gallery"));
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("Shooting", "Camera modes", "Photos")));

        View modes = row(list, "Camera modes");
        View children = modes.findViewById(R.id.ug_child_items);
        // Children start collapsed, with GONE visibility.
        assertEquals(View.GONE, children.getVisibility());
        modes.findViewById(R.id.ug_rl_item).performClick();
        // A height above zero shows the children have been laid out after the expand.
        waitFor("children shown", () -> children.isShown() && children.getHeight() > 0);
        assertTrue(texts(children).contains("Record a video"));
        ((ViewGroup) children).getChildAt(0).performClick();
        // The first child page opens directly, carrying its content id and title as extras.
        Intent child = shadowOf(activity).getNextStartedActivity();
        assertEquals("p6", child.getStringExtra("content_id"));
        assertEquals("Take a photo", child.getStringExtra("title"));

        modes.findViewById(R.id.ug_rl_item).performClick();
        // Collapsing ends with a layout height of 0 rather than GONE, so the wait checks the
        // height.
        waitFor("children hidden", () -> children.getLayoutParams().height == 0);

        // A row without children opens a web route whose url parameter ends with a detail path.
        row(list, "Gallery").findViewById(R.id.ug_rl_item).performClick();
        Intent leaf = shadowOf(activity).getNextStartedActivity();
        assertEquals("/web", leaf.getData().getPath());
        assertEquals("p8", leaf.getStringExtra("content_id"));
        assertTrue(Uri.parse(leaf.getData().getQueryParameter("url")).getPath().endsWith("detail"));
    }

    @Test
    public void noParentShowsEmptyWithoutRetryOrRequest() {
        agreeNotice();
        int before = server.getRequestCount();
        IndexingActivity activity = Robolectric.buildActivity(IndexingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/indexing"))).setup().get();
        waitFor("empty", () -> activity.findViewById(R.id.ug_tv_msg) != null);
        assertEquals("Nothing here yet", ((TextView) activity.findViewById(R.id.ug_tv_msg)).getText().toString());
        // A missing parent counts as empty: no retry button, and once settle has waited out late
        // traffic, no request either.
        assertFalse(activity.findViewById(R.id.ug_action_btn).isShown());
        settle();
        assertEquals(before, server.getRequestCount());
    }

    @Test
    public void unknownParentShowsTheServerMessageWithRetry() {
        agreeNotice();
        IndexingActivity activity = Robolectric.buildActivity(IndexingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/indexing?parent=zz"))).setup().get();
        waitFor("message", () -> activity.findViewById(R.id.ug_tv_msg) != null
                && ((TextView) activity.findViewById(R.id.ug_tv_msg)).getText().toString().startsWith("no topic zz"));
        int before = server.getRequestCount();
        activity.findViewById(R.id.ug_action_btn).performClick();
        // Clicking retry hides the button at once, before any answer arrives.
        assertFalse(activity.findViewById(R.id.ug_action_btn).isShown());
        // A new request followed by the button showing again means the retry reached the server
        // and failed again.
        waitFor("retried and answered", () -> server.getRequestCount() > before
                && activity.findViewById(R.id.ug_action_btn).isShown());
    }
}
