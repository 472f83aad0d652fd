/*
 * Fills a header grid with at most eight icons, four per row, and each icon opens an indexing
 * screen for one root item. setItems records the parent's width and then binds. bindItems trims
 * surplus children, reuses existing ones, creates missing ones at a computed width, and fills each
 * with an image, title and click target.
 */
package com.miui.userguide.vholder;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.util.LocalIntent;
import com.miui.userguide.util.UIUtils;
import com.miui.userguide.util.Utils;
import com.miui.userguide.view.OnlineImageView;
import com.miui.vip.comm.vholder.ViewHolderHelper;

import java.util.List;
import java.util.Objects;

public class RootDirHeaderHolder extends BaseViewHolder {

    private int gridWidth;

    public static RootDirHeaderHolder create(LayoutInflater inflater, ViewGroup parent) {
        return ViewHolderHelper.getHolder(ViewHolderHelper.inflateHolder(inflater, parent, RootDirHeaderHolder.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_grid_header;
    }

    private View createIconView(int position, int iconCount, ViewGroup container, int iconWidth) {
        View view = inflate(R.layout.layout_icon, container, false);
        // Rows are numbered from 0 by dividing the position by four, and every row except the last
        // gets a bottom gap. For example, 6 icons give rows 0 and 1, and only row 0 is spaced.
        int row = position / 4;
        int lastRow = (iconCount - 1) / 4;
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (row != lastRow) {
            params.setMargins(0, 0, 0, UIUtils.getDimenPixelSize(getContext(), R.dimen.size36_5));
        }
        params.width = iconWidth;
        container.addView(view, params);
        return view;
    }

    private void bindRootItem(BaseProto item, View itemView) {
        OnlineImageView iconView = findViewById(R.id.ug_iv_icon, itemView);
        iconView.setImageUrl(item.getImg());
        TextView titleView = findViewById(R.id.ug_tv_title, itemView);
        // The title and content description are rewritten only when the text changed, which skips
        // work when the same items are bound again.
        if (!Objects.equals(titleView.getText(), item.getTitle())) {
            itemView.setContentDescription(item.getTitle() + Utils.getChineseString(getContext(), R.string.root_list));
            titleView.setText(item.getTitle());
        }
        bindClickAction(itemView, new LocalIntent(getContext()).setPath("/indexing")
                .addQueryParam("parent", item.getId()).addQueryParam("title", item.getTitle()).buildIntent());
    }

    public void bindItems(int position, List<BaseProto> items) {
        int iconCount = items.size() > 8 ? 8 : items.size();
        ViewGroup container = (ViewGroup) getView();
        int count = container.getChildCount();
        // Children beyond the icon count are removed from the end, so child i always matches item
        // i.
        while (count > iconCount) {
            container.removeViewAt(count-- - 1);
        }
        int width = gridWidth - container.getPaddingStart() - container.getPaddingEnd();
        int lastItemsWidth = 0;
        for (int i = 0; i < iconCount; i++) {
            int posInRow = i % 4;
            if (posInRow == 0) {
                lastItemsWidth = 0;
            }
            int remainCount = 4 - posInRow;
            // Each icon takes an equal share of the width still left in its row, so rounding
            // remainders fall on later icons and the row adds up exactly. For example, 1001 px
            // gives 250, 250, 250 and 251.
            int itemWidth = (width - lastItemsWidth) / remainCount;
            BaseProto item = items.get(i);
            View iconView = container.getChildAt(i);
            // Only a newly created view gets this width; a reused view keeps the layout params it
            // was given at creation.
            if (iconView == null) {
                iconView = createIconView(i, iconCount, container, itemWidth);
            }
            bindRootItem(item, iconView);
            lastItemsWidth += itemWidth;
        }
    }

    @Override
    public void onBind(int position, Object data) {
        bindItems(position, (List<BaseProto>) data);
    }

    public void setItems(int position, List<BaseProto> items, @NonNull ViewGroup parent) {
        gridWidth = parent.getWidth();
        bind(position, items);
    }
}
