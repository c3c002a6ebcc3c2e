package se.evrivik.lib.menu;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;

/**
 * A list entry that can show an optional icon; a non null drawable takes priority over the
 * resource id.
 */
public interface IconEntry
{

    /**
     * The resource id of the icon.
     */
    @DrawableRes
    int getIconResId();

    /**
     * Return the drawable to use for the entries icon. If set this drawable will be used in favour
     * of the icon resource id.
     *
     * @return Return the drawable to use for the entries icon.
     */
    Drawable getIconDrawable();
}
