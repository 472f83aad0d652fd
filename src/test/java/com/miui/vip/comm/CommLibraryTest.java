package com.miui.vip.comm;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.vip.comm.cache.CacheFactory;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.vholder.MultiTyped;
import com.miui.vip.comm.vholder.TypedDataSource;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommLibraryTest {

    @Test
    public void refreshLoadLayoutInflatesItsHeaderAndDrivesRefreshAndLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
