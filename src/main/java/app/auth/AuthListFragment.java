package app.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Collection;
import java.util.List;

import app.analytics.StatsEvents;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.PluginListFragment;
import se.evrivik.lib.mfr.plugin.AuthListPlugin;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import util.FilterBase;
import util.FilterGroup;

/**
 * A fragment that lists authorization handlers. The list can be limited to
 * the plugin ids given in the fragment arguments.
 */
public class AuthListFragment
        extends PluginListFragment<AuthListPlugin> {
    /**
     * The ids of the plugins to list.
     */
    private Collection<String> filterIds;

    /**
     * If set to true the fragment runs in chooser mode.
     */
    private boolean chooserMode;

    /**
     * Performs cancel actions for filtered auth requests.
     */
    private void cancelFilteredAuth() {
        // Only the first id is used for the notification; takeHandlers then also removes those
        // handlers from the other filtered ids. The order of the first id depends on the
        // collection.
        if (filterIds != null &&
                !filterIds.isEmpty())
            app.getNetworkClient().notifyResult(
                    new AuthData(filterIds.iterator()
                            .next()), AuthResult.CANCELLED);
    }

    @Override
    protected void onItemsLoaded(List<PluginInfo> allList) {
        super.onItemsLoaded(allList);

        /* In chooser mode an empty list closes the fragment and cancels the
         * filtered auth. */

        if (chooserMode &&
                listView.getAdapter().getCount() == 0) {
            exitFragment();
            cancelFilteredAuth();
        }
    }

    protected void addIdFilter(FilterGroup<PluginInfo> filterList) {
        if (filterIds != null) {
            IdFilter filter = new IdFilter();
            filter.setIds(filterIds);
            filterList.add(filter);
        }
    }

    protected void addPluginTypeFilter(FilterGroup<PluginInfo> filterList) {
        filterList.add(new FilterBase<PluginInfo>() {
            /**
             * Accepts only auth plugins.
             *
             * @param pluginInfo The plugin item to check.
             * @return If set to true the plugin was accepted. Else false.
             */
            @Override
            public boolean matches(PluginInfo pluginInfo) {
                return pluginInfo instanceof AuthPlugin;
            }
        });
    }

    @Override
    protected boolean onUpPressed() {
        if (chooserMode)
            cancelFilteredAuth();

        // Returns false so the default navigation still runs after the cancellation.
        return false;
    }

    /**
     * Handle the hard back action. In chooser mode the filtered auth session
     * is considered canceled.
     */
    @Override
    public boolean onBackPressed() {
        if (chooserMode)
            cancelFilteredAuth();

        return false;
    }

    @Override
    protected FilterBase<PluginInfo> createFilter() {
        FilterGroup<PluginInfo> filterList =
                new FilterGroup<>();

        addPluginFilter(filterList);
        addUnavailableFilter(filterList);
        addCategoryFilter(filterList);
        addPluginTypeFilter(filterList);
        // Filters are applied in this order; the id filter is added only when ids were given in
        // the arguments.
        addIdFilter(filterList);

        return filterList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chooserMode = getArguments().getBoolean("se.evrivik.lib.mfr.auth.FragmentArgChooserMode", false);
        filterIds = getArguments().getStringArrayList("se.evrivik.lib.mfr.auth.FragmentArgFilterIds");
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView,
                                    View itemView, int position, long rowId) {
                if (itemView.getTag() instanceof AuthPlugin) {
                    AuthPlugin plugin = (AuthPlugin) itemView.getTag();
                    // In chooser mode the list closes once a plugin is chosen, so the started auth
                    // plugin then reports the result for the waiting handlers.
                    if (chooserMode) {
                        exitFragment();
                    }
                    Bundle inputs = new Bundle();
                    StatsEvents.reportStartPlugin(plugin.getPluginId(), "auth_list");
                    app.getSessionStore().launchWithFragment(
                            plugin, inputs, null, getParentFragmentManager());
                }
            }
        };
    }

    /**
     * Accepts the plugins whose id is in the specified ids, or all plugins
     * when no ids are set.
     */
    protected static class IdFilter
            extends FilterBase<PluginInfo> {
        private Collection<String> ids;

        @Override
        public boolean matches(PluginInfo item) {
            // With no ids set, all plugins are accepted.
            return ids == null ||
                    ids.contains(item.getPluginId());
        }

        public void setIds(Collection<String> ids) {
            this.ids = ids;

        }
    }
}
