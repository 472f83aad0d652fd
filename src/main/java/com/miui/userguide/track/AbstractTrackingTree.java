/*
 * Instruments a view tree so that clicks and on-screen exposures of clickable views reach subclass
 * hooks under a stable string token. performTrack waits until the view is attached and narrows to
 * the root view id when it is found. trackView then walks the subtree: it wraps each click
 * listener in TrackClickListener, assigns a token, and hooks scroll, page, layout and hierarchy
 * listeners. All of those listeners end in a delayed dispatchExposure on the main thread, which
 * compares the tokens visible now with the previous pass and reports only the new ones.
 * viewTokens, exposureViews and exposedTokens are the shared state, and clearTree detaches the
 * listeners and drops all three.
 */
package com.miui.userguide.track;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.Toast;

import com.miui.userguide.R;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.helper.Logger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public abstract class AbstractTrackingTree implements ITrackingTree {
    private static final ILogger logger = Logger.create(AbstractTrackingTree.class);

    /**
     * Runs on the main looper. Message 1 comes from scheduleExposure and message 2 from layout
     * changes; both end in dispatchExposure, and returning true marks them as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            switch (msg.what) {
                case 1:
                case 2:
                    dispatchExposure();
                    result = true;
                    break;
            }
            return result;
        }
    });

    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Exposure is checked once paging settles, not on every scroll frame.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        scheduleExposure();
                    }
                }
            };

    private final AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                scheduleExposure();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private final RecyclerView.OnScrollListener recyclerScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scheduleExposure();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each layout pass cancels the pending message 2 and posts a new one, so a
                    // burst of layouts yields a single dispatch 300 ms after the last of them.
                    handler.removeMessages(2);
                    Message message = Message.obtain(handler, 2);
                    handler.sendMessageDelayed(message, 300);
                }
            };

    private final ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            // Every tracked ViewGroup gets this listener, so an added child is tracked as a new
            // subtree on its own.
            performTrack(child);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // A removal re-walks the parent, which also reschedules exposure for the views that
            // remain.
            performTrack(parent);
        }
    };

    /**
     * Tokens of registered clickable views. The map has weak keys, so views that are otherwise
     * unreachable drop out.
     */
    @Nullable
    private Map<View, String> viewTokens;
    /**
     * Every tracked view, clickable or not, held weakly so clearViews can detach the listeners
     * that were added to them.
     */
    @Nullable
    private Set<View> exposureViews;
    /**
     * Tokens that were visible at the end of the last dispatchExposure; this baseline decides
     * which exposures count as new.
     */
    @Nullable
    private Collection<String> exposedTokens;
    private View.OnLongClickListener longClickListener;

    @Deprecated
    public AbsListView.OnScrollListener wrapScrollListener(AbsListView.OnScrollListener listener) {
        return new ListViewOnScrollTrackDelegate(listener, absListScrollListener);
    }

    /**
     * Reads AbsListView's private mOnScrollListener by reflection and caches the Field in a
     * static. Any failure is swallowed and returns null, the same result as no listener.
     */
    private static AbsListView.OnScrollListener getOnScrollListener(@NonNull AbsListView listView) {
        AbsListView.OnScrollListener listener = null;
        try {
            if (onScrollListenerField == null) {
                onScrollListenerField = AbsListView.class.getDeclaredField("mOnScrollListener");
                onScrollListenerField.setAccessible(true);
            }
            listener = (AbsListView.OnScrollListener) onScrollListenerField.get(listView);
        } catch (Exception ignored) {
        }
        return listener;
    }

    /**
     * Default token for a view without an explicit one is the MD5 of its view path; subclasses may
     * override this.
     */
    @NonNull
    protected String toTokenKey(@NonNull String viewPath) {
        return Utils.md5OfString(viewPath);
    }

    private static Field listenerInfoField;
    private static Field onScrollListenerField;
    private static final ArrayMap<String, Field> fieldCache = new ArrayMap<>(5);

    /**
     * Reflects into View's mListenerInfo and then into the named field of that holder, caching
     * both Field objects statically. Returns null when the view has no listener info yet, and the
     * cache is keyed by field name alone.
     */
    private static <T> T getListenerField(Object source, String name) throws NoSuchFieldException, IllegalAccessException {
        if (listenerInfoField == null) {
            listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
        }

        Object listenerInfo = listenerInfoField.get(source);
        if (listenerInfo == null) {
            return null;
        }

        Field f = fieldCache.get(name);
        if (f == null) {
            Class<?> classOfListener = listenerInfo.getClass();
            f = classOfListener.getDeclaredField(name);
            if (f != null) {
                f.setAccessible(true);
                fieldCache.put(name, f);
            }
        }
        if (f != null) {
            return (T) f.get(listenerInfo);
        }
        return null;

    }

    /**
     * Walks up from v, appending each view's simple class name and its index in its parent,
     * separated by colons, and stops after writing "root" for the view whose id is rootId. A
     * TextView at index 2 in a LinearLayout at index 0 inside the content frame gives
     * "TextView2:LinearLayout0:root". Returns null when v is null or has no ViewGroup parent; with
     * View.NO_ID the walk continues until a parent is not a ViewGroup.
     */
    private static String buildViewPath(View v, int rootId) {
        if (v != null) {
            StringBuilder s = new StringBuilder();
            ViewParent p = v.getParent();
            while (p instanceof ViewGroup) {
                if (s.length() > 0) {
                    s.append(":");
                }
                String key;
                boolean root = false;
                if (rootId != View.NO_ID && rootId == v.getId()) {
                    root = true;
                    key = "root";
                } else {
                    key = v.getClass().getSimpleName();
                }
                s.append(key);
                if (root) {
                    break;
                }
                s.append(((ViewGroup) p).indexOfChild(v));
                v = (View) p;
                p = p.getParent();
            }
            if (s.length() > 0) {
                return s.toString();
            }
        }
        return null;
    }

    private void registerClickListener(@NonNull View v, @NonNull View.OnClickListener c) {
        View.OnClickListener actual;
        // An already wrapped listener is unwrapped, so its own annotation is read and it is not
        // wrapped a second time when the tree is tracked again.
        if (c instanceof TrackClickListener) {
            actual = ((TrackClickListener) c).getOriginalListener();
        } else {
            actual = c;
        }
        Class<?> listenerClass = actual.getClass();
        TrackNode anno = listenerClass.getAnnotation(TrackNode.class);
        String token = null;
        if (anno != null) {
            // A TrackNode annotation with enabled set to false leaves the view unwrapped and
            // without a token.
            if (!anno.enabled()) {
                return;
            }
            token = anno.token();
        }
        // Only a listener that is not yet wrapped gets replaced, but the token is registered in
        // both cases.
        if (actual == c) {
            v.setOnClickListener(new TrackClickListener(c));
        }
        registerViewToken(v, actual, token);
    }

    /**
     * Uses the first non-empty token from this order: the annotation, the listener as
     * IViewTrackToken, the view as IViewTrackToken, the content description, and the hashed view
     * path. If all of those are empty, resolveViewToken supplies the resource entry name or the
     * class name.
     */
    private void registerViewToken(View v, View.OnClickListener actual, String viewToken) {
        if (TextUtils.isEmpty(viewToken) && actual instanceof IViewTrackToken) {
            viewToken = ((IViewTrackToken) actual).getTrackToken(v);
        }
        if (TextUtils.isEmpty(viewToken) && v instanceof IViewTrackToken) {
            viewToken = ((IViewTrackToken) v).getTrackToken(v);
        }
        CharSequence desc = v.getContentDescription();
        if (TextUtils.isEmpty(viewToken) && desc != null) {
            viewToken = desc.toString();
        }
        if (TextUtils.isEmpty(viewToken)) {
            String viewPath = getViewPath(v);
            if (TextUtils.isEmpty(viewPath)) {
                viewToken = null;
            } else {
                viewToken = toTokenKey(viewPath);
            }
            logger.info("Auto onRegister view token: %s, %s", viewToken, viewPath);
        }
        if (TextUtils.isEmpty(viewToken)) {
            viewToken = resolveViewToken(v, viewToken);
        }
        // resolveViewToken ends with the class name, which is never empty, so this check passes
        // once that fallback has run.
        Objects.requireNonNull(viewToken);
        logger.info("onRegister view token: %s", viewToken);
        putViewToken(v, viewToken);
        setViewToken(v, viewToken);
        attachLongClick(v);
    }

    @Nullable
    private static View.OnClickListener getOriginalClickListener(@NonNull View v) {
        Objects.requireNonNull(v);
        View.OnClickListener listener = null;
        try {
            listener = getListenerField(v, "mOnClickListener");
        } catch (Exception e) {
            ExceptionUtil.reportFormatted("genTrackClickListener fail, %s", e);
        }
        return listener;
    }

    private void putViewToken(View view, String token) {
        if (viewTokens == null) {
            viewTokens = new WeakHashMap<>(32, 1f);
        }
        viewTokens.put(view, token);
    }

    /**
     * Reports the missing token, then uses the resource entry name of the view's id when it has
     * one, and otherwise the view's fully qualified class name.
     */
    private String resolveViewToken(View v, String viewToken) {
        ExceptionUtil.reportFormatted("getTrackToken is null, %s", v);
        int id = v.getId();
        if (TextUtils.isEmpty(viewToken) && id != View.NO_ID) {
            viewToken = v.getResources().getResourceEntryName(id);
        }
        if (TextUtils.isEmpty(viewToken)) {
            viewToken = v.getClass().getName();
        }
        return viewToken;
    }

    /**
     * Replaces a view's click listener so that each click is reported to onViewClicked before the
     * original listener runs.
     */
    private class TrackClickListener implements View.OnClickListener {
        private final View.OnClickListener originalListener;

        TrackClickListener(View.OnClickListener listener) {
            originalListener = listener;
        }

        private void performTrackClick(View v) {
            String token = getViewToken(v);
            // A view clicked before it received a token is tracked again and falls back to its
            // hashed path, or to "undefine" if that is empty.
            if (TextUtils.isEmpty(token)) {
                ExceptionUtil.reportFormatted("performTrackClick but token is null, %s", v.getClass());
                performTrack(v);
                token = toTokenKey(getViewPath(v));
                if (TextUtils.isEmpty(token)) {
                    token = "undefine";
                }
            }
            onViewClicked(v, token);
        }


        View.OnClickListener getOriginalListener() {
            return originalListener;
        }

        @Override
        public void onClick(View v) {
            performTrackClick(v);

            if (originalListener != null) {
                originalListener.onClick(v);
            }
        }
    }

    /**
     * Children are handled before the view itself, so the leaves of a nested tree are registered
     * first. Every view is added to exposureViews, but only views with a readable click listener
     * get a token.
     */
    private void trackView(View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            int count = ((ViewGroup) v).getChildCount();
            for (int i = 0; i < count; i++) {
                trackView(((ViewGroup) v).getChildAt(i));
            }
        }
        // The listener is null when the reflective read fails; such a view is left unwrapped.
        View.OnClickListener clickListener = v.hasOnClickListeners() ? getOriginalClickListener(v) : null;
        if (clickListener != null) {
            registerClickListener(v, clickListener);
        }
        addExposureView(v);
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setOnHierarchyChangeListener(hierarchyListener);
        }
        if (v instanceof ViewPager) {
            // it's safe to remove listener first
            ((ViewPager) v).removeOnPageChangeListener(pageChangeListener);
            ((ViewPager) v).addOnPageChangeListener(pageChangeListener);
        } else if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            AbsListView.OnScrollListener listener = getOnScrollListener(list);
            if (listener != null) {
                // you should request track delegate for list view
                ExceptionUtil.reportFormatted("AbsListView has custom setOnScrollListener, " +
                        "you need use createTrackDelegate");
            }
            // A list whose listener is not already the delegate gets one built around whatever
            // listener it had, possibly null, so tracking the list again does not wrap it twice.
            if (!(listener instanceof ListViewOnScrollTrackDelegate)) {
                list.setOnScrollListener(wrapScrollListener(listener));
            }
        } else if (v instanceof RecyclerView) {
            ((RecyclerView) v).removeOnScrollListener(recyclerScrollListener);
            ((RecyclerView) v).addOnScrollListener(recyclerScrollListener);
        } else {
            // any other view: re-check exposure after layout changes
            v.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            // Together with the removal just above, this keeps a single registration per observer
            // when a view is tracked again.
            v.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @NonNull
    private Set<View> getExposureViews() {
        // Returns an immutable empty set before the first view is added, so callers can iterate
        // without checking for null.
        return exposureViews != null ? exposureViews : Collections.emptySet();
    }

    private void addExposureView(View v) {
        if (exposureViews == null) {
            exposureViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>(64, 1f));
        }
        exposureViews.add(v);
    }

    private void setViewToken(View v, String token) {
        // Also stores the token as a view tag under R.integer.view_track_token_tag, where it can
        // be read from the view itself.
        v.setTag(R.integer.view_track_token_tag, token);
    }

    private void scheduleExposure() {
        logger.info("track process, perform exposure");
        // A message is enqueued only when no message 1 is pending, so several idle requests within
        // 150 ms collapse into one dispatch timed from the first request.
        if (!handler.hasMessages(1)) {
            Message message = Message.obtain(handler, 1);
            handler.sendMessageDelayed(message, 150);
        }
    }

    /**
     * Plays the view's own animation, if any, alongside a fade from 20% to full opacity that lasts
     * 350 ms and starts 300 ms in. The false flag lets each child animation keep its own
     * interpolator.
     */
    private static class ExposureAnimDelegate extends AnimationSet {
        public ExposureAnimDelegate(@Nullable Animation original) {
            super(false);
            if (original != null) {
                addAnimation(original);
            }
            Animation anim = new AlphaAnimation(0.2f, 1f);
            anim.setDuration(350);
            anim.setStartOffset(300);
            addAnimation(anim);
        }
    }

    private void addExposureAnimation(View v) {
        if (!isExposureEnabled()) {
            return;
        }
        Animation animation = v.getAnimation();
        // The instanceof check stops repeated exposures from nesting one delegate inside another.
        if (!(animation instanceof ExposureAnimDelegate)) {
            v.setAnimation(new ExposureAnimDelegate(animation));
        }
    }

    /**
     * Returns false here; subclasses return true to turn on the exposure fade, the TrackDrawable
     * background and the long-press token toast.
     */
    protected boolean isExposureEnabled() {
        return false;
    }

    private void dispatchExposure() {
        logger.info("track process, dispatch exposure");
        long start = SystemClock.uptimeMillis();
        Set<Map.Entry<View, String>> entries = getViewTokens().entrySet();
        Rect rect = new Rect();
        Collection<String> newExposed = new LinkedList<>();
        Collection<String> oldExposed = getExposedTokens();
        for (Map.Entry<View, String> e : entries) {
            View key = e.getKey();
            String value = e.getValue();
            // A view counts as exposed when it and all its ancestors are visible and some part of
            // it lies on screen.
            if (key != null && key.isShown() && key.getGlobalVisibleRect(rect)) {
                newExposed.add(value);
                // Only tokens missing from the previous pass fire. A view that leaves the screen
                // and comes back fires again, while one that stays visible fires once.
                if (!oldExposed.contains(value)) {
                    addExposureAnimation(key);
                    onViewExposed(key, value);
                }
            }
        }
        // The new list replaces the baseline even when it is empty, so a hidden view counts as new
        // when it reappears.
        exposedTokens = newExposed;
        logger.info("track cost, dispatch exposure : %d ms", SystemClock.uptimeMillis() - start);
    }

    protected abstract void onViewExposed(@NonNull View v, @NonNull String viewToken);

    protected abstract void onViewClicked(@NonNull View v, @NonNull String viewToken);

    private void unregisterView(View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setOnHierarchyChangeListener(null);
        }
        if (v instanceof ViewPager) {
            ((ViewPager) v).removeOnPageChangeListener(pageChangeListener);
        } else if (v instanceof AbsListView) {
            ((AbsListView) v).setOnScrollListener(null);
        } else if (v instanceof RecyclerView) {
            ((RecyclerView) v).removeOnScrollListener(recyclerScrollListener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @NonNull
    private Map<View, String> getViewTokens() {
        return viewTokens != null ? viewTokens : Collections.emptyMap();
    }

    private void attachLongClick(View v) {
        if (!isExposureEnabled()) {
            return;
        }
        Drawable bg = v.getBackground();
        if (!(bg instanceof TrackDrawable)) {
            v.setBackground(new TrackDrawable(bg, true));
        }
        if (longClickListener == null) {
            longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // String.valueOf shows "null" for a view that has no token.
                    String token = String.valueOf(getViewToken(v));
                    Toast.makeText(v.getContext(), token, Toast.LENGTH_SHORT).show();
                    logger.info("your click token: %s", token);
                    return true;
                }
            };
        }
        v.setOnLongClickListener(longClickListener);
    }

    @Nullable
    private String getViewToken(View v) {
        return getViewTokens().get(v);
    }

    private void clearViews() {
        Map<View, String> views = getViewTokens();
        // The field is cleared first, while the loop below iterates the old map still held in
        // views.
        viewTokens = null;
        if (isExposureEnabled()) {
            for (View view : views.keySet()) {
                Drawable bg = view.getBackground();
                if (bg instanceof TrackDrawable) {
                    view.setBackground(new ColorDrawable(Color.YELLOW));
                }
                view.setOnLongClickListener(null);
            }
        }
        Set<View> exposures = getExposureViews();
        // Listeners are detached from every tracked view, not only from clickable ones.
        for (View view : exposures) {
            unregisterView(view);
        }
        exposureViews = null;
    }

    @NonNull
    private Collection<String> getExposedTokens() {
        Collection<String> tokens = exposedTokens != null ? exposedTokens : Collections.emptySet();
        // With more than 15 tokens, the baseline is copied into a TreeSet so each contains call in
        // dispatchExposure is a logarithmic lookup rather than a scan of the list.
        return tokens.size() > 15 ? new TreeSet<>(tokens) : tokens;
    }

    @Override
    public void performTrack(View v) {
        if (v == null) {
            return;
        }
        logger.info("track process, performTrack");
        View root;
        int rootId = getRootViewId();
        if (rootId != View.NO_ID) {
            // When v contains the root view, tracking is narrowed to that subtree; otherwise v
            // itself is tracked.
            root = v.findViewById(rootId);
        } else {
            root = null;
        }
        if (root != null) {
            v = root;
        }
        // A view that is not yet attached is tracked once it attaches. The listener removes itself
        // on either attach or detach, so a detach that comes first drops the request.
        if (!v.isAttachedToWindow()) {
            final View fv = v;
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    fv.removeOnAttachStateChangeListener(this);
                    performTrack(fv);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    fv.removeOnAttachStateChangeListener(this);
                }
            });
            return;
        }
        long start = SystemClock.uptimeMillis();
        trackView(v);
        int count = getExposureViews().size();
        logger.info("track cost, content %s (%d), cost : %d ms", String.valueOf(root != null), count, SystemClock.uptimeMillis() - start);
        // Exposure is always scheduled after a walk, so newly tracked views are checked.
        scheduleExposure();
    }

    /**
     * Defaults to the content frame. A subclass that returns View.NO_ID turns off root narrowing,
     * and view paths then run to the top of the tree.
     */
    protected int getRootViewId() {
        return android.R.id.content;
    }

    protected String getViewPath(View v) {
        return buildViewPath(v, getRootViewId());
    }

    @Override
    public void clearTree() {
        logger.info("track process, clearTree");
        // Dropping the baseline makes every visible view count as newly exposed on the next
        // dispatch.
        exposedTokens = null;
        clearViews();
    }
}
