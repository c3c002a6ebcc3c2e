package adal.auth;

import android.net.Uri;

import se.evrivik.lib.adal.AdalWebPlugin;
import se.evrivik.lib.menu.WebViewFragment;

/**
 * Shows the web page named by the AdalWeb plugin's "uri" parameter.
 */
public class AdalWebFragment extends WebViewFragment<AdalWebPlugin>
    {
    @Override
    protected String getStartUrl()
        {
        final AdalWebPlugin plugin = getPlugin();
        final Uri uri = plugin != null ? plugin.getUri() : null;
        return uri != null ? uri.toString() : null;
        }
    }
