/*
 * Shows one banner image from a BaseProto wrapped in a TypedItemModel. The whole row is hidden
 * when the image fails to load and shown when it loads. It also builds a spoken description and
 * binds the item's action as the click target.
 */
package com.miui.userguide.vholder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.miui.userguide.R;
import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.util.Utils;
import com.miui.userguide.view.OnlineImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SingleBannerHolder extends BaseViewHolder {

    @Override
    public int getLayoutId() {
        return R.layout.layout_single_banner;
    }

    @Override
    public void onBind(int position, Object data) {
        bindModel(position, (TypedItemModel<BaseProto>) data);
    }

    /**
     * Joins a localized label with the last path segment of the image URL. Any exception is
     * swallowed, which leaves whatever was built so far, possibly null.
     */
    private String buildImageDescription(String imageUrl) {
        String imageDesc = null;
        try {
            imageDesc = Utils.getChineseString(getContext(), R.string.image);
            imageDesc += Uri.parse(imageUrl).getLastPathSegment();
        } catch (Exception e) {
            // ignore any exception.
        }
        return imageDesc;
    }

    public void bindModel(int position, TypedItemModel<BaseProto> model) {
        BaseProto proto = model.getItem();
        String img = proto.getImg();
        // With no image URL the views are left as they were and no click is bound.
        if (TextUtils.isEmpty(img)) {
            return;
        }
        OnlineImageView imageView = (OnlineImageView) findView(R.id.ug_item_img);
        imageView.setImageUrl(img, 0, 0, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                setViewVisibility(getView(), View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                setViewVisibility(getView(), View.GONE);
            }
        });
        String title = proto.getTitle();
        String imageDesc = buildImageDescription(img);
        // When the item has no title, a fixed prefix plus the built description stands in for it.
        if (TextUtils.isEmpty(title)) {
            title = "\u56fe\u7247" + imageDesc;
        }
        imageView.setContentDescription(title);
        bindClickAction(imageView, proto.getAction());
    }

}
