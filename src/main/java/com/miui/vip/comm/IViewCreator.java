/*
 * Provides a layout resource id and a factory method that builds a view from a context, an
 * inflater and an optional parent; the factory may return null.
 */
package com.miui.vip.comm;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View的创建接口,给常驻的parent提供view创建逻辑
 *
 */
public interface IViewCreator {
    @LayoutRes
    int getLayoutId();

    @Nullable
    View createView(@NonNull Context context, @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent);
}
