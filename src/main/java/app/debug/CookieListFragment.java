/*
 * Shows two cookie lists for debugging: the cookies the application's cookie manager returns for
 * the server base URL, and the cookies of every CookieStore2 source, each tagged with its source.
 * onCreate builds both adapters and one shared click listener, and onCreateView attaches them to
 * the two ListViews. Each onResume refills both adapters. Tapping a row in either list packs that
 * cookie's fields into a string array and opens CookieDialog, which writes them into a fixed set
 * of text views.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.data.Cookie;
import app.data.CookieStore2;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/**
 * The debug fragment for cookies.
 */
public class CookieListFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * Backs cookieListView with the cookies returned for the server base URL.
     */
    private CookieAdapter cookieAdapter;
    /**
     * Backs cookieListViewAll with the cookies from every CookieStore2 source.
     */
    private CookieAdapter allCookieAdapter;
    private ListView cookieListView;
    private ListView cookieListViewAll;
    /**
     * One listener serves both lists and tells them apart by the AdapterView it receives.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Clears and refills both adapters, so each list is rebuilt in full and cookies removed from a
     * store are gone after the next resume.
     */
    private void reloadCookies() {

        final List<Cookie> cookies =
                this.loadCookies((MfrApplication) this.getActivity().getApplication());

        this.cookieAdapter.clear();

        for (final Cookie cookie : cookies) {

            this.cookieAdapter.add(cookie);

        } // for

        this.cookieAdapter.notifyDataSetChanged();

        this.allCookieAdapter.clear();

        for (final Cookie cookie : this.collectCookies()) {

            this.allCookieAdapter.add(cookie);

        } // for

        this.allCookieAdapter.notifyDataSetChanged();

    } // _reloadCookies()

    private List<Cookie> loadCookies(final MfrApplication application) {

        // URI.create throws IllegalArgumentException if the base URL string is not a valid URI.
        final URI uri = URI.create(application.getServerBaseUrl());

        return application.getCookieManager().getCookies(uri);

    } // _loadCookies()

    private List<Cookie> collectCookies() {

        // Collect the cookies of every source, tagged with that source
        final List<Cookie> cookies = new ArrayList<>();

        for (final String source : CookieStore2.getSources()) {

            final List<Cookie> sourceCookies = CookieStore2.getCookies(source);

            for (final Cookie cookie : sourceCookies) {

                // setSource is called on the very cookie objects the store returned, before they
                // are added to the combined list.
                cookie.setSource(source);

            } // for

            cookies.addAll(sourceCookies);

        } // for

        return cookies;

    } // _collectCookies()

    private static void setTextById(final String text, final int resId, final View root) {

        ((TextView) root.findViewById(resId)).setText(text);

    } // _setTextById()

    /**
     * Fields go in as a positional string array; the order must match the ids array in
     * CookieDialog.onCreateDialog exactly.
     */
    private void showCookieDialog(final Cookie cookie) {

        final Bundle args = new Bundle();

        // Numbers and flags become display text here: a max age of 3600 gives "3600 s", version 1
        // gives "v1", and the two flags give "HTTP"/"ANY" and "HTTPS"/"ANY".
        args.putStringArray(
                CookieDialog.paramName,
                new String[]{
                        cookie.getName(),
                        cookie.getValue(),
                        cookie.getDomain(),
                        cookie.getPath(),
                        cookie.getMaxAge() + " s",
                        cookie.getComment(),
                        cookie.getCommentUrl(),
                        cookie.getPortlist(),
                        "v" + cookie.getVersion(),
                        cookie.isHttpOnly() ? "HTTP" : "ANY",
                        cookie.isSecure() ? "HTTPS" : "ANY"
                });

        final CookieDialog dialog = new CookieDialog();

        dialog.setArguments(args);

        // getSupportFragmentManager ties the dialog to the hosting FragmentActivity, under the tag
        // "CookieDialog".
        dialog.show(this.getActivity().getSupportFragmentManager(), "CookieDialog");

    } // _showCookieDialog()

    @Override
    public View onCreateView(
            final LayoutInflater            inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(LayoutIds.cookie_fragment, container, false);

        this.cookieListView = fragmentView.findViewById(ViewIds.cookie_list);
        // The ListView shows the empty view in place of the list while its adapter has no items.
        this.cookieListView.setEmptyView(fragmentView.findViewById(ViewIds.cookie_list_empty));
        this.cookieListView.setAdapter(this.cookieAdapter);
        this.cookieListView.setOnItemClickListener(this.itemClickListener);

        this.cookieListViewAll = fragmentView.findViewById(ViewIds.cookie_list_all);
        this.cookieListViewAll.setEmptyView(fragmentView.findViewById(ViewIds.cookie_list_all_empty));
        this.cookieListViewAll.setAdapter(this.allCookieAdapter);
        this.cookieListViewAll.setOnItemClickListener(this.itemClickListener);

        return fragmentView;
    } // onCreateView()

    @Override
    public void onResume() {

        super.onResume();

        // Reloading in onResume rather than onCreateView refreshes both lists each time the
        // fragment returns to the foreground.
        this.reloadCookies();

    } // onResume()

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Two adapter instances are needed because each ArrayAdapter keeps its own item list and
        // the two lists show different cookies.
        this.cookieAdapter = this.createAdapter();
        this.allCookieAdapter = this.createAdapter();

        this.itemClickListener = this.createItemClickListener();

    } // onCreate()

    private CookieAdapter createAdapter() {

        return new CookieAdapter(this.getActivity(), LayoutIds.cookie_list_item);

    } // createAdapter()

    private OnItemClickListener createItemClickListener() {

        return new OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {

                // An identity comparison with the stored ListView picks the adapter; any other
                // parent uses allCookieAdapter, and in this class that can only be
                // cookieListViewAll.
                if (parent == CookieListFragment.this.cookieListView) {

                    CookieListFragment.this.showCookieDialog(
                            CookieListFragment.this.cookieAdapter.getItem(position));

                } else {

                    CookieListFragment.this.showCookieDialog(
                            CookieListFragment.this.allCookieAdapter.getItem(position));

                } // if

            } // onItemClick()
        }; // OnItemClickListener()

    } // _createItemClickListener()

    /**
     * It is public static with a no-argument constructor so the fragment manager can re-create it;
     * all its data comes from the arguments bundle, which survives that re-creation.
     */
    public static class CookieDialog extends DialogFragment {

        /**
         * This Bundle key is shared by showCookieDialog and onCreateDialog, and the outer class
         * can read it despite private access because the class is nested.
         */
        private static final String paramName = "se.evrivik.lib.mfr.debug.CookieDialogFragment.CookieValues";

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            final String[] values = getArguments().getStringArray(paramName);

            final View fragmentView = this.getActivity().getLayoutInflater().inflate(LayoutIds.cookie_dialog, null, false);

            // There are eleven ids, one per entry of the array built in showCookieDialog, and
            // values[i] goes to ids[i]; for example, index 4 puts the max-age text into
            // cookie_max_age.
            final int ids[] = {
                    ViewIds.cookie_name, ViewIds.cookie_value, ViewIds.cookie_domain, ViewIds.cookie_path,
                    ViewIds.cookie_max_age, ViewIds.cookie_comment, ViewIds.cookie_comment_url, ViewIds.cookie_portlist,
                    ViewIds.cookie_version, ViewIds.cookie_http_only, ViewIds.cookie_secure
            };

            for (int i = 0; i < ids.length; i++) {

                CookieListFragment.setTextById(values[i], ids[i], fragmentView);

            } // for

            // The OK button has a null listener, so tapping it only dismisses the dialog.
            return new AlertDialog.Builder(this.getActivity())
                    .setView(fragmentView)
                    .setPositiveButton(StringIds.ok, null)
                    .setCancelable(true)
                    .create();

        } // onCreateDialog()

    } //class CookieDialog

    private class CookieAdapter extends ArrayAdapter<Cookie> {

        private final int layoutResId;

        CookieAdapter(
                final Context context,
                final int layoutResId) {

            // The text view id passed to super is the one the default ArrayAdapter binding would
            // use; getView below replaces that binding and fills both name and value itself.
            super(context, layoutResId, ViewIds.cookie_name);

            this.layoutResId = layoutResId;

        } // CookieAdapter()

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = CookieListFragment.this.getActivity().getLayoutInflater().inflate(layoutResId, parent, false);

            final Cookie cookie = this.getItem(position);

            // A row shows only the name and value; the other fields appear in CookieDialog.
            CookieListFragment.setTextById(cookie.getName(), ViewIds.cookie_name, convertView);
            CookieListFragment.setTextById(cookie.getValue(), ViewIds.cookie_value, convertView);

            return convertView;

        } // getView()

    } // class CookieAdapter

} // class CookieListFragment
