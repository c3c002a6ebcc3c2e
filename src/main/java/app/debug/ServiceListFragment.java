/*
 * Lists the plugins the application fetches and opens a dialog describing the one tapped. onCreate
 * builds the adapter and click listener, onCreateView attaches them to the list, and onResume asks
 * the application for the plugin list and refills the adapter in the callback. showService
 * flattens a plugin into twenty strings, choosing URL, app id, auth method and params by the
 * plugin interfaces it implements. ServiceDialogFragment writes those strings by position into
 * matching views, and pluginTypeLabel gives the type name used in both rows and dialog.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.data.LoadCallback;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.BaseUrlPlugin;
import se.evrivik.lib.mfr.plugin.DebugPlugin;
import se.evrivik.lib.mfr.plugin.ExternalPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;

public class ServiceListFragment extends PluginFragmentBase<DebugPlugin> {

    private PluginAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    private ListView listView;

    private void showService(PluginInfo node) {

        // Fields that a plugin's type lacks show "-"; String.valueOf turns a null URL into the
        // text "null" instead of failing.
        String baseUrl = (node instanceof BaseUrlPlugin ? String.valueOf(((BaseUrlPlugin) node).getUrl()) : "-");
        String nativeUrl = (node instanceof ExternalPlugin ? String.valueOf(((ExternalPlugin) node).getNativeUrl()) : "-");
        String appId = "-";
        String params = "-";
        String authMethod = "-";

        if (node instanceof InternalPlugin) {
            appId = ((InternalPlugin) node).getInternalAppId();
            params = ((InternalPlugin) node).getParams();
        }

        // Auth plugins override the base URL, app id and params shown above
        if (node instanceof AuthPlugin) {
            baseUrl = ((AuthPlugin) node).getUrl();
            appId = ((AuthPlugin) node).getAppId();
            authMethod = ((AuthPlugin) node).getAuthMethod();
            params = ((AuthPlugin) node).getParams();
        }

        Bundle args = new Bundle();
        // Positional like the dialog's labelIds, twenty entries in both. Numbers are shown raw:
        // appearance 5 becomes "101" in binary, and icon background 0xFF2196F3 becomes "ff2196f3"
        // in hex, because toHexString treats the int as unsigned.
        args.putStringArray(ServiceDialogFragment.SERVICE_VALUES, new String[]{

                node.getClass().getSimpleName() + " (" + pluginTypeLabel(node) + ")",

                node.getPluginId(),
                node.getLabel(),
                node.getTitle(),
                node.getDescription(),
                node.getIconLabel(),
                String.valueOf(node.getIconImage()),

                String.valueOf(node.getListIndex()),
                String.valueOf(node.isInitialFavorite()),
                String.valueOf(node.isLockedFavorite()),
                String.valueOf(node.isHomeScreen()),
                String.valueOf(node.isStartScreen()),

                Integer.toBinaryString(node.getAppearance()),
                Integer.toHexString(node.getIconBackground()),
                String.valueOf(node.getIconCornerRadius()),

                baseUrl,
                nativeUrl,

                appId,
                authMethod,
                params
        });

        ServiceDialogFragment dialog = new ServiceDialogFragment();
        dialog.setArguments(args);
        // The tag identifies this dialog in the activity's fragment manager.
        dialog.show(getActivity().getSupportFragmentManager(), "ServiceDialog");
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds.debugServiceList, container, false);

        listView = v.findViewById(ViewIds.serviceList);
        // The adapter already exists here because onCreate ran first; it fills later, when
        // onResume loads plugins.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume; the list keeps its old contents until the fetch calls back.
        loadPlugins();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = createAdapter();
        // Created once, so the listener always reads from the same adapter the list shows.
        itemClickListener = createItemClickListener();
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showService(adapter.getItem(position));
            }
        };
    }

    private PluginAdapter createAdapter() {
        return new PluginAdapter(getActivity(), LayoutIds.debugServiceItem);
    }

    /**
     * Clears and then adds inside the callback, so an empty result empties the list and repeated
     * resumes don't duplicate rows.
     */
    private void loadPlugins() {

        ((MfrApplication) getActivity().getApplication()).fetchList(false, new LoadCallback<PluginInfo>() {
            @Override
            public void onLoaded(List<PluginInfo> result) {
                adapter.clear();

                for (PluginInfo node : result) {
                    adapter.add(node);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Tests types in a fixed order and returns the first match, so a plugin implementing several
     * of these types gets the earliest label. For example, one that is both InternalPlugin and
     * AuthPlugin is labelled internal. getString needs the fragment attached to a context.
     */
    private String pluginTypeLabel(PluginInfo node) {

        if (node instanceof InternalPlugin) {
            return getString(StringIds.pluginTypeInternal);

        } else if (node instanceof WebAppPlugin) {
            return getString(StringIds.pluginTypeWebApp);

        } else if (node instanceof ExternalPlugin) {
            return getString(StringIds.pluginTypeExternal);

        } else if (node instanceof AuthPlugin) {
            return getString(StringIds.pluginTypeAuth);
        }

        return getString(StringIds.pluginTypeOther);
    }

    /**
     * Draws each plugin row itself, so the text view id passed to super does not drive rendering.
     */
    private class PluginAdapter extends ArrayAdapter<PluginInfo> {

        private final int layoutId;

        PluginAdapter(@NonNull Context context, int layoutId) {
            super(context, layoutId, ViewIds.serviceItemLabel);
            this.layoutId = layoutId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View v, @NonNull ViewGroup parent) {
            // Recycled rows keep old text, so all three fields are rewritten below.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(layoutId, parent, false);
            }

            PluginInfo node = getItem(position);

            //noinspection ConstantConditions
            char listed = node.isListedInMenu() ? 'M' : '-';
            char stacked = node.isListedInHomeScreen() ? 'G' : '-';
            char homeRoot = node.isHomeScreen() ? 'H' : '-';
            char startScreen = node.isStartScreen() ? 'S' : '-';

            // Four fixed positions, each a letter or '-': a plugin listed in the menu and marked
            // as start screen, and nothing else, gives "M--S".
            String states = "" + listed + stacked + homeRoot + startScreen;

            setViewText(states, ViewIds.serviceItemFlags, v);
            setViewText(pluginTypeLabel(node), ViewIds.serviceItemType, v);
            setViewText(node.getIconLabel(), ViewIds.serviceItemLabel, v);

            return v;
        }
    }

    /**
     * Static so it can be recreated from its arguments alone; showService supplies them.
     */
    public static class ServiceDialogFragment extends androidx.fragment.app.DialogFragment {

        private static final String SERVICE_VALUES = "se.evrivik.lib.mfr.debug.ServiceDialogFragment.ServiceValues";

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            // Needs arguments from showService holding at least twenty values, one per labelIds
            // entry.
            Bundle args = getArguments();
            String[] values = args.getStringArray(SERVICE_VALUES);

            View root = getActivity().getLayoutInflater().inflate(LayoutIds.debugServiceDialog,
                    null,
                    false);

            int[] labelIds = {
                    ViewIds.serviceClass,
                    ViewIds.servicePluginId,
                    ViewIds.serviceLabel,
                    ViewIds.serviceTitle,
                    ViewIds.serviceDescription,
                    ViewIds.serviceIconLabel,
                    ViewIds.serviceIconImage,

                    ViewIds.serviceListIndex,
                    ViewIds.serviceInitialFavorite,
                    ViewIds.serviceLockedFavorite,
                    ViewIds.serviceHomeScreen,
                    ViewIds.serviceStartScreen,

                    ViewIds.serviceAppearance,
                    ViewIds.serviceIconBackground,
                    ViewIds.serviceIconCornerRadius,

                    ViewIds.serviceBaseUrl,
                    ViewIds.serviceNativeUrl,

                    ViewIds.serviceAppId,
                    ViewIds.serviceAuthMethod,
                    ViewIds.serviceParams
            };

            // Index i of values fills labelIds[i]: values[0], class and type, goes to
            // serviceClass, and values[19], params, goes to serviceParams.
            for (int i = 0; i < labelIds.length; i++) {
                int id = labelIds[i];
                String value = values[i];

                setViewText(value, id, root);
            }

            return new AlertDialog.Builder(getActivity())
                    .setView(root)
                    .setPositiveButton(StringIds.ok, null)
                    .setCancelable(true)
                    .create();
        }
    }

    /**
     * viewId must exist in v, or the lookup returns null and setText fails.
     */
    private static void setViewText(String text, int viewId, View v) {
        TextView view = v.findViewById(viewId);
        view.setText(text);
    }
}
