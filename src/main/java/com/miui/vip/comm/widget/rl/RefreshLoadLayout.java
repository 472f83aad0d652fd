/*
 * Wraps one content view in a FrameLayout with a pull-down header and a pull-up footer, both of
 * which must implement IRefreshLoadView. A drag is taken over only while the content cannot scroll
 * further in the pulled direction. Finger movement is halved, damped past half the fire distance,
 * and turned into translationY offsets for the header or footer, and for the content too unless
 * the float mode bit is set. On release, the fire flag kept by the offset updaters decides whether
 * doRefreshing or doLoading animates into the active state or back out of view, and the listener
 * is told through a posted runnable. While either state is active, touch handling is skipped until
 * updateRefreshing or updateLoading ends it, and send routes messages to the active header or
 * footer.
 */
package com.miui.vip.comm.widget.rl;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ListViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.miui.vip.comm.IMsgReceiver;
import com.miui.vip.comm.IMsgSender;
import com.miui.vip.comm.Msg;
import com.miui.vip.comm.R;

public class RefreshLoadLayout extends FrameLayout implements NestedScrollingChild, IMsgSender {
    private static final String TAG = RefreshLoadLayout.class.getSimpleName();

    /**
     * Bit flag for the mode attribute: when set, only the header or footer moves and the content
     * keeps its position.
     */
    public static final int MODE_STATE_FLOAT = 1;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Scale from finger travel to over-scroll size, so a 100 px finger move yields 50 px before
     * damping.
     */
    private static final float DRAG_RATE = .5f;
    /**
     * The drag limit is this multiple of the header or footer height; moves damped beyond it are
     * ignored.
     */
    private static final float TOTAL_DRAG_DIST_FACTOR = 5f;
    /**
     * Default fire factor, used when the configured factor is zero.
     */
    private static final float FIRE_DISTANCE_FACTOR = 1f;

    private View mRefreshView;
    /**
     * Header height in pixels, taken from its layout params; the header rests at translationY
     * -mRefreshViewOffset, fully above the top edge.
     */
    private int mRefreshViewOffset;

    private View mLoadView;
    /**
     * Footer height in pixels; the footer rests at translationY +mLoadViewOffset, fully below its
     * bottom-gravity position.
     */
    private int mLoadViewOffset;

    private int mRefreshViewId;
    private String mRefreshViewTag;
    private int mLoadViewId;
    private String mLoadViewTag;

    /**
     * Multiplies the header or footer height to give the distance past which a release fires; read
     * through getFireDistancePercent.
     */
    private float mFireFactor;

    private int mMode;

    private int mTouchSlop;
    /**
     * Starts at -1 and is set to five times the header height once the views are set up after
     * inflation.
     */
    private float mTotalRefreshDragDistance = -1;
    private float mTotalLoadDragDistance;

    private View mContent;
    private int mContentId;
    private String mContentTag;

    private boolean mIsRefreshState;
    private volatile boolean mIsLoadState;
    /**
     * Set by updateRefreshViewOffset on each move: true while the damped pull exceeds the fire
     * distance, and read on release to choose refresh or reset.
     */
    private volatile boolean mIsCanRefresh;
    /**
     * Footer counterpart of mIsCanRefresh, written by updateLoadViewOffset.
     */
    private boolean mIsCanLoad;


    /**
     * Created after inflation; during header animations they keep the content attached to the
     * header or footer edge when not in float mode.
     */
    private ValueAnimator.AnimatorUpdateListener mContentRefreshMoveListener;
    private ValueAnimator.AnimatorUpdateListener mContentLoadMoveListener;

    private ObjectAnimator mAnimToRefreshState;
    private ObjectAnimator mAnimRefreshReset;

    private ObjectAnimator mAnimToLoadState;
    private ObjectAnimator mAnimLoadReset;

    private DecelerateInterpolator mDecelerateInterpolator;

    private int mActivePointerId = INVALID_POINTER_ID;
    private boolean mIsBeingDragged;
    /**
     * Down position shifted by the touch slop once a drag starts, so the offset grows from zero
     * instead of jumping by the slop.
     */
    private float mInitialMotionY;
    private float mInitialDownY;


    private boolean mNestedScrollInProgress;
    private final NestedScrollingChildHelper mNestedScrollingChildHelper;

    private int mTotalUnconsumed;

    private RefreshLoadListener mRefreshLoadListener;

    private ContentScrollCallback mContentScrollCallback;


    public RefreshLoadLayout(@NonNull Context context) {
        this(context, null);
    }

    public RefreshLoadLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RefreshLoadLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs, defStyleAttr);
        mNestedScrollingChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Notifies the listener, then animates the footer to translationY 0 (shown) when loading, or
     * back to mLoadViewOffset (hidden) otherwise. Duration is 500 ms times the shown fraction:
     * with a height of 100 and a current y of 40, per = 0.6 and the animation takes 300 ms. A
     * fraction at or outside 0 and 1, or NaN, falls back to the full 500 ms.
     */
    private void doLoading(final boolean isLoading) {
        notifyLoadData(isLoading);
        float y = mLoadView.getTranslationY();
        float per = 1 - y / mLoadViewOffset;
        if (!(per > 0) || !(per < 1)) {
            per = 1;
        }
        int duration = (int) (500 * per);

        if (isLoading) {
            mIsLoadState = true;
            loadView().onStateChange(23);
            // Earlier animators are ended and stripped of listeners first, so two animations never
            // drive the footer or content at the same time.
            resetAllLoadingAnim();
            mAnimToLoadState = ObjectAnimator.ofFloat(mLoadView, "translationY", y, 0).setDuration(duration);
            mAnimToLoadState.setInterpolator(mDecelerateInterpolator);
            if (!isFloatMode()) {
                mAnimToLoadState.addUpdateListener(mContentLoadMoveListener);
            }
            mAnimToLoadState.start();
        } else {
            mIsLoadState = false;
            loadView().onStateChange(20);
            resetAllLoadingAnim();
            mAnimLoadReset = ObjectAnimator.ofFloat(mLoadView, "translationY", y, mLoadViewOffset).setDuration(duration);
            mAnimLoadReset.setInterpolator(mDecelerateInterpolator);
            if (!isFloatMode()) {
                mAnimLoadReset.addUpdateListener(mContentLoadMoveListener);
            }
            mAnimLoadReset.start();
        }
    }

    /**
     * Header counterpart of doLoading: the ratio (offset + y) / offset equals the current pull
     * fraction, so with a height of 100 and a y of 20 (pulled 120 px) per = 1.2 and the animation
     * runs 600 ms. Only negative or NaN ratios fall back to 500 ms, so there is no upper bound
     * here.
     */
    private void doRefreshing(final boolean isRefreshing) {
        notifyRefreshData(isRefreshing);
        float y = mRefreshView.getTranslationY();
        float per = (mRefreshViewOffset + y) / mRefreshViewOffset;
        if (!(per > 0)) {
            per = 1;
        }
        int duration = (int) (500 * per);

        if (isRefreshing) {
            mIsRefreshState = true;
            // Codes 10 to 13 go to the header and 20 to 23 to the footer: 13/23 when the active
            // state starts, 10/20 when it resets, and 11/12 or 21/22 when the fire flag changes
            // during a drag.
            refreshView().onStateChange(13);
            resetAllRefreshingAnim();
            mAnimToRefreshState = ObjectAnimator.ofFloat(mRefreshView, "translationY", y, 0).setDuration(duration);
            mAnimToRefreshState.setInterpolator(mDecelerateInterpolator);
            if (!isFloatMode()) {
                mAnimToRefreshState.addUpdateListener(mContentRefreshMoveListener);
            }
            mAnimToRefreshState.start();
        } else {
            mIsRefreshState = false;
            refreshView().onStateChange(10);
            resetAllRefreshingAnim();

            mAnimRefreshReset = ObjectAnimator.ofFloat(mRefreshView, "translationY", y, -mRefreshViewOffset).setDuration(duration);
            if (!isFloatMode()) {
                mAnimRefreshReset.addUpdateListener(mContentRefreshMoveListener);
            }
            mAnimRefreshReset.setInterpolator(mDecelerateInterpolator);
            mAnimRefreshReset.start();
        }
    }

    /**
     * A resource id takes precedence; the tag is searched only when no id was configured. Both
     * searches include this layout and its descendants.
     */
    private View findView(int id, Object tag) {
        View view;
        if (id != View.NO_ID) {
            view = findViewById(id);
        } else {
            view = findViewWithTag(tag);
        }
        return view;
    }

    /**
     * A non-zero size applies one last position update; then the fire flag from the latest update
     * decides between starting the load and sliding back.
     */
    private void finishLoadDrag(float overScrollSize) {
        if (overScrollSize != 0) {
            moveLoad(overScrollSize);
        }
        doLoading(mIsCanLoad);
    }

    private void finishRefreshDrag(float overScrollSize) {
        if (overScrollSize != 0) {
            moveRefresh(overScrollSize);
        }
        doRefreshing(mIsCanRefresh);
    }

    /**
     * A zero factor, which can come from the XML attribute, falls back to 1; setFireFactor refuses
     * values at or below zero.
     */
    private float getFireDistancePercent() {
        return mFireFactor != 0 ? mFireFactor : FIRE_DISTANCE_FACTOR;
    }

    /**
     * Without a matching view the only child is taken, so this has to run before default header
     * and footer views are added; with zero or several children it throws.
     */
    private void initContentView(int contentId, Object tag) {
        View view = findView(contentId, tag);
        if (view == null) {
            if (getChildCount() == 1) {
                view = getChildAt(0);
            } else {
                throw new IllegalStateException("not found content");
            }
        }
        mContent = view;
    }

    /**
     * A found view must implement IRefreshLoadView or an IllegalStateException is thrown; it is
     * already in the hierarchy, so it returns without being added again. Otherwise a default
     * RefreshLoadView is created, given bottom gravity so it rests along the lower edge, and
     * added.
     */
    private void initLoadView(int loadViewId, Object tag) {
        View view = findView(loadViewId, tag);
        if (view != null) {
            if (view instanceof IRefreshLoadView) {
                mLoadView = view;
                return;
            }
            throw new IllegalStateException(view + " need implement IRefreshLoadView!");
        } else {
            mLoadView = new RefreshLoadView(getContext());
            FrameLayout.LayoutParams layoutParams = (LayoutParams) mLoadView.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
        }
        addView(mLoadView);
    }


    /**
     * Same lookup as initLoadView; the default header keeps FrameLayout's default top placement
     * and is hidden by translationY alone.
     */
    private void initRefreshView(int refreshViewId, Object tag) {
        View view = findView(refreshViewId, tag);
        if (view != null) {
            if (view instanceof IRefreshLoadView) {
                mRefreshView = view;
                return;
            }
            throw new IllegalStateException(view + " need implement IRefreshLoadView!");
        } else {
            mRefreshView = new RefreshLoadView(getContext());
        }
        addView(mRefreshView);
    }

    /**
     * Bit test, so other bits in the mode attribute do not affect it.
     */
    private boolean isFloatMode() {
        return (mMode & MODE_STATE_FLOAT) == MODE_STATE_FLOAT;
    }

    @SuppressWarnings("unchecked")
    private <T extends View & IRefreshLoadView> T loadView() {
        return (T) mLoadView;
    }

    /**
     * Mirror of moveRefresh for the footer: only negative (upward) sizes are applied, using their
     * absolute value.
     */
    private void moveLoad(float overScrollSize) {
        boolean isScrollUp = overScrollSize < 0;
        overScrollSize = Math.abs(overScrollSize);
        float slingshotDist = mLoadViewOffset * getFireDistancePercent();
        float halfDist = slingshotDist * 0.5f;
        float extraMove = (overScrollSize - slingshotDist) / 6;
        // Worked numbers for a 100 px height with factor 1: the fire distance is 100 and the half
        // distance 50. A drag of 80 becomes 0 + 15 + 50 = 65; a drag of 200 becomes about 16.7 +
        // 75 + 50 = 141.7.
        float tensionMove = (overScrollSize - halfDist) * 0.5f;
        // beyond half of the fire distance the drag is damped
        if (overScrollSize > halfDist) {
            overScrollSize = (extraMove > 0 ? extraMove : 0) + ((tensionMove > 0 ? tensionMove : 0) + halfDist);
        }
        // A damped size beyond the drag limit leaves the footer where it is instead of clamping
        // it.
        if (!(overScrollSize <= mTotalLoadDragDistance)) {
            return;
        }
        if (!isScrollUp) {
            return;
        }
        if (mIsLoadState) {
            updateLoadViewOffset(overScrollSize);
        } else {
            boolean isCanLoadBefore = mIsCanLoad;
            updateLoadViewOffset(overScrollSize);
            // The state code is sent only when the fire flag flips, not on every move; while
            // loading is active no codes are sent.
            if (isCanLoadBefore ^ mIsCanLoad) {
                int state = mIsCanLoad ? 22 : 21;
                loadView().onStateChange(state);
            }
        }
    }


    /**
     * Damps the raw size in the same way as moveLoad, drops it past the drag limit or when it is
     * not downward, and then updates the header offset.
     */
    private void moveRefresh(float overScrollSize) {

        boolean isScrollDown = overScrollSize > 0;
        overScrollSize = Math.abs(overScrollSize);
        float slingshotDist = mRefreshViewOffset * getFireDistancePercent();
        float halfDist = slingshotDist * 0.5f;
        float extraMove = (overScrollSize - slingshotDist) / 6;
        float tensionMove = (overScrollSize - halfDist) * 0.5f;
        // beyond half of the fire distance the drag is damped
        if (overScrollSize > halfDist) {
            overScrollSize = (extraMove > 0 ? extraMove : 0) + ((tensionMove > 0 ? tensionMove : 0) + halfDist);
        }
        if (!(overScrollSize <= mTotalRefreshDragDistance)) {
            return;
        }

        if (!isScrollDown) {
            return;
        }
        if (mIsRefreshState) {
            updateRefreshViewOffset(overScrollSize);
        } else {
            boolean isCanRefreshBefore = mIsCanRefresh;
            updateRefreshViewOffset(overScrollSize);
            if (isCanRefreshBefore ^ mIsCanRefresh) {
                int state = mIsCanRefresh ? 12 : 11;
                refreshView().onStateChange(state);
            }
        }
    }

    /**
     * Posting defers the callback to the view's message queue, after the current touch or
     * animation step, and reads the listener when it runs.
     */
    private void notifyLoadData(final boolean isLoading) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshLoadListener != null) {
                    mRefreshLoadListener.onLoad(RefreshLoadLayout.this, isLoading);
                }
            }
        });
    }

    private void notifyRefreshData(final boolean isRefreshing) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshLoadListener != null) {
                    mRefreshLoadListener.onRefresh(RefreshLoadLayout.this, isRefreshing);
                }
            }
        });
    }

    /**
     * Reads the XML attributes; missing tags fall back to the default tag strings, missing ids to
     * View.NO_ID, a missing mode to 0 and a missing fire factor to 1.
     */
    private void onInit(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RefreshLoadLayout, defStyle, 0);

        mMode = a.getInt(R.styleable.RefreshLoadLayout_mode, 0);
        mFireFactor = a.getFloat(R.styleable.RefreshLoadLayout_fire_factor, FIRE_DISTANCE_FACTOR);

        mRefreshViewId = a.getResourceId(R.styleable.RefreshLoadLayout_refresh_view, View.NO_ID);
        mLoadViewId = a.getResourceId(R.styleable.RefreshLoadLayout_load_view, View.NO_ID);

        mRefreshViewTag = a.getString(R.styleable.RefreshLoadLayout_refresh_view_tag);
        if (TextUtils.isEmpty(mRefreshViewTag)) {
            mRefreshViewTag = "rl_refresh_view";
        }


        mLoadViewTag = a.getString(R.styleable.RefreshLoadLayout_load_view_tag);
        if (TextUtils.isEmpty(mLoadViewTag)) {
            mLoadViewTag = "rl_load_view";
        }

        mContentId = a.getResourceId(R.styleable.RefreshLoadLayout_content, View.NO_ID);
        mContentTag = a.getString(R.styleable.RefreshLoadLayout_content_tag);
        if (TextUtils.isEmpty(mContentTag)) {
            mContentTag = "rl_content";
        }
        a.recycle();

        // Movement below this slop is not treated as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mDecelerateInterpolator = new DecelerateInterpolator(2.0f);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInitRefreshLoadView();
    }

    /**
     * Runs once after inflation because it needs the inflated children. It reads each header and
     * footer height from its layout params, parks both out of view with a zero offset, and sends
     * the initial not-fired codes 11 and 21.
     */
    private void onInitRefreshLoadView() {

        initContentView(mContentId, mContentTag);

        initRefreshView(mRefreshViewId, mRefreshViewTag);
        initLoadView(mLoadViewId, mLoadViewTag);
        ViewGroup.LayoutParams layoutParams = mRefreshView.getLayoutParams();
        mRefreshViewOffset = layoutParams.height;
        mTotalRefreshDragDistance = layoutParams.height * TOTAL_DRAG_DIST_FACTOR;
        updateRefreshViewOffset(0);
        // Keeps the content directly below the header: header y -100 with height 100 gives content
        // y 0.
        mContentRefreshMoveListener = valueAnimator -> {
            Float value = (Float) valueAnimator.getAnimatedValue();
            mContent.setTranslationY(value + mRefreshViewOffset);
        };

        layoutParams = mLoadView.getLayoutParams();
        mLoadViewOffset = layoutParams.height;
        mTotalLoadDragDistance = layoutParams.height * TOTAL_DRAG_DIST_FACTOR;
        updateLoadViewOffset(0);
        // Keeps the content directly above the footer: footer y 100 with height 100 gives content
        // y 0.
        mContentLoadMoveListener = valueAnimator -> {
            Float value = (Float) valueAnimator.getAnimatedValue();
            mContent.setTranslationY(value - mLoadViewOffset);
        };

        refreshView().onStateChange(11);
        loadView().onStateChange(21);
    }

    @SuppressWarnings("unchecked")
    private <T extends View & IRefreshLoadView> T refreshView() {
        return (T) mRefreshView;
    }

    /**
     * end() jumps an animation to its end value and fires its end callbacks before listeners are
     * removed, so a replacement animation starts from a settled position.
     */
    private void resetAllLoadingAnim() {
        if (mAnimLoadReset != null) {
            mAnimLoadReset.end();
            mAnimLoadReset.removeAllListeners();
        }
        if (mAnimToLoadState != null) {
            mAnimToLoadState.end();
            mAnimToLoadState.removeAllListeners();
        }
    }

    private void resetAllRefreshingAnim() {
        if (mAnimRefreshReset != null) {
            mAnimRefreshReset.end();
            mAnimRefreshReset.removeAllListeners();
        }
        if (mAnimToRefreshState != null) {
            mAnimToRefreshState.end();
            mAnimToRefreshState.removeAllListeners();
        }
    }

    /**
     * Decides once per gesture: after the finger passes the slop, a drag starts only if the
     * direction matches what is allowed. For example, with a slop of 8, a down at 100 and a move
     * to 120, mInitialMotionY becomes 108. A move in the wrong direction leaves the flag false and
     * is checked again on the next move.
     */
    private void startDragging(float y, boolean isCanRefresh, boolean isCanLoad) {
        if (mIsBeingDragged) {
            return;
        }

        float yDiff = y - mInitialDownY;

        if (Math.abs(yDiff) > mTouchSlop) {
            if (yDiff > 0 && isCanRefresh) {
                mInitialMotionY = mInitialDownY + mTouchSlop;
                mIsBeingDragged = true;
            } else if (yDiff < 0 && isCanLoad) {
                mInitialMotionY = mInitialDownY - mTouchSlop;
                mIsBeingDragged = true;
            } else {
                mIsBeingDragged = false;
            }
        }
    }


    /**
     * Places the footer at offset - target, so a target of 0 hides it and a target equal to its
     * height shows it fully. The fire flag is set when target / height exceeds the fire factor.
     * The drag percent passed to the view is scaled so 1 means the fire distance; a zero target
     * sends nothing.
     */
    private void updateLoadViewOffset(float targetY) {

        View view = mLoadView;
        float y = mLoadViewOffset - targetY;
        float per = targetY / mLoadViewOffset;
        mIsCanLoad = per > getFireDistancePercent();
        if (isFloatMode()) {
            view.setTranslationY(y);
        } else {
            view.setTranslationY(y);
            // The content shifts up by the same amount so the footer appears to push it.
            mContent.setTranslationY(-targetY);
        }
        if (per > 0) {
            per = per / getFireDistancePercent();
            loadView().onDragPercentChange(per);
        }
    }

    /**
     * Header counterpart: its y is target - height, and the content moves down by the target when
     * not in float mode.
     */
    private void updateRefreshViewOffset(float targetY) {
        View view = mRefreshView;
        float y = targetY - mRefreshViewOffset;
        float per = targetY / mRefreshViewOffset;
        mIsCanRefresh = per > getFireDistancePercent();
        if (isFloatMode()) {
            view.setTranslationY(y);
        } else {
            view.setTranslationY(y);
            mContent.setTranslationY(targetY);
        }

        if (per > 0) {
            per = per / getFireDistancePercent();
            refreshView().onDragPercentChange(per);
        }
    }

    /**
     * A registered callback overrides the checks; ListView needs ListViewCompat, and other views
     * use ViewCompat's vertical scroll check.
     */
    public boolean canContentScrollDown() {

        if (mContentScrollCallback != null) {
            return mContentScrollCallback.canScrollDown(this, mContent);
        }

        if (mContent instanceof ListView) {
            return ListViewCompat.canScrollList((ListView) mContent, 1);
        }
        return ViewCompat.canScrollVertically(mContent, 1);
    }

    /**
     * Returning false means the content is at its top, which is when a pull-down may refresh.
     */
    public boolean canContentScrollUp() {
        if (mContentScrollCallback != null) {
            return mContentScrollCallback.canScrollUp(this, mContent);
        }
        if (mContent instanceof ListView) {
            return ListViewCompat.canScrollList((ListView) mContent, -1);
        }
        return ViewCompat.canScrollVertically(mContent, -1);
    }

    /**
     * The nested scrolling child methods hand off to the helper, which reports to this view's own
     * nested scrolling parent.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mNestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mNestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mNestedScrollingChildHelper.hasNestedScrollingParent();
    }

    public boolean isLoading() {
        return mIsLoadState;
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mNestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    public boolean isRefreshing() {
        return mIsRefreshState;
    }

    /**
     * Intercepts only once a drag has started, so taps and scrolls the content can still handle
     * pass through to it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mIsRefreshState || mIsLoadState) {
            return false;
        }

        // isCanUp is true when the content is at its top (refresh allowed). isCanDown is true only
        // when it is not at its top but is at its bottom. Content that cannot scroll either way
        // therefore allows only refresh.
        boolean isCanUp = !canContentScrollUp();
        // loading is only considered when refreshing is not possible
        boolean isCanDown = !isCanUp && !canContentScrollDown();

        if (!(isCanUp || isCanDown)) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from the first pointer; its id is kept so later events read
                // the same finger.
                mActivePointerId = ev.getPointerId(0);
                mIsBeingDragged = false;
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                mInitialDownY = ev.getY(pointerIndex);
                break;

            case MotionEvent.ACTION_MOVE:
                final int movePointerIndex = ev.findPointerIndex(mActivePointerId);
                if (movePointerIndex < 0) {
                    Log.d(TAG, "Got ACTION_MOVE but have an invalid active pointer id.");
                    return false;
                }
                float y = ev.getY(movePointerIndex);
                startDragging(y, isCanUp, isCanDown);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    /**
     * Nested flings are passed on to this view's own parent unchanged.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Handles the gesture once this layout owns it: moves start dragging and update the header or
     * footer, while up or cancel finish it. Returning true on down and unlisted actions keeps
     * events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mIsRefreshState || mIsLoadState) {
            return false;
        }
        boolean isCanUp = !canContentScrollUp();
        // loading is only considered when refreshing is not possible
        boolean isCanDown = !isCanUp && !canContentScrollDown();

        if (!(isCanUp || isCanDown)) {
            return false;
        }

        final int action = ev.getActionMasked();
        int pointerIndex;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mIsBeingDragged = false;
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    Log.d(TAG, "onTouchEvent Got ACTION_MOVE but invalid active pointer id.");
                    return false;
                }

                final float y = ev.getY(pointerIndex);
                startDragging(y, isCanUp, isCanDown);
                if (mIsBeingDragged) {
                    // Positive sizes pull the header when at the top and negative ones pull the
                    // footer when at the bottom; any other combination returns false.
                    final float overScrollSize = (y - mInitialMotionY) * DRAG_RATE;
                    if (overScrollSize > 0 && isCanUp) {
                        moveRefresh(overScrollSize);
                    } else if (!(overScrollSize < 0) || !isCanDown) {
                        return false;
                    } else {
                        moveLoad(overScrollSize);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag neither refreshes nor loads: the header or footer slides back.
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (isCanUp) {
                        doRefreshing(false);
                    } else {
                        doLoading(false);
                    }
                }
                mActivePointerId = INVALID_POINTER_ID;
                return false;
            // With a lost pointer the drag is finished at its last position, so the fire flag from
            // the last move decides. Otherwise, a drag in progress applies its final size first.
            case MotionEvent.ACTION_UP: {
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    Log.d(TAG, "onTouchEvent Got ACTION_UP but invalid active pointer id.");
                    if (isCanUp) {
                        finishRefreshDrag(0);
                        return false;
                    }
                    finishLoadDrag(0);
                    return false;
                }

                if (mIsBeingDragged) {
                    final float y = ev.getY(pointerIndex);
                    final float overScrollSize = (y - mInitialMotionY) * DRAG_RATE;
                    mIsBeingDragged = false;
                    if (isCanUp) {
                        finishRefreshDrag(overScrollSize);
                    } else {
                        finishLoadDrag(overScrollSize);
                    }
                }
                mActivePointerId = INVALID_POINTER_ID;
                return false;
            }
            default:
        }
        return true;
    }

    /**
     * Delivers the message on the view's message queue to the header while refreshing, or else to
     * the footer while loading, if that view implements IMsgReceiver. It returns false in every
     * case.
     */
    public boolean send(final Msg msg) {
        IRefreshLoadView view = null;
        if (mIsRefreshState) {
            view = refreshView();
        } else if (mIsLoadState) {
            view = loadView();
        }
        if (view instanceof IMsgReceiver) {
            final IMsgReceiver msgReceiver = (IMsgReceiver) view;
            post(new Runnable() {
                @Override
                public void run() {
                    msgReceiver.onReceive(msg);
                }
            });
        }
        return false;
    }

    /**
     * A non-null callback replaces the built-in scroll checks used to decide whether a pull may
     * start.
     */
    public void setContentScrollCallback(@Nullable ContentScrollCallback contentScrollCallback) {
        mContentScrollCallback = contentScrollCallback;
    }

    /**
     * Scales the fire distance: with a height of 100 and a factor of 1.5, release fires only once
     * the damped pull exceeds 150 px.
     */
    public void setFireFactor(float fireFactor) {
        if (fireFactor <= 0) {
            throw new IllegalArgumentException("factor must be > 0");
        }
        mFireFactor = fireFactor;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mNestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    public void setRefreshLoadListener(RefreshLoadListener refreshLoadListener) {
        mRefreshLoadListener = refreshLoadListener;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mNestedScrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mNestedScrollingChildHelper.stopNestedScroll();
    }

    public void updateLoading(boolean loading) {
        updateLoading(loading, 0);
    }

    /**
     * The state is compared when the runnable runs, so a request that matches the current state by
     * then does nothing and repeated calls do not restart the animation.
     */
    public void updateLoading(final boolean loading, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading != mIsLoadState) {
                    doLoading(loading);
                }
            }
        }, delayMillis);
    }

    public void updateRefreshing(boolean refreshing) {
        updateRefreshing(refreshing, 0);
    }

    /**
     * Starting a refresh this way skips the drag and animates the header from wherever it is into
     * view; ending it slides the header back out.
     */
    public void updateRefreshing(final boolean refreshing, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing != mIsRefreshState) {
                    doRefreshing(refreshing);
                }
            }
        }, delayMillis);
    }

    /**
     * Overrides the built-in checks for content whose scroll state those checks cannot read; each
     * method returns true when the target can still scroll that way.
     */
    public interface ContentScrollCallback {
        boolean canScrollDown(RefreshLoadLayout refreshLoadLayout, View target);

        boolean canScrollUp(RefreshLoadLayout refreshLoadLayout, View target);
    }

    /**
     * Called through a posted runnable both when a state begins (true) and when it ends (false).
     */
    public interface RefreshLoadListener {
        void onRefresh(RefreshLoadLayout refreshLoadLayout, boolean isRefreshing);

        void onLoad(RefreshLoadLayout refreshLoadLayout, boolean isLoading);
    }


    /**
     * Adapter that forwards only the starts of refresh and load to no-argument methods and ignores
     * the end notifications.
     */
    public static abstract class OnRefreshLoadCallback implements RefreshLoadListener {
        @Override
        public void onRefresh(RefreshLoadLayout refreshLoadLayout, boolean isRefreshing) {
            if (isRefreshing) {
                onRefresh();
            }
        }

        @Override
        public void onLoad(RefreshLoadLayout refreshLoadLayout, boolean isLoading) {
            if (isLoading) {
                onLoad();
            }
        }

        public abstract void onRefresh();

        public abstract void onLoad();

    }
}
