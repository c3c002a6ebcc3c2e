package se.evrivik.lib.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.CookieStore2;
import app.log.Logger;
import androidx.core.app.NotificationManagerCompat;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.TaskHelperFragment.TaskClientId;
import app.support.ConnectivityMonitor;
import app.support.ConnectivityMonitor.ConnectivityListener;
import app.support.RequestCodeRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plugin fragment that displays a page in a web view.
 */

public class WebViewFragment<T extends PluginInfo> extends BasePluginFragment<T>
{
    /**
     * Identifies the web view screen zoom controls to use.
     */
    public enum ZoomMode
    {
        DEFAULT,
        INVISIBLE,
        VISIBLE
    }
    
    /** Request code used when downloading files. */
    private static final int downloadFileRequest = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.WebViewFragment.DownloadFile");
    
    /** Request code used when confirming a downloaded file. */
    private static final int downloadConfirmRequest = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.WebViewFragment.DownloadFileConfirm");
    
    /** Request code used when the user selects a file to upload. */
    private static final int inputFileRequest = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.WebViewFragment.InputFile");
    
    /** The loading indicator view. */
    private View loadingView;

    /** The container used to manage/display custom views. */
    private ViewGroup customViewContainer;
    
    /**Identifies a view to display an optional message into. */
    private TextView messageView;

    /** The web view to display. */
    protected WebView webView;
    
    /** The client id for the current page. */
    protected TaskClientId pageState;

    /**Custom view callback to release when the fragment is destroyed. */
    private final ArrayList<WebChromeClient.CustomViewCallback> customViewCallbacks = new ArrayList<>();

    /** The file path callback used on Android 5.0 and later. */
    private final AtomicReference<ValueCallback<Uri[]>> filePathCallback = new AtomicReference<>(null);
    
    /** The file path callback used before Android 5.0. */
    private final AtomicReference<ValueCallback<Uri>> legacyFilePathCallback = new AtomicReference<>(null);
    
    /** Identifies the file chooser activity was opened, and should restore any view callbacks when resumed. */
    private boolean fileChooserOpened = false;
    
    /** When true the fragment is waiting for the file chooser to receive a file callback. */
    private boolean fileChooserPending = false;
    
    /** Set when this fragment starts a navigation, so that the next hide() call is skipped. */
    private boolean urlLoading;
    
    /** The connectivity listener that reloads the page when the connection returns. */
    private ConnectivityListener connectivityListener;

    /**
     * Loads the start URL into the web view.
     */
    protected void loadStartUrl()
    {
        if (webView != null)
        {
            // Marks the navigation as started by this fragment, so hide() from onPageFinished is
            // skipped once.
            urlLoading = true;
            webView.loadUrl(getStartUrl());
        }
    }
    
    /**
     * Removes any diacritics and disallowed characters from a string, used to convert the app name and sdk name during string formatting into
     * a valid user agent token value.
     *
     */
    private String sanitizeToken(String token)
    {
        // NFKD splits accented letters into a base letter plus combining marks, so dropping chars
        // above 0x7F keeps the base letter; for example, "é" becomes "e".
        String s = Normalizer.normalize(token, Normalizer.Form.NFKD);
        StringBuilder b = new StringBuilder(s);
        
        // Iterating backwards keeps the remaining indices valid after each deleteCharAt.
        for (int i = b.length() - 1; i >= 0; i--)
        {
            if (b.charAt(i) > 0x7f)
            {
                // remove any char outside US-ASCII.
                b.deleteCharAt(i);
            }
        }
        
        // remove any space characters.
        
        return b.toString().replaceAll("\\s+", "");
    }
    
    /**
     * Shows the download confirmation dialog for the download described by the given intent.
     */
    private void showDownloadConfirm(Intent data)
    {
        if (data != null)
        {
            DownloadDialogFragment dialog = new DownloadDialogFragment();
            dialog.setTargetFragment(this, downloadConfirmRequest);
            dialog.setArguments(data.getBundleExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments"));
            dialog.show(getParentFragmentManager(), "DownloadDialog");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == downloadFileRequest)
        {
            // A missing result or missing data skips the viewer attempts and goes straight to
            // showDownloadConfirm, which does nothing when data is null.
            if ((resultCode == Activity.RESULT_OK) && (data != null))
            {
                try
                {
                    data.setAction(Intent.ACTION_VIEW);
                    startActivity(data);
                    return;
                }
                catch (ActivityNotFoundException e)
                {
                    // file type cannot be viewed, try the open document action.
                    
                    data.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    
                    try
                    {
                        startActivity(data);
                        return;
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // Reached only when both ACTION_VIEW and ACTION_OPEN_DOCUMENT find no
                        // activity. Control then falls through to offer the download again.
                        Logger.warn("No activity found for intent: " + data, e);
                    }
                }
                catch (Exception e)
                {
                    Logger.error("Error launching viewer for downloaded file", e);
                }
            }
            
            // no viewer was started, offer the download again.
            
            showDownloadConfirm(data);
        }
        else if (requestCode == downloadConfirmRequest)
        {
            if ((resultCode == Activity.RESULT_OK) && (data != null))
            {
                // The bundle comes from DownloadDialogFragment's arguments, which enqueueDownload
                // filled with these same keys. A missing bundle would throw here.
                Bundle b = data.getBundleExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments");
                String url = b.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUrl");
                String cookie = b.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgCookieHeader");
                String userAgent = b.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUserAgentHeader");
                String filename = b.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename");
                String mimeType = b.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgMimeType");
                
                // Passing the content-disposition argument as the stored filename works because
                // guessFileName accepts it as a disposition value.
                PermissionDownloadListener.startDownload(getNavigationConfig(), pageState, url, cookie, userAgent, filename, mimeType);
            }
        }
        else if (requestCode == inputFileRequest)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // gets the value and sets the current callback to null, only a new callback will be able to override.
                
                ValueCallback<Uri[]> cb = filePathCallback.getAndSet(null);
                
                if (cb != null)
                {
                    Uri[] results = null;
    
                    if ((resultCode == Activity.RESULT_OK) && (data != null))
                    {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        
                        // Multiple selection arrives as ClipData and takes precedence; a single
                        // selection arrives only as the intent data. Cancellation or empty data
                        // sends null to the callback.
                        if (clipData != null)
                        {
                            results = new Uri[clipData.getItemCount()];
                            
                            for (int i = 0; i < clipData.getItemCount(); i++)
                            {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                        }
                        else if (dataString != null)
                        {
                            results = new Uri[] {data.getData()};
                        }
                    }
    
                    cb.onReceiveValue(results);
                }
                else
                {
                    // no pending callback, inform the user.

                    int str;
                    
                    // With no callback but a pending chooser, the fragment was recreated while the
                    // chooser was open and the web view callback was lost, so the user is told the
                    // file was not passed to the page.
                    if (fileChooserPending)
                    {
                        str = StringIds.fileChooserRestoredMessage;
                    }
                    else
                    {
                        str = StringIds.fileChooserNoCallbackMessage;
                    }
                    
                    Toast.makeText(requireContext(), str, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                ValueCallback<Uri> cb = legacyFilePathCallback.getAndSet(null);
            
                if (cb != null)
                {
                    Uri path = null;
                
                    if ((resultCode == Activity.RESULT_OK) && (data != null))
                    {
                        path = data.getData();
                    }
                
                    cb.onReceiveValue(path);
                }
                else
                {
                    // no pending callback, inform the user.

                    int str;
                
                    if (fileChooserPending)
                    {
                        str = StringIds.fileChooserRestoredMessage;
                    }
                    else
                    {
                        str = StringIds.fileChooserNoCallbackMessage;
                    }
                
                    Toast.makeText(requireContext(), str, Toast.LENGTH_LONG).show();
                }
            }
        
            // Both flags are reset after any file chooser result, whether or not a callback was
            // waiting.
            fileChooserOpened = false;
            fileChooserPending = false;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        pageState = getNavigationConfig().createClientId(savedInstanceState);

        if (savedInstanceState != null)
        {
            fileChooserOpened = savedInstanceState.getBoolean("FileChooserOpened");
        }
        
        // fileChooserOpened survives recreation through the saved state. When it is still set, a
        // chooser result may arrive with no callback, so it is marked pending for the message in
        // onActivityResult.
        if (fileChooserOpened)
        {
            fileChooserPending = true;
        }
        
        connectivityListener = new ConnectivityListener()
        {
            @Override
            public void onConnectivityChanged(boolean connected)
            {
                if (connected)
                {
                    // reload web client on connection up.
                    
                    setMessage(null);
                    // Runs only between onResume and onPause, because the listener is added and
                    // removed there, and it assumes webView has already been set by setupWebView.
                    webView.reload();
                }
            }
        };
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getNavigationConfig().detachFragment(this, pageState);
        ConnectivityMonitor.getInstance().removeListener(connectivityListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getNavigationConfig().attachFragment(this, pageState);
        ConnectivityMonitor.getInstance().addListener(connectivityListener, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (webView != null)
        {
            webView.saveState(outState);
        }
    
        outState.putBoolean("FileChooserOpened", fileChooserOpened);
        getNavigationConfig().writeClientId(outState, pageState);
    }

    /** {@inheritDoc} */
    @Override
    protected void exitFragment()
    {
        super.exitFragment();
        releaseState();
    }

    @Override
    public boolean isImmersive()
    {
        // The custom view added most recently is closed first. Back closes custom views before it
        // navigates history.
        if (!customViewCallbacks.isEmpty())
        {
            removeCustomView(customViewCallbacks.remove(customViewCallbacks.size() - 1));
            return true;
        }
        else if (webView != null && webView.canGoBack())
        {
            // urlLoading makes the next hide() call a no-op, so the content shown by show() stays
            // visible while the back navigation loads.
            urlLoading = true;
            webView.goBack();
            show();
            setMessage(null);
            return true;
        }
        
        // Returning false lets the host handle back, so the task result tied to pageState is
        // removed first.
        releaseState();
        return false;
    }

    @Override
    public void hide()
    {
        // skip hiding once after a navigation started by this fragment.
        
        if (!urlLoading)
        {
            super.hide();
        }
        
        urlLoading = false;
    }

    /**
     * Called to remove and release state associated with the current URL when the back key is pressed or the fragment is closed.
     */
    private void releaseState()
    {
        getNavigationConfig().removeTaskResult(pageState);
    }

    /**
     * Notifies the fragment that a file chooser dialog is being opened.
     */
    public void setFileChooserOpened(boolean opened)
    {
        this.fileChooserOpened = opened;
    }

    /**
     * Stores the file chooser callback.
     */

    public void setFileCallback(ValueCallback<Uri[]> callback)
    {
        filePathCallback.set(callback);
    }

    /**
     * Stores the new file chooser callback and returns the previous one, if any.
     */

    public ValueCallback<Uri[]> swapFileCallback(ValueCallback<Uri[]> callback)
    {
        return filePathCallback.getAndSet(callback);
    }
    
    /**
     * Returns the url of the web page configured for this fragment.
     */
    protected String getStartUrl()
    {
        // subclasses supply the URL.
        
        throw null;
    }
    
    /**
     * Displays the given message instead of the web view, or the web view again when the message is null.
     */
    protected void setMessage(CharSequence text)
    {
        if (messageView != null)
        {
            messageView.setText(text);
            messageView.setVisibility((text != null) ? View.VISIBLE : View.GONE);
        }
        
        if (webView != null)
        {
            webView.setVisibility((text != null) ? View.INVISIBLE : View.VISIBLE);
        }
    }
    
    /**
     * Appends the app name and sdk versions to the given userAgent string.
     */
    protected String appendUserAgent(String userAgent)
    {
        // The result is "<original> <app>/<version> <sdk>/<version>", with single spaces between
        // tokens.
        return userAgent + ' ' + getAppVersionToken() + ' ' + getSdkToken();
    }
    
    /**
     * Returns the zoom control visibility mode to configure on the web view.
     */
    protected ZoomMode getZoomMode()
    {
        // override to change the mode.
        
        return ZoomMode.DEFAULT;
    }
    
    /** Returns true when the view has been created. */
    protected boolean isViewAttached()
    {
        return (customViewContainer != null);
    }

    /**
     * Sets up the web view inside the given container with the given clients.
     */
    protected void setupWebView(ViewGroup container, Bundle savedInstanceState, ViewClient viewClient, ChromeClient chromeClient, PermissionDownloadListener downloadListener)
    {
        customViewContainer = container;
        loadingView = container.findViewById(ViewIds.loadingView);
        messageView = container.findViewById(ViewIds.messageView);
        webView = container.findViewById(ViewIds.webView);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // A scale of 1 percent with a wide viewport makes the page start fully zoomed out to fit
        // the screen width.
        webView.setInitialScale(1);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        
        // DEFAULT leaves the web view's own zoom control display setting as it is.
        if (getZoomMode() != ZoomMode.DEFAULT)
        {
            // hide or display the zoom controls.

            final boolean visible = (getZoomMode() == ZoomMode.VISIBLE);
            webView.getSettings().setDisplayZoomControls(visible);
        }

        String ua = appendUserAgent(webView.getSettings().getUserAgentString());
        
        webView.getSettings().setUserAgentString(ua);

        if (viewClient != null)
        {
            webView.setWebViewClient(viewClient);
        }
    
        if (chromeClient != null)
        {
            webView.setWebChromeClient(chromeClient);
        }
    
        if (downloadListener != null)
        {
            webView.setDownloadListener(downloadListener);
        }

        // A fresh start loads the start URL; a restore goes through the overridable
        // restoreWebState instead.
        if (savedInstanceState == null)
        {
            loadStartUrl();
        }
        else
        {
            // scope to allow sub classes to customise the state load method.
            
            restoreWebState(savedInstanceState);
        }

        // ensure that the webview gets focus when touched by the user.
        
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                    
                        // allow other touch events to continue as normal.
                    
                        break;
                }
            
                // Returning false leaves the event unconsumed, so the web view still scrolls and
                // clicks normally.
                return false;
            }
        });
    }
    
    /**
     * Restores the web view state.
     */
    protected void restoreWebState(Bundle savedInstanceState)
    {
        if (webView != null)
        {
            webView.restoreState(savedInstanceState);

            // When restoreState yields no URL, for example when no history was saved, the start
            // URL is loaded instead.
            if (webView.getUrl() == null)
            {
                loadStartUrl();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView()
    {
        // remove any custom view callbacks now so view is not created if that happens after the web view is destroyed.
        
        for (WebChromeClient.CustomViewCallback x : customViewCallbacks)
        {
            removeCustomView(x);
        }

        // Clearing the container makes isViewAttached false, so later add, remove and loading
        // calls do nothing.
        customViewCallbacks.clear();
        customViewContainer = null;
        super.onDestroyView();
    }

    /**
     * Adds the custom view to the container when the view is created for the fragment.
     */
    private void addCustomView(View customView, WebChromeClient.CustomViewCallback viewCallback)
    {
        // Without a container the callback is not recorded, so back handling and onDestroyView
        // never see it.
        if (!isViewAttached())
        {
            // view is not created yet.
            
            return;
        }
    
        customViewCallbacks.add(viewCallback);
        // The callback is the tag, so removeCustomView can find this exact view again with
        // findViewWithTag.
        customView.setTag(viewCallback);
        customViewContainer.addView(customView);
    }

    /**
     * Sets the loading view visibility for the fragment.
     */
    private void setLoadingVisible(boolean visible)
    {
        if (!isViewAttached())
        {
            return;
        }

        loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Removes the custom view that was added with the given callback.
     */
    private void removeCustomView(WebChromeClient.CustomViewCallback viewCallback)
    {
        if (!isViewAttached())
        {
            return;
        }
    
        final View v = customViewContainer.findViewWithTag(viewCallback);
    
        // onCustomViewHidden is called only when the view is still in the container, so a callback
        // is not notified twice.
        if (v != null)
        {
            customViewContainer.removeView(v);
            viewCallback.onCustomViewHidden();
        }
    }

    /** Returns the app name and version to append to the user agent string, the version comes from the installed package. */
    private String getAppVersionToken()
    {
        String ver;
        
        try
        {
            final PackageInfo p = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            ver = p.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // When the package lookup fails, "x.x" is used so the user agent token still has the
            // form "name/version".
            ver = "x.x";
        }

        // the app token is formatted as "appname/1.2"

        final String name = sanitizeToken(getString(StringIds.appName));
        final StringBuilder t = new StringBuilder(name);
        t.append('/');
        t.append(ver);

        return t.toString();
    }
    
    /**
     * Returns the SDK name and version to append to the user agent string.
     */
    private String getSdkToken()
    {
        // the SDK token is formatted as "name/sdk_version".
        
        final String name = sanitizeToken(getString(StringIds.sdkName));
        final StringBuilder t = new StringBuilder(name);
        t.append('/');
        // The SDK version is fixed here and does not come from the installed package.
        t.append("5.7.4");
        
        return t.toString();
    }
    
    /**
     * Shows the loading state and load errors of the fragment, and opens links that are not web pages as intents.
     */
    public static class ViewClient extends WebViewClient
    {
        /** The owner fragment. */
        private final WebViewFragment<?> owner;

        /** Creates a new instance of the ViewClient class. */
        public ViewClient(WebViewFragment<?> owner)
        {
            super();
            this.owner = owner;
        }
        
        /** Hides the soft input keyboard from the window containing the given view. */
        private void hideKeyboard(View v)
        {
            final InputMethodManager i = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            final View focus = v.findFocus();
    
            if (focus != null)
            {
                i.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            else
            {
                i.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        
        /**
         * Parses url as an intent action and starts the view of that intent on the device, returns true when url was opened as intent.
         */
        protected boolean openIntentUrl(String url)
        {
            try
            {
                Intent i = Intent.parseUri(url, 0);
                
                // links from web content only reach browsable activities and grant no URI access.
                
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector stops a link from naming an exact activity,
                // so the intent is resolved only among browsable activities.
                i.setComponent(null);
                i.setSelector(null);
                // Grant flags parsed from the link are masked off, so the started activity
                // receives no read, write, persistable or prefix URI permission from this app.
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                
                // Activities are started only when the owner passes isAdded(); otherwise the method
                // falls through and returns false.
                if (owner.isAdded())
                {
                    try
                    {
                        owner.startActivity(i);
                        return true;
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Logger.debug("Could not find activity for intent: " + i, ex);
                    }
                }
            }
            catch (URISyntaxException e)
            {
                Logger.debug("Could not parse intent link URI '" + url + "'", e);
            }
    
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            owner.setLoadingVisible(false);
            CookieStore2.flush(url);
            owner.hide();
        }

        /** {@inheritDoc} */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Logger.error("Error loading url: " + failingUrl + ", desc: " + description);
            if (owner.isAdded())
            {
                owner.setMessage(owner.getString(StringIds.pageLoadError, description));
                owner.setLoadingVisible(false);
            }
        }

        /**
         * Displays a HTTP authentication dialog.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm)
        {
            // if saved credentials exist, then proceed as normal.

            if (handler.useHttpAuthUsernamePassword())
            {
                // Stored credentials are used only when the handler allows it and both a username
                // and password are present. Otherwise the dialog is shown.
                String[] up = view.getHttpAuthUsernamePassword(host, realm);
                
                if (up != null && up.length >= 2)
                {
                    // saved credentials exist, use these credentials.
                    
                    handler.proceed(up[0], up[1]);
                    return;
                }
            }

            // displays the http auth dialog and displays any existing username/passwords.
            
            final WebView w = view;
            final Context context = w.getContext();
            final LayoutInflater factory = LayoutInflater.from(context);
            final View layout = factory.inflate(LayoutIds.httpAuthDialog, null);
            final EditText username = layout.findViewById(ViewIds.usernameInput);
            final EditText password = layout.findViewById(ViewIds.passwordInput);
            
            // display the host and realm above the two fields.
            
            final TextView instructions = layout.findViewById(ViewIds.authInstructions);
            instructions.setText(context.getString(StringIds.httpAuthMessage, host, realm));

            // pre-fill any saved credentials so the user can correct them.
            
            String[] up = w.getHttpAuthUsernamePassword(host, realm);

            if (up != null && up.length >= 2)
            {
                username.setText(up[0]);
                password.setText(up[1]);
            }
            
            final Dialog d = new AlertDialog.Builder(context).setTitle(context.getString(StringIds.httpAuthTitle, host, realm)).setView(layout)
                    .setPositiveButton(StringIds.httpAuthProceed, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // proceed with the username and password.
                            final String u = username.getText().toString();
                            final String p = password.getText().toString();
                        
                            // hide the soft input keyboard when the dialog is dismissed.
                        
                            final AlertDialog alertDialog = (AlertDialog) dialog;
                            final View v = alertDialog.getWindow().getDecorView();
                            hideKeyboard(v);
                        
                            handler.proceed(u, p);
                        }
                    })
                    .setNegativeButton(StringIds.negativeButton, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // hide the soft input keyboard when the dialog is dismissed.
                        
                            final AlertDialog alertDialog = (AlertDialog) dialog;
                            final View v = alertDialog.getWindow().getDecorView();
                            hideKeyboard(v);

                            handler.cancel();
                        }
                    }).setOnCancelListener(new OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // hide the soft input keyboard when the dialog is dismissed.
                        
                            final AlertDialog alertDialog = (AlertDialog) dialog;
                            final View v = alertDialog.getWindow().getDecorView();
                            hideKeyboard(v);

                            handler.cancel();
                        }
                    }).setCancelable(true).create();
    
            // show the soft input keyboard together with the dialog.
            
            d.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            
            // dialog shows immediately.
            
            d.show();
        }

        /** {@inheritDoc} */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // logs the error and shows it in place of the page.
            
            Logger.error("Error loading url: " + view.getUrl() + ", error: " + error);
            // The SSL error is only reported; the handler is never told to proceed, so the page
            // does not load.
            if (owner.isAdded())
            {
                owner.setMessage(owner.getString(StringIds.pageLoadError, error));
                owner.setLoadingVisible(false);
            }
        }

        /** Checks if the client should load intents and external URL's via intents or supress the default. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // data:, http: and https: are the only schemes the web view loads itself; every other
            // scheme is handed to openIntentUrl, which returns false when it cannot open the link.
            if (url.startsWith("data:") || url.startsWith("http:") || url.startsWith("https:"))
            {
                // let the web view load these schemes itself.
                
                return false;
            }
            
            if (url.startsWith("ext:"))
            {
                // external link.
                
                String uri = url.substring(4);
                
                // A null or malformed base URL or a failed resolve is logged here, and control
                // falls through so the full "ext:" URL is tried as an intent.
                try
                {
                    // resolve relative paths against the current page.
                    
                    URI base = new URI(view.getUrl());
                    URI result = base.resolve(uri);
                    
                    return openIntentUrl(result.toString());
                }
                catch (Exception ex)
                {
                    Logger.error("Error resolving external URI, base: " + view.getUrl() + ", uri: " + uri);
                }
            }
            
            // open any other scheme as an intent.
            
            return openIntentUrl(url);
        }

        /** {@inheritDoc} */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            owner.setLoadingVisible(true);
        }
    }

    /**
     * Shows geolocation and JavaScript dialogs, custom views and file choosers for the owner fragment.
     */
    public static class ChromeClient extends WebChromeClient
    {
        /** The owner of this chrome client. */
        private final WebViewFragment<?> owner;

        /** Set to an alert dialog when the geoloc dialog is showing. */
        private AlertDialog geolocationDialog;

        /** Creates a new ChromeClient instance. */
        public ChromeClient(WebViewFragment<?> owner)
        {
            this.owner = owner;
        }

        /** {@inheritDoc} */
        @Override
        public void onGeolocationPermissionsHidePrompt()
        {
            // The field is cleared before cancel() so the cancel listener's deny leaves no stale
            // dialog that would be shown again.
            if (geolocationDialog != null)
            {
                final AlertDialog d = geolocationDialog;

                geolocationDialog = null;
                d.cancel();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The dialog is reused only while it is still showing, so its buttons answer the origin
            // and callback captured when it was created.
            if (geolocationDialog != null && geolocationDialog.isShowing())
            {
                geolocationDialog.show();
            }
            else
            {
                geolocationDialog = new AlertDialog.Builder(owner.webView.getContext()).setTitle(StringIds.geolocationTitle).setMessage(owner.getString(StringIds.geolocationMessage, origin))
                        .setPositiveButton(StringIds.geolocationAllow, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                // The last argument asks WebView to retain the decision, so an
                                // allowed or denied origin is not asked again in this WebView.
                                callback.invoke(origin, true, true);
                            }
                        })
                        .setNegativeButton(StringIds.geolocationDeny, new OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                callback.invoke(origin, false, false);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .create();

                // show the dialog.

                geolocationDialog.show();
            }
        }

        /**
         * Shows a JavaScript alert dialog.
         */

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            new AlertDialog.Builder(view.getContext()).setTitle(StringIds.jsDialogTitle).setMessage(message).setPositiveButton(StringIds.positiveButton, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setCancelable(false).show();

            // Returning true tells WebView the dialog is handled here, so the page waits until
            // result is confirmed or cancelled.
            return true;
        }

        /**
         * Shows a JavaScript confirm dialog.
         */

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            new AlertDialog.Builder(view.getContext()).setTitle(StringIds.jsDialogTitle).setMessage(message).setPositiveButton(StringIds.positiveButton, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setNegativeButton(StringIds.negativeButton, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    result.cancel();
                }
            }).show();

            return true;
        }

        /**
         * Shows a JavaScript prompt dialog.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
        {
            final Context context = view.getContext();
            final LayoutInflater factory = LayoutInflater.from(context);
            final View layout = factory.inflate(LayoutIds.jsPromptDialog, null);
            final EditText input = layout.findViewById(ViewIds.promptInput);
            input.setText(defaultValue);

            final AlertDialog d = new AlertDialog.Builder(view.getContext()).setTitle(StringIds.jsDialogTitle).setMessage(message).setView(layout)
                    .setPositiveButton(StringIds.positiveButton, new OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final String s = input.getText().toString();

                            result.confirm(s);
                        }
                    })
                    .setNegativeButton(StringIds.negativeButton, new OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            result.cancel();
                        }
                    })
                    .create();

            // show the soft input keyboard together with the dialog.

            d.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            d.show();

            return true;
        }

        /**
         * Forwards to the two argument version, the requested orientation is ignored.
         */
        @Override
        @SuppressLint("Override")
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
        {
            onShowCustomView(view, callback);
        }

        /**
         * Opens the Android file chooser and allows multiple file selection.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
        {
            // close any previous file path callback, can happen when the user presses multiple file select buttons at once.

            final ValueCallback<Uri[]> cb = owner.swapFileCallback(filePathCallback);

            if (cb != null)
            {
                Logger.debug("File path callback is not null");
                cb.onReceiveValue(null);
            }

            // create the file chooser and allow multiple file selection.

            final Intent i = fileChooserParams.createIntent();

            // The literal key is Intent.EXTRA_ALLOW_MULTIPLE, and a multiple selection comes back
            // as ClipData in onActivityResult.
            i.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

            try
            {
                owner.startActivityForResult(i, inputFileRequest);
                // The flag is set only after the launch succeeds, so it is saved with the state
                // and a result can be matched after recreation.
                owner.setFileChooserOpened(true);
                return true;
            }
            catch (ActivityNotFoundException ex)
            {
                // file chooser not found, not really a lot we can do here outside this.

                owner.setFileCallback(null);

                Toast.makeText(owner.requireContext(), StringIds.fileChooserNotFound, Toast.LENGTH_LONG).show();
            }

            return false;
        }

        /**
         * Adds the custom view to the owner fragment.
         */

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            owner.addCustomView(view, callback);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // Returning false refuses new windows, so window.open and target=_blank create no new
            // WebView.
            return false;
        }
    }

    /**
     * Listener that downloads the file specified in the listener's data parameter to the Downloads directory on the device.
     */
    public static class PermissionDownloadListener implements DownloadListener
    {
        /** Request code for the storage permission request. */
        private static final int permissionRequestCode = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.WebViewFragment.DownloadListener.PermissionsDownloadFile");

        /** The fragment used to start downloads. */
        private final TaskHelperFragment fragment;

        /** The client id that will be set on the download receiver. */
        private final TaskClientId state;

        /** Creates a new instance of the PermissionDownloadListener class. */
        public PermissionDownloadListener(TaskHelperFragment fragment, TaskClientId state)
        {
            this.fragment = fragment;
            this.state = state;
        }

        /**
         * Creates the DownloadManager.Request for the file and hands it to a download receiver.
         */
        private static void enqueueDownload(TaskHelperFragment fragment, TaskClientId state, int requestCode, String url, String cookie, String userAgent, String filename, String mimeType)
        {
            Uri uri = Uri.parse(url);
            DownloadManager.Request r;
            
            // DownloadManager.Request throws IllegalArgumentException for URIs it cannot handle,
            // so such URLs fall back to an ACTION_VIEW intent and the method returns without
            // starting a download receiver.
            try
            {
                // fails when the url cannot be handled by the download manager.
                
                r = new DownloadManager.Request(uri);
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn("Error creating download manager request", e);
                
                // attempts to view the file as a URI, if the host operating system presents this correctly, then it may be downloaded and viewed that way instead.

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);

                Context context = fragment.getActivity();
                
                try
                {
                    fragment.requireActivity().startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    // no app found, in this case there must not be an app that provides the viewer for this URI, inform user.
                    
                    Toast.makeText(context, context.getString(StringIds.noDownloadViewer, filename), Toast.LENGTH_LONG).show();
                }

                return;
            }
            
            r.allowScanningByMediaScanner();
            r.addRequestHeader("Cookie", cookie); // cookie.
            r.addRequestHeader("User-Agent", userAgent); // user-agent.
            r.setMimeType(mimeType);
            r.setTitle(filename); // title.
            r.setDescription(url); // description.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename); // local downloads folder.

            // only show the download notification if notifications are enabled.
            
            final Context context = fragment.requireContext();
            final NotificationManagerCompat notificationPolicy = NotificationManagerCompat.from(context);
            
            if (notificationPolicy.areNotificationsEnabled())
            {
                // 1 is DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, which shows
                // the notification while downloading and after completion.
                r.setNotificationVisibility(1);
            }

            // store the details of the download request.
            
            final Bundle b = new Bundle();
            b.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename", filename);
            b.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUrl", url);
            b.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgCookieHeader", cookie);
            b.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUserAgentHeader", userAgent);
            b.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgMimeType", mimeType);
            
            final Intent callback = new Intent();
            callback.putExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments", b);
            
            DownloadReceiver receiver = new DownloadReceiver(fragment, state, requestCode, r, callback);
            receiver.start();
        }
        
        /**
         * Starts the download, requesting the storage permission first where it is required.
         */

        static void startDownload(TaskHelperFragment fragment, TaskClientId state, String url, String cookie, String userAgent, String contentDisposition, String mimeType)
        {
            // From API 33 on, WRITE_EXTERNAL_STORAGE is not needed to write to the public
            // Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // permission is no longer required to perform downloads on the downloads directory, create and start the download on this device.

                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                enqueueDownload(fragment, state, downloadFileRequest, url, cookie, userAgent, filename, mimeType);
            }
            else
            {
                // on device versions prior to API 33 the storage permission must be requested first.

                PermissionRetainFragment frag = PermissionRetainFragment.attach(fragment.getParentFragmentManager());
                frag.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true, permissionRequestCode, new PermissionRetainFragment.NoOpPermissionCallback()
                {
                    @Override
                    public void onRequestPermissionsResult(Map<String, Boolean> permissionResults, int requestCode)
                    {
                        if (requestCode == permissionRequestCode)
                        {
                            Boolean granted = permissionResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            
                            // A missing entry counts as denied.
                            boolean isGranted = ((granted != null) && granted);
                            
                            if (isGranted)
                            {
                                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                                enqueueDownload(fragment, state, downloadFileRequest, url, cookie, userAgent, filename, mimeType);
                            }
                            else
                            {
                                Toast.makeText(fragment.requireContext(), StringIds.storagePermissionDenied, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            super.onRequestPermissionsResult(permissionResults, requestCode);
                        }
                    }
                });
            }

        }

        /** {@inheritDoc} */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
        {
            // pass the cookies of the url along with the download.
            
            String cookies = CookieManager.getInstance().getCookie(url);
            startDownload(fragment, state, url, cookies, userAgent, contentDisposition, mimeType);
        }
    }
    
    /**
     * Dialog fragment that confirms a file download and reports the choice to its target fragment.
     */
    public static class DownloadDialogFragment extends androidx.fragment.app.DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String filename = getArguments().getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename");
            
            return new AlertDialog.Builder(requireActivity()).setTitle(StringIds.downloadDialogTitle).setMessage(getString(StringIds.downloadDialogMessage, filename)).setPositiveButton(StringIds.positiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent data = new Intent();
                    // The unchanged arguments are returned so that onActivityResult of the target
                    // can rebuild the request.
                    data.putExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments", getArguments());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
            }).setNegativeButton(StringIds.negativeButton, null).setCancelable(true).create();
        }
        
    }
}
