/*
 * Shows an about screen built from the items an AboutPlugin supplies, plus a header with the app
 * version, the library version and an optional server label. onCreate loads the item list first,
 * putting in a single default item when the plugin returns none. onCreateView then inflates one
 * row per item and calls populateHeader. Each row hides its header, text and footer views when the
 * matching value is null, and shows a link button only when the item has a URI. Tapping the server
 * label opens a nested dialog that lists the server URL, the company name and the registered
 * library names.
 */
package se.evrivik.lib.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.log.Logger;
import se.evrivik.lib.mfr.plugin.AboutPlugin;

public class AboutFragment extends BasePluginFragment<AboutPlugin> {

    /**
     * Set in onCreate; never null after it returns normally, since a null plugin list is swapped for a
     * single default item.
     */
    private List<AboutPlugin.AboutItem> aboutItems;


    /**
     * Dialog whose message fills the serverInfoFormat string with the server base URL, the company
     * name and a newline-separated list of library names; it has only a close button and can be
     * cancelled.
     */
    public static class InfoDialogFragment extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MfrApplication app = (MfrApplication) getActivity().getApplication();
            StringBuilder sb = new StringBuilder();

            String[] libs = app.getLibraryNames();
            if (libs == null) {
                // A null name array makes a single dash the whole library list.
                sb.append('-');
            }
            else {
                // Entries are "qualified.Name:value"; only the simple name is shown
                for (String li : libs) {
                    // Only the first colon splits an entry, so "a.b.Json:2.1" becomes the line
                    // "Json 2.1" once the dot step below has run, while an entry without a colon
                    // is shown unchanged.
                    int i = li.indexOf(':');
                    if (i == -1)
                        sb.append(li).append('\n');
                    else {
                        String n = li.substring(0, i);
                        int dot = n.lastIndexOf('.');
                        // A name with no dot is used whole.
                        if (dot != -1)
                            n = n.substring(dot + 1);
                        String v = li.substring(i + 1);
                        sb.append(n).append(' ').append(v).append('\n');
                    }
                }
            }

            // The negative button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(StringIds.serverInfoFormat, app.getServerBaseUrl(),
                            app.getCompanyName(), sb.toString()))
                    .setNegativeButton(StringIds.close, null)
                    .setCancelable(true)
                    .create();
        }
    }


    /**
     * Formats the app name with the versionName from the package manager; if the package lookup
     * fails, the placeholder x.x is shown instead.
     */
    private String getAppVersionText() {

        String appName = getString(StringIds.appName);
        String appVersion = "x.x";

        try {
            appVersion = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the placeholder version
        }

        return getString(StringIds.appVersionFormat, appName, appVersion);
    }


    /**
     * Returns null when the base URL equals the default server string, which leaves the header
     * label empty and unclickable; any other URL gives the fixed serverLabel text. The base URL
     * must be non-null, because equals is called on it.
     */
    private String getServerLabel() {

        MfrApplication app = (MfrApplication) getActivity().getApplication();
        String serverUrl = app.getServerBaseUrl();

        if (serverUrl.equals(getString(StringIds.defaultServer)))
            return null;

        return getString(StringIds.serverLabel);
    }


    /**
     * The version is a fixed literal and is not queried at run time.
     */
    private String getLibraryVersionText() {

        String libraryName = getString(StringIds.libraryName);
        String libraryVersion = "5.7.4";

        return getString(StringIds.libraryVersionFormat, libraryName, libraryVersion);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching to container; the returned view is added by the fragment
        // framework.
        final View views = inflater.inflate(LayoutIds.aboutFragment, container, false);
        final ViewGroup cv = (LinearLayout) views.findViewById(ViewIds.itemContainer);

        // Relies on onCreate having run; a null list here would throw.
        for (AboutPlugin.AboutItem aboutItem : aboutItems) {
            final View ciView = inflater.inflate(LayoutIds.aboutItem, cv, false);

            final String hdText = aboutItem.getHeader();
            final TextView hdTextView = (TextView) ciView.findViewById(ViewIds.itemTitle);
            hdTextView.setText(hdText);
            hdTextView.setVisibility(hdText != null ? View.VISIBLE : View.GONE);

            final String gdData = aboutItem.getData();
            final TextView gdDataView = (TextView) ciView.findViewById(ViewIds.itemText);
            gdDataView.setText(gdData);
            gdDataView.setVisibility((gdData != null) ? View.VISIBLE : View.GONE);

            final String uri = aboutItem.getUri();
            final View buttonSeparator = ciView.findViewById(ViewIds.itemSeparator);
            // The separator sits between text and button, so it appears only when the item has
            // both a data string and a URI.
            buttonSeparator.setVisibility((gdData != null) && (uri != null) ? View.VISIBLE : View.GONE);

            if (uri != null) {
                String buttonLabel = aboutItem.getUriTitle();
                // An empty or null title makes the raw URI the button label.
                if (TextUtils.isEmpty(buttonLabel))
                    buttonLabel = uri;

                final Button linkButton = ciView.findViewById(ViewIds.itemButton);
                linkButton.setText(buttonLabel);
                linkButton.setVisibility(View.VISIBLE);
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The string is parsed as an intent URI with flags 0; a malformed URI,
                            // or one that no activity can handle, is only logged at debug level
                            // and the tap does nothing else.
                            Intent intent = Intent.parseUri(uri, 0);
                            startActivity(intent);
                        }
                        catch (URISyntaxException e) {
                            Logger.debug("Could not parse intent link URI '" + uri + "'", e);
                        }
                        catch (ActivityNotFoundException e) {
                            Logger.debug("Could not find activity for intent link URI '" + uri + "'", e);
                        }
                    }
                });
            }

            final String fdText = aboutItem.getFooter();
            final TextView fdTextView = (TextView) ciView.findViewById(ViewIds.itemFooter);
            fdTextView.setText(fdText);
            fdTextView.setVisibility(fdText != null ? View.VISIBLE : View.GONE);

            cv.addView(ciView);
        }

        populateHeader(views);
        return views;
    }


    /**
     * Each header view is filled only if the layout contains it, so a layout may leave out any of
     * the three.
     */
    protected void populateHeader(View rv) {

        final TextView appVersion = rv.findViewById(ViewIds.appVersion);
        if (appVersion != null)
            appVersion.setText(getAppVersionText());

        final TextView libVersion = rv.findViewById(ViewIds.libraryVersion);
        if (libVersion != null)
            libVersion.setText(getLibraryVersionText());

        final TextView serverTextView = rv.findViewById(ViewIds.serverLabel);
        if (serverTextView != null) {
            String server = getServerLabel();
            // A null label clears the text and no click listener is attached.
            serverTextView.setText(server);
            if (server != null)
                serverTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new InfoDialogFragment()
                                .show(getActivity().getSupportFragmentManager(), "ServerConfigDialog");
                    }
                });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AboutPlugin aboutPlugin = getPlugin();

        // The list is made empty before exitFragment, so if onCreateView still runs it loops over
        // nothing instead of hitting null.
        if (aboutPlugin == null) {
            aboutItems = Collections.emptyList();
            exitFragment();
            return;
        }

        aboutItems = aboutPlugin.getItems();
        if (aboutItems == null) {
            // The default item passes the aboutText string as the third constructor argument and
            // null for the other four.
            aboutItems = Arrays.asList(new AboutPlugin.AboutItem(null,
                    null, getString(StringIds.aboutText), null, null));
        }
    }
}
