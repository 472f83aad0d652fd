/*
 * Holds small view helpers; the main one, whenLaidOut, hands a callback the view's width and
 * height once the view has been laid out. From Android M it posts to the view and calls back at
 * once if the view is already laid out. Otherwise it attaches one InnerOnLayoutChangeCB, which
 * fires on the first layout with a positive size and then removes itself. Older versions use a
 * global-layout listener instead. Null views or callbacks are ignored.
 */
package com.miui.userguide.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.miui.userguide.R;

public final class UIUtils {

    private UIUtils() {}

    public interface OnLaidOutCallback {
        void onLaidOut(int width, int height);
    }

    public static int getDimenPixelSize(Context context, @DimenRes int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static void whenLaidOut(final View view, final OnLaidOutCallback callback) {
        if (callback == null || view == null) return ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The view tag marks a pending listener, so while one waits, further callbacks
                    // for the same view are not registered and never fire.
                    if (!invokeIfLaidOut(view, callback) && !InnerOnLayoutChangeCB.hasListener(view)) {
                        view.addOnLayoutChangeListener(new InnerOnLayoutChangeCB(callback, view));
                    }
                }
            });
        } else {
            whenLaidOutLegacy(view, callback);
        }
    }

    public static void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    private static class InnerOnLayoutChangeCB implements View.OnLayoutChangeListener {
        private final OnLaidOutCallback callback;
        private final View view;

        private InnerOnLayoutChangeCB(OnLaidOutCallback cb, View view) {
            this.callback = cb;
            this.view = view;
            this.view.setTag(R.integer.listener_on_layout_change, this);
        }

        static boolean hasListener(View view) {
            return view.getTag(R.integer.listener_on_layout_change) instanceof InnerOnLayoutChangeCB;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            // A layout with zero width or height, e.g. left 0 and right 0, is ignored and the
            // listener keeps waiting.
            if (width > 0 && height > 0) {
                this.callback.onLaidOut(width, height);
                this.view.setTag(R.integer.listener_on_layout_change, null);
                this.view.removeOnLayoutChangeListener(this);
            }
        }
    }

    private static boolean invokeIfLaidOut(View view, final OnLaidOutCallback callback) {
        if (ViewCompat.isLaidOut(view)) {
            callback.onLaidOut(view.getWidth(), view.getHeight());
            return true;
        }
        return false;
    }

    private static void whenLaidOutLegacy(final View view, final OnLaidOutCallback callback) {
        // Unlike the M+ path this runs synchronously when the view is already laid out, and the
        // listener checks only isLaidOut, not a positive size.
        if (ViewCompat.isLaidOut(view)) {
            callback.onLaidOut(view.getWidth(), view.getHeight());
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (ViewCompat.isLaidOut(view)) {
                        // The listener is removed before the callback runs, so it fires only once.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        callback.onLaidOut(view.getWidth(), view.getHeight());
                    }
                }
            });
        }
    }
}
