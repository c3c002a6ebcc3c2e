package se.evrivik.lib.menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.analytics.StatsEvents;
import app.data.ErrorType;
import app.data.LoadListener;
import app.data.BitmapLoader;
import app.plugin.PluginInfo;
import app.plugin.PluginBase;
import app.plugin.PluginItem;
import util.FilterBase;
import util.Selectable;
import se.evrivik.lib.mfr.plugin.PickFavoritesPlugin;
import se.evrivik.lib.mfr.plugin.PluginMenuPlugin;
import app.categories.CategoryFilter;

/**
 * Fragment listing the items from the current plugin list so the user can toggle their favorite
 * state and launch them. The list reloads on each resume and whenever the plugin selection
 * notifier reports a new list.
 */
public class PickFavoritesFragment extends BasePluginFragment<PickFavoritesPlugin> implements Selectable
         .SelectionListener<PluginLoader.PluginList>
{
    private MfrApplication     app;
    /**
     * An adapter for the favorites ListView.
     */
    private FavoritesAdapter   adapter;
    /**
     * The listView used to display and edit the favorites.
     */
    private ListView           listView;
    /**
     * A view shown when the list is empty.
     */
    private TextView           emptyView;
    /**
     * The field where the user types a search text.
     */
    private EditText           searchBox;
    private TextWatcher        searchWatcher;
    /**
     * A listener detecting clicking on an action icon.
     */
    private View.OnClickListener tagClickListener;
    /**
     * The index of the first visible list row when paused.
     */
    private int                scrollIndex;
    private int                scrollOffset;
    
    /**
     * The store holding the favorite state of the items, if any.
     */
    private FavoriteStore   favoritesMenu;
    private boolean listChanged;
    private String                   searchQuery;
    private boolean                  showPrimaryIcon;
    /**
     * Indicates that the secondary icon is enabled.
     */
    private boolean                  showSecondaryIcon;
    /**
     * The image binder managing images of primary icon.
     */
    private PluginItem.ImageBinder   primaryIndicator;
    /**
     * The image binder managing images of secondary icon.
     */
    private PluginItem.ImageBinder   secondaryIndicator;
    private CategoryFilter<PluginInfo> sorter;
    /**
     * A filter used to specify which of the favorites to include in the response.
     */
    private FavoritesFilter          filter;
    
    /**
     * Create the sorter used for the favorites.
     *
     * @return A new sorter.
     */
    private CategoryFilter<PluginInfo> createSorter()
    {
        CategoryFilter<PluginInfo> sorter = new CategoryFilter<>();
        if (searchQuery != null)
        {
            sorter.setSelectedId(searchQuery);
        }
        return sorter;
    }
    
    private FavoriteStore findFavoritesMenu()
    {
        PluginInfo plugin = app.getResourceLoader().selectDefaultPlugin();
        if (plugin instanceof PluginMenuPlugin)
        {
            return ((PluginMenuPlugin) plugin).getMenuHelper();
        }
        return null;
    }
    
    /**
     * Get the watcher detecting user search input.
     *
     * @return A text watcher.
     */
    private TextWatcher getSearchWatcher()
    {
        if (searchWatcher == null)
        {
            // Created once and cached so onPause removes the same instance that onResume added.
            searchWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Every keystroke starts a full reload through app.fetchList, and the results
                    // are sorted and filtered again in updateList.
                    filter.setQuery(s);
                    reloadFavorites();
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };
        }
        return searchWatcher;
    }
    
    /**
     * Get the y position of the first visible row.
     *
     * @return The offset to top of first row.
     */
    private int getScrollTop()
    {
        // Only the first attached child matters; with no children, such as an empty list, the
        // offset is 0.
        View child = listView.getChildAt(0);
        return child != null ? child.getTop() : 0;
    }
    
    /**
     * Get a listener which start plugins when invoked.
     *
     * @return A tag listener instance.
     */
    private View.OnClickListener getTagClickListener()
    {
        if (tagClickListener == null)
        {
            tagClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Clicks on views without a PluginInfo tag are ignored, since this listener
                    // is shared by every row's launch icon.
                    if (!(view.getTag() instanceof PluginInfo))
                        return;
                    
                    hideKeyboard();
                    PluginInfo item = (PluginInfo) view.getTag();
                    StatsEvents.reportStartPlugin(item.getPluginId(), "favorites");
                    app.getSessionStore().launch(item, new Bundle());
                }
            };
        }
        return tagClickListener;
    }
    
    /**
     * Check if specific item position is visible in a ListView.
     *
     * @param pos  The position to check.
     * @param list The list to check.
     * @return <code>TRUE</code> if the position is visible.
     */
    private static boolean isPositionVisible(int pos, ListView list)
    {
        return pos >= list.getFirstVisiblePosition() &&
                pos <= list.getLastVisiblePosition();
    }
    
    /**
     * Refresh the view at specific row position.
     *
     * @param pos  The position to refresh.
     * @param list The list holding the view.
     */
    private static void refreshItemView(int pos, ListView list)
    {
        // Child views are indexed from the first visible position, so row 7 with row 5 at the top
        // is child 2.
        View view = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.getAdapter()
            .getView(pos, view, list);
    }
    
    /**
     * Restore the position of the list view.
     *
     * @param index  The first visible position on the list.
     * @param offset The y-offset of first visible position.
     */
    private void restoreScroll(int index, int offset)
    {
        // A saved index past the end of a shorter list, for example index 12 when only 5 rows
        // remain, resets to the top instead of pointing at a missing row.
        if (index >= adapter.getCount())
        {
            index = 0;
            offset = 0;
        }
        listView.setSelectionFromTop(index, offset);
    }
    
    /**
     * Setup the view hosting a search field.
     *
     * @param view The container view.
     */
    private void setupSearchBox(View view)
    {
        searchBox = view.findViewById(R.id.search_field);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                hideKeyboard();
                // Returning true consumes every editor action, so the keyboard closes and no other
                // action handling runs.
                return true;
            }
        });
    }
    
    /**
     * Setup the view and adapter for the listView.
     *
     * @param view The view hosting the listView.
     */
    private void setupListView(View view)
    {
        listView = view.findViewById(R.id.favorites_list);
        adapter = new FavoritesAdapter(listView.getContext());
        listView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_text);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (favoritesMenu == null)
                    return;
                
                PluginInfo item = adapter.getItem(position);
                // The two stores are queried crosswise: "favorite" holds shouldDiscard and
                // "discard" holds isFavorite. The new state below is chosen from these values as
                // they are named here, so any renaming must keep the pairing.
                boolean favorite = favoritesMenu.shouldDiscard(item);
                boolean discard = favoritesMenu.isFavorite(item);
                // When neither check is true the click does nothing and listChanged stays false,
                // so no toast appears on pause.
                if (favorite || discard)
                {
                    FavoriteStore.FavoriteState newState = favorite ? FavoriteStore
                            .FavoriteState.Favorite : FavoriteStore.FavoriteState
                                                              .Discarded;
                    favoritesMenu.setState(newState, item);
                    // Only read in onPause, where it triggers a single "favorites changed" toast and is
                    // then reset.
                    listChanged = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Update the list view with favorite items.
     *
     * @param favorites A list of favorites to show.
     */
    private void updateList(List<PluginInfo> favorites)
    {
        // Copy first, because sorting and filtering below change the list in place and the
        // caller's list, such as Collections.emptyList() from onError, may be shared or
        // unmodifiable.
        favorites = new ArrayList<>(favorites);
        sorter.filter(favorites);
        // An empty filter means no search text, so every item is kept without running the pattern.
        if (!filter.isEmpty())
        {
            filter.filter(favorites);
        }
        emptyView.setText(StringIds.emptyList);
        adapter.clear();
        for (PluginInfo item : favorites)
        {
            // Items not listed on the home screen are dropped after filtering, so the shown count
            // can be lower than the filtered count.
            if (item.isListedInHomeScreen())
            {
                adapter.add(item);
            }
        }
        adapter.notifyDataSetChanged();
        // Runs after the adapter is refilled, because restoreScroll compares the saved index with
        // the new count.
        restoreScroll(scrollIndex, scrollOffset);
    }
    
    /**
     * Save a copy of the current scroll position in fields.
     */
    private void saveScrollPosition()
    {
        if (listView != null)
        {
            scrollIndex = listView.getFirstVisiblePosition();
            scrollOffset = getScrollTop();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pick_favorites, container, false);
        setupListView(view);
        setupSearchBox(view);
        return view;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        // Removing the watcher here keeps text changes made while paused from triggering reloads;
        // onResume adds it again.
        searchBox.removeTextChangedListener(getSearchWatcher());
        if (listChanged)
        {
            listChanged = false;
            Toast toast = Toast.makeText(getActivity(), StringIds.favoritesChanged, Toast.LENGTH_SHORT);
            toast.show();
        }
        
        // Stop listening for plugin list updates
        app.getResourceLoader().getListeners().remove(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Apply the current search text to the filter
        filter.setQuery(searchBox.getText()
                                 .toString());
        searchBox.addTextChangedListener(getSearchWatcher());
        reloadFavorites();
        // Listening starts only after the first reload request, and onPause removes it again so a
        // paused fragment receives no list updates.
        app.getResourceLoader().getListeners().add(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        saveScrollPosition();
        // Scroll state is stored under these fixed keys, and onCreate reads them back with a default of
        // 0.
        state.putInt("se.evrivik.lib.mfr.PickFavorites.ScrollIndex", scrollIndex);
        state.putInt("se.evrivik.lib.mfr.PickFavorites.ScrollOffset", scrollOffset);
    }
    
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        
        // Also used by findFavoritesMenu on the next line, so it has to be assigned first.
        app = (MfrApplication) getActivity().getApplication();
        // Null when the current plugin is not a PluginMenuPlugin; rows then hide their checkboxes
        // and clicks are ignored.
        favoritesMenu = findFavoritesMenu();
        PickFavoritesPlugin plugin = getPlugin();
        if (plugin != null)
        {
            showPrimaryIcon = plugin.isIconEnabled();
            showSecondaryIcon = plugin.isIconBgEnabled();
            searchQuery = plugin.getCategoryName();
        }
        
        // Created after searchQuery is read from the plugin, because createSorter uses it as the
        // selected id.
        sorter = createSorter();
        filter = createFilter();
        if (state != null)
        {
            scrollIndex = state.getInt("se.evrivik.lib.mfr.PickFavorites.ScrollIndex", 0);
            scrollOffset = state.getInt("se.evrivik.lib.mfr.PickFavorites.ScrollOffset", 0);
        }
        
        // Refresh the row of an item when its icon images have been bound
        PluginItem.BindListener bindListener = new PluginItem.BindListener()
        {
            @Override
            public void onBound(PluginItem data, PluginItem.ImageData imageData)
            {
                // Image binding can complete after the view is gone; in that case the row refresh
                // is skipped.
                if (!isAdded())
                    return; // View not available
                
                // Returns -1 when the bound data belongs to no row, which fails the visibility
                // check.
                int pos = adapter.findPosition(data);
                if (PluginListFragment.isPositionVisible(pos, listView))
                {
                    // item is visible, update the view
                    PluginListFragment.refreshChildView(pos, listView);
                }
                
            }
        };
        
        // Setup primary badge indicators
        if (showPrimaryIcon)
        {
            // Only created when the flag is set; getView uses the binders only under the same
            // flags, so the fields are never read while null.
            primaryIndicator = new PluginItem.ImageBinder(0, DrawableIds.CPrimaryIndicatorResourceId,
                    DrawableIds.CPrimaryBackgroundResourceId, bindListener);
        }
        // Setup secondary indicators
        if (showSecondaryIcon)
        {
            secondaryIndicator = new PluginItem.ImageBinder(0, 0,
                    DrawableIds.CSecondaryIndicatorResourceId, bindListener);
        }
    }
    
    private FavoritesFilter createFilter()
    {
        return new FavoritesFilter();
    }
    
    private void reloadFavorites()
    {
        LoadListener<PluginInfo> loadListener = new LoadListener<PluginInfo>()
        {
            @Override
            public void onError(ErrorType error)
            {
                List<PluginInfo> favorites = Collections.emptyList();
                updateList(favorites);
            }
            
            @Override
            public void onSuccess(List<PluginInfo> favorites)
            {
                updateList(favorites);
            }
        };
        // The same listener handles both outcomes, and an error shows an empty list rather than
        // leaving stale rows.
        app.fetchList(false, loadListener);
    }
    
    @Override
    public boolean onSelectionChanged(PluginLoader.PluginList data)
    {
        updateList(data.getPlugins());
        // Always reports false after refreshing the list from the update.
        return false;
    }
    
    public class FavoritesAdapter extends ArrayAdapter<PluginInfo>
    {
        public FavoritesAdapter(Context context)
        {
            super(context, R.layout.pick_favorites_item, R.id.item_title);
        }
        
        /**
         * Find position of a particular primary data item managing icons of an PluginInfo.
         *
         * <p> Called when only event data is known to locate the correct view.
         *
         * @param data The item to search for.
         * @return The view position holding the data.
         */
        public int findPosition(PluginItem data)
        {
            for (int i = 0; i < getCount(); i++)
            {
                PluginInfo item = getItem(i);
                // Compared by identity, since the bind callback passes the exact PluginItem
                // instance held by the item.
                if (item.getPrimaryValues() == data ||
                        item.getSecondaryValues() == data)
                    return i;
            }
            
            return -1;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final View view = super.getView(position, convertView, parent);
            PluginInfo item = getItem(position);
            // Locked rows show the favorite colors and a checked box; without a favorite store
            // nothing is locked.
            boolean locked = favoritesMenu != null && favoritesMenu.shouldKeep(item);
            // Start with setting the title of the list item
            TextView title = view.findViewById(R.id.item_title);
            if (title != null)
            {
                // Set the current item title
                title.setText(item.getIconLabel());
                // Prepare setting color of text according to state
                int colorId = locked ? ColorIds.titleFavorite : ColorIds.titleDefault;
                title.setTextColor(getResources().getColor(colorId));
            }
            
            // Set the list item label
            TextView label = view.findViewById(R.id.item_description);
            if (label != null)
            {
                // Set the current item description text
                label.setText(item.getDescription());
                // Prepare setting color of text according to state
                int colorId = locked ? ColorIds.descriptionFavorite : ColorIds.descriptionDefault;
                label.setTextColor(getResources().getColor(colorId));
            }
            
            // Hide or show plugin icons
            if (showPrimaryIcon || showSecondaryIcon)
            {
                // Make frame holding icons visible
                view.findViewById(R.id.icon_frame)
                    .setVisibility(View.VISIBLE);
                // Compute image size from icon size record
                float primarySize = getActivity().getResources()
                                       .getDimension(DimenIds.iconSize);
                // Compute available layout width
                float width =
                        PluginInfo.computeAvailableSize(getActivity().getResources()
                                                             .getDimension(DimenIds.rowWidth),
                                getActivity().getResources()
                                   .getDimension(DimenIds.iconMargin),
                                getActivity().getResources()
                                   .getDimension(DimenIds.textPadding),
                                getActivity().getResources()
                                   .getDimension(DimenIds.iconSpacing),
                                getActivity().getResources()
                                   .getDimension(DimenIds.rowPaddingStart),
                                getActivity().getResources()
                                   .getDimension(DimenIds.rowPaddingEnd)
                        );
                // Request binding of icons related to the current item.
                item.bindIcons(view, showPrimaryIcon, showSecondaryIcon, primarySize, width);
                // The observer is created on every getView call; it removes itself after its first
                // state change.
                PluginBase observer = new ItemObserver(item);
                // Bind primary icon if enabled
                if (showPrimaryIcon)
                {
                    ImageView icon = view.findViewById(R.id.primary_icon);
                    // Attach the view image binder
                    PluginItem primary = item.getPrimaryValues();
                    // The binder is attached only when the item has primary values, but bind is
                    // still called so the image view is updated either way.
                    if (primary != null)
                        primary.getFilters()
                               .add(primaryIndicator);
                    // Update the image view
                    primaryIndicator.bind(primary, icon);
                    // Update the layer type of the view
                    androidx.core.view.ViewCompat.setLayerType(icon, View
                            .LAYER_TYPE_HARDWARE, null);
                }
                // Bind secondary icon if enabled
                if (showSecondaryIcon)
                {
                    ImageView icon = view.findViewById(R.id.secondary_icon);
                    // Attach the view image binder
                    PluginItem secondary = item.getSecondaryValues();
                    if (secondary != null)
                        secondary.getFilters()
                                 .add(secondaryIndicator);
                    // Update the image view
                    secondaryIndicator.bind(secondary, icon);
                    // Update the layer type of the view
                    androidx.core.view.ViewCompat.setLayerType(icon, View
                            .LAYER_TYPE_HARDWARE, null);
                }
            } else
            {
                view.findViewById(R.id.icon_frame)
                    .setVisibility(View.GONE);
            }
            
            CheckBox box = view.findViewById(R.id.favorite_check);
            box.setChecked(locked);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the checkbox
            // shows.
            box.setVisibility(favoritesMenu != null && !item.isLockedFavorite() ? View.VISIBLE :
                              View.INVISIBLE);
            // With no icon frame the checkbox gets twice the checkbox margin on its right, so a 16
            // margin gives 32; otherwise the margin is 0.
            int extraMargin = !showPrimaryIcon && !showSecondaryIcon ? (int) (getActivity().getResources()
                                                                                 .getDimension(DimenIds.checkboxMargin) * 2f) : 0;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) box
                    .getLayoutParams();
            params.rightMargin = extraMargin;
            
            // Bind the icon launching the plugin.
            ImageView sortIcon = view.findViewById(R.id.launch_icon);
            // The tag holds the row's item for the shared click listener and is reset on each
            // bind, because rows are recycled.
            sortIcon.setTag(item);
            sortIcon.setOnClickListener(getTagClickListener());
            sortIcon.setContentDescription(getString(StringIds.launchDescription, item.getIconLabel()));
            // Return the accumulated view
            return view;
        }
    }
    
    /**
     * A filter for specifying which favorites to keep.
     */
    private static class FavoritesFilter extends FilterBase<PluginInfo>
    {
        private Pattern pattern;
        
        /**
         * Test if the input favorite match the active filter.
         *
         * @param item The item to test.
         * @return <code>TRUE</code> if the string matches.
         */
        @Override
        public boolean matches(PluginInfo item)
        {
            // This check comes first, because matchesText dereferences pattern without a null
            // check.
            if (isEmpty())
                return true;
            if (matchesText(item.getIconLabel()))
                return true;
            if (matchesText(item.getDescription()))
                return true;
            return false;
        }
        
        /**
         * Set the active filter.
         *
         * @param query The new filter to use or an empty text to disable filtering.
         */
        public void setQuery(CharSequence query)
        {
            if (query.length() > 0)
            {
                // The query is quoted so characters such as "." or "*" match literally; for
                // example "a.b" matches only "a.b".
                String exp = Pattern.quote(String.valueOf(query));
                pattern = Pattern.compile(exp, Pattern.UNICODE_CASE | Pattern
                        .CASE_INSENSITIVE);
            } else
            {
                pattern = null;
            }
        }
        
        /**
         * Test if the input string matches the active filter.
         *
         * @param value The value to test.
         * @return <code>TRUE</code> if the string matches.
         */
        private boolean matchesText(String value)
        {
            // A missing label or description never matches, but the other field can still match.
            if (value == null)
                return false;
            Matcher m = pattern.matcher(value);
            return m.find();
        }
        
        /**
         * Check if filtering is disabled.
         *
         * @return <code>TRUE</code> if filtering is disabled.
         */
        public boolean isEmpty()
        {
            return pattern == null;
        }
    }
    
    /**
     * Observes an item and refreshes its row when its state changes.
     */
    private class ItemObserver extends PluginBase
    {
        /**
         * Create a new listener.
         *
         * @param item Item to observe.
         */
        ItemObserver(PluginInfo item)
        {
            super(item);
        }
        
        @Override
        public void onLoaded(BitmapLoader event)
        {
            // Detached before the view check, so the observer fires once even when the view is
            // already gone.
            event.removeListener(this);
            if (!isAdded())
                return;
            // getPosition returns -1 for an item no longer in the adapter, and that fails the
            // visibility check.
            int pos = adapter.getPosition(this.pluginInfo);
            if (isPositionVisible(pos, listView))
            {
                refreshItemView(pos, listView);
            }
        }
    }
}
