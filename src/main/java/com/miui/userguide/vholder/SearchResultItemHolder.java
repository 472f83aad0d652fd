/*
 * Binds one search result row that has a styled title and an optional description, and makes the
 * row open a web intent for the result's action.
 */
package com.miui.userguide.vholder;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.util.Utils;

public class SearchResultItemHolder extends BaseViewHolder {

    private TextView titleView;
    private TextView descView;

    @Override
    public int getLayoutId() {
        return R.layout.layout_search_result_item;
    }

    @Override
    public void setView(@NonNull View view) {
        super.setView(view);
        titleView = (TextView) findView(R.id.ug_tv_search_result_title);
        descView = (TextView) findView(R.id.ug_tv_search_result_desc);
    }

    @Override
    public void onBind(int position, Object data) {
        bindModel(position, (SearchResultItemModel) data);
    }

    public void bindModel(int position, SearchResultItemModel model) {
        // Visibility is set on every bind, so a recycled row whose description was hidden shows it
        // again when the next result needs it.
        descView.setVisibility(model.isDescHidden() ? View.GONE : View.VISIBLE);
        setTextIfChanged(titleView, model.getTitle());
        setTextIfChanged(descView, model.getDesc());
        String action = model.getAction();
        Intent intent = Utils.buildWebIntent(getContext(), action);
        intent.putExtra("content_id", model.getId());
        // The extra and the content description use the plain title, not the styled
        // SpannableString shown on screen.
        intent.putExtra("title", model.getPlainTitle());
        getView().setContentDescription(model.getPlainTitle());
        bindClickAction(getView(), intent);
    }
}
