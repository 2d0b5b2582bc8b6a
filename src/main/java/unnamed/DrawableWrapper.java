/*
 * Drawable that forwards drawing, sizing, state, alpha, filters, tint, hotspots and mirroring to
 * one delegate held in a public field, using DrawableCompat where a compatibility path is needed.
 * It also serves as the delegate's callback: invalidate and schedule requests coming from the
 * delegate are raised again on this wrapper, so whoever hosts the wrapper receives them. The
 * delegate must be set before any forwarding call.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * Whoever assigns the delegate must also make this wrapper its callback for the re-raised
     * invalidations and schedules to arrive.
     */
    public Drawable delegate;

    public void draw( Canvas canvas) {
        delegate.draw(canvas);
    }

    public final int getChangingConfigurations() {
        return delegate.getChangingConfigurations();
    }

    public final Drawable getCurrent() {
        return delegate.getCurrent();
    }

    public final int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    public final int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    public final int getMinimumHeight() {
        return delegate.getMinimumHeight();
    }

    public final int getMinimumWidth() {
        return delegate.getMinimumWidth();
    }

    public final int getOpacity() {
        return delegate.getOpacity();
    }

    public final boolean getPadding( Rect padding) {
        return delegate.getPadding(padding);
    }

    public final int[] getState() {
        return delegate.getState();
    }

    public boolean setState(int[] stateSet) {
        // Returns the delegate's answer on whether its look changed, and getState likewise reads
        // the delegate, so state lives in the delegate alone.
        return delegate.setState(stateSet);
    }

    public final Region getTransparentRegion() {
        return delegate.getTransparentRegion();
    }

    public final void invalidateDrawable( Drawable drawable) {
        // Ignores which drawable asked and invalidates the wrapper itself, so the host's callback
        // redraws the wrapper.
        invalidateSelf();
    }

    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(delegate);
    }

    public final boolean isStateful() {
        return delegate.isStateful();
    }

    public final void jumpToCurrentState() {
        delegate.jumpToCurrentState();
    }

    public final void onBoundsChange( Rect rect) {
        // Bounds set on the wrapper are pushed to the delegate, so both cover the same rectangle.
        delegate.setBounds(rect);
    }

    public final boolean onLevelChange(int level) {
        // Returns whether the delegate's level change altered its look, which tells the caller
        // whether a redraw is needed.
        return delegate.setLevel(level);
    }

    public final void scheduleDrawable( Drawable drawable,  Runnable runnable, long when) {
        // The runnable is scheduled against the wrapper, so the host's callback sees the wrapper
        // as the source rather than the delegate.
        scheduleSelf(runnable, when);
    }

    public final void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    public final void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(delegate, mirrored);
    }

    public final void setChangingConfigurations(int configs) {
        delegate.setChangingConfigurations(configs);
    }

    public final void setColorFilter( ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    public final void setDither(boolean dither) {
        delegate.setDither(dither);
    }

    public final void setFilterBitmap(boolean filter) {
        delegate.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(delegate, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(delegate, left, top, right, bottom);
    }

    public final void setTint(int tintColor) {
        DrawableCompat.setTint(delegate, tintColor);
    }

    public final void setTintList( ColorStateList colorStateList) {
        DrawableCompat.setTintList(delegate, colorStateList);
    }

    public final void setTintMode( PorterDuff.Mode mode) {
        DrawableCompat.setTintMode(delegate, mode);
    }

    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || this.delegate.setVisible(visible, restart);
    }

    public final void unscheduleDrawable( Drawable drawable,  Runnable runnable) {
        unscheduleSelf(runnable);
    }
}
