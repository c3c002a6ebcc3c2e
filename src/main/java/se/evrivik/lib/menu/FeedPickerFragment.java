package se.evrivik.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import feed.FeedSource;
import se.evrivik.lib.mfr.plugin.RssPlugin;

/**
 * Supports the user picking from a list of configured RSS news feeds.
 */
public class FeedPickerFragment
        extends PluginFragmentBase<RssPlugin>
{
    private FeedListAdapter adapter;
    private List<FeedSource> feeds;

    /**
     * Invoked when the user picks one of the listed RSS feeds.
     */
    private void selectFeed(final FeedSource feed)
    {
        // With no target fragment the choice is dropped, but the picker still exits.
        if (this.getTargetFragment() != null)
        {
            final Intent data = new Intent();

            // The URL string is matched by NewsFragment against FeedSource.getUrl().toString()
            // when it restores the saved feed.
            data.putExtra(
                    "se.evrivik.lib.mfr.NewsFeedUri",
                    feed.getUrl().toString()
            );

            this.getTargetFragment().onActivityResult(
                    this.getTargetRequestCode(),
                    Activity.RESULT_OK,
                    data
            );
        }
        // Exits whether or not a target fragment received the result.
        this.exitFragment();
    }

    /**
     * Binds the list view used to show the RSS news feeds to the adapter.
     *
     * @param list the {@link ListView} to be bound.
     */
    private void bindAdapter(final ListView list)
    {
        this.adapter = new FeedListAdapter(this.getActivity(), LayoutIds.feed_picker_item);

        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this.createItemClickListener());
    }

    /**
     * Refreshes the items displayed in the list adapter.
     * <p>
     * This will clear any items held in the adapter in anticipation of
     * replacement items being added.
     *
     * @param items the items to be added to the adapter.
     */
    private void refreshAdapter(final List<FeedSource> items)
    {
        // Items is null when onCreate found no plugin and never set feeds; the adapter is then
        // left empty.
        this.adapter.clear();

        if (items != null)
            for (FeedSource item : items)
                this.adapter.add(item);

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state)
    {
        final View root = inflater.inflate(LayoutIds.feed_picker_fragment, container, false);
        final ListView list = root.findViewById(ViewIds.feed_list);
        // The empty view is shown in place of the list whenever the adapter has no items.
        list.setEmptyView(root.findViewById(ViewIds.empty_text));

        this.bindAdapter(list);

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is rebuilt on every resume from the feeds read in onCreate.
        this.refreshAdapter(this.feeds);
    }

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);

        final RssPlugin plugin = this.getPlugin();

        // With no plugin, the target is told the pick was cancelled with null data, and the picker
        // then exits.
        if (plugin == null)
        {
            if (this.getTargetFragment() != null)
                this.getTargetFragment().onActivityResult(
                        this.getTargetRequestCode(),
                        Activity.RESULT_CANCELED,
                        null
                );
            this.exitFragment();
        } else
        {
            this.feeds = plugin.getFeeds();
        }
    }

    /**
     * Creates a listener used when the user selects a feed from the list.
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
                final FeedSource selectedItem =
                        FeedPickerFragment.this.adapter.getItem(position);

                FeedPickerFragment.this.selectFeed(selectedItem);
            }
        };
    }

    /**
     * A basic {@link ArrayAdapter<FeedSource>} to be bound to the list view used to
     * display the RSS news feeds.
     */
    private class FeedListAdapter
            extends ArrayAdapter<FeedSource>
    {
        private final int layoutId;

        FeedListAdapter(
                final Context context,
                final int layoutId)
        {
            // The text view resource id lets the ArrayAdapter base class bind item text as well,
            // but getView below sets the title itself.
            super(context, layoutId, ViewIds.item_title);
            this.layoutId = layoutId;
        }

        /**
         * Binds the items views to the supplied view.
         *
         * @param position    the position of the view in the list.
         * @param convertView the view bound to an {@link FeedSource}
         *                    item held in the view.
         * @param parent      the parent view of the one to be bound.
         * @return the {@link View} bound to the {@link FeedSource} item.
         */
        @Override
        public View getView(
                final int position,
                final View convertView,
                final ViewGroup parent)
        {
            View view = convertView;

            // Reuses a recycled row when available and inflates a new one only when convertView is
            // null.
            if (convertView == null)
                view = FeedPickerFragment.this.getActivity()
                        .getLayoutInflater()
                        .inflate(this.layoutId, parent, false);

            final FeedSource item = this.getItem(position);
            final TextView title = view.findViewById(ViewIds.item_title);
            title.setText(item.getTitle());

            return view;
        }
    }
}
