/*
 * Lists the installed plug-ins in a scrollable list, lets the user mark each one as kept or
 * discarded, and launches a plug-in from its row. onCreate reads the hosting plugin's settings and
 * builds one filter chain from them; onCreateView wires the list, adapter and search field. Each
 * reload calls app.fetchList, copies the result, filters it through that chain and refills the
 * adapter, then restores the saved scroll position. The text watcher edits the query of the
 * chain's SearchFilter in place and reloads. onResume and onPause attach and detach the watcher
 * and the loader listener as a pair.
 */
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import app.analytics.StatsEvents;
import app.categories.CategoryFilter;
import androidx.core.view.ViewCompat;
import app.data.BitmapLoader;
import app.data.ErrorType;
import app.data.LoadListener;
import app.plugin.PluginBase;
import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.mfr.plugin.PluginMenuPlugin;
import util.CsvCodec;
import util.FilterBase;
import util.FilterGroup;
import util.Selectable;

/**
 * Shows the list of plug-ins in a Fragment,
 * filtered by a search field.
 */
public class PluginMenuFragment extends SavableFragment<PluginMenuPlugin> implements Selectable.SelectionListener<PluginLoader.PluginList>
{

    /**
     * Application object cast in onCreate; used for fetchList, plug-in launches and the resource
     * loader's listener list.
     */
    private MfrApplication app;
    /**
     * Built once in onCreate and applied to a copy of every list shown.
     */
    private FilterBase<PluginInfo> pageFilter;
    /**
     * Bundle key for the adapter index of the first visible row.
     */
    private final static String INDEX_KEY =
            "se.evrivik.lib.mfr.PluginMenuSettings.ScrollIndex";
    /**
     * Bundle key for that row's top offset in pixels.
     */
    private final static String OFFSET_KEY =
            "se.evrivik.lib.mfr.PluginMenuSettings.ScrollOffset";
    /**
     * From plugin.isHomeScreen(); decides which branch addFavoriteFilter builds.
     */
    private boolean showFavorites;
    private boolean showFavoriteButton;
    /**
     * From plugin.getMenuHelper(); read by getView for row colours and by the item click listener
     * to toggle state.
     */
    private FavoriteStore pluginStore;
    /**
     * Set by saveScrollPosition, read back in onCreate from saved state, and applied by
     * restoreScroll after every refill; 0 when nothing was saved.
     */
    private int scrollIndex;
    private int scrollOffset;
    private TextView emptyView;
    private PluginMenuAdapter adapter;
    /**
     * Category id from the plugin; null means no category filter is added.
     */
    private String searchFilterText;
    /**
     * The same instance that sits inside pageFilter.
     */
    private SearchFilter searchFilter;
    private EditText searchEdit;
    private ListView listView;
    private boolean showDiscardButton;
    /**
     * Checked with CsvCodec.contains against each plug-in id by addPluginFilter.
     */
    private String pluginName;

    /**
     * Created in onCreate only when the matching show flag is set, and getView only uses each one
     * under that same flag.
     */
    private PluginItem.ImageBinder favoriteAction;
    private PluginItem.ImageBinder discardAction;

    /**
     * A click listener used for opening a plugin.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Created once and reused, so removeTextChangedListener in onPause removes the exact object
     * added in onResume.
     */
    private TextWatcher searchWatcher;


    /**
     * Adds to the filter chain a filter on whether
     * plugins are listed in the home screen.
     */
    private void addFavoriteFilter(FilterGroup<PluginInfo> filter)
    {
        FilterBase<PluginInfo> favFilter;

        // The branch is chosen when the chain is built, so later changes to showFavorites do not
        // affect an existing chain.
        if (showFavorites)
        {
            favFilter = new FilterBase<PluginInfo>()
            {
                @Override
                public boolean matches(PluginInfo info)
                {
                    return (info.isListedInHomeScreen());
                }
            };
        }
        else
        {
            favFilter = new FilterBase<PluginInfo>()
            {
                @Override
                public boolean matches(PluginInfo info)
                {
                    // Keeps only plug-ins listed in neither the home screen nor the menu; one
                    // listed in either place is dropped.
                    return (!info.isListedInHomeScreen() && !info.isListedInMenu());
                }
            };
        }
        filter.add(favFilter);
    }


    private void addTextFilter(FilterGroup<PluginInfo> filter)
    {
        // A null category name adds no filter at all.
        if (searchFilterText != null)
        {
            CategoryFilter<PluginInfo> catFilter =
                    new CategoryFilter<PluginInfo>();
            catFilter.setSelectedId(searchFilterText);
            filter.add(catFilter);
        }
    }


    /**
     * Adds a filter on plugins that are not home screens.
     */
    private void addHiddenFilter(FilterGroup<PluginInfo> filter)
    {
        filter.add(new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo info)
            {
                // Drops plug-ins that are home screens themselves.
                return (!info.isHomeScreen());
            }
        });

    }


    private void addPluginFilter(FilterGroup<PluginInfo> filter)
    {
        FilterBase<PluginInfo> entityFilter = new FilterBase<PluginInfo>()
        {
            @Override
            public boolean matches(PluginInfo info)
            {
                // Drops any plug-in whose id appears in pluginName, so the plugin hosting this
                // menu is left out of its own list; pluginName is read at match time.
                return (!CsvCodec.contains(pluginName, info.getPluginId()));
            }
        };

        filter.add(entityFilter);
    }


    private void addSearchFilter(FilterGroup<PluginInfo> filter)
    {
        searchFilter = new SearchFilter();
        filter.add(searchFilter);
    }


    /**
     * Creates the list of filters to filter out certain
     * plugins in the menu.
     *
     * @return the new chain of all filters activated.
     */
    private FilterBase<PluginInfo> createFilterChain()
    {
        // Filters are added in this order, with the search filter last.
        FilterGroup<PluginInfo> chain = new FilterGroup<PluginInfo>();

        addPluginFilter(chain);
        addHiddenFilter(chain);
        addTextFilter(chain);
        addFavoriteFilter(chain);
        // This filter must stay in the chain as the field searchFilter, because the text watcher
        // and onResume update its query in place rather than rebuilding the chain.
        addSearchFilter(chain);
        return (chain);
    }


    private TextWatcher getSearchWatcher()
    {
        // Lazy creation keeps a single watcher for the Fragment's lifetime.
        if (searchWatcher == null)
            searchWatcher = new TextWatcher()
            {
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after)
                {
                }


                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count)
                {
                    // Every keystroke updates the query and triggers a full fetch and refilter.
                    searchFilter.setQuery(s);
                    reloadItems();
                }


                public void afterTextChanged(Editable s)
                {
                }
            };
        return (searchWatcher);
    }


    private int getScrollOffset()
    {
        // Offset is the first child's top edge, negative when it is partly scrolled off; 0 when
        // the list has no children.
        View view = listView.getChildAt(0);
        int offset = 0;

        if (view != null)
            offset = view.getTop();
        return (offset);
    }


    private View.OnClickListener getItemClickListener()
    {
        if (itemClickListener == null)
        {
            itemClickListener = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Only views tagged with a PluginInfo launch anything; getView tags the launch
                    // icon this way.
                    if (!(view.getTag() instanceof PluginInfo))
                        return;

                    //Hide the soft keyboard.
                    hideKeyboard();
                    PluginInfo info = (PluginInfo) view.getTag();
                    // The start is reported with the source "favorites", then the session store
                    // launches it with an empty Bundle.
                    StatsEvents.reportStartPlugin(info.getPluginId(), "favorites");
                    app.getSessionStore().launch(info, new Bundle());
                }
            };
        }
        return (itemClickListener);
    }


    /**
     * Returns true if the plugin item is currently visible.
     *
     * @param position The position of the view in the adapter.
     */
    private static boolean isPositionVisible(
            int position,
            ListView listView)
    {
        // Inclusive range; a failed lookup of -1 is below any first visible position and gives
        // false.
        return ((position >= listView.getFirstVisiblePosition()) &&
                        (position <= listView.getLastVisiblePosition()));
    }


    private static void refreshPosition(int position, ListView listView)
    {
        // Adapter position minus first visible gives the child index, e.g. position 12 with 10
        // first visible is child 2; passing that child as convertView rebinds it in place.
        int child = position - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(child);
        listView.getAdapter().getView(position, view, listView);
    }


    private void restoreScroll(int index, int offset)
    {
        // A saved index past the end, e.g. 15 after filtering left 8 items, falls back to the top
        // with offset 0.
        if (index >= adapter.getCount())
        {
            index = 0;
            offset = 0;
        }
        listView.setSelectionFromTop(index, offset);
    }


    private void setupSearch(View root)
    {
        searchEdit = root.findViewById(ViewIds.search_field);

        // Any editor action, such as the keyboard's Done key, only hides the keyboard and consumes
        // the event; the watcher has already applied the text.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(
                    TextView v,
                    int actionId,
                    KeyEvent event)
            {
                hideKeyboard();
                return (true);
            }
        });
    }


    private void setupList(View root)
    {
        listView = root.findViewById(ViewIds.favorites_list);
        // showItems needs adapter and emptyView, so onCreateView must run before the first reload.
        adapter = new PluginMenuAdapter(listView.getContext());
        listView.setAdapter(adapter);
        emptyView = root.findViewById(ViewIds.empty_text);
        // The list swaps to emptyView whenever the adapter has zero items.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long itemId)
            {
                PluginInfo info = adapter.getItem(position);
                // Tapping a row toggles its state: a plug-in to discard becomes Favorite, a
                // favorite becomes Discarded, and one in neither state is left alone.
                boolean toDiscard = pluginStore.shouldDiscard(info);
                boolean toKeep = pluginStore.isFavorite(info);

                if (toDiscard || toKeep)
                {
                    FavoriteStore.FavoriteState state = FavoriteStore.FavoriteState.Discarded;

                    if (toDiscard)
                        state = FavoriteStore.FavoriteState.Favorite;
                    pluginStore.setState(state, info);
                    // Redraws rows so the checkbox and title colours follow the new state.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Displays a search results to the presentation list.
     *
     * @param items A list of all items to display. This
     *         will be filtered before display so only
     *         those complying with the presentation
     *         requirements are shown.
     *
     * @see #pageFilter
     */
    private void showItems(List<PluginInfo> items)
    {
        // Filtering runs on a copy, never on the list passed in.
        List<PluginInfo> pageList = new ArrayList<PluginInfo>(items);
        pageFilter.filter(pageList);
        // The empty text is set only here, so it appears only once a load has finished.
        emptyView.setText(StringIds.emptyList);
        adapter.clear();
        adapter.addAll(pageList);
        adapter.notifyDataSetChanged();
        // Rows are replaced each time, so the position last saved by saveScrollPosition is
        // reapplied.
        restoreScroll(scrollIndex, scrollOffset);
    }


    private void saveScrollPosition()
    {
        // With no list view the earlier saved values are kept.
        if (listView != null)
        {
            scrollIndex = listView.getFirstVisiblePosition();
            scrollOffset = getScrollOffset();
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View root =
                inflater.inflate(LayoutIds.pick_favorites, container, false);

        setupList(root);
        setupSearch(root);

        if (getHostSettings() != null)
            getHostSettings().setTitle(getString(StringIds.favoritesTitle));

        return (root);
    }


    @Override
    public void onPause()
    {
        // Scroll is saved first, then both update sources are detached so no reload runs while
        // paused.
        super.onPause();
        saveScrollPosition();
        searchEdit.removeTextChangedListener(getSearchWatcher());
        app.getResourceLoader()
                .getListeners()
                .remove(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Text changed while the watcher was detached never reached the filter, so the field's
        // current text is applied before reattaching and reloading.
        searchFilter.setQuery(searchEdit.getText().toString());
        searchEdit.addTextChangedListener(getSearchWatcher());
        reloadItems();
        app.getResourceLoader()
                .getListeners()
                .add(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The live position is captured first so the Bundle holds current values, not the last
        // paused ones.
        saveScrollPosition();
        outState.putInt(INDEX_KEY, scrollIndex);
        outState.putInt(OFFSET_KEY, scrollOffset);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MfrApplication) getActivity().getApplication();
        PluginMenuPlugin plugin = getPlugin();

        // Without a plugin, every setting keeps its field default: null references and false
        // flags.
        if (plugin != null)
        {
            pluginStore = plugin.getMenuHelper();
            pluginName = plugin.getPluginId();
            showFavorites = plugin.isHomeScreen();
            showFavoriteButton = plugin.isIconEnabled();
            showDiscardButton = plugin.isIconBgEnabled();
            searchFilterText = plugin.getCategoryName();
        }

        // Must follow the settings above, because the favorite and category filters read
        // showFavorites and searchFilterText when they are built.
        pageFilter = createFilterChain();

        if (savedInstanceState != null)
        {
            scrollIndex = savedInstanceState.getInt(INDEX_KEY, 0);
            scrollOffset = savedInstanceState.getInt(OFFSET_KEY, 0);
        }

        // Bind callbacks find the row by the PluginItem they carry and redraw it only when it is
        // on screen.
        PluginItem.BindListener bindListener = new PluginItem.BindListener()
        {
            public void onBound(PluginItem item, PluginItem.ImageData data)
            {
                // Bind callbacks can arrive after the Fragment is removed; isAdded() guards against
                // touching the list then.
                if (!isAdded())
                    return;
                // findPosition returns -1 when no listed plug-in owns this item.
                int position = adapter.findPosition(item);

                if (BaseMenuFragment.isPositionVisible(position, listView))
                    BaseMenuFragment.refreshChildView(position, listView);
            }
        };

        if (showFavoriteButton)
            favoriteAction = new PluginItem.ImageBinder(
                    0,
                    DrawableIds.CPrimaryIndicatorResourceId,
                    DrawableIds.CPrimaryBackgroundResourceId,
                    bindListener);

        if (showDiscardButton)
        {
            discardAction = new PluginItem.ImageBinder(
                    0,
                    0,
                    DrawableIds.CSecondaryIndicatorResourceId,
                    bindListener);
        }
    }


    /**
     * A new listener is made per call; both outcomes end in showItems.
     */
    private void reloadItems()
    {
        LoadListener<PluginInfo> listener = new LoadListener<PluginInfo>()
        {
            @Override
            public void onError(ErrorType error)
            {
                // On error the old rows are replaced by an empty list, which shows the empty text.
                List<PluginInfo> list = Collections.emptyList();
                showItems(list);
            }


            @Override
            public void onSuccess(List<PluginInfo> data)
            {
                showItems(data);
            }
        };
        app.fetchList(false, listener);
    }


    /**
     * Invoked when the list of plugins is updated.
     */
    @Override
    public boolean onSelectionChanged(PluginLoader.PluginList list)
    {
        showItems(list.getPlugins());
        return (false);
    }


    @Override
    public boolean shouldSave()
    {
        // Always requests saving.
        return (true);
    }


    /**
     * Matches the query as literal text, ignoring case, against a plug-in's icon label and
     * description.
     */
    private static class SearchFilter extends FilterBase<PluginInfo>
    {
        private Pattern pattern;


        public boolean isEmpty()
        {
            // A null pattern means no query, so every plug-in passes.
            return (pattern == null);
        }


        /**
         * @return true if there is no query, or if the name
         *     or description matches the query.
         */
        public boolean matches(PluginInfo info)
        {
            // The label is checked before the description; either one matching is enough.
            boolean result = false;

            if (isEmpty())
                result = true;
            else if (matchesText(info.getIconLabel()))
                result = true;
            else if (matchesText(info.getDescription()))
                result = true;
            return (result);
        }


        public void setQuery(CharSequence searchQuery)
        {
            // An empty query clears the pattern. Pattern.quote makes "a.b" match only the literal
            // "a.b", not "axb", and UNICODE_CASE extends case folding beyond ASCII.
            if (searchQuery.length() > 0)
            {
                int flags = Pattern.CASE_INSENSITIVE |
                        Pattern.UNICODE_CASE;
                pattern = Pattern.compile(
                        Pattern.quote(String.valueOf(searchQuery)),
                        flags);
            }
            else
                pattern = null;
        }


        private boolean matchesText(String text)
        {
            boolean matches = false;

            // A null text never matches.
            if (text != null)
                matches = pattern.matcher(text).find();
            return (matches);
        }
    }


    /**
     * Refreshes the row of a plugin item when its
     * loader reports a change.
     */
    private class PluginItemObserver extends PluginBase
    {
        PluginItemObserver(PluginInfo info)
        {
            super(info);
        }


        @Override
        public void onLoaded(BitmapLoader loader)
        {
            // The observer removes itself before the isAdded check, so it is unregistered even if
            // the Fragment is gone.
            loader.removeListener(this);

            if (!isAdded())
                return;
            // ArrayAdapter.getPosition gives -1 when the plug-in is no longer listed, which
            // isPositionVisible rejects.
            int position = adapter.getPosition(this.pluginInfo);

            if (isPositionVisible(position, listView))
                refreshPosition(position, listView);
        }
    }


    public class PluginMenuAdapter extends ArrayAdapter<PluginInfo>
    {
        public PluginMenuAdapter(Context context)
        {
            // ArrayAdapter writes each item's toString into item_title; getView then overwrites it
            // with the icon label.
            super(context, LayoutIds.pick_favorites_item, ViewIds.item_title);
        }


        public int findPosition(PluginItem item)
        {
            int index = -1;
            PluginInfo info;

            for (int i = 0; i < getCount(); ++i)
            {
                info = getItem(i);

                // Compares by identity and returns the first row whose primary or secondary values
                // are this item, else -1.
                if ((info.getPrimaryValues() == item) ||
                            (info.getSecondaryValues() == item))
                {
                    index = i;
                    break;
                }
            }
            return (index);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            PluginInfo plugin = getItem(position);
            // Decides the title and description colours and the checkbox state.
            boolean isKept = pluginStore.shouldKeep(plugin);
            TextView labelText = row.findViewById(ViewIds.item_title);

            if (labelText != null)
            {
                int colorResId = isKept
                        ? ColorIds.titleFavorite
                        : ColorIds.titleDefault;
                labelText.setText(plugin.getIconLabel());
                labelText.setTextColor(getResources().getColor(colorResId));
            }

            TextView descriptionText = row.findViewById(ViewIds.item_description);

            if (descriptionText != null)
            {
                int colorResId = isKept
                        ? ColorIds.descriptionFavorite
                        : ColorIds.descriptionDefault;
                descriptionText.setText(plugin.getDescription());
                descriptionText.setTextColor(getResources().getColor(colorResId));
            }

            // With neither button enabled the whole icon frame is removed from layout.
            if (!showFavoriteButton && !showDiscardButton)
                row.findViewById(ViewIds.icon_frame).setVisibility(View.GONE);
            else
            {
                row.findViewById(ViewIds.icon_frame).setVisibility(
                        View.VISIBLE);
                // The value passed as the corner radius is the iconSize dimension.
                float cornerRadius = getActivity().getResources().getDimension(
                        DimenIds.iconSize);
                float targetSize = PluginInfo.computeAvailableSize(
                        getActivity().getResources()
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
                                .getDimension(DimenIds.rowPaddingEnd));
                plugin.bindIcons(
                        row,
                        showFavoriteButton,
                        showDiscardButton,
                        cornerRadius,
                        targetSize);
                new PluginItemObserver(plugin);
                ImageView favImage;
                PluginItem item;

                if (showFavoriteButton)
                {
                    favImage = row.findViewById(ViewIds.primary_icon);
                    item = plugin.getPrimaryValues();

                    // The binder is added to the item's filters only when the plug-in has that
                    // item.
                    if (item != null)
                        item.getFilters().add(favoriteAction);
                    favoriteAction.bind(item, favImage);
                    // Each icon view is given a hardware layer.
                    ViewCompat.setLayerType(
                            favImage,
                            View.LAYER_TYPE_HARDWARE, null);
                }
                if (showDiscardButton)
                {
                    favImage = row.findViewById(ViewIds.secondary_icon);
                    item = plugin.getSecondaryValues();

                    if (item != null)
                        item.getFilters().add(discardAction);
                    discardAction.bind(item, favImage);
                    ViewCompat.setLayerType(
                            favImage,
                            View.LAYER_TYPE_HARDWARE, null);
                }
            }

            CheckBox box = row.findViewById(ViewIds.favorite_check);
            box.setChecked(isKept);
            // Locked favorites hide the checkbox but keep its space, since INVISIBLE does not
            // collapse layout the way GONE does.
            box.setVisibility(
                    plugin.isLockedFavorite()
                            ? View.INVISIBLE
                            : View.VISIBLE);
            // The margin is assigned on every bind, 0 when icons are shown, so the value always
            // matches the current flags.
            int paddingRight = 0;
            if (!showFavoriteButton && !showDiscardButton)
            {
                // With no icons shown, the checkbox gets a right margin of twice
                // DimenIds.checkboxMargin.
                int icon =
                        (int) (getActivity().getResources()
                                      .getDimension(
                                              DimenIds.checkboxMargin) *
                                2);
                paddingRight = icon;
            }
            ((LinearLayout.LayoutParams) box.getLayoutParams())
                    .rightMargin =
                    paddingRight;

            // The tag carries the PluginInfo that getItemClickListener needs, and the content
            // description includes the plug-in's label.
            ImageView opensWebsite = row.findViewById(ViewIds.launch_icon);
            opensWebsite.setTag(plugin);
            opensWebsite.setOnClickListener(getItemClickListener());
            opensWebsite.setContentDescription(
                    getString(StringIds.launchDescription, plugin.getIconLabel()));
            return (row);
        }
    }



}
