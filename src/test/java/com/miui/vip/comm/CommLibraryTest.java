/*
 * Robolectric tests that drive the comm library's refresh layout, header adapter, executor,
 * logger, network helper, typed data source, Env registry, injector and LRU cache through public
 * calls and check the visible results. Tests that touch views or broadcasts idle the main looper,
 * or advance it with idleFor, so that posted work has run before the assertions. Process-wide
 * settings that a test changes (the logger switch, the default uncaught-exception handler, the
 * network registration) are restored in finally blocks.
 */
package com.miui.vip.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.vip.comm.cache.CacheFactory;
import com.miui.vip.comm.helper.ExecutorHelper;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.Logger;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.vholder.MultiTyped;
import com.miui.vip.comm.vholder.TypedDataSource;
import com.miui.vip.comm.widget.HeaderRecyclerAdapter;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommLibraryTest {

    /**
     * Each switch into refreshing or loading should fire its listener method once and put its text
     * in a child's tip view. Refreshing ends before loading starts, so the two at once are not
     * tested. The exact list also shows that updateRefreshing(false) fired nothing.
     */
    @Test
    public void refreshLoadLayoutInflatesItsHeaderAndDrivesRefreshAndLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflating against a throwaway FrameLayout without attaching it lets the root's layout
        // parameters be resolved; setContentView then attaches it.
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_page_recycler_list, new FrameLayout(activity), false);
        activity.setContentView(root);
        RefreshLoadLayout layout = root.findViewById(R.id.ug_refresh_load_layout);
        List<String> calls = new ArrayList<>();
        layout.setRefreshLoadListener(new RefreshLoadLayout.OnRefreshLoadCallback() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoad() {
                calls.add("load");
            }
        });
        // the child is the content; the header and footer were added from layout_refresh_header
        assertTrue(layout.getChildCount() >= 3);

        layout.updateRefreshing(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isRefreshing());
        assertTrue(tips(layout).contains("Refreshing…"));
        layout.updateRefreshing(false);
        layout.updateLoading(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isLoading());
        assertTrue(tips(layout).contains("Loading…"));
        assertEquals(Arrays.asList("refresh", "load"), calls);
    }

    /**
     * x is fixed at 100 and the down time at 0, so only y varies and a series of these events
     * describes a vertical drag.
     */
    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    /**
     * Drags from y 100 to 400, a 300-pixel pull, then cancels the gesture. The test expects the
     * content to slide back to 0 with no refresh; idleFor advances the looper clock by one second
     * so the slide-back can finish before the check.
     */
    @Test
    public void aCancelledPullSlidesBackWithoutRefreshing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_page_recycler_list);
        shadowOf(Looper.getMainLooper()).idle();
        RefreshLoadLayout layout = activity.findViewById(R.id.ug_refresh_load_layout);
        View content = activity.findViewById(R.id.ug_recycler_view);
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
        // Proves the layout took the drag, so the final check at 0 cannot pass trivially.
        assertTrue("pulled", content.getTranslationY() > 0);

        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, content.getTranslationY(), 0f);
        assertFalse(layout.isRefreshing());
    }

    /**
     * The inner adapter notifies in its own positions, which must be shifted by one for the
     * header. Rows [a, b] become [c, a, b] after the insert at 0, then [c, a, b2] after the change
     * at 2, so positions 0 to 3 must show header, c, a, b2. An unshifted change would rebind
     * position 2 (still "a") and leave "b" showing.
     */
    @Test
    public void headerAdapterShiftsWhatTheInnerAdapterNotifies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        HeaderRecyclerAdapter adapter = new HeaderRecyclerAdapter(inner);
        TextView header = new TextView(activity);
        header.setText("header");
        adapter.setHeaderView(header);
        RecyclerView list = new RecyclerView(activity);
        // Without an item animator a change rebinds the view in place; an animator could keep the
        // old view as an extra child and upset the child-by-child read below.
        list.setItemAnimator(null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        rows.add(0, "c");
        inner.notifyItemInserted(0);
        rows.set(2, "b2");
        inner.notifyItemChanged(2);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("header", "c", "a", "b2"), shown);
    }

    /**
     * The first task waits for the second, so firstDone fires only if the executor runs the second
     * task while the first still holds its thread. A one-at-a-time executor would make the first
     * task give up after 5 seconds and the 10-second wait fail. Waiting for firstStarted makes
     * sure the first task is running, not just queued.
     */
    @Test
    public void executorRunsTasksSideBySideAndCrashListenersHearFirst() throws Exception {
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        ExecutorHelper.post(() -> {
            firstStarted.countDown();
            try {
                if (second.await(5, TimeUnit.SECONDS)) {
                    firstDone.countDown();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(firstStarted.await(10, TimeUnit.SECONDS));
        ExecutorHelper.post(second::countDown);
        assertTrue("the second task ran while the first waited", firstDone.await(10, TimeUnit.SECONDS));

        // a platform handler that ends the process does not return to the executor
        List<String> heard = new CopyOnWriteArrayList<>();
        ExecutorHelper.addCrashListener((thread, throwable) -> heard.add(throwable.getMessage()));
        // The replacement default handler throws, as one that ends the process never returns, so
        // the listener must hear the crash before it. The listener runs on the worker thread,
        // hence the copy-on-write list. The saved handler is restored in finally.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        CountDownLatch ended = new CountDownLatch(1);
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            ended.countDown();
            throw new IllegalStateException("process ended");
        });
        try {
            ExecutorHelper.newNamedExecutor("Crashing").execute(() -> {
                throw new IllegalStateException("thread crash");
            });
            assertTrue(ended.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertTrue(heard.contains("thread crash"));
    }

    /**
     * The debug call should format "unresolved %s" with "intent" into "unresolved intent" and log
     * it at Log.DEBUG; only the last ShadowLog entry is checked, and not its tag.
     */
    @Test
    public void loggerDebugGoesOutAtDebugPriority() {
        new Logger.Installer().setTag("UG").setEnabled(true).apply();
        try {
            Logger.create("Launch").debug("unresolved %s", "intent");
        } finally {
            new Logger.Installer().setTag("UG").setEnabled(false).apply();
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals("unresolved intent", last.msg);
        assertEquals(Log.DEBUG, last.type);
    }

    /**
     * The callback stays in a local variable, so the wrapper's weak reference cannot be cleared,
     * and an empty list must come from removeCallback. After the active network is cleared, idle
     * delivers the broadcast and the state flips to disconnected, showing that the helper did
     * receive the change.
     */
    @Test
    public void aRemovedWeakWrapperHearsNoMoreChanges() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkStateHelper helper = new NetworkStateHelper();
        helper.attach(app);
        try {
            assertTrue(helper.getNetworkState().isConnected());
            List<Boolean> heard = new ArrayList<>();
            NetworkStateHelper.OnConnectChangeCallback callback = heard::add;
            NetworkStateHelper.WeakConnectChangeWrapper wrapper = new NetworkStateHelper.WeakConnectChangeWrapper(callback);
            helper.addCallback(wrapper);
            helper.removeCallback(wrapper);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(helper.getNetworkState().isConnected());
            assertTrue(heard.isEmpty());
        } finally {
            helper.detach();
        }
    }

    /**
     * Collects the text of any view with id tip inside each direct child, in child order.
     */
    private static List<String> tips(RefreshLoadLayout layout) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView tip = layout.getChildAt(i).findViewById(R.id.tip);
            if (tip != null) {
                out.add(tip.getText().toString());
            }
        }
        return out;
    }

    private static ITyped typed(int type) {
        return () -> type;
    }

    @Test
    public void typedDataSourceFlattensMultiTypedAndDropsNulls() {
        TypedDataSource<Integer> source = new TypedDataSource<>(i -> i == 0 ? null
                : i == 2 ? new MultiTyped(typed(20), null, typed(21)) : typed(i));
        assertNull(source.get(0));
        source.addData(Arrays.asList(1, 0, 2, 3));
        assertEquals(4, source.size());
        assertEquals(Arrays.asList(1, 20, 21, 3), Arrays.asList(source.getType(0), source.getType(1),
                source.getType(2), source.getType(3)));
    }

    @Test
    public void envFetchersCacheAsTheirNamesSay() {
        Env.attach(RuntimeEnvironment.getApplication());
        AtomicInteger made = new AtomicInteger();
        Env.register("single", new IFetcher.SingletonFetcher<>(env -> new StringBuilder("s" + made.incrementAndGet())));
        Env.register("plain", (IFetcher<Object>) env -> new StringBuilder("p" + made.incrementAndGet()));
        Env.register("value", "v");
        Object first = Env.get("single");
        assertSame(first, Env.get("single"));
        assertNotSame(Env.get("plain"), Env.get("plain"));
        assertEquals("v", Env.get("value"));
        assertNull(Env.get("missing"));

        // The strong array keeps the weakly cached builder reachable, so assertSame tests the
        // caching rather than the timing of garbage collection.
        StringBuilder[] strong = new StringBuilder[1];
        Env.register("weak", new IFetcher.WeakFetcher<>(env -> strong[0] = new StringBuilder("w")));
        Object weak = Env.get("weak");
        assertSame(weak, Env.get("weak"));
        assertSame(RuntimeEnvironment.getApplication(), Env.getContext());
    }

    static class Target {
        @Inject
        String name;
        @Inject
        @Named("other")
        Object aliased;
        @Inject
        StringBuilder byType;
    }

    static class Host {
        @Provider(name = "name")
        final String hostName = "from host";
    }

    @Test
    public void injectorFindsByNameAliasTypeAndChildProvidersFirst() {
        Env.attach(RuntimeEnvironment.getApplication());
        StringBuilder builder = new StringBuilder();
        Env.register("name", "from env");
        Env.register("other", 42);
        Env.register("builder", builder);
        Injector injector = Injector.create((IProviders) Env.get(Env.self));

        Target target = new Target();
        injector.inject(target);
        assertEquals("from env", target.name);
        assertEquals(42, target.aliased);
        assertSame(builder, target.byType);

        Target hosted = new Target();
        ((IInjector) injector.withProviders(new Host())).inject(hosted);
        assertEquals("from host", hosted.name);
        assertSame(builder, hosted.byType);
    }

    @Test
    public void lruCacheKeepsOnlyTheNewestEntries() {
        ICache<String, Integer> cache = CacheFactory.createLruCache(2, 2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
    }
}
