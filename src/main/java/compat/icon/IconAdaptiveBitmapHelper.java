/*
 * Exposes the platform Icon.createWithAdaptiveBitmap as a static call and returns the Icon
 * unchanged.
 */
package compat.icon;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class IconAdaptiveBitmapHelper {

    public static Icon createWithAdaptiveBitmap(Bitmap bits) {
        return Icon.createWithAdaptiveBitmap(bits);
    }
}
