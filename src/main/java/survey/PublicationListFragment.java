/*
 * Shows the plugin's survey publications in a list, kept to those matching its publication tag.
 * onCreate builds the request URI from the plugin's base URL, API key and portal key, then sets up
 * the shared DataLoader, the adapter, the click listener and the tag filter. Each onResume first
 * shows the loader's cached items when they belong to this URI, then starts a load whose success
 * callback replaces the list. Clicking a row hands the publication id to startPlugin.
 */
package survey;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.data.LoadListener;
import se.evrivik.lib.esmaker.EsMakerPlugin;
import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.MfrApplication;
import app.util.ItemFilter;

/**
 * A fragment that lists the survey publications of the {@link EsMakerPlugin},
 * filtered by the plugin's publication tag.<br/>
 * Cached publications are shown first, then the list is loaded again.
 * Selecting a publication opens it.
 */
public class PublicationListFragment extends BasePluginFragment<EsMakerPlugin>
{
	private static class PublicationFilter extends ItemFilter<Publication>
	{
		private String tagId;

		@Override
		public boolean accept(final Publication item)
		{
			// With no tag set every publication passes; otherwise only an exact tag id match
			// passes.
			return (tagId == null) || tagId.equals(item.getTagId());
		}

		public List<Publication> filter(final List<Publication> list)
		{
			// apply runs on this copy, not on the list passed in.
			final List<Publication> results = new ArrayList<Publication>(list);

			apply(results);

			return results;
		}

		public void setTagId(final String tagId)
		{
			this.tagId = tagId;
		}
	}

	private class PublicationAdapter extends ArrayAdapter<Publication>
	{
		private final int layoutId;

		/**
		 * IdRes.title is given to the base adapter as the text view id; getView below does the
		 * binding itself.
		 */
		PublicationAdapter(final Context ctx, final int layoutId)
		{
			super(ctx, layoutId, IdRes.title);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(final int position, View row, final ViewGroup parent)
		{
			// Recycled rows are reused and rebound, so bindView must set every view it touches.
			if (row == null)
				row = getActivity().getLayoutInflater().inflate(this.layoutId, parent, false);

			final Publication job = getItem(position);
			job.bindView(row, getContext());

			return row;
		}
	}

	private MfrApplication app;
	private PublicationAdapter adapter;

	private LoadListener<Publication> callback;
	private CompanyHttpClient repository;
	private DataLoader<Publication> loader;
	private TextView emptyView;
	private ListView listView;
	private OnItemClickListener itemClickListener;
	private Uri uri;
	private PublicationFilter filter;

	private void refresh()
	{
		loadCached();
		loadFromServer();
	}

	/**
	 * The loader is shared, so its items are shown only when its last URI is this fragment's; an
	 * empty cache leaves the current list untouched.
	 */
	private void loadCached()
	{
		if (!uri.equals(loader.getUri()))
			return;

		final List<Publication> items = loader.getItems();

		if (!items.isEmpty())
			showPublications(items);
	}

	private void loadFromServer()
	{
		// The empty view shows the loading text until the success callback swaps it for the empty
		// text.
		emptyView.setText(StringRes.loading);

		// A loader busy with another URI is cancelled before this URI is loaded.
		if (!uri.equals(loader.getUri()))
			loader.cancel();

		loader.load(uri, CachePolicy.CacheOrServer);
		loader.addListener(createLoaderCallback());
	}

	private void showPublications(final List<Publication> publications)
	{
		// The whole list is rebuilt from the filtered items on each call, so cached and fresh
		// results replace each other.
		adapter.clear();

		for (final Publication q : filter.filter(publications))
			adapter.add(q);

		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(LayoutRes.publication_list, container, false);

		emptyView = (TextView)view.findViewById(IdRes.empty);
		listView = (ListView)view.findViewById(IdRes.list);

		// The same empty view reports both loading and no results.
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refresh();
	}

	protected LoadListener<Publication> createLoaderCallback()
	{
		// Created once and reused, so each resume registers the same callback instance.
		if (callback == null)
			callback = new LoadCallback<Publication>()
			{
				@Override
				public void onSuccess(final List<Publication> items)
				{
					emptyView.setText(StringRes.empty);
					showPublications(items);
				}
			};

		return callback;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Taken before the plugin check; initRepository reads storage from it.
		app = (MfrApplication)getActivity().getApplication();

		final EsMakerPlugin plugin = getPlugin();

		if (plugin == null)
		{
			// Without a plugin the fragment exits and none of the later setup runs.
			exitFragment();
			return;
		}

		uri = Uri.parse(getString(StringRes.publications_uri, plugin.getBaseUrl(), plugin.getApiKey(), plugin.getPortalKey()));

		// The repository must exist first because initLoader passes it to the loader.
		initRepository();
		initLoader();

		adapter = createAdapter();
		itemClickListener = createItemClickListener();

		filter = new PublicationFilter();
		filter.setTagId(plugin.getPublicationTag());
	}

	private OnItemClickListener createItemClickListener()
	{
		return new OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final Publication job = adapter.getItem(position);

				final Bundle extras = new Bundle();
				// The selected publication's id is the only value passed on to the started plugin.
				extras.putString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId", job.getId());

				startPlugin(extras);
			}
		};
	}

	private PublicationAdapter createAdapter()
	{
		return new PublicationAdapter(getActivity(), LayoutRes.publication_item);
	}

	private void initRepository()
	{
		repository = app.getStorage();
	}

	private void initLoader()
	{
		// The application context keeps the shared loader from holding on to this activity.
		loader = DataLoader.getLoader(
				getActivity().getApplicationContext(),
				Publication.class,
				Publication.getParser(),
				repository);
	}
}
