/*
 * Binds one feed entry: title, description, an optional image and a click action. The image is
 * sized only after layout, so that it spans from the title's top to the description's bottom. With
 * a content id, a click opens the in-app web page with id and title as extras; otherwise the raw
 * action string goes to the base holder as the click handler.
 */
package com.miui.userguide.vholder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.userguide.R;
import com.miui.userguide.model.proto.FeedProto;
import com.miui.userguide.util.UIUtils;
import com.miui.userguide.util.Utils;
import com.miui.userguide.view.OnlineImageView;

public class FeedItemHolder extends BaseViewHolder {
    public void bindFeedItem(int pos, TypedItemModel<FeedProto> model) {
        FeedProto dataObj = model.getItem();
        TextView title = (TextView) findView(R.id.ug_tv_title);
        TextView desc = (TextView) findView(R.id.ug_tv_desc);
        OnlineImageView img = (OnlineImageView) findView(R.id.ug_iv_img);

        setTextIfChanged(title, dataObj.getTitle());
        setTextIfChanged(desc, dataObj.getDesc());

        final String imgUrl = dataObj.getImg();
        final View itemView = getView();
        // With no URL or no image view, the image is hidden. Otherwise sizing waits for layout,
        // because view positions are zero before it. For example, title top 20 and description
        // bottom 140 give an image 120 px high, and abs keeps the value non-negative.
        if (imgUrl == null || img == null) {
            setViewVisibility(img, View.GONE);
        } else {
            UIUtils.whenLaidOut(itemView, (newWidth, newHeight) -> {
                final int imgSize = Math.abs(title.getTop() - desc.getBottom());
                final ViewGroup.LayoutParams params = img.getLayoutParams();
                params.height = imgSize;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                setViewVisibility(img, View.VISIBLE);
                img.requestLayout();
                img.setImageUrl(imgUrl);
            });
        }
        itemView.setContentDescription(dataObj.getTitle());
        final String id = dataObj.getContentId();
        // Without a content id, the action string itself is the click handler, which the base
        // holder may parse as an intent URI.
        if (!TextUtils.isEmpty(id)) {
            Intent intent = Utils.buildWebIntent(getContext(), dataObj.getAction());
            intent.putExtra("content_id", id);
            intent.putExtra("title", dataObj.getTitle());
            bindClickAction(itemView, intent);
        } else {
            bindClickAction(itemView, dataObj.getAction());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_feed_item;
    }

    @Override
    public void onBind(int pos, Object dataObj) {
        // Throws ClassCastException if the bound data is not a TypedItemModel.
        bindFeedItem(pos, (TypedItemModel) dataObj);
    }
}
