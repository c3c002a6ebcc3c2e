/*
 * Returns the platform Icon's type code as Icon.getType reports it.
 */
package compat.icon;

import android.graphics.drawable.Icon;

public final class IconTypeHelper {

    public static int getType(Icon icon) {
        return icon.getType();
    }
}
