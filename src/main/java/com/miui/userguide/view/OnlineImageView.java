/*
 * Image view that loads a remote image by URL through the shared ImageLoader and records the URL
 * it last requested in a keyed view tag. A repeated setImageUrl with the same URL is skipped while
 * that tag still holds it. Any direct setImageBitmap, setImageDrawable or setImageResource clears
 * the tag, so the next URL request loads again. All setImageUrl overloads funnel into the
 * five-argument form, and a private listener wraps the caller's optional listener.
 */
package com.miui.userguide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.miui.userguide.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Override setImageXXX方法， 防止图片加载流程中被setImage擦除图片的Bug
 */
public class OnlineImageView extends AppCompatImageView {
    public OnlineImageView(Context context) {
        this(context, null);
    }

    public OnlineImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnlineImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The URL is stored under the R.integer.image_tag key, separate from the view's unkeyed tag.
     */
    private Object getImageTag() {
        return getTag(R.integer.image_tag);
    }

    private void setImageTag(String url) {
        setTag(R.integer.image_tag, url);
    }

    /**
     * Setting an image directly replaces any URL-loaded picture, so the recorded URL is dropped
     * here and in the two overrides below.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setImageTag(null);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        setImageTag(null);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setImageTag(null);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, int loadingResId,
            int loadFailResId) {
        setImageUrl(url, loadingResId, loadFailResId, null, null);
    }

    public void setImageUrl(String url, int loadingResId,
            int loadFailResId, BitmapDisplayer displayer) {
        setImageUrl(url, loadingResId, loadFailResId, null, displayer);
    }

    public void setImageUrl(String url, int loadingResId,
            int loadFailResId, SimpleImageLoadingListener
                                    listener) {
        setImageUrl(url, loadingResId, loadFailResId, listener, null);
    }

    public void setImageUrl(String url, int loadingResId,
            int loadFailResId,
                            SimpleImageLoadingListener listener, BitmapDisplayer displayer) {
        // For example, calling setImageUrl("a") twice with nothing in between returns early the
        // second time. A null URL never matches a stored tag, because equals is then called with
        // null. Only a null stored tag or a different URL starts a load.
        if (getImageTag() != null && getImageTag().equals(url)) {
            return;
        }
        setImageTag(url);
        ImageLoader.getInstance(getContext()).displayImage(url,
                this, loadingResId, loadFailResId,
                new ImageLoadingListener(listener), displayer);
    }


    public void setImageUrl(String url, SimpleImageLoadingListener
            listener) {
        // Uses the default loading and failure drawables.
        setImageUrl(url, R.drawable.loading, R.drawable.load_fail, listener);

    }

    /**
     * Forwards each callback to the wrapped listener when that listener is non-null. The start and
     * failure callbacks also clear the view's unkeyed tag, not the keyed URL tag.
     */
    private static class ImageLoadingListener extends SimpleImageLoadingListener {
        private SimpleImageLoadingListener listener;

        public ImageLoadingListener(SimpleImageLoadingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (view != null) {
                view.setTag(null);
            }
            if (listener != null) {
                listener.onLoadingStarted(imageUri, view);
            }

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (listener != null) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (view != null) {
                view.setTag(null);
            }
            if (listener != null) {
                listener.onLoadingFailed(imageUri, view, failReason);
            }


        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (listener != null) {
                listener.onLoadingCancelled(imageUri, view);
            }

        }
    }

}
