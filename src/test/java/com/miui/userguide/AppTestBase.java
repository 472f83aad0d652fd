/*
 * Base class for the Robolectric app tests. It keeps one ApiStubServer per process and writes that
 * server's URL to userguide.api.base. Before each test it reports a Wi-Fi connection, and after
 * each test it clears app statics. Some helpers call the server directly or stop it for a while.
 * Others poll the UI by idling the main looper between checks. The rest read texts, dialogs and
 * started activities through Robolectric shadows.
 */
package com.miui.userguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.userguide.util.UserNoticeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import apistub.ApiStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the API stub server, started once in this process before the application
 * is created. Answers arrive on the main looper, so waitFor idles it until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The static server outlives each test class, so only the first class starts it; the
        // property is still set for every class.
        if (server == null) {
            server = new ApiStubServer();
            server.start(0);
        }
        System.setProperty("userguide.api.base", server.getBaseUrl());
    }

    /**
     * Wi-Fi, where the app's HTTP cache keeps nothing, so each request reaches the server; or no
     * network at all.
     */
    @Before
    public void onWifi() {
        setNetwork(true);
    }

    protected static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state and the plain state both follow connected, and the network type is
        // always Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast lets the app's receivers react, and idling the main looper delivers it
        // before this method returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The process ends with each app in real life; here the next test's app must boot afresh. */
    @After
    public void resetProcessState() throws Exception {
        // Clearing these statics makes the next test's application initialize again instead of
        // keeping the last run's state.
        for (String[] f : new String[][]{{"com.miui.userguide.BootLoader", "initialized"},
                {"com.miui.userguide.push.MiPushManager", "alias"},
                {"com.miui.userguide.util.MiStatHelper", "initialized"},
                {"com.miui.userguide.util.MiStatHelper", "statEnabled"},
                {"com.miui.userguide.util.DeviceUtils", "cachedDeviceId"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // Setting null on any other primitive field throws IllegalArgumentException, so the
            // list holds only boolean and reference fields.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    /** Runs action with the stub server stopped, then starts it again on the same port. */
    protected static <T> T whileServerDown(Supplier<T> action) throws IOException {
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        try {
            return action.get();
        } finally {
            // Restarting in finally keeps the same base URL working for later tests, even when the
            // action throws.
            server.start(port);
        }
    }

    /** Calls the stub server as the app does, as the user named by the cUserId cookie. */
    protected static String call(String user, String method, String path, String form) throws IOException {
        // path is appended to the base URL unchanged, so it is given without a leading slash, as
        // in mark or mine.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty("Cookie", "cUserId=" + user);
        }
        if (form != null) {
            connection.setDoOutput(true);
            // The form goes out as UTF-8 bytes, and no content type header is set.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so callers only ever get a
        // successful body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static void postMark(String user, int type, String param) throws IOException {
        // Example: alice, 1 and p1 post type=1&param=p1 to mark. param is not URL-encoded.
        call(user, "POST", "mark", "type=" + type + "&param=" + param);
    }

    protected static void agreeNotice() {
        // Stores agreement beforehand, so the activity shows no notice dialog.
        UserNoticeUtil.setAgreed(true);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time. Each round advances the looper's clock
        // by 20 ms, checks the condition, then really sleeps 20 ms so background HTTP work can
        // finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until no request has reached the server for a while, so late answers are in. */
    protected static void settle() {
        // One-element arrays let the lambda keep its counters from one poll to the next.
        int[] last = {-1};
        int[] quiet = {0};
        waitFor("quiet", () -> {
            // Example: sixteen polls in a row with an unchanged request count, about 640 ms at
            // roughly 40 ms a poll, end the wait. Any new request resets quiet to 0.
            quiet[0] = last[0] == server.getRequestCount() ? quiet[0] + 1 : 0;
            last[0] = server.getRequestCount();
            return quiet[0] > 15;
        });
    }

    /** The next screen the activity opened through a route, skipping system requests. */
    protected static Intent nextRoute(Activity activity) {
        Intent intent;
        do {
            // Started intents without a data URI are consumed and dropped. null means none are
            // left.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getData() == null);
        return intent;
    }

    protected static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or one that is not an AlertDialog, counts as none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The texts of every visible TextView under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static int itemCount(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        // A list with no adapter counts as zero items.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
