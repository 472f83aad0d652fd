/*
 * Stands in for a view's drawable: either the given drawable, or a fixed translucent ColorDrawable
 * when exposure effects are on. Nearly every Drawable call is forwarded to the wrapped drawable,
 * and methods newer than the running API level are guarded by SDK checks. Protected hooks are
 * reached either through a public equivalent or through reflection.
 */
package com.miui.userguide.track;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Forwards Drawable calls to a wrapped drawable. The wrapper is the wrapped drawable's callback,
 * so its invalidations and schedules reach the view through this wrapper's own callback.
 */
class TrackDrawable extends Drawable implements Drawable.Callback {

    /**
     * Never null, because the constructor substitutes a transparent ColorDrawable when none is
     * given. That is why the forwarding methods below need no null checks.
     */
    private final Drawable drawable;

    TrackDrawable(Drawable drawable, boolean exposureEffects) {
        // With exposureEffects on, the passed drawable is dropped entirely and only the fill color
        // is drawn.
        if (exposureEffects) {
            this.drawable = new ColorDrawable(Color.parseColor("#8900ff00"));
        } else {
            this.drawable = drawable != null ? drawable : new ColorDrawable(Color.TRANSPARENT);
        }
        // Without this, redraw and animation requests from the wrapped drawable would not reach
        // the view that holds this wrapper.
        this.drawable.setCallback(this);
    }

    private void onShow() {

    }

    @Override
    public void applyTheme(@NonNull Resources.Theme t) {
        // applyTheme exists from API 21; on older releases this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.applyTheme(t);
        }
    }

    @Override
    public boolean canApplyTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return drawable.canApplyTheme();
        }
        // Before API 21, the base class answer is used.
        return super.canApplyTheme();
    }

    @Override
    public void clearColorFilter() {
        drawable.clearColorFilter();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getAlpha() {
        return drawable.getAlpha();
    }

    @Nullable
    @Override
    public Drawable.Callback getCallback() {
        // The callback set on this wrapper, usually the view; the wrapped drawable's is this.
        return super.getCallback();
    }

    @Override
    public int getChangingConfigurations() {
        return drawable.getChangingConfigurations();
    }

    @Nullable
    @Override
    public ColorFilter getColorFilter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return drawable.getColorFilter();
        }
        return super.getColorFilter();
    }

    @Nullable
    @Override
    public ConstantState getConstantState() {
        // Returns the wrapped drawable's state. A drawable created from it is therefore a copy of
        // the wrapped drawable, not a TrackDrawable.
        return drawable.getConstantState();
    }

    @NonNull
    @Override
    public Drawable getCurrent() {
        // Returns the wrapped drawable's current frame, not this wrapper.
        return drawable.getCurrent();
    }

    @NonNull
    @Override
    public Rect getDirtyBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return drawable.getDirtyBounds();
        }
        return super.getDirtyBounds();
    }

    @Override
    public void getHotspotBounds(@NonNull Rect outRect) {
        // Below API 23, outRect is not written at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.getHotspotBounds(outRect);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getLayoutDirection() {
        // From API 23 the wrapped drawable's direction is returned. Earlier, the wrapper's own
        // base class value is returned, which need not match the wrapped drawable's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return drawable.getLayoutDirection();
        }
        return super.getLayoutDirection();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // Below API 21, the outline is left as passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.getOutline(outline);
        }
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        return drawable.getPadding(padding);
    }

    @NonNull
    @Override
    public int[] getState() {
        // State is read from the wrapped drawable, matching setState, which writes only to it.
        return drawable.getState();
    }

    @Nullable
    @Override
    public Region getTransparentRegion() {
        return drawable.getTransparentRegion();
    }

    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs) throws XmlPullParserException, IOException {
        drawable.inflate(r, parser, attrs);
    }

    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, @Nullable Resources.Theme theme)
            throws XmlPullParserException, IOException {
        // Below API 21 nothing is inflated; the three-argument overload is not used as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.inflate(r, parser, attrs, theme);
        }
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // Any invalidation from the wrapped drawable is reported as this wrapper's own, whatever
        // who is, so the view that knows only the wrapper redraws.
        invalidateSelf();
    }

    @Override
    public void invalidateSelf() {
        // The base class passes this wrapper to its own callback, usually the view.
        super.invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return drawable.isAutoMirrored();
    }

    @Override
    public boolean isFilterBitmap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return drawable.isFilterBitmap();
        }
        return super.isFilterBitmap();
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    @NonNull
    @Override
    public Drawable mutate() {
        // The wrapped drawable is mutated in place and the wrapper is returned, so callers keeping
        // the result still hold the wrapper.
        drawable.mutate();
        return this;
    }

    // protected on the wrapped drawable, so it is reached through reflection
    @Override
    protected void onBoundsChange(Rect bounds) {
        try {
            Class<? extends Drawable> cls = drawable.getClass();
            // Only public methods are found by getMethod. The lookup and the call are both inside
            // the try.
            Method method = cls.getMethod("onBoundsChange", Rect.class);
            method.invoke(drawable, bounds);
        } catch (Exception ignore) {
            // Any reflective failure ends in the base class handler instead of propagating.
            super.onBoundsChange(bounds);
        }
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return drawable.onLayoutDirectionChanged(layoutDirection);
        }
        return super.onLayoutDirectionChanged(layoutDirection);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // setLevel is public and runs the wrapped drawable's own onLevelChange.
        return drawable.setLevel(level);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        try {
            Class<? extends Drawable> cls = drawable.getClass();
            Method method = cls.getMethod("onStateChange", int[].class);
            // The cast keeps the int array as one argument to the reflective call.
            Object result = method.invoke(drawable, (Object) state);
            if (result instanceof Boolean) {
                return (boolean) result;
            }
            // Any non-Boolean result falls back to the base class answer.
            return super.onStateChange(state);
        } catch (Exception ignore) {
            return super.onStateChange(state);
        }
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        // Scheduling requests from the wrapped drawable are re-issued as this wrapper's, so the
        // view's callback sees the drawable it knows.
        scheduleSelf(what, when);
    }

    @Override
    public void scheduleSelf(@NonNull Runnable what, long when) {
        super.scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Only the wrapped drawable's bounds are set; the wrapper's own getBounds is not updated
        // by this call.
        drawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(int color, @NonNull PorterDuff.Mode mode) {
        drawable.setColorFilter(color, mode);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        drawable.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setHotspot(x, y);
        }
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        // The wrapped drawable's setState runs its own onStateChange. The wrapper's base class
        // state is left untouched.
        return drawable.setState(stateSet);
    }

    @Override
    public void setTint(int tintColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(tintColor);
        }
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTintList(tint);
        }
    }

    @Override
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTintMode(tintMode);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // onShow runs only when becoming visible, and before the wrapped drawable's visibility
        // changes.
        if (visible) {
            onShow();
        }
        // Visibility is kept on the wrapped drawable; the wrapper's base class visibility flag is
        // not changed.
        return drawable.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        // Unscheduling is re-issued as this wrapper's, pairing with scheduleDrawable above.
        unscheduleSelf(what);
    }

    @Override
    public void unscheduleSelf(@NonNull Runnable what) {
        super.unscheduleSelf(what);
    }

}
