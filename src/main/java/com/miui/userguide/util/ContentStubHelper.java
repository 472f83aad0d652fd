/*
 * Switches a screen region between its real content and a layout inflated lazily from a ViewStub.
 * The stub layout shows a loading spinner, an empty result, a no-network notice or a warning with
 * an optional action button. Every show method first runs ensureInflated, which inflates the stub
 * once and caches its message, button and icon views. showMessage hides the content and makes the
 * stub opaque, while showContent fades the stub out and the content in. One rotation animator on
 * the icon is shared: showLoadingMessage creates and starts it, and showMessage and showContent
 * end it.
 */
package com.miui.userguide.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.userguide.R;

/**
 * 内容区域的一种辅助样式，提供使用 ViewStub 快速构建多种样式的辅助显示。
 * <p/>
 * 每次调用 showXXX() 的行为都是把内容区域节点替换为具体的样式布局。
 * 可选：{@link #showLoading()}、{@link #showNoNetwork(View.OnClickListener)}、
 * {@link #showEmpty()}、{@link #showWarning(String, View.OnClickListener)}
 */
public class ContentStubHelper {
    private final Context context;
    private final View contentView;
    private final ViewStub viewStub;

    /**
     * Null until the stub is first inflated; once set, the message, button and icon views have
     * been looked up, though each may still be null if the layout lacks that id.
     */
    private View inflatedView;
    private TextView messageView;
    private View actionButton;
    private ImageView iconView;

    /**
     * Created on the first loading call and reused afterwards; null means the loading state was
     * never shown.
     */
    private ObjectAnimator loadingAnimator;

    /**
     * contentView may be null; every step that touches it then skips it.
     */
    public ContentStubHelper(@NonNull Context context, @NonNull ViewStub viewStub, View contentView) {
        this.context = context;
        this.viewStub = viewStub;
        this.contentView = contentView;
    }

    private static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The button is visible only when a listener is given; INVISIBLE rather than GONE keeps its
     * space in the layout.
     */
    private static void setClickAction(View actionButton, View.OnClickListener listener) {
        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
            actionButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A resource id of 0 means no icon, which hides the view but keeps its space.
     */
    private static void setImageRes(ImageView iconView, int imgRes) {
        if (iconView != null) {
            if (imgRes != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(imgRes);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Null or empty text falls back to defaultText; showMessage passes a null default, so an empty
     * message leaves the text view blank.
     */
    private static void setTextOrDefault(TextView textView, String text, String defaultText) {
        if (textView != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
            } else {
                textView.setText(defaultText);
            }
        }
    }

    /**
     * Puts the stub into a plain message state: the spinner is stopped, the stub is shown at full
     * opacity and the content is hidden.
     */
    private void showMessage(String message, int imageRes, View.OnClickListener listener) {
        ensureInflated();
        // end() leaves the icon at the animator's final angle of 359 degrees, which setImageRes
        // then reuses for the new icon.
        if (loadingAnimator != null) {
            // 停止 loading 动画
            loadingAnimator.end();
        }
        inflatedView.setVisibility(View.VISIBLE);
        // showContent fades the stub out to alpha 0, so it is made opaque again.
        inflatedView.setAlpha(1f);
        setTextOrDefault(messageView, message, null);
        setClickAction(actionButton, listener);
        // INVISIBLE rather than GONE, so the content keeps its size while the stub covers it.
        setViewVisibility(contentView, View.INVISIBLE);
        setImageRes(iconView, imageRes);
    }

    /**
     * A ViewStub can be inflated only once, so the cached inflatedView guards every later call
     * from inflating again.
     */
    private void ensureInflated() {
        if (inflatedView == null) {
            View view = viewStub.inflate();
            view.setFocusable(true);
            messageView = view.findViewById(R.id.ug_tv_msg);
            actionButton = view.findViewById(R.id.ug_action_btn);
            iconView = view.findViewById(R.id.ug_img);
            inflatedView = view;
        }
    }

    /**
     * Uses the default loading text.
     */
    public void showLoading() {
        showLoadingMessage(null);
    }

    public void showWarningRes(int warningRes, View.OnClickListener action) {
        showWarning(context.getString(warningRes), action);
    }

    public void showNoNetwork(View.OnClickListener action) {
        showMessage(context.getString(R.string.network_is_not_available), R.drawable.no_network, action);
    }

    /**
     * Only sets the text, the spinner icon and the hidden button; the stub is inflated but the
     * visibility of the stub and the content is left as it was.
     */
    public void showLoadingMessage(String message) {
        ensureInflated();
        setTextOrDefault(messageView, message, context.getString(R.string.loading));
        setImageRes(iconView, R.drawable.loading_progress_def);
        setViewVisibility(actionButton, View.INVISIBLE);
        if (iconView != null) {
            if (loadingAnimator == null) {
                // One full turn every 600 ms at constant speed; ending at 359 rather than 360
                // means the restart at 0 does not repeat the last frame.
                loadingAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0f, 359f);
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
                loadingAnimator.setDuration(600L);
            }
            // Without this check a repeated call would restart the spin from 0.
            if (!loadingAnimator.isRunning()) {
                loadingAnimator.start();
            }
        }
    }

    public void showWarning(String message, View.OnClickListener action) {
        showMessage(message, android.R.drawable.stat_sys_warning, action);
    }

    /**
     * Stops the spinner, clears the button's listener, then crossfades over 150 ms: stub to alpha
     * 0, content from alpha 0 to 1.
     */
    public void showContent() {
        if (loadingAnimator != null) {
            // 停止 loading 动画
            loadingAnimator.end();
        }
        setClickAction(actionButton, null);
        final View view = inflatedView;
        // isShown is false if the stub or any ancestor is hidden; in that case there is no fade
        // and the stub's visibility is left unchanged.
        if (view != null && view.isShown()) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(150L);
            // The stub is set GONE whether the fade finishes or is cancelled, so it never stays
            // laid out at alpha 0.
            animator.addListener(new OnStopListener() {
                @Override
                void onStopped() {
                    view.setVisibility(View.GONE);
                    animator.removeListener(this);
                }
            });
            animator.start();
        }

        final View content = contentView;
        // Content that is already shown is not faded again; content hidden only through a hidden
        // ancestor is still faded in.
        if (content != null && !content.isShown()) {
            content.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(content, "alpha", 0f, 1f).setDuration(150L).start();
        }
    }

    public void showEmpty() {
        showMessage(context.getString(R.string.is_empty), R.drawable.no_result, null);
    }

    /**
     * True only after inflation while the stub and all its ancestors are visible, including during
     * the 150 ms fade-out.
     */
    public boolean isStubShowing() {
        return inflatedView != null && inflatedView.isShown();
    }

    /**
     * Routes both cancel and end of an animation to the single onStopped callback.
     */
    private abstract static class OnStopListener extends AnimatorListenerAdapter {

        abstract void onStopped();

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            onStopped();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            onStopped();
        }
    }
}
