/*
 * Lists stored authentication data for debugging, one row per key returned by
 * CredentialStore.listAuthKeys, and opens a dialog with all of an entry's fields when its row is
 * tapped. onCreate builds the adapter, onCreateView attaches it and wires the row click and the
 * clear button, and onResume reloads the list from the store. Each row looks up the auth plugin
 * registered under the entry's plugin id to show its label and auth method. The dialog gets its
 * entry through a bundle written by AuthData.writeToBundle and read back by AuthData.fromBundle.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.auth.AuthData;
import app.auth.CredentialStore;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class DebugAuthListFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * Created once in onCreate; the list, the row click listener and reloadList all use this
     * single instance.
     */
    private AuthAdapter adapter;
    private ListView listView;

    /**
     * Each key from listAuthKeys is passed to loadAuthData as the plugin id, so the rows follow
     * the order in which the store lists its keys.
     */
    private void reloadList() {

        // The application singleton is used here, while the clear listener reaches the application
        // through the activity.
        final MfrApplication application = MfrApplication.getInstance();

        final AuthAdapter adapter = this.adapter;

        adapter.clear();

        for (final String pluginId : CredentialStore.listAuthKeys(application)) {

            final AuthData authData = CredentialStore.loadAuthData(application, pluginId);

            adapter.add(authData);

        } // for

        adapter.notifyDataSetChanged();

    } // _reloadList()

    private static void setTextById(final String text, final int resId, final View root) {

        ((TextView) root.findViewById(resId)).setText(text);

    } // _setTextById()

    /**
     * writeToBundle and AuthData.fromBundle in AuthDataDialog must agree on the bundle layout; the
     * dialog rebuilds its data only from these arguments, so the fragment manager can re-create it
     * without this fragment.
     */
    private void showAuthDataDialog(final AuthData data) {

        final Bundle args = new Bundle();

        data.writeToBundle(args);

        final AuthDataDialog dialog = new AuthDataDialog();

        dialog.setArguments(args);

        dialog.show(this.getActivity().getSupportFragmentManager(), "AuthDataDialog");

    } // _showAuthDataDialog()

    @Override
    public View onCreateView(
            final LayoutInflater            inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(LayoutIds.auth_list_fragment, container, false);

        this.listView = fragmentView.findViewById(ViewIds.auth_list);

        // The adapter is created in onCreate, which must run before this method, otherwise a null
        // adapter is attached.
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemClickListener(
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {

                        // position indexes the adapter directly because no header views are added
                        // to this list.
                        DebugAuthListFragment.this.showAuthDataDialog(DebugAuthListFragment.this.adapter.getItem(position));

                    } // onItemClick()
                }); // setOnItemClickListener()

        fragmentView.findViewById(ViewIds.auth_clear_button).setOnClickListener(this.createClearListener());

        return fragmentView;
    } // onCreateView()

    @Override
    public void onResume() {

        super.onResume();

        // Reloading on every onResume call keeps the list current after credentials change while the
        // screen is away.
        this.reloadList();

    } // onResume()

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.adapter = this.createAdapter();

    } // onCreate()

    private AuthAdapter createAdapter() {

        return new AuthAdapter(this.getActivity(), LayoutIds.auth_list_item);

    } // createAdapter()

    private OnClickListener createClearListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                ((MfrApplication) getActivity().getApplication())
                        .getNetworkClient().clearAuthData();

                Toast.makeText(
                        view.getContext(), StringIds.auth_cleared,
                        Toast.LENGTH_SHORT)
                        .show();

                // The list is reloaded after the clear so it shows whatever keys the credential
                // store still holds.
                DebugAuthListFragment.this.reloadList();

            } // onClick()
        }; // OnClickListener()

    } // _createClearListener()

    /**
     * It is public static so the fragment manager can re-create it from its arguments bundle
     * alone.
     */
    public static class AuthDataDialog extends DialogFragment {

        /**
         * Shared by every dialog instance and created on the first call to formatDate.
         */
        private static SimpleDateFormat dateFormat;

        /**
         * Returns null for a null date; otherwise it formats as year-month-day and 24-hour time
         * with the US locale, so digits and separators do not change with the device language.
         */
        private static String formatDate(final Date date) {

            if (date == null) return null;

            if (dateFormat == null)
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            return dateFormat.format(date);

        } // _formatDate()

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            // Rebuilds the entry from the arguments set in showAuthDataDialog.
            final AuthData data = AuthData.fromBundle(this.getArguments());

            final LayoutInflater inflater = LayoutInflater.from(this.getActivity());

            final View fragmentView = inflater.inflate(LayoutIds.auth_data_dialog, null, false);

            // Rows are added to this container in code, one label/value row per field, in the
            // fixed order below.
            final ViewGroup container = fragmentView.findViewById(ViewIds.auth_data_rows);

            final int layoutId = LayoutIds.auth_data_row;

            View view;

            // Each row is inflated with the container as parent so it takes that container's
            // layout params, but attachToRoot is false, so addView attaches it explicitly.
            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_plugin_id), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getPluginId(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_user_id), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getUserId(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_user_name), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getUserName(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_token_type), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getTokenType(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_token), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getToken(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_refresh_token), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(data.getRefreshToken(), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_expires), ViewIds.auth_data_row_label, view);
            // The expiry is shown through formatDate, so a missing expiry gives a null value text.
            DebugAuthListFragment.setTextById(formatDate(data.getExpires()), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_mfr_verified), ViewIds.auth_data_row_label, view);
            // String.valueOf turns the flag into "true" or "false".
            DebugAuthListFragment.setTextById(String.valueOf(data.isMfrVerified()), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_auto_logged_out), ViewIds.auth_data_row_label, view);
            DebugAuthListFragment.setTextById(String.valueOf(data.isAutoLoggedOut()), ViewIds.auth_data_row_value, view);

            view = inflater.inflate(layoutId, container, false);

            container.addView(view);

            DebugAuthListFragment.setTextById(this.getString(StringIds.auth_label_external_identifiers), ViewIds.auth_data_row_label, view);
            // Identifiers are joined with a comma and a space, so a list of "a" and "b" shows as
            // "a, b".
            DebugAuthListFragment.setTextById(TextUtils.join(", ", data.getExternalIdentifiers()), ViewIds.auth_data_row_value, view);

            // The OK button has a null listener, so tapping it only dismisses the dialog.
            return new AlertDialog.Builder(this.getActivity())
                    .setView(fragmentView)
                    .setPositiveButton(StringIds.ok, null)
                    .setCancelable(true)
                    .create();

        } // onCreateDialog()

    } //class AuthDataDialog

    /**
     * Row adapter over AuthData; getView fills four text views per row instead of using the
     * default single-text binding.
     */
    private class AuthAdapter extends ArrayAdapter<AuthData> {

        private final int layoutResId;

        AuthAdapter(
                final Context context,
                final int layoutResId) {

            // auth_item_plugin_id is the text view id the default ArrayAdapter binding would use;
            // getView below replaces that binding.
            super(context, layoutResId, ViewIds.auth_item_plugin_id);

            this.layoutResId = layoutResId;

        } // AuthAdapter()

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = DebugAuthListFragment.this.getActivity().getLayoutInflater().inflate(layoutResId, parent, false);

            final AuthData data = this.getItem(position);

            final String authPluginId = data.getPluginId();

            // The plugin id is used as a resource name, and the result is cast to AuthPlugin; a
            // null result takes the else branch below.
            final AuthPlugin authPlugin =
                    (AuthPlugin) MfrApplication
                            .getInstance()
                            .getResourceByName(authPluginId);

            if (authPlugin != null) {

                DebugAuthListFragment.setTextById(authPlugin.getLabel(), ViewIds.auth_item_plugin_name, convertView);
                DebugAuthListFragment.setTextById(authPlugin.getAuthMethod(), ViewIds.auth_item_auth_method, convertView);

            } else {

                // With no plugin, the auth method is cleared so a recycled row's text does not stay.
                DebugAuthListFragment.setTextById(DebugAuthListFragment.this.getString(StringIds.auth_unknown_plugin), ViewIds.auth_item_plugin_name, convertView);
                DebugAuthListFragment.setTextById("", ViewIds.auth_item_auth_method, convertView);

            }

            // Plugin id and verified flag are set on every row, so a recycled row never keeps old
            // values in these two fields.
            DebugAuthListFragment.setTextById(authPluginId, ViewIds.auth_item_plugin_id, convertView);
            DebugAuthListFragment.setTextById(String.valueOf(data.isMfrVerified()), ViewIds.auth_item_verified, convertView);

            return convertView;

        } // getView()

    } // class AuthAdapter

} // class DebugAuthListFragment
