/*
 * FileProvider subclass whose helper forms the authority as the package name plus a
 * string-resource suffix; this must equal the provider's declared authority, or getUriForFile
 * throws.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import androidx.core.content.FileProvider;

public class MfrFileProvider extends FileProvider
    {

        public static Uri getUriForFile(Context context, File file)
            {
                final String             authority = context.getApplicationContext().getPackageName() + context.getString(StringIds.fileProviderAuthoritySuffix);

                return getUriForFile(context, authority, file);

            }

    }
