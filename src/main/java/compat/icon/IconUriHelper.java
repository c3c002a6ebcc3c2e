/*
 * Returns the Uri the platform Icon reports, passed through as is.
 */
package compat.icon;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class IconUriHelper {

    public static Uri getUri(Icon icon) {
        return icon.getUri();
    }
}
