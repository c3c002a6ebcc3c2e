/*
 * Declares tinting for an icon: one color, a color state list, or a Porter-Duff tint mode.
 */
package compat.icon;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface TintableIcon {

    void setTint(int color);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode mode);
}
