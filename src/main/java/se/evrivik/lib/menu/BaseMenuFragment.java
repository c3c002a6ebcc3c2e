/*
 * Shows plugin entries in an adapter-backed AbsListView, keeping only those let through by a
 * filter chain built once in onCreate from the fragment arguments and the plugin's settings.
 * onCreate must run before onCreateView, because the view is wired to the adapter and click
 * listener created there. On each resume the list is fetched from the application and the fragment
 * joins the resource loader's listeners; both paths end in onItemsLoaded, which filters a copy of
 * the list into the adapter. When a subclass binds icons, image binders are added to each entry's
 * values and are removed again in onPause.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.categories.CategoryFilter;
import app.data.LoadCallback;
import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.mfr.plugin.PluginMenuPlugin;
import util.CsvCodec;
import util.FilterBase;
import util.FilterGroup;
import util.Selectable;

public abstract class BaseMenuFragment<T extends PluginMenuPlugin> extends BasePluginFragment<T>
    implements Selectable.SelectionListener<PluginLoader.PluginList>
{
    /**
     * Supplies the list fetch in loadItems and the resource loader whose listeners this fragment
     * joins while resumed.
     */
    protected MfrApplication app;
    protected ArrayAdapter<PluginInfo> adapter;
    protected AbsListView listView;

    private AdapterView.OnItemClickListener itemClickListener;

    private TextView emptyView;

    /**
     * Built by createFilter in onCreate; populateList adds only the entries that remain after it
     * runs.
     */
    private FilterBase<PluginInfo> filter;
    /**
     * Taken from the 'category_name' argument, else from the plugin; when null, no category filter
     * is added.
     */
    private String categoryName;
    /**
     * Passed to CsvCodec.contains by addPluginFilter to hide entries whose plugin id it contains.
     */
    private String pluginId;
    /**
     * Copied from the plugin's isHomeScreen; selects which of the two visibility filters is
     * installed.
     */
    private boolean showEnabledOnly;
    protected boolean showFavoriteIcons;
    protected boolean showDiscardIcons;

    /**
     * Created in onCreate only when the matching icon flag is set, so each may stay null.
     */
    private PluginItem.ImageBinder favIconOverlay;
    private PluginItem.ImageBinder discardIconOverlay;
    private FavoriteStore favoriteStore;

    /**
     * Rebinds one row by handing its current child view to the adapter's getView for reuse. Child
     * indices are offset by the first visible position, e.g. position 12 with first visible 10 is
     * child 2. The returned view is ignored, so this relies on getView updating the passed child
     * in place; check isPositionVisible first.
     */
    protected static void refreshChildView(int position, AbsListView view)
    {
        int firstVisiblePosition = view.getFirstVisiblePosition();
        View childView = view.getChildAt(position - firstVisiblePosition);
        view.getAdapter().getView(position, childView, view);
    }

    private void populateList(List<PluginInfo> infos)
    {
        // update the items
        adapter.clear();
        if (infos != null)
        {
            // The filter runs on a copy, so the list passed in is not the one filtered; a null
            // list leaves the adapter empty.
            ArrayList<PluginInfo> items = new ArrayList<PluginInfo>(infos);
            filter.filter(items);
            for (PluginInfo item : items)
            {
                adapter.add(item);
            }
        }
        // Tell the list view to update since items might have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inclusive check against the rows on screen; a position of -1 from a failed lookup lies below
     * the first visible position.
     */
    protected static boolean isPositionVisible(int position, AbsListView view)
    {
        return position >= view.getFirstVisiblePosition() && position <= view.getLastVisiblePosition();
    }

    /**
     * Shows the loading text in the empty view, then requests the list from the application with
     * false as its flag. The callback sets the loaded text and hands the list to onItemsLoaded,
     * which a subclass may extend.
     */
    protected void loadItems()
    {
        emptyView.setText(StringIds.LOADING);
        app.fetchList(false, new LoadCallback<PluginInfo>()
        {
            @Override
            public void onLoaded(List<PluginInfo> list)
            {
                emptyView.setText(StringIds.LOADED);
                onItemsLoaded(list);
            }
        });
    }

    /**
     * Adds the discard overlay to the entry's secondary values and binds it into the given view. A
     * null item is still passed to bind. This needs showDiscardIcons, because discardIconOverlay
     * is only created when that flag is set.
     */
    protected void bindFavoriteIcon(PluginInfo info, ImageView discardImageView)
    {
        PluginItem item = info.getSecondaryValues();
        if (item != null)
        {
            item.getFilters().add(discardIconOverlay);
        }
        discardIconOverlay.bind(item, discardImageView);
    }

    /**
     * Adds the favorite overlay to the entry's primary values and binds it into the given view.
     * This needs showFavoriteIcons, because favIconOverlay is only created when that flag is set.
     */
    protected void bindDiscardIcon(PluginInfo info, ImageView favImageView)
    {
        PluginItem item = info.getPrimaryValues();
        if (item != null)
        {
            item.getFilters().add(favIconOverlay);
        }
        favIconOverlay.bind(item, favImageView);
    }

    /**
     * Replaces the base inflation so the list is wired to the adapter and click listener made in
     * onCreate, and shows the text view whenever the adapter is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        listView = (AbsListView) view.findViewById(ViewIds.LIST_VIEW);
        emptyView = (TextView) view.findViewById(ViewIds.EMPTY_VIEW);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setEmptyView(emptyView);
        return view;
    }

    /**
     * Leaves the loader's listeners, then removes the overlays from every entry still in the
     * adapter, undoing the additions made by the bind methods. The null checks cover overlays that
     * were never created and entries that have no values.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        app.getResourceLoader().getListeners().remove(this);
        for (int i = 0; i < adapter.getCount(); i++)
        {
            PluginInfo info = adapter.getItem(i);

            PluginItem item = info.getPrimaryValues();
            if (item != null && favIconOverlay != null)
            {
                item.getFilters().remove(favIconOverlay);
            }
            item = info.getSecondaryValues();
            if (item != null && discardIconOverlay != null)
            {
                item.getFilters().remove(discardIconOverlay);
            }
        }
    }

    @Override
    public void onResume()
    {
        // Items are reloaded on every resume and the fragment registers afterwards, so selection
        // changes reach it only while it is resumed.
        super.onResume();
        loadItems();
        app.getResourceLoader().getListeners().add(this);
    }

    /**
     * With showEnabledOnly set, this keeps entries listed in the home screen; otherwise it keeps
     * only entries listed neither in the home screen nor in the menu.
     */
    protected void addVisibilityFilter(FilterGroup<PluginInfo> group)
    {
        FilterBase<PluginInfo> inHome = new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo item)
            {
                return item.isListedInHomeScreen();
            }
        };
        FilterBase<PluginInfo> outside = new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo item)
            {
                return !item.isListedInHomeScreen() && !item.isListedInMenu();
            }
        };
        FilterBase<PluginInfo> filterBase = showEnabledOnly?inHome:outside;
        group.add(filterBase);
    }

    /**
     * Adds a CategoryFilter only when a category name was found in the arguments or the plugin.
     */
    protected void addCategoryFilter(FilterGroup<PluginInfo> group)
    {
        if (categoryName != null)
        {
            CategoryFilter<PluginInfo> filter = new CategoryFilter<PluginInfo>();
            filter.setSelectedId(categoryName);
            group.add(filter);
        }
    }

    /**
     * Keeps the entries the store does not discard; this step is left out when the plugin supplied
     * no store.
     */
    protected void addFavoriteFilter(FilterGroup<PluginInfo> group)
    {
        if (favoriteStore != null)
        {
            group.add(new FilterBase<PluginInfo>()
            {
                @Override
                public boolean matches(PluginInfo item)
                {
                    return favoriteStore.shouldKeep(item);
                }
            });
        }
    }

    protected void addUnavailableFilter(FilterGroup<PluginInfo> group)
    {
        // keep everything not in the home screen
        group.add(new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo item)
            {
                return !item.isHomeScreen();
            }
        });
    }

    protected void addPluginFilter(FilterGroup<PluginInfo> group)
    {
        // exclude items whose id is listed in this plugin's id
        group.add(new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo item)
            {
                return !CsvCodec.contains(pluginId, item.getPluginId());
            }
        });
    }

    /**
     * Adds the filter steps to one FilterGroup in this order; a subclass can override any add
     * method to change or drop a step.
     */
    protected FilterBase<PluginInfo> createFilter()
    {
        FilterGroup<PluginInfo> group = new FilterGroup<>();
        addPluginFilter(group);
        addUnavailableFilter(group);
        addCategoryFilter(group);
        addVisibilityFilter(group);
        addFavoriteFilter(group);
        return group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Settings are read before the adapter, listener and filter are created, because
        // createFilter reads categoryName, pluginId, showEnabledOnly and favoriteStore.
        // getArguments must not be null here. Without a plugin, the flags stay false and pluginId
        // and favoriteStore stay null.
        super.onCreate(savedInstanceState);
        PluginMenuPlugin plugin = getPlugin();
        app = (MfrApplication) getActivity().getApplication();
        categoryName = getArguments().getString("category_name");
        if (categoryName == null && plugin != null)
        {
            categoryName = plugin.getCategoryName();
        }

        if (plugin != null)
        {
            this.pluginId = plugin.getPluginId();
            this.showEnabledOnly = plugin.isHomeScreen();
            this.showFavoriteIcons = plugin.isIconEnabled();
            this.showDiscardIcons = plugin.isIconBgEnabled();
            this.favoriteStore = plugin.getMenuHelper();
        }
        this.adapter = createAdapter();
        this.itemClickListener = createItemClickListener();
        this.filter = createFilter();

        // Shared by both overlays: when an image finishes binding, the row for that item is
        // redrawn through refreshItem, unless the fragment is no longer added to its activity.
        PluginItem.BindListener listener = new PluginItem.BindListener()
        {
            @Override
            public void onBound(PluginItem item, PluginItem.ImageData imageData)
            {
                if (!isAdded())
                {
                    return;
                }
                refreshItem(item);
            }
        };
        if (showFavoriteIcons)
        {
            int favSize = DrawableIds.FAV_PLACEHOLDER;
            int errorId = DrawableIds.FAV_ERROR;
            favIconOverlay = new PluginItem.ImageBinder(0, favSize, errorId, listener);
        }

        if (showDiscardIcons)
        {
            int imageId = DrawableIds.DISCARD_PLACEHOLDER;
            discardIconOverlay = new PluginItem.ImageBinder(0, 0, imageId, listener);
        }
    }

    /**
     * Called by the resource loader while this fragment is registered; it reloads the adapter from
     * the selection's plugins and returns false.
     */
    @Override
    public boolean onSelectionChanged(PluginLoader.PluginList selectable)
    {
        onItemsLoaded(selectable.getPlugins());
        return false;
    }

    /**
     * Updates the display for a given item.
     */
    protected abstract void refreshItem(PluginItem item);

    /**
     * Called when the items have finished reloading.
     */
    protected void onItemsLoaded(List<PluginInfo> items)
    {
        populateList(items);
    }

    protected abstract ArrayAdapter<PluginInfo> createAdapter();

    /**
     * Create a callback that will be used as the list view's click listener.
     */
    protected abstract AdapterView.OnItemClickListener createItemClickListener();

    /**
     * Returns the layout inflated for this fragment. The layout must contain an element
     * of type {@link AbsListView} with id 'ViewIds.LIST_VIEW', and an element of type
     * {@link android.widget.TextView} with id 'ViewIds.EMPTY_VIEW'.
     */
    protected abstract int getLayoutId();
}
