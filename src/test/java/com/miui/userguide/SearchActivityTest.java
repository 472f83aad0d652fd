/*
 * Robolectric tests of VipSearchActivity, entered the way the Home tab's search bar does it, with
 * a route that carries source bounds. Each test waits for the recommendation list. It then types a
 * keyword and fires the IME search action through search(), and reads titles from the result list.
 * The tests cover highlighted matches and the page a result opens, plain-text matching of a dot, a
 * repeated query that sends no request, the no-result banner and clearing the input. They also
 * cover a retry after a server failure, which is not searched again on a later connectivity
 * change.
 */
package com.miui.userguide;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTestBase {

    /** Opens the search screen the way the Home tab's search bar does. */
    private VipSearchActivity openFromHome() {
        agreeNotice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The search screen is built from the intent this click started, so it gets the same path
        // and source bounds as a real launch.
        home.findViewById(R.id.ug_search_bar).performClick();
        Intent intent = nextRoute(home);
        assertEquals("/records/search", intent.getData().getPath());
        // The search bar supplies source bounds; the last test covers an intent without them.
        assertNotNull(intent.getSourceBounds());
        return Robolectric.buildActivity(VipSearchActivity.class, intent).setup().get();
    }

    private static void search(VipSearchActivity activity, String keyword) {
        EditText input = activity.findViewById(R.id.ug_search_view);
        input.requestFocus();
        // Robolectric keeps the window focus apart from the views
        shadowOf(activity).setCurrentFocus(input);
        input.setText(keyword);
        // Fires the keyboard's search action directly, as the IME would when the search key is
        // pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView list(VipSearchActivity activity) {
        return activity.findViewById(R.id.ug_search_result_list);
    }

    @Test
    public void searchListsHighlightedMatchesAndOpensThePage() {
        VipSearchActivity activity = openFromHome();
        waitFor("recommendations", () -> texts(list(activity)).contains("Battery saver"));
        // Recommendations are shown under a header titled Recommended.
        assertTrue(texts(list(activity)).contains("Recommended"));

        search(activity, "photo");
        waitFor("results", () -> texts(list(activity)).contains("Take a photo"));
        assertTrue(texts(list(activity)).contains("Gallery"));
        // Results replace the recommendations instead of being added to them.
        assertFalse(texts(list(activity)).contains("Battery saver"));
        TextView title = list(activity).getChildAt(0).findViewById(R.id.ug_tv_search_result_title);
        Spanned spanned = (Spanned) title.getText();
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        // Exactly one coloured span, and it covers only the matched word in the first title.
        assertEquals(1, spans.length);
        assertEquals("photo", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());

        list(activity).getChildAt(0).performClick();
        // The result row's page is read from the search activity's own shadow.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("/web", web.getData().getPath());
        // p6 is the content titled Take a photo.
        assertEquals("p6", web.getStringExtra("content_id"));
        assertEquals("Take a photo", web.getStringExtra("title"));

        // the keyword is plain text: a dot marks only the dots
        search(activity, ".");
        waitFor("dot results", () -> texts(list(activity)).contains("Set up your phone"));
        Spanned first = (Spanned) ((TextView) list(activity).getChildAt(0).findViewById(R.id.ug_tv_search_result_title)).getText();
        // "Set up your phone" contains no dot, so a plain-text match puts no span in it.
        assertEquals(0, first.getSpans(0, first.length(), ForegroundColorSpan.class).length);

        activity.onBackPressed();
        // Back finishes the search screen.
        waitFor("exit", activity::isFinishing);
    }

    @Test
    public void noResultShowsTheBannerAndClearBringsRecommendationsBack() {
        VipSearchActivity activity = openFromHome();
        waitFor("recommendations", () -> texts(list(activity)).contains("Battery saver"));
        search(activity, "photo");
        waitFor("results", () -> texts(list(activity)).contains("Take a photo"));

        // Counted before the same search is fired again; the count must not rise.
        int requests = server.getRequestCount();
        ((EditText) activity.findViewById(R.id.ug_search_view)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("the same query is not sent twice", requests, server.getRequestCount());

        search(activity, "zebra");
        // A keyword with no match shows the banner while the recommendations stay in the list.
        waitFor("banner", () -> activity.findViewById(R.id.ug_no_result_layout).isShown());
        assertTrue(texts(list(activity)).contains("Battery saver"));

        search(activity, "photo");
        waitFor("results", () -> texts(list(activity)).contains("Take a photo"));
        // Clearing the input empties the text, hides the banner and brings the recommendations
        // back.
        activity.findViewById(R.id.ug_search_clear_input_image_view).performClick();
        waitFor("recommendations again", () -> texts(list(activity)).contains("Battery saver"));
        assertEquals("", ((EditText) activity.findViewById(R.id.ug_search_view)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ug_no_result_layout).getVisibility());
    }

    @Test
    public void failedSearchOffersRetryThatWorksOnceTheServerIsBack() throws IOException {
        VipSearchActivity activity = openFromHome();
        waitFor("recommendations", () -> texts(list(activity)).contains("Battery saver"));
        whileServerDown(() -> {
            search(activity, "photo");
            // The retry button exists only once the failure view is shown, so the null check comes
            // first.
            waitFor("warning", () -> activity.findViewById(R.id.ug_action_btn) != null
                    && activity.findViewById(R.id.ug_action_btn).isShown());
            return null;
        });
        // The server is back here, so the retry loads the results.
        activity.findViewById(R.id.ug_action_btn).performClick();
        waitFor("results", () -> texts(list(activity)).contains("Take a photo"));

        // a recovered search is not searched again on the next connectivity change
        whileServerDown(() -> {
            // The network is toggled while the server is down; if the recovered search ran again,
            // a failure would replace the results checked below.
            setNetwork(false);
            setNetwork(true);
            settle();
            return null;
        });
        assertTrue(texts(list(activity)).contains("Take a photo"));
    }

    @Test
    public void openedWithoutSourceBoundsShowsRecommendations() {
        agreeNotice();
        VipSearchActivity activity = Robolectric.buildActivity(VipSearchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/records/search"))).setup().get();
        // Without source bounds the screen still loads its recommendations.
        waitFor("recommendations", () -> texts(list(activity)).contains("Battery saver"));
    }
}
