/*
 * Plugin list fragment that narrows its list with a filter group made of the inherited category
 * filter plus a filter for special plugins. It launches the tapped plugin through the
 * application's session store.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import util.FilterBase;
import util.FilterGroup;
import app.plugin.PluginInfo;
import se.evrivik.lib.mfr.plugin.PluginSettingsListPlugin;

public class PluginSettingsListFragment<T extends PluginSettingsListPlugin> extends PluginListFragment<T>
    {

        /**
         * The added filter accepts only items whose isSpecial() returns true.
         */
        protected void addSelectableFilter(final FilterGroup<PluginInfo> filter)
            {
                filter.add(new FilterBase<PluginInfo>()
                    {

                        @Override public boolean matches(PluginInfo item)
                            {
                                return item.isSpecial();
                            }
                    });
            }

        @Override protected FilterBase<PluginInfo> createFilter()
            {

                final FilterGroup<PluginInfo> filter = new FilterGroup<>();

                // Category filter first, then the special-item filter, both inside one
                // FilterGroup.
                addCategoryFilter(filter);
                addSelectableFilter(filter);

                return filter;
            }

        @Override public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
            }

        @Override protected AdapterView.OnItemClickListener createItemClickListener()
            {
                return new AdapterView.OnItemClickListener()
                    {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                        // Ignores rows whose tag is not a PluginInfo, such as views never bound to
                        // a plugin.
                        if(!(view.getTag() instanceof PluginInfo)) return;
                        final PluginInfo       pluginInfo = (PluginInfo) view.getTag();
                        // The launch arguments carry view_type 1 and the plugin id under the
                        // se.evrivik.lib.mfr.PluginId key, passed alongside the PluginInfo itself.
                        final Bundle           pluginArgs = new Bundle();
                        pluginArgs.putInt("view_type", 1);
                        pluginArgs.putString("se.evrivik.lib.mfr.PluginId", pluginInfo.getPluginId());

                        app.getSessionStore().launch(pluginInfo, pluginArgs);
                        }
                    };
            }
    }
