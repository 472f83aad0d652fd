/*
 * Keeps at most one child of a container marked selected. Once a ViewPager is attached, it keeps
 * that selection and the pager's current page in step both ways. A click on a child selects it and
 * moves the pager, and a page change in the pager selects the matching child and notifies the
 * selection listener. Double clicks on a child are forwarded with its index. Selection and pager
 * attachment must happen on the main thread.
 */
package com.miui.vip.comm.helper;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.miui.vip.comm.OnSelectedListener;

public class IndicatorHelper {
    private final ViewGroup container;
    /**
     * -1 means nothing is selected, which stays true only for an empty container.
     */
    private int selectedIndex = -1;
    private ViewPager viewPager;
    private OnSelectedListener<View> selectedListener;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The pager may have more pages than the container has children. Selecting such a page
            // makes checkBounds throw; for example, page 4 with three children.
            selectItem(position);
            if (selectedListener != null) {
                selectedListener.onSelected(position, container.getChildAt(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private boolean smoothScroll = true;
    private OnDoubleClickListener doubleClickListener;

    public IndicatorHelper(ViewGroup container) {
        this.container = container;
        final int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View indicatorChild = container.getChildAt(i);
            indicatorChild.setSelected(false);
            final int index = i;
            // index is copied into a final local so each listener keeps its own child position.
            // The double-click listener is read at click time, so one set after construction still
            // applies.
            indicatorChild.setOnClickListener(new DoubleClickWrapper(v ->
                    selectItem(index)) {
                @Override
                protected void onDoubleClick(View v) {
                    if (doubleClickListener != null) {
                        doubleClickListener.onDoubleClick(v, index);
                    }
                }
            });
        }
        if (childCount > 0) {
            // Runs before any pager can be attached, so it only marks the first child.
            selectItem(0);
        }
    }

    private void checkBounds(final int pos) {
        final int childCount = container.getChildCount();
        if (pos >= childCount || pos < 0) {
            throw new IllegalStateException(String.format("out of bounds %s, pos %s", childCount, pos));
        }
    }

    /**
     * The argument must be non-null. The listener is removed from any previous pager so the old
     * pager no longer drives the selection. Returns this for chaining.
     */
    public IndicatorHelper setViewPager(final ViewPager viewPager) {
        Asserter.assertMainThread();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(pageChangeListener);
        return this;
    }

    public IndicatorHelper setDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
        return this;
    }

    public IndicatorHelper setSmoothScroll(final boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
        return this;
    }

    public void selectItem(int pos) {
        Asserter.assertMainThread();
        checkBounds(pos);
        // Clears the previous child before marking the new one, so at most one child is selected
        // at a time.
        if (selectedIndex != -1) {
            container.getChildAt(selectedIndex).setSelected(false);
        }
        container.getChildAt(pos).setSelected(true);
        selectedIndex = pos;
        if (viewPager != null) {
            final PagerAdapter adapter = viewPager.getAdapter();
            // An indicator with more children than pages only highlights; for example, with four
            // children and three pages, selecting index 3 leaves the pager where it is.
            if (adapter != null && pos < adapter.getCount()) {
                viewPager.setCurrentItem(pos, smoothScroll);
            }
        }
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View v, int pos);
    }
}
