/*
 * Base view holder that keeps a bound root view and a context, finds child views through a tag
 * cache and sends clicks on bound views to one callback. bindClickAction stores a data object on a
 * view under the view_click_action tag and registers the holder as that view's click listener.
 * onClick reads the tag back and hands the view and the data to dispatchHandlerAction. getContext
 * uses the root view's context when it is an Activity, and otherwise the context passed to init,
 * so init or setView must run first.
 */
package com.miui.vip.comm.vholder;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.vip.comm.IViewHolder;
import com.miui.vip.comm.R;

import java.util.Objects;

public abstract class AbstractHolder<T> implements View.OnClickListener, IViewHolder<T> {
    private View view;
    private Context context;
    private OnHandlerActionCallback handlerActionCallback;

    /**
     * Goes through ViewHolderHelper.findCachedView, so a repeated id is answered from a tag on the
     * view instead of a new search of the view tree.
     */
    protected static <T extends View> T findViewById(@IdRes int id, @NonNull View view) {
        return ViewHolderHelper.findCachedView(id, view);
    }

    protected <V extends View> V findView(@IdRes int id) {
        return findViewById(id, getView());
    }

    protected View inflate(int layoutId, ViewGroup container, boolean attach) {
        return LayoutInflater.from(getContext()).inflate(layoutId, container, attach);
    }

    @Override
    public void init(@NonNull Context context) {
        this.context = context;
    }


    protected void setViewVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Uses Objects.equals, so setting the same text again, or null when the view already holds
     * null, does not call setText; a null textView is ignored.
     */
    protected void setTextIfChanged(TextView textView, CharSequence text) {
        if (textView != null && !Objects.equals(text, textView.getText())) {
            textView.setText(text);
        }
    }


    protected boolean dispatchHandlerAction(@NonNull View view, @Nullable Object data) {
        // With no callback set, this returns false and the click has no effect.
        return handlerActionCallback != null && handlerActionCallback.onHandlerAction(view, data);
    }

    @Override
    public void setView(@NonNull View view) {
        this.view = view;
    }

    protected void bindClickAction(@NonNull View view, Object data) {
        view = Objects.requireNonNull(view);
        view.setTag(R.integer.view_click_action, data);
        view.setOnClickListener(this);
    }

    public <V extends View> V getView() {
        return (V) view;
    }

    @NonNull
    public Context getContext() {
        Context c = null;
        View v = getView();
        if (v != null) {
            View root = v.getRootView();
            if (root != null) {
                c = root.getContext();
            }
        }

        // This returns the init context when no view is set or the root's context is not an
        // Activity, and that context is null if init never ran.
        return c instanceof Activity ? c : context;
    }

    @Override
    public final void onClick(@NonNull View v) {
        try {

            Object tag = v.getTag(R.integer.view_click_action);
            dispatchHandlerAction(v, tag);
        } catch (Exception e) {
            // Any exception from dispatching is rethrown as an IllegalStateException that wraps
            // the cause.
            throw new IllegalStateException(e);
        }
    }

    public interface OnHandlerActionCallback {
        boolean onHandlerAction(View view, @Nullable Object data);
    }
}
