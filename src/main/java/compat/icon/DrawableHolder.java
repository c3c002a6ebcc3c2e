/*
 * Lets callers set and read a single Drawable on an implementing object.
 */
package compat.icon;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {

    void setDrawable(Drawable drawable);

    Drawable getDrawable();
}
