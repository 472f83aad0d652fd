/*
 * Binds one record row. setView looks up the row's views once. Each bind sets the first row's top
 * gap, the title, the description and the warning flag, and makes the row open a web intent built
 * from the model's action.
 */
package com.miui.userguide.vholder;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.util.UIUtils;
import com.miui.userguide.util.Utils;

public class RecordItemHolder extends BaseViewHolder {

    private View itemLayout;
    private TextView titleView;
    private TextView descView;
    private View warningView;

    @Override
    public int getLayoutId() {
        return R.layout.layout_record_item;
    }

    @Override
    public void setView(@NonNull View view) {
        super.setView(view);
        itemLayout = findView(R.id.ug_ll_item);
        titleView = (TextView) findView(R.id.ug_tv_title);
        descView = (TextView) findView(R.id.ug_tv_desc);
        warningView = findView(R.id.ug_tv_warning);
    }

    @Override
    public void onBind(int position, Object data) {
        bindModel(position, (RecordItemModel) data);
    }

    public void bindModel(int position, RecordItemModel model) {
        // The margin is written on every bind, as 0 for rows after the first. A recycled view that
        // was once at position 0 therefore loses its extra gap. Only MarginLayoutParams can carry
        // the margin.
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            int top = 0;
            if (position == 0) {
                top = UIUtils.getDimenPixelSize(getContext(), R.dimen.size6_67);
            }
            marginLayoutParams.topMargin = top;
            getView().setLayoutParams(marginLayoutParams);
        }
        setTextIfChanged(titleView, model.getTitle());
        setTextIfChanged(descView, model.getDesc());
        setViewVisibility(warningView, model.showWarning() ? View.VISIBLE : View.GONE);
        // The web intent carries the record's id, title and state as extras under fixed keys. The
        // title also becomes the row's content description.
        Intent intent = Utils.buildWebIntent(getContext(), model.getAction());
        intent.putExtra("content_id", model.getId());
        intent.putExtra("title", model.getTitle());
        intent.putExtra("state", model.getState());
        itemLayout.setContentDescription(model.getTitle());
        bindClickAction(itemLayout, intent);
    }
}
