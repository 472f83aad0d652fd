/*
 * Static helpers that create views with an attached view holder and find child views quickly.
 * Inflation builds the holder through its no-argument constructor and inits it with the
 * application context. It then makes the view from a creator, either by inflating a layout id or
 * by calling createView. Finally it stores the holder under the view_holder tag and calls setView;
 * getHolder reads the holder back from that tag. findCachedView keeps each child lookup in a tag
 * on the parent.
 */
package com.miui.vip.comm.vholder;

import android.app.Application;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.vip.comm.IViewCreator;
import com.miui.vip.comm.IViewHolder;
import com.miui.vip.comm.R;

import java.util.Objects;

public final class ViewHolderHelper {
    private ViewHolderHelper() {

    }

    public static <T extends View> T findCachedView(@IdRes int id, @NonNull View parent) {
        Objects.requireNonNull(parent);
        int cnt = 0;
        int tagId = id;
        Object cache = parent.getTag(tagId);
        // Found views are cached as tags; an occupied non-view tag moves on to a derived key
        while (cache != null) {
            if (cache instanceof View) {
                //noinspection unchecked
                return (T) cache;
            }
            tagId = Objects.hash(tagId, parent, ++cnt);
            cache = parent.getTag(tagId);
        }
        // A missing view is stored as null, which leaves the slot empty, so the next call searches
        // again.
        T result = parent.findViewById(id);

        parent.setTag(tagId, result);
        return result;
    }


    public static <T extends IViewHolder & IViewCreator> View inflateHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @NonNull Class<T> holderClass) {
        // One class plays both roles here, but newHolder and newCreator each create their own
        // instance of it.
        return inflateWithHolder(inflater, parent, holderClass, holderClass);
    }


    public static View inflateWithHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         @NonNull Class<? extends IViewHolder> holderClass,
                                         @NonNull Class<? extends IViewCreator> creatorClass) {
        Objects.requireNonNull(inflater);
        // The holder exists before the view, and setView is called only after the view is tagged,
        // so getHolder works inside setView.
        IViewHolder holder = newHolder(inflater.getContext(), holderClass);
        View view = createViewFromCreator(inflater, parent, creatorClass);
        view = Objects.requireNonNull(view);
        view.setTag(R.integer.view_holder, holder);
        holder.setView(view);
        return view;
    }

    public static View createHolderView(@NonNull ViewGroup parent,
                                        @NonNull Class<? extends IViewHolder> holderClass,
                                        @NonNull Class<? extends IViewCreator> creatorClass) {
        parent = Objects.requireNonNull(parent);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflateWithHolder(inflater, parent, holderClass, creatorClass);
    }


    public static IViewCreator newCreator(Class<? extends IViewCreator> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            // Any failure of newInstance, such as a missing public no-argument constructor,
            // becomes this exception and the cause is dropped.
            throw new IllegalArgumentException("viewHolder must have context param construct or empty param construct.");
        }
    }

    public static IViewHolder newHolder(Context context, Class<? extends IViewHolder> clazz) {
        try {
            IViewHolder holder = clazz.newInstance();
            // An Application context is passed through unchanged, and any other context is
            // replaced by its application context. AbstractHolder.getContext can still reach an
            // Activity through the root view.
            holder.init(context instanceof Application ? context : context.getApplicationContext());
            return holder;
        } catch (Exception e) {
            throw new IllegalArgumentException("viewHolder must have context param construct or empty param construct.");
        }
    }


    @Nullable
    public static <T extends IViewHolder> T getHolder(View view) {
        // The cast is unchecked, so a tag of a different type fails only where the caller uses the
        // result.
        return view == null ? null : (T) view.getTag(R.integer.view_holder);
    }

    public static View createViewFromCreator(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, Class<? extends IViewCreator> creator) {
        IViewCreator delegate = newCreator(creator);
        int layoutId = delegate.getLayoutId();
        // A layout id of 0 means the creator builds the view itself. Otherwise the layout is
        // inflated against the parent with attachToRoot false, so it gets the parent's layout
        // params but is not added to the parent.
        if (layoutId == 0) {
            return delegate.createView(inflater.getContext(), inflater, parent);
        }
        return inflater.inflate(layoutId, parent, false);
    }
}
