/*
 * Shows a fixed search recommendation header from its layout. It takes no data, so binding does
 * nothing, and create inflates it under a parent through ViewHolderHelper.
 */
package com.miui.userguide.vholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.miui.userguide.R;
import com.miui.vip.comm.vholder.ViewHolderHelper;

public class SearchRecommendHeaderHolder extends BaseViewHolder {

    public static SearchRecommendHeaderHolder create(LayoutInflater inflater, ViewGroup parent) {
        return ViewHolderHelper.getHolder(ViewHolderHelper.inflateHolder(inflater, parent, SearchRecommendHeaderHolder.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_search_recommend_header;
    }

    @Override
    public void onBind(int position, Object data) {

    }
}
