/*
 * Returns the resource id the platform Icon reports for itself.
 */
package compat.icon;

import android.graphics.drawable.Icon;

public final class IconResIdHelper {

    public static int getResId(Icon icon) {
        return icon.getResId();
    }
}
