package compat.icon;

import android.content.res.Resources;
import android.graphics.Outline;

/**
 * The icon wrapper for Lollipop and later, which also hands on the wrapped drawable's outline.
 */
class IconDrawable extends IconDrawableLegacy {

    IconDrawable(IconDrawableState state, Resources res) {
        super(state, res);
    }

    @Override
    public void getOutline(Outline outline) {
        if (getDrawable() != null) {
            getDrawable().getOutline(outline);
        }
    }
}
