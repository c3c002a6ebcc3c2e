/*
 * Holds the state shared by icon drawables: a wrapped ConstantState, a configuration mask and tint
 * settings. newDrawable builds IconDrawable on API 21 and later, and IconDrawableLegacy below
 * that.
 */
package compat.icon;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class IconDrawableState extends Drawable.ConstantState {

    Drawable.ConstantState constantState;
    int changingConfigs;

    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = IconDrawableLegacy.DEFAULT_TINT_MODE;

    /**
     * A null orig keeps the defaults: no tint list and the legacy default tint mode; otherwise
     * references are shared, not copied.
     */
    IconDrawableState(IconDrawableState orig) {
        if (orig != null) {
            changingConfigs = orig.changingConfigs;
            constantState = orig.constantState;
            tintList = orig.tintList;
            tintMode = orig.tintMode;
        }
    }

    @Override
    public int getChangingConfigurations() {
        // Combines its own flags with the wrapped state's; no wrapped state adds nothing.
        return changingConfigs
                | (constantState != null ? constantState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return new IconDrawable(this, res);
        } else {
            return new IconDrawableLegacy(this, res);
        }
    }

    boolean hasConstantState() {
        return constantState != null;
    }
}
