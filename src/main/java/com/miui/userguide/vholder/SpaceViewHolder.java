/*
 * Supplies an empty Space view for types that have nothing to show. It builds the view in code, so
 * getLayoutId returns 0 and binding does nothing.
 */
package com.miui.userguide.vholder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

public class SpaceViewHolder extends BaseViewHolder {
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onBind(int position, Object data) {
    }

    @Nullable
    @Override
    public View createView(@NonNull Context context, @NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        return new Space(getContext());
    }
}
