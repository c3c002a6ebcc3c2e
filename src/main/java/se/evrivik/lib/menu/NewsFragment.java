/*
 * Shows the articles of an RSS plugin's feeds in a list and lets the user switch feeds and open
 * articles. onCreate reads the plugin, its texts and a copy of its feed list, and restores any
 * saved scroll position. onCreateView builds the list and offers the feed switcher only when there
 * is more than one feed. onResume picks the saved or first feed and calls selectFeed, which shows
 * cached entries and starts a fetch; its FeedLoadCallback then fills the adapter. A feed chosen in
 * FeedPickerFragment is stored in preferences under a per-plugin key and applied on the next
 * onResume. Before leaving for the picker or an article, and when state is saved, the first
 * visible article and its pixel offset are recorded so showItems can scroll back to it.
 */
package se.evrivik.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.ErrorType;
import app.data.LoadCallback;
import feed.FeedEntry;
import feed.FeedSource;
import app.log.Logger;
import se.evrivik.lib.mfr.plugin.RssPlugin;
import app.support.RequestCodeRegistry;

/**
 * View for showing news feed articles.
 */
public class NewsFragment extends BasePluginFragment<RssPlugin>
{
    /**
     * The request code specified to drive the feed picker.
     */
    private static final int pickFeedRequestCode =
            RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.NewsFragment.PickFeed");

    /**
     * Client from the application's getStorage, set in onCreate before loadFeeds passes it to the
     * feed loader.
     */
    private CompanyHttpClient httpClient;
    /**
     * Copy of the plugin's feed list; once loadFeeds has run it is never null, so onCreateView and
     * findInitialFeed can call size and isEmpty on it.
     */
    private List<FeedSource> feeds;

    private NewsItemAdapter itemAdapter;
    private ListView listView;
    /**
     * Loader for feed entries; it remembers the URI it last loaded, which loadCachedItems compares
     * with the selected feed before showing its items.
     */
    private DataLoader<FeedEntry> feedLoader;
    private TextView emptyView;
    private TextView titleView;

    /**
     * Header title for the feed picker: the plugin's text or, if that is absent, the
     * news_pick_feed string.
     */
    private String pickFeedTitle;
    /**
     * Preference key built from the plugin id, so each news plugin remembers its own feed choice.
     */
    private String feedUriKey;
    /**
     * Plugin text shown while loading; when null, setEmptyMessage falls back to the news_loading
     * string.
     */
    private String titleText;
    /**
     * Plugin text shown when there are no entries; when null, the news_empty string is used.
     */
    private String errorText;

    // The currently selected feed.
    private FeedSource selectedFeed;
    /**
     * Scroll position to restore: the title of the feed it belongs to, the link of the first
     * visible article and that row's top offset in pixels. saveScrollState or the saved instance
     * state fills these, and showItems reads them.
     */
    private String restoredFeedTitle;
    private String restoredItemLink;
    private int restoredScrollY;

    private void setEmptyMessage(final String str, final int strId)
    {
        // The plugin text wins; only a null text falls back to the string resource id.
        if (str != null)
            this.emptyView.setText(str);
        else
            this.emptyView.setText(strId);
    }

    private void saveScrollState()
    {
        // Records only when the list exists and holds entries, so an empty list leaves the earlier
        // values in place.
        if (this.listView != null && !this.itemAdapter.isEmpty())
        {
            this.restoredFeedTitle = this.selectedFeed.getTitle();
            int idx = this.listView.getFirstVisiblePosition();
            // Stores the link rather than the index, so the position survives reordering or new
            // entries; a null link is stored as null and later restores to row 0.
            final Uri link = this.itemAdapter.getItem(idx).getLink();
            this.restoredItemLink = (link != null ? link.toString() : null);

            final View topView = this.listView.getChildAt(0);
            // The first child's top is zero or negative when the row is partly scrolled off; for
            // example, -40 means 40 pixels of it are hidden above the list.
            this.restoredScrollY = (topView != null ? topView.getTop() : 0);
        }
    }

    private void loadFeeds()
    {
        this.feedLoader = DataLoader.getLoader(
                        this.getActivity()
                                .getApplicationContext(),
                        FeedEntry.class,
                        FeedEntry.getLoader(),
                        this.httpClient
                );

        final RssPlugin plugin = this.getPlugin();
        final List<FeedSource> feeds = (plugin != null ? plugin.getFeeds() : null);

        // A missing plugin or a null feed list becomes an empty list; the new ArrayList keeps this
        // fragment's list separate from the plugin's.
        this.feeds = (feeds == null ? new ArrayList<>() : new ArrayList<>(feeds));
    }

    private void setupListView(final ListView list)
    {
        this.itemAdapter = new NewsItemAdapter(
                this.getActivity(),
                LayoutIds.news_item
        );

        // The empty view shows the loading, empty or error text set through setEmptyMessage
        // whenever the adapter has no items.
        list.setEmptyView(this.emptyView);
        list.setAdapter(this.itemAdapter);
        list.setOnItemClickListener(this.createItemClickListener());
    }

    private void openArticle(final String uri)
    {
        // Records the scroll position first so that returning from the article can restore it.
        this.saveScrollState();

        final Bundle extras = new Bundle();
        extras.putString("se.evrivik.lib.mfr.NewsDetailsFragment.Link", uri);
        // Launches through the session store with this fragment's plugin; widget flags are copied
        // when this fragment is a widget.
        this.startPlugin(extras);
    }

    private void selectFeed(final FeedSource feed)
    {
        // Only the first selection or a change of feed URI clears the list and shows the loading
        // text; reselecting the same feed keeps the current entries on screen while they refresh.
        if (this.selectedFeed == null ||
                !this.selectedFeed.getFeedUri().equals(feed.getFeedUri()))
        {
            this.setEmptyMessage(this.titleText, StringIds.news_loading);

            this.itemAdapter.clear();
            this.itemAdapter.notifyDataSetChanged();
        }

        this.selectedFeed = feed;
        this.titleView.setText(feed.getTitle());
        // Shows entries the loader already holds at once, then asks for fresh ones.
        this.loadCachedItems();
        this.fetchItems();
    }

    private void showFeedPicker()
    {
        this.saveScrollState();

        final Bundle extras = new Bundle();
        extras.putInt("view_type", 2);
        // The picker uses this as its header title.
        extras.putString("se.evrivik.lib.mfr.HeaderFragment.Title", this.pickFeedTitle);

        // The request code and this fragment as target let FeedPickerFragment report the chosen
        // feed back through onActivityResult.
        this.startPluginForResult(NewsFragment.pickFeedRequestCode, extras);
    }

    private void saveSelectedFeed(final String uri)
    {
        // The stored value is the feed URL string, which findInitialFeed matches against
        // feed.getUrl().
        this.getPreferenceStore().putString(this.feedUriKey, uri);
    }

    private void showItems(final List<FeedEntry> items)
    {
        if (items.isEmpty() && this.selectedFeed.isProxied())
        {
            // Nothing came back through the proxy; fetch the feed again without it.
            selectedFeed.setProxied(false);
            // The proxied flag is cleared before this retry, so a second empty result falls
            // through and shows an empty list; this retries at most once per feed object.
            fetchItems();
            return;
        }

        this.itemAdapter.clear();
        for (final FeedEntry item : items)
            this.itemAdapter.add(item);

        // Sorts only when the feed defines an order; otherwise the loader's order is kept.
        if (this.selectedFeed.getSortOrder() != null)
            this.itemAdapter.sort(this.selectedFeed.getSortOrder());

        this.itemAdapter.notifyDataSetChanged();

        // Restores the position only for the feed it was recorded on, matched by title.
        if (this.restoredFeedTitle != null &&
                this.restoredFeedTitle.equals(this.selectedFeed.getTitle()))
        {
            int idx = this.itemAdapter.indexOfUri(this.restoredItemLink);
            // indexOfUri returns 0 when the link is gone, and the list then goes to the first row
            // with the saved offset. For example, a link at index 5 with an offset of -40 puts row
            // 5 forty pixels above the list's top edge.
            this.listView.setSelectionFromTop(idx, this.restoredScrollY);
        }
    }

    private FeedSource findInitialFeed()
    {
        final String initialUri = this.readSavedFeedUri();

        // The saved URL wins only if a configured feed still has it; otherwise the first feed is
        // used, or null when there are no feeds.
        if (initialUri != null)
        {
            for (final FeedSource feed : this.feeds)
                if (initialUri.equals(feed.getUrl().toString()))
                    return feed;
        }

        // No feed previously selected, or feed no longer valid?
        return (this.feeds.isEmpty() ? null : this.feeds.get(0));
    }

    private String readSavedFeedUri()
    {
        return this.getPreferenceStore().getString(this.feedUriKey, null);
    }

    private void loadCachedItems()
    {
        // The loader may hold entries from another feed, so they are shown only when its URI
        // matches the selected feed's URI.
        if (this.selectedFeed.getFeedUri()
                .equals(this.feedLoader.getUri()))
        {
            final List<FeedEntry> items = this.feedLoader.getItems();

            if (!items.isEmpty())
                this.showItems(items);
        }
    }

    private void fetchItems()
    {
        // Shows the loading text until FeedLoadCallback replaces it with the empty text.
        this.setEmptyMessage(this.titleText, StringIds.news_loading);

        // A load already in progress is not restarted and gets no new callback.
        if (!this.feedLoader.isLoading())
        {
            this.feedLoader.load(
                    this.selectedFeed.getFeedUri(),
                    CachePolicy.CacheOrServer
            );

            // The callback captures the feed it was started for, so a result that arrives after
            // the user has switched feeds is ignored.
            this.feedLoader.addListener(new FeedLoadCallback(this.selectedFeed));
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(LayoutIds.news_fragment, container, false);
        this.titleView = root.findViewById(ViewIds.feed_title);
        this.emptyView = root.findViewById(ViewIds.empty_text);

        final ViewGroup feedSwitcher = root.findViewById(ViewIds.feed_switcher);

        // The switcher is offered only when there is more than one feed to choose from.
        if (this.feeds.size() > 1)
        {
            feedSwitcher.setVisibility(View.VISIBLE);
            feedSwitcher.findViewById(ViewIds.switch_feed_button).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showFeedPicker();
                        }
                    }
            );
        } else
        {
            feedSwitcher.setVisibility(View.GONE);

            // With no feeds nothing will load, so the empty text is set here in place of the
            // loading text.
            if (this.feeds.isEmpty())
            {
                final String pluginId =
                        this.getArguments().getString("se.evrivik.lib.mfr.PluginId");

                Logger.warn("No RSS feeds configured for plugin ID: " + pluginId);
                this.setEmptyMessage(this.errorText, StringIds.news_empty);
            }
        }

        this.listView = root.findViewById(ViewIds.news_list);
        this.setupListView(this.listView);

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the return from the picker, so a feed saved by
        // onActivityResult takes effect here.
        this.selectedFeed = this.findInitialFeed();

        if (this.selectedFeed != null)
            this.selectFeed(this.selectedFeed);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Refreshes the position from the current list before writing it; if the list is empty,
        // the last recorded values are saved instead.
        this.saveScrollState();
        outState.putString(InstanceState.KEY_RSS_FEED, this.restoredFeedTitle);
        outState.putString(InstanceState.KEY_RSS_LINK, this.restoredItemLink);
        outState.putInt(InstanceState.KEY_RSS_Y, this.restoredScrollY);
    }

    @Override
    public void onActivityResult(
            final int targetRequestCode,
            final int resultCode,
            final Intent data)
    {
        // Handles only the picker's request code; a cancel or a missing URI leaves the saved
        // choice unchanged.
        if (targetRequestCode == NewsFragment.pickFeedRequestCode)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                final String uri =
                        data.getStringExtra("se.evrivik.lib.mfr.NewsFeedUri");

                if (uri != null)
                    this.saveSelectedFeed(uri);
            }
        } else
        {
            super.onActivityResult(targetRequestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final RssPlugin plugin = this.getPlugin();
        // Without a plugin the fragment exits and none of the fields below are set.
        if (plugin == null)
        {
            this.exitFragment();
        } else
        {
            this.feedUriKey =
                    "se.evrivik.lib.mfr.NewsFeedUri." + plugin.getPluginId();

            this.titleText = plugin.getLoadText();
            this.errorText = plugin.getEmptyText();
            this.pickFeedTitle = plugin.getPickFeedText();

            if (this.pickFeedTitle == null)
                this.pickFeedTitle = this.getString(StringIds.news_pick_feed);

            this.initHttpClient();
            this.loadFeeds();

            // Restores the position recorded by onSaveInstanceState; showItems applies it once
            // entries for the same feed are shown.
            if (savedInstanceState != null)
            {
                this.restoredFeedTitle =
                        savedInstanceState.getString(
                                InstanceState.KEY_RSS_FEED);

                this.restoredItemLink =
                        savedInstanceState.getString(
                                InstanceState.KEY_RSS_LINK);

                this.restoredScrollY =
                        savedInstanceState.getInt(
                                InstanceState.KEY_RSS_Y,
                                0
                        );
            }
        }
    }

    private void initHttpClient()
    {
        this.httpClient =
                ((MfrApplication) this.getActivity().getApplication())
                        .getStorage();
    }

    /**
     * Creates a listener used when the user selects an article from the list.
     *
     * @return the listener to be added to the list view.
     */
    private AdapterView.OnItemClickListener createItemClickListener()
    {
        return new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id)
            {
                final FeedEntry item =
                        NewsFragment.this.itemAdapter.getItem(position);

                final Uri link = item.getLink();
                // Tapping an entry without a link does nothing.
                if (link != null)
                {
                    String uri = link.toString();

                    // Relative links are resolved against the feed's URL with
                    // java.net.URI.resolve, so a link item/1 on a feed at .../news/rss.xml becomes
                    // .../news/item/1. If the feed URL cannot be parsed, the relative string is
                    // opened unchanged.
                    if (link.isRelative())
                    {
                        try
                        {
                            uri =
                                    Uri.parse(
                                            new URI(
                                                    NewsFragment.this.selectedFeed.getUrl().toString()
                                            )
                                                    .resolve(uri)
                                                    .toString()
                                    )
                                            .toString();
                        } catch (final URISyntaxException ex)
                        {
                            Logger.warn(
                                    "Failed resolving relative RSS item URI: " + uri,
                                    ex
                            );
                        }
                    }

                    NewsFragment.this.openArticle(uri);
                }
            }
        };
    }

    /**
     * Obtains the application preference store.
     *
     * @return the preferences.
     */
    private PrefixedPreferences getPreferenceStore()
    {
        // The preferences come from the application, so the saved feed choice outlives this
        // fragment.
        MfrApplication app = (MfrApplication) this.getActivity().getApplication();
        return app.getPreferences();
    }

    /**
     * A basic {@link ArrayAdapter<FeedEntry>} to be bound to the list view used to
     * display the RSS news articles.
     */
    private class NewsItemAdapter
            extends ArrayAdapter<FeedEntry>
    {
        private final int layoutId;

        NewsItemAdapter(
                final Context context,
                final int layoutId)
        {
            // item_title is the TextView the base adapter would use, but getView below binds each
            // row itself through FeedEntry.bindView.
            super(context, layoutId, ViewIds.item_title);
            this.layoutId = layoutId;
        }

        /**
         * Linear search for the row whose link string equals the given one, skipping entries
         * without a link; a null link or no match yields 0, the first row.
         */
        int indexOfUri(final String link)
        {
            if (link != null)
                for (int idx = 0, CNT = this.getCount(); idx < CNT; ++idx)
                    if (this.getItem(idx).getLink() != null && link.equals(this.getItem(idx).getLink().toString()))
                        return idx;

            return 0;
        }

        /**
         * Binds the items views to the supplied view.
         *
         * @param position    the position of the view in the list.
         * @param convertView the view bound to an {@link FeedEntry}
         *                    item held in the view.
         * @param parent      the parent view of the one to be bound.
         * @return the {@link View} bound to the {@link FeedEntry} item.
         */
        @Override
        public View getView(
                final int position,
                final View convertView,
                final ViewGroup parent)
        {
            View view = convertView;

            // Reuses a recycled row when one is given and inflates the item layout only otherwise.
            if (convertView == null)
                view = NewsFragment.this.getActivity()
                        .getLayoutInflater()
                        .inflate(this.layoutId, parent, false);

            final FeedEntry item = this.getItem(position);
            item.bindView(view, this.getContext());

            return view;
        }
    }

    /**
     * Called when a feed has been loaded successfully.
     */
    private class FeedLoadCallback extends LoadCallback<FeedEntry>
    {
        private final FeedSource feed;

        public FeedLoadCallback(final FeedSource feed)
        {
            this.feed = feed;
        }

        @Override
        public void onLoaded(final List<FeedEntry> items)
        {
            // Compared by identity with the currently selected feed; results for a feed that is no
            // longer selected are dropped.
            if (this.feed == NewsFragment.this.selectedFeed)
            {
                // Switches the empty view from the loading text to the empty text before showing
                // items, so an empty result reads as empty.
                NewsFragment.this.setEmptyMessage(
                        NewsFragment.this.errorText,
                        StringIds.news_empty
                );

                NewsFragment.this.showItems(items);
            }
        }

        @Override
        public void onError(final ErrorType errorType)
        {
            // A failed fetch counts as an empty result, so a proxied feed is retried directly.
            onLoaded(new ArrayList<FeedEntry>());
        }
    }

    /**
     * Keys for the saved instance state.
     */
    private static class InstanceState
    {
        /**
         * Keys for the feed title, item link and pixel offset written in onSaveInstanceState and
         * read back in onCreate.
         */
        static final String KEY_RSS_FEED = "News.StateRssFeed";
        static final String KEY_RSS_LINK = "News.StateRssLink";
        static final String KEY_RSS_Y = "News.StateRssY";
    }
}
