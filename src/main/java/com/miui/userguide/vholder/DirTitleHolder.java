/*
 * Binds a row that shows only a title. The title view is looked up once in setView, and each bind
 * sets the model's title on it if it changed.
 */
package com.miui.userguide.vholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.miui.userguide.R;

public class DirTitleHolder extends BaseViewHolder {
    public void bindDirTitle(int pos, DirTitleModel model) {
        setTextIfChanged(titleView, model.getTitle());
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_dir_title;
    }

    @Override
    public void onBind(int pos, Object dataObj) {
        // Throws ClassCastException if the bound data is not a DirTitleModel.
        bindDirTitle(pos, (DirTitleModel) dataObj);
    }

    @Override
    public void setView(@NonNull View view) {
        super.setView(view);
        titleView = (TextView) findView(R.id.ug_tv_title);
    }

    private TextView titleView;
}
