/*
 * Robolectric tests of WebViewActivity, opened through /web routes whose url parameter points at
 * the test server's detail page. The WebView loads nothing, so each test drives its WebViewClient
 * or WebChromeClient by hand and checks the server's record lists through call(). The tests cover
 * marking a page read once, taking the content id from the url, and the local upvote and share
 * links. They also cover the retry after a failed load, the SSL warning that can only cancel, and
 * pages from push messages. Finally they cover https links and fragment routes opened by
 * HomeActivity, and the push alias rebuilt once phone-state permission is granted.
 */
package com.miui.userguide;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {

    private static String detailUrl(String id) {
        // The id parameter is where the content id is read from when no extra gives it.
        return server.getBaseUrl() + "detail?id=" + id;
    }

    private static WebViewActivity open(String user, Intent intent) {
        // The account is added before agreement and setup, so the page's requests are made as that
        // user.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(user, "com.xiaomi"));
        agreeNotice();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static Intent route(String url) {
        // The page url is added as an encoded query parameter of the /web route.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/web").buildUpon()
                .appendQueryParameter("url", url).build());
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.ug_webview);
    }

    /** Robolectric's WebView loads nothing; the test reports the page as the engine would. */
    private static WebViewClient client(WebViewActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static boolean marked(String user, String list, String title) {
        try {
            // Fetches the user's record list as raw text and looks for the title; an IO failure
            // fails the test.
            return call(user, "GET", "records/" + list, null).contains(title);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void feedRowPageLoadsAndIsMarkedReadOnce() throws IOException {
        Intent intent = route(detailUrl("p4")).putExtra("content_id", "p4").putExtra("title", "Battery saver");
        WebViewActivity activity = open("webreader", intent);
        // Setup loads the route's url straight away.
        assertEquals(detailUrl("p4"), shadowOf(webView(activity)).getLastLoadedUrl());
        // The title extra becomes the activity title.
        assertEquals("Battery saver", activity.getTitle().toString());

        client(activity).onPageFinished(webView(activity), detailUrl("p4"));
        waitFor("footmark", () -> marked("webreader", "footmark", "Battery saver"));
        // The count is taken after the first finish's requests settle, so only the second finish
        // could change it.
        settle();
        int requests = server.getRequestCount();
        client(activity).onPageFinished(webView(activity), detailUrl("p4"));
        settle();
        assertEquals("a reload marks nothing again", requests, server.getRequestCount());
    }

    @Test
    public void contentIdComesFromTheDetailUrlWithoutAnExtra() {
        // Without a content_id extra, p12 is taken from the id parameter and marked under the
        // title Dark mode.
        WebViewActivity activity = open("urlreader", route(detailUrl("p12")));
        client(activity).onPageFinished(webView(activity), detailUrl("p12"));
        waitFor("footmark", () -> marked("urlreader", "footmark", "Dark mode"));
    }

    @Test
    public void localActionsUpvoteAndShare() {
        WebViewActivity activity = open("fan", route(detailUrl("p7")));
        WebViewClient client = client(activity);
        // An upvote link on the app's own host is handled in the app, which returns true and sends
        // an upvote mark for p7.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://userguide.miui.com/upvote"));
        waitFor("upvote", () -> marked("fan", "upvote", "Record a video"));

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        // A resolver for ACTION_CHOOSER is registered so the share intent has somewhere to go.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://userguide.miui.com/share"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other started intents are skipped until the chooser is found.
        while (started != null && !Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page url with &miref=share appended.
        assertEquals(detailUrl("p7") + "&miref=share", share.getStringExtra(Intent.EXTRA_TEXT));
        // the share is tracked under its Chinese name; the app itself stays in its own language
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The same path on another host is not handled and loads as a normal link.
        assertTrue(!client.shouldOverrideUrlLoading(webView(activity), "https://example.com/upvote"));
    }

    @Test
    public void failedMainPageShowsRetry() {
        WebViewActivity activity = open("failer", route(detailUrl("p1")));
        // An error for the main url, followed by the finish, shows the failure view.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", detailUrl("p1"));
        client(activity).onPageFinished(webView(activity), detailUrl("p1"));
        waitFor("warning", () -> activity.findViewById(R.id.ug_tv_msg) != null);
        assertEquals("Failed to load, please retry", ((TextView) activity.findViewById(R.id.ug_tv_msg)).getText().toString());
        assertTrue(activity.findViewById(R.id.ug_action_btn).isShown());

        // the retry loads the page, then a later load fails again: the warning is seen again
        activity.findViewById(R.id.ug_action_btn).performClick();
        // The retry's finish with no error before it hides the retry button.
        client(activity).onPageFinished(webView(activity), detailUrl("p1"));
        waitFor("content", () -> !activity.findViewById(R.id.ug_action_btn).isShown());
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", detailUrl("p1"));
        client(activity).onPageFinished(webView(activity), detailUrl("p1"));
        View message = (View) activity.findViewById(R.id.ug_tv_msg).getParent();
        assertTrue(message.isShown());
        // The warning's container is fully visible again, at alpha 1, after being hidden once.
        assertEquals(1f, message.getAlpha(), 0f);
    }

    @Test
    public void untrustedCertificateOnlyWarnsAndCancels() {
        WebViewActivity activity = open("guarded", route(detailUrl("p1")));
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = true;
            }

            @Override
            public void cancel() {
                answer[1] = true;
            }
        };
        // An untrusted error with no certificate object still opens the warning.
        client(activity).onReceivedSslError(webView(activity), handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, detailUrl("p1")));
        AlertDialog warning = latestAlert();
        // No positive button is shown, so proceed cannot be reached from the dialog.
        assertFalse("no way past the warning", warning.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted work so that the handler's answer is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[1]);
        assertFalse(answer[0]);
    }

    @Test
    public void pageFromAPushMessageIsMarkedReadWithTheMessagesPage() {
        // a state beyond int range counts as none
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/web?state=99999999999"))
                .putExtra("key_message", new MiPushMessage("New page", "Charging", detailUrl("p5")));
        WebViewActivity activity = open("pushed", intent);
        // The floating layout stays hidden for this route.
        assertEquals(View.GONE, activity.findViewById(R.id.ug_floating_layout).getVisibility());
        client(activity).onPageFinished(webView(activity), detailUrl("p5"));
        // The page is marked under the message's text, Charging.
        waitFor("footmark", () -> marked("pushed", "footmark", "Charging"));
    }

    @Test
    public void homeOpensHttpsLinksAndRoutesFragments() {
        agreeNotice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/page"))).setup().get();
        Intent web = nextRoute(home);
        assertEquals("/web", web.getData().getPath());
        assertEquals("https://www.example.com/page", web.getData().getQueryParameter("url"));

        HomeActivity routed = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.miui.userguide://localhost/#/records/footmark"))).setup().get();
        assertEquals("/records/footmark", nextRoute(routed).getData().getPath());
    }

    @Test
    public void pageFromAnHttpsLinkShowsTheTitleThePageReports() {
        agreeNotice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl("p9").replace("http:", "https:")))).setup().get();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, nextRoute(home)).setup().get();
        // There is no title extra here, so the title the page reports through WebChromeClient
        // becomes the activity title.
        shadowOf(webView(activity)).getWebChromeClient().onReceivedTitle(webView(activity), "Screen lock");
        assertEquals("Screen lock", activity.getTitle().toString());
    }

    @Test
    public void phoneStateGrantedOnThePageRebuildsThePushAlias() {
        agreeNotice();
        Application app = RuntimeEnvironment.getApplication();
        // A device id is set, but the phone-state permission is not yet granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, route(detailUrl("p1"))).setup().get();
        SharedPreferences push = app.getSharedPreferences("mipush", 0);
        // Without the permission, the alias starts with ug_uid-.
        waitFor("alias", () -> push.getString("alias", "").startsWith("ug_uid-"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is fed back with the request code the activity used for its last request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the alias is rebuilt with the ug_did- prefix.
        waitFor("device-id alias", () -> push.getString("alias", "").startsWith("ug_did-"));
    }
}
