package adal.auth;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.adal.AdalWebPlugin;
import se.evrivik.lib.menu.WebViewFragment;
import se.torvatec.app.extern.R;

/**
 * Shows the web page named by the AdalWeb plugin's "uri" parameter.
 */
public class AdalWebFragment extends WebViewFragment<AdalWebPlugin>
    {
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
        // the web view frame the web apps use
        final View frameView = inflater.inflate( R.layout.s_frame, container, false );
        setupWebView( (ViewGroup) frameView.findViewById( R.id.webWindow ), savedInstanceState,
                new ViewClient( this ), new ChromeClient( this ), null );
        return frameView;
        }

    @Override
    protected String getStartUrl()
        {
        final AdalWebPlugin plugin = getPlugin();
        final Uri uri = plugin != null ? plugin.getUri() : null;
        return uri != null ? uri.toString() : null;
        }
    }
