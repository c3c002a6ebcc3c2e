/*
 * Shows a web app plugin in a WebView. It loads either inline HTML as a data URL or a start URL
 * taken from the arguments or the plugin. onCreate picks the start URL, zoom mode and link target,
 * and onCreateView mounts the WebView with a client that routes http links by that target and
 * turns tel: links into dial or call intents. Phone intents go through a permission fragment, and
 * a direct call falls back to the dialer when CALL_PHONE isn't granted.
 */
package se.evrivik.lib.menu;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;
import java.util.Objects;

import app.plugin.PluginInfo;
import app.support.RequestCodeRegistry;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;

public class WebAppFragment extends WebViewFragment<WebAppPlugin> {

    /**
     * Request code taken from a fixed key, used to recognise this fragment's phone permission
     * result in the shared callback.
     */
    private static final int permissionCallPhone =
        RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.WebAppFragment.PermissionCallPhone");

    /**
     * Start URL set in onCreate: either the given URL or a data: URL that wraps inline HTML.
     */
    private String url;
    /**
     * Link target from the plugin: empty loads links in place, EXTERN opens them outside, and TOP
     * or a plugin id launches a plugin.
     */
    private String target;
    private ZoomMode config;

    //██████████████████████████████████████████████████████████████████████████████████████████████████
    // Internal
    //██████████████████████████████████████████████████████████████████████████████████████████████████

    private void initWebView(ViewGroup mountPoint, Bundle state)
    {
        // The view client, the chrome client and a download listener that shares pageState are all
        // handed to the base setup.
        super.setupWebView(  mountPoint, state,
            new ViewClient(this)
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Only URLs starting with http are routed by target; any other scheme except
                    // tel: goes to the base client at the end.
                    if (url.startsWith("http"))
                    {
                        if (TextUtils.isEmpty(getTarget()))
                        { return super.shouldOverrideUrlLoading(view, url); }
                        else if ("EXTERN".equalsIgnoreCase(getTarget()))
                        {
                            // If the external open fails, control falls through to the base client
                            // call at the end.
                            if (openIntentUrl(url))
                            { return true; }
                        }
                        else
                        {
                            var app = (MfrApplication) WebAppFragment.this.requireActivity().getApplication();

                            // TOP means there is no named target plugin; any other value is looked
                            // up as a plugin id and gives null when unknown.
                            PluginInfo app2app =
                                "TOP".equalsIgnoreCase(getTarget()) ? null :
                                    app.getResourceLoader().findPluginById(getTarget());

                            // Open the target plugin, or this plugin again when shown as a widget,
                            // with the selected url.
                            if (isWidget() || app2app != null)
                            {
                                // A widget with TOP or an unknown id reopens its own plugin.
                                if (app2app == null)
                                { app2app = getPlugin(); }

                                var _args = new Bundle();
                                _args.putString("se.evrivik.lib.mfr.WebAppInitialUrl", url);
                                app.getSessionStore().launch(app2app, _args);

                                // When the fragment is neither a widget nor has a target plugin,
                                // control falls through to the base client.
                                return true;
                            }
                        }
                    }
                    else if (url.startsWith("tel:"))
                    {
                        //------------------------------------------------------------------
                        // Check for the CALL and DIAL intent URL's
                        //------------------------------------------------------------------
                        var phoneNumber = Uri.parse(url);
                        // Everything after '?' selects the mode, for example tel:123?DIAL; the
                        // whole query is compared, so a query holding anything else matches no
                        // mode.
                        var options = phoneNumber.getEncodedQuery();
                        var permissions = new String[0];
                        var _intent = (Intent)null;

                        if (options != null)
                        {
                            // Rebuilt without the mode query, so only the number is passed on.
                            phoneNumber = Uri.parse(url.substring(0, url.indexOf('?')));

                            if (options.equalsIgnoreCase("DIAL"))
                            {
                                // Use the built in dialer
                                _intent = new Intent(Intent.ACTION_DIAL, phoneNumber);
                            }
                            else if (options.equalsIgnoreCase("DIRECT"))
                            {
                                // Place the call directly
                                _intent = new Intent(Intent.ACTION_CALL, phoneNumber);
                                // Only the direct call needs a runtime permission.
                                permissions = new String[]{ Manifest.permission.CALL_PHONE };
                            }
                            else if (options.equalsIgnoreCase("CONFIRM"))
                            {
                                // Let the user confirm the call.
                                _intent = new Intent(Intent.ACTION_DIAL, phoneNumber);
                            }
                        }

                        // With no query or an unknown mode, the stripped number is opened with
                        // ACTION_VIEW.
                        if (_intent == null)
                        { _intent = new Intent(Intent.ACTION_VIEW, phoneNumber); }

                        Intent fi = _intent;

                        // Every tel intent goes through the permission queue, even with no
                        // permissions, so launching always happens in the callback.
                        launchPhoneIntent(permissions, fi);

                        // The URL is consumed so the WebView never tries to load the tel: URL
                        // itself.
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }
            },
            new ChromeClient(this),
            new WebViewFragment.PermissionDownloadListener(getNavigationConfig(), pageState));
    }

    //##################################################################################################
    private void launchPhoneIntent(String[] permissions, Intent intent)
    //##################################################################################################
    {
        // The permission store is attached through the navigation config's parent fragment
        // manager, and it also starts the resulting activity.
        var store = PermissionRetainFragment.attach(getNavigationConfig().getParentFragmentManager());

        store.requestPermissions(permissions, false, false, permissionCallPhone,
            new PermissionRetainFragment.NoOpPermissionCallback()
            {
                @Override
                public void onRequestPermissionsResult(Map<String, Boolean> results, int requestCode)
                {
                    if (requestCode == permissionCallPhone)
                    {
                        // A call is placed only for an ACTION_CALL intent whose CALL_PHONE result
                        // came back true.
                        boolean allowed = Objects.equals(intent.getAction(), Intent.ACTION_CALL);

                        if (allowed)
                        {
                            var b = results.get(Manifest.permission.CALL_PHONE);

                            allowed = (b != null) && b;
                        }

                        if (allowed)
                        { store.startActivity(intent); }
                        else
                        {
                            // Every other case, including VIEW and DIAL intents and a denied call,
                            // is started as ACTION_DIAL.
                            intent.setAction(Intent.ACTION_DIAL);
                            store.startActivity(intent);
                        }
                    }
                    else
                    { super.onRequestPermissionsResult(results, requestCode); }
                }
            });
    }

    //██████████████████████████████████████████████████████████████████████████████████████████████████
    // Overrides
    //██████████████████████████████████████████████████████████████████████████████████████████████████

    @Override
    //##################################################################################################
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    //##################################################################################################
    {
        var frameView = inflater.inflate
            (
                R.layout.s_frame,
                container,
                false
            );

        // The WebView is mounted into the webWindow container, with the saved state for restoring.
        initWebView((ViewGroup)frameView.findViewById(R.id.webWindow), savedInstanceState);

        return frameView;
    }

    @Override
    //##################################################################################################
    public void onCreate(Bundle savedInstanceState)
    //##################################################################################################
    {
        super.onCreate(savedInstanceState);

        WebAppPlugin plugin = getPlugin();

        // Without a plugin the fragment exits before reading its arguments, so url, config and
        // target stay null.
        if (plugin == null)
        { exitFragment(); return; }

        // Inline HTML is taken from the arguments first, then from the plugin.
        var html = getArguments().getString("se.evrivik.lib.mfr.WebAppInitialHtml");

        if (TextUtils.isEmpty(html))
        { html = plugin.getHtml(); }

        // Empty HTML means URL mode, with the argument URL preferred over the plugin's URL;
        // otherwise the HTML is percent-encoded into a data: URL.
        if (TextUtils.isEmpty(html))
        {
            html = getArguments().getString("se.evrivik.lib.mfr.WebAppInitialUrl");

            if (TextUtils.isEmpty(html))
            { html = String.valueOf(plugin.getUrl()); }

            url = String.valueOf(html);
        }
        else
        { url = "data:text/html;charset=utf-8," + Uri.encode(html, "UTF-8"); }

        // Zoom mode and target are read once here and only returned by the getters below.
        config = plugin.getZoomControls();
        target = plugin.getTarget();
    }


    //██████████████████████████████████████████████████████████████████████████████████████████████████
    // Overrides
    //██████████████████████████████████████████████████████████████████████████████████████████████████

    //##################################################################################################
    protected String getTarget()
    //##################################################################################################
    {
        // Read by the view client each time it decides how to route an http link.
        return target;
    }

    @Override
    //##################################################################################################
    protected String getStartUrl()
    //##################################################################################################
    {
        return url;
    }

    @Override
    //##################################################################################################
    protected ZoomMode getZoomMode()
    //##################################################################################################
    {
        return config;
    }
}
