/*
 * Returns the resource package name the platform Icon reports for itself.
 */
package compat.icon;

import android.graphics.drawable.Icon;

public final class IconResPackageHelper {

    public static String getResPackage(Icon icon) {
        return icon.getResPackage();
    }
}
