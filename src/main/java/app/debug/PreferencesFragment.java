/*
 * Lists every entry of the default SharedPreferences, sorted by key, and lets the user delete one
 * through a dialog. onCreate makes the adapter, onCreateView binds it to the list, and onResume
 * reloads it from disk. Tapping a row opens PrefDialogFragment with the key and stringified value
 * as arguments and this fragment as its target. Deleting removes the key, then calls this
 * fragment's onActivityResult with that key, which drops the matching row from the adapter.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.Map;

import app.support.RequestCodeRegistry;

import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class PreferencesFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * A shared ascending key order used by every refresh.
     */
    private static final Comparator<Map.Entry<String, ?>> keyComparator =
            createKeyComparator(true);
    /**
     * Identifies delete callbacks from PrefDialogFragment in onActivityResult. It is obtained from
     * the registry under a fixed name.
     */
    private static final int deleteRequestCode = RequestCodeRegistry.codeFor(
            "se.evrivik.lib.mfr.debug.DebugPreferencesFragment.DeletePref");
    private ListView listView;
    private PrefAdapter adapter;

    private void refreshList() {
        // Reloaded on every onResume so outside edits show up.
        Map<String, ?> prefs = loadPreferences();

        // Cleared first so that reloads do not duplicate rows.
        adapter.clear();

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            adapter.add(entry);
        }
        // String.compareTo is case-sensitive, so uppercase keys sort before lowercase ones. For
        // example, "Zeta" comes before "alpha".
        adapter.sort(keyComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Static so that the static nested PrefDialogFragment can use it as well.
     */
    private static void setPrefText(String text, int viewId, View view) {
        ((TextView) view.findViewById(viewId)).setText(text);
    }

    private void showPrefDialog(Map.Entry<String, ?> entry) {
        PrefDialogFragment dialog = new PrefDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString(
                PrefDialogFragment.prefKeyArg,
                entry.getKey()
        );
        // String.valueOf turns a null value into "null", and a string set into its toString form.
        bundle.putString(
                PrefDialogFragment.prefValueArg,
                String.valueOf(entry.getValue())
        );
        dialog.setArguments(bundle);
        // Lets the dialog call back into this fragment with deleteRequestCode.
        dialog.setTargetFragment(
                this,
                deleteRequestCode
        );
        dialog.show(getActivity().getSupportFragmentManager(), "PrefDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View resultView = inflater.inflate(
                LayoutIds.debug_preferences,
                container, false
        );

        listView = (ListView) resultView.findViewById(ViewIds.pref_list);
        // adapter is made in onCreate, which must run before this view is built.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(getItemClickListener());
        return resultView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == deleteRequestCode) {
            // Both RESULT_OK and a non-null intent are required before the key is read.
            if (resultCode == Activity.RESULT_OK && (data != null)) {
                String deletedKey = data.getStringExtra("PrefKey");

                if (deletedKey != null) {
                    // A linear search that removes the first matching row. SharedPreferences keys
                    // are unique, so at most one row matches.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Map.Entry<String, ?> entry = adapter.getItem(i);

                        if (deletedKey.equals(entry.getKey())) {
                            // ArrayAdapter.remove notifies the list by default, so no explicit
                            // notifyDataSetChanged is needed here.
                            adapter.remove(entry);
                            break;
                        }
                    }
                }
            }
        } else {
            // Other request codes are passed on to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = createAdapter();
    }

    /**
     * Builds a key comparator in either direction. Only ascending is requested in this file.
     */
    private static Comparator<Map.Entry<String, ?>> createKeyComparator(final boolean ascending) {
        return new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> o1, Map.Entry<String, ?> o2) {
                return (ascending) ? o1.getKey()
                        .compareTo(o2.getKey()) : o2.getKey()
                        .compareTo(o1.getKey());
            }
        };
    }

    private PrefAdapter createAdapter() {
        return new PrefAdapter(getActivity(), LayoutIds.debug_preference_item);
    }

    private AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPrefDialog(
                        adapter.getItem(position)
                );
            }
        };
    }

    private Map<String, ?> loadPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(
                getActivity()
        ).getAll();
    }

    private class PrefAdapter extends ArrayAdapter<Map.Entry<String, ?>> {

        private final int layoutResId;

        PrefAdapter(Context context, int layoutResId) {
            // ArrayAdapter is given pref_text as its text view id, while the overridden getView
            // fills that view itself.
            super(context, layoutResId, ViewIds.pref_text);
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = convertView;

            // A recycled row view is reused, and a new one is inflated only when none is offered.
            if (resultView == null) {
                resultView = getActivity().getLayoutInflater()
                        .inflate(layoutResId, parent, false);
            }
            Map.Entry<String, ?> entry = getItem(position);

            // Each row reads "key = value".
            setPrefText(
                    entry.getKey() + " = " + entry.getValue(),
                    ViewIds.pref_text,
                    resultView
            );
            return resultView;
        }
    }

    /**
     * Shows one preference's key and value and deletes that key when the positive button is
     * pressed.
     */
    public static class PrefDialogFragment extends androidx.fragment.app.DialogFragment {

        /**
         * Argument keys shared with showPrefDialog for passing the key and value.
         */
        static final String prefKeyArg =
                "se.evrivik.lib.mfr.debug.PrefDialogFragment.PrefKey";

        static final String prefValueArg =
                "se.evrivik.lib.mfr.debug.PrefDialogFragment.PrefValue";

        private void deletePref(String prefKey) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .remove(prefKey)
                    .commit();

            Intent intent = new Intent(Intent.ACTION_DELETE);

            intent.putExtra("PrefKey", prefKey);
            // Calls the target fragment's onActivityResult directly, which needs the target set by
            // showPrefDialog. Without it, getTargetFragment returns null.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View dialogView = getActivity().getLayoutInflater()
                    .inflate(LayoutIds.debug_preference_dialog, null, false);
            String key = getArguments().getString(prefKeyArg);
            // Shows the key and the value on separate lines around "=". The value is the string
            // captured when the dialog was opened.
            String entry = key + "\n = \n" +
                    getArguments().getString(prefValueArg);

            setPrefText(
                    entry,
                    ViewIds.pref_text,
                    dialogView
            );
            return (new AlertDialog.Builder(getActivity()))
                    .setView(dialogView)
                    .setPositiveButton(
                            StringIds.delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The key is read from the arguments at click time, so it
                                    // survives the dialog being recreated.
                                    deletePref(getArguments().getString(prefKeyArg));
                                }
                            }
                    )
                    .setNegativeButton(
                            StringIds.cancel,
                            null
                    )
                    .setCancelable(true)
                    .create();
        }
    }
}
