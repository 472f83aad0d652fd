/*
 * Binds one directory row, which either opens a web page or expands to show child rows. A row with
 * no children is a leaf: clicking it opens the in-app web page for its action, with content id and
 * title as extras. A row with children toggles on click, animating the child container's height
 * between zero and the measured height of its rows. The expanded flag lives in the model, so a
 * recycled holder restores the state without animation. Child rows come from an adapter that reads
 * the protos list cached at bind time.
 */
package com.miui.userguide.vholder;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.model.proto.DirProto;
import com.miui.userguide.util.Utils;
import com.miui.userguide.view.DynamicLinearLayout;
import com.miui.userguide.view.DynamicLinearLayoutAdapter;
import com.miui.userguide.view.OnlineImageView;

import java.util.List;

public class DirItemHolder extends BaseViewHolder {
    public void bindDirItem(int pos, DirItemModel model) {
        // Both fields must be set before updateExpandState runs, because the adapter and the click
        // listener read them.
        this.model = model;
        protos = model.getChildren();

        setTextIfChanged(title, model.getTitle());
        itemView.setContentDescription(model.getTitle());
        icon.setImageUrl(model.getImageUrl());
        List<DirProto> protos = model.getChildren();

        // set divider
        setViewVisibility(titleBottomDivider,
                model.isTitleDividerHidden() ? View.INVISIBLE : View.VISIBLE);

        // getChildren must not return null. An empty list makes the row a leaf, with its child
        // container removed from layout.
        if (protos.isEmpty()) {
            arrow.setImageResource(R.drawable.arrow_end);
            clearChildren();
            childItems.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.INVISIBLE);
            // use click of item
            String url = model.getAction();
            Intent intent = Utils.buildWebIntent(getContext(), url);
            intent.putExtra("content_id", model.getContentId())
                    .putExtra("title", model.getTitle());

            bindClickAction(itemView, intent);
        } else {
            // Restores the state held in the model without animation, which matters when a holder
            // is reused for another model.
            updateExpandState();
            itemView.setOnClickListener(expandListener);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_dir_item;
    }

    @Override
    public void onBind(int pos, Object dataObj) {
        bindDirItem(pos, (DirItemModel) dataObj);
    }

    @Override
    public void setView(@NonNull View view) {
        super.setView(view);
        itemView = findView(R.id.ug_rl_item);
        icon = (OnlineImageView) findView(R.id.ug_iv_icon);
        arrow = (ImageView) findView(R.id.ug_iv_arrow);
        title = (TextView) findView(R.id.ug_tv_title);

        childItems = (DynamicLinearLayout) findView(R.id.ug_child_items);
        childItems.setAdapter(childAdapter);

        bottomDivider = findView(R.id.ug_bottom_divider);
        titleBottomDivider = findView(R.id.ug_title_bottom_divider);
    }

    private void updateExpandState() {
        boolean expanded = model.isExpanded();
        arrow.setImageResource(expanded ? R.drawable.arrow_top : R.drawable.arrow_bottom);
        bottomDivider.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);

        // The container is emptied and set to height 0 before the adapter is notified. When the
        // row is expanded, the height is then set to the measured total of the child rows;
        // otherwise the container is hidden.
        clearChildren();
        childAdapter.notifyDataSetChanged();

        if (expanded) {
            ViewGroup.LayoutParams params = childItems.getLayoutParams();
            params.height = measureHeight(childItems);
            childItems.setLayoutParams(params);
        } else {
            childItems.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the container VISIBLE at height 0; callers decide its final visibility.
     */
    private void clearChildren() {
        childItems.removeAllViews();
        childItems.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = childItems.getLayoutParams();
        params.height = 0;
        childItems.setLayoutParams(params);
    }

    /**
     * One listener per holder. It reads the model field on each click, so it follows later binds.
     */
    private final ExpandOnClickListener expandListener = new ExpandOnClickListener();

    /**
     * Applies each animated integer as the container height, relaying it out on every frame.
     */
    private class ExpandAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = childItems.getLayoutParams();
            params.height = value;
            childItems.setLayoutParams(params);
        }
    }

    private class ExpandOnClickListener implements View.OnClickListener {
        /**
         * Runs 300 ms from 0 to the target height. AccelerateInterpolator(2) makes it start slow
         * and speed up.
         */
        void animateExpand(int height) {
            ValueAnimator animator = ValueAnimator.ofInt(0, height).
                    setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator(2));
            animator.addUpdateListener(new ExpandAnimUpdateListener());
            animator.start();
        }

        void animateCollapse(int height) {
            ValueAnimator animator = ValueAnimator.ofInt(height, 0).
                    setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator(2));
            animator.addUpdateListener(new ExpandAnimUpdateListener());
            animator.start();
        }

        @Override
        public void onClick(View view) {
            if (model != null) {
                // The flag, arrow and divider change at once, while only the height animates. A
                // collapse ends at height 0 with the container still VISIBLE.
                if (model.isExpanded()) {
                    model.setExpanded(false);
                    arrow.setImageResource(R.drawable.arrow_bottom);
                    bottomDivider.setVisibility(View.INVISIBLE);
                    animateCollapse(measureHeight(childItems));
                } else {
                    model.setExpanded(true);
                    arrow.setImageResource(R.drawable.arrow_top);
                    bottomDivider.setVisibility(View.VISIBLE);
                    animateExpand(measureHeight(childItems));
                }
            }
        }
    }

    private final DynamicLinearLayoutAdapter childAdapter = new DynamicLinearLayoutAdapter() {
        @Override
        public int getCount() {
            // Zero before the first bind.
            return protos != null ? protos.size() : 0;
        }

        @Override
        public View getView(int index, View reuse) {
            View view = reuse;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.layout_dir_child_item, null);
            }
            final DirProto dirProto = protos.get(index);
            TextView title = findViewById(R.id.ug_tv_title, view);
            final String childTitle = dirProto.getTitle();
            setTextIfChanged(title, childTitle);
            TextView desc = findViewById(R.id.ug_tv_desc, view);
            setTextIfChanged(desc, dirProto.getDesc());
            View divider = findViewById(R.id.ug_divider, view);
            if (index == getCount() - 1) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            final String url = dirProto.getAction();
            Intent intent = Utils.buildWebIntent(getContext(), url);
            intent.putExtra("content_id", dirProto.getContentId())
                    .putExtra("title", childTitle);
            view.setContentDescription(model.getTitle() + "," + childTitle);
            bindClickAction(view, intent);
            return view;
        }
    };

    /**
     * Sums the measured heights of visible children. A child with height 0 is measured first, at
     * most as wide as the screen; the others keep their last measured height. An empty group
     * measures itself. The view is always left VISIBLE.
     */
    private static int measureHeight(View view) {
        int totalHeight;
        // The width is capped at the display width, for example at most 1080 px on a display 1080
        // px wide; the height is unconstrained.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        view.setVisibility(View.VISIBLE);
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup vg = (ViewGroup) view;
            totalHeight = 0;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                if (child.getHeight() == 0) {
                    child.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                }
                totalHeight += child.getMeasuredHeight();
            }
        } else {
            if (view.getHeight() == 0) {
                view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            }
            totalHeight = view.getMeasuredHeight();
        }
        return totalHeight;
    }

    private View bottomDivider;
    private View titleBottomDivider;
    private View itemView;
    private OnlineImageView icon;
    private ImageView arrow;
    private TextView title;
    private DynamicLinearLayout childItems;
    private DirItemModel model;
    /**
     * The adapter reads this list, not the model, so it changes only on the next bind.
     */
    private List<DirProto> protos;
}
