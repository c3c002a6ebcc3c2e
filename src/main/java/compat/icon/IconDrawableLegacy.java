package compat.icon;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps an icon drawable and tints it, for releases before Lollipop.
 */
class IconDrawableLegacy extends Drawable implements Drawable.Callback, TintableIcon, DrawableHolder {

    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    final IconDrawableState state;
    private Drawable drawable;

    IconDrawableLegacy(IconDrawableState state, Resources res) {
        this.state = new IconDrawableState(state);
        if (state != null && state.constantState != null) {
            setDrawable(res != null ? state.constantState.newDrawable(res) : state.constantState.newDrawable());
        }
    }

    @Override
    public void setDrawable(Drawable drawable) {
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setBounds(getBounds());
            state.constantState = drawable.getConstantState();
        }
        applyTint();
        invalidateSelf();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public void setTint(int color) {
        setTintList(ColorStateList.valueOf(color));
    }

    @Override
    public void setTintList(ColorStateList tint) {
        state.tintList = tint;
        applyTint();
    }

    @Override
    public void setTintMode(PorterDuff.Mode mode) {
        state.tintMode = mode != null ? mode : DEFAULT_TINT_MODE;
        applyTint();
    }

    private void applyTint() {
        if (drawable == null) {
            return;
        }
        if (state.tintList == null) {
            drawable.clearColorFilter();
        } else {
            int color = state.tintList.getColorForState(getState(), state.tintList.getDefaultColor());
            drawable.setColorFilter(new PorterDuffColorFilter(color, state.tintMode));
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = drawable != null && drawable.setState(stateSet);
        applyTint();
        return changed || state.tintList != null && state.tintList.isStateful();
    }

    @Override
    public boolean isStateful() {
        return (state.tintList != null && state.tintList.isStateful()) || (drawable != null && drawable.isStateful());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.getChangingConfigurations();
    }

    @Override
    public ConstantState getConstantState() {
        return state.hasConstantState() ? state : null;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
