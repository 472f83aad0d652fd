/*
 * Binds one recommended search entry. setView finds the title view once. Each bind sets the title,
 * gives the whole row the title as its content description, and makes a click open a web intent
 * built from the model's action, with its id and title as extras.
 */
package com.miui.userguide.vholder;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.util.Utils;

public class SearchRecommendItemHolder extends BaseViewHolder {

    private TextView titleView;

    @Override
    public int getLayoutId() {
        return R.layout.layout_search_recommend_item;
    }

    @Override
    public void setView(@NonNull View view) {
        super.setView(view);
        titleView = (TextView) findView(R.id.ug_tv_search_recommend_title);
    }

    @Override
    public void onBind(int position, Object data) {
        bindModel(position, (SearchRecommendItemModel) data);
    }

    public void bindModel(int position, SearchRecommendItemModel model) {
        setTextIfChanged(titleView, model.getTitle());
        String action = model.getAction();
        Intent intent = Utils.buildWebIntent(getContext(), action);
        intent.putExtra("content_id", model.getId());
        intent.putExtra("title", model.getTitle());
        getView().setContentDescription(model.getTitle());
        bindClickAction(getView(), intent);
    }
}
