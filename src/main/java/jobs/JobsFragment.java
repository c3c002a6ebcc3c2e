/*
 * Lists job summaries for one of the plugin's job sources, fetched through a DataLoader, and
 * remembers the chosen source per plugin in the application preferences. onCreate builds the
 * preferences key, request configurer, loader and source list. onCreateView shows a source button
 * only when more than one source exists. onResume resolves the stored source and calls showSource,
 * which shows cached items at once and then starts a server load; its callback fills the list only
 * if that source is still selected. The scroll position is saved as source title, first visible
 * job id and pixel offset, and restored when that source's jobs are next shown.
 */
package jobs;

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

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import app.data.CachePolicy;
import app.data.CacheStore;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.log.Logger;
import app.support.RequestCodeRegistry;

import se.evrivik.lib.afjob.JobsPlugin;
import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PrefixedPreferences;

public class JobsFragment extends BasePluginFragment<JobsPlugin>
{
	private JobsAdapter adapter;

	private List<SearchConfig> sources;

	private DataLoader<JobSummary> jobsLoader;

	private SearchConfig selectedSource;

	/**
	 * These three fields form the scroll anchor; showJobs restores it only when savedSource equals
	 * the shown source's title.
	 */
	private String savedSource;

	private String savedJobId;

	private int savedScrollY;

	/**
	 * Ends with the plugin id, so each plugin keeps its own chosen source.
	 */
	private String prefsKey;

	private CacheStore requestConfigurer;

	private TextView statusView;

	private TextView sourceNameView;

	private ListView jobsList;

	private static final int pickSourceRequestCode = RequestCodeRegistry
			.codeFor("se.evrivik.lib.afjob.JobsFragment.PickSource");

	private static final String JobUrlKey = "se.evrivik.lib.afjob.JobsDetailsFragment.JobUrl";
	private static final String StateJobSourceKey = "Jobs.StateJobSource";
	private static final String StateJobIdKey = "Jobs.StateJobId";
	private static final String StateJobYKey = "Jobs.StateJobY";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_jobs, container, false);

		sourceNameView = (TextView) view.findViewById(ViewIds.title);
		statusView = (TextView) view.findViewById(ViewIds.empty);

		ViewGroup sourceBox = (ViewGroup) view.findViewById(ViewIds.source_bar);
		// sources is never null here, because onCreate sets an empty list when there is no plugin.
		if (sources.size() > 1)
		{
			sourceBox.setVisibility(View.VISIBLE);
			sourceBox.findViewById(ViewIds.source_button).setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openSourcePicker();
						}
					});
		}
		else
		{
			sourceBox.setVisibility(View.GONE);
			if (0 == sources.size())
			{
				Logger.warn("No job sources configured for plugin ID: "
						+ this.getArguments().getString("se.evrivik.lib.mfr.PluginId"));

				statusView.setText(StringIds.no_sources);
			}
		}

		jobsList = (ListView) view.findViewById(ViewIds.job_list);
		setupList(jobsList);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-reads the stored source on every resume, so a pick returned through onActivityResult takes effect here.
		SearchConfig source = findSelectedSource();
		if (null != source)
		{
			// showSource assigns it after its check, so it compares against the previous selection.
			showSource(source);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Refreshes the anchor only when the list has rows; otherwise the earlier values are
		// written again.
		saveScrollState();

		outState.putString(StateJobSourceKey, savedSource);
		outState.putString(StateJobIdKey, savedJobId);
		outState.putInt(StateJobYKey, savedScrollY);
	}

	private void saveScrollState()
	{
		// jobsList and adapter are both set in onCreateView, so a non-null list implies an
		// adapter.
		if (null != jobsList
				&& !adapter.isEmpty())
		{
			savedSource = this.selectedSource.getTitle();
			int position = jobsList.getFirstVisiblePosition();
			savedJobId = adapter.getItem(position).getId();

			// Child 0 is the first visible row, and its top is the pixel offset; -24 restores that
			// row shifted 24 pixels up.
			View firstView = jobsList.getChildAt(0);
			savedScrollY = firstView != null
					? firstView.getTop()
					: 0;
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		if (request == pickSourceRequestCode)
		{
			if (result == Activity.RESULT_OK)
			{
				String sourceUri = data.getStringExtra("se.evrivik.lib.afjob.JobSourceUri");
				if (sourceUri != null)
				{
					// Only persists the choice. The list switches when onResume next reads preferences.
					storeSourceUri(sourceUri);
				}
			}
		}
		else
		{
			super.onActivityResult(request, result, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		JobsPlugin plugin = this.getPlugin();
		if (null == plugin)
		{
			// Empty rather than null, so onCreateView can still read its size if the view is built
			// before the exit.
			sources = new ArrayList<SearchConfig>();
			this.exitFragment();
			return;
		}

		prefsKey = "se.evrivik.lib.mfr.afjob.JobsSourceUri."
				+ plugin.getPluginId();

		requestConfigurer = createRequestConfigurer();

		// Must run after requestConfigurer is set, because the loader is created with it. It also
		// fills sources before onCreateView reads them.
		initLoader();

		if (null != savedInstanceState)
		{
			// These values wait until showJobs runs after a load, which then restores the
			// position.
			savedSource = savedInstanceState.getString(StateJobSourceKey);
			savedJobId = savedInstanceState.getString(StateJobIdKey);
			savedScrollY = savedInstanceState.getInt(StateJobYKey, 0);
		}
	}

	private void setupList(ListView view)
	{
		adapter = new JobsAdapter(getActivity(), LayoutIds.item_job);

		view.setEmptyView(statusView);

		view.setAdapter(adapter);

		view.setOnItemClickListener(createItemClickListener());
	}

	private AdapterView.OnItemClickListener createItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				JobSummary item = adapter.getItem(position);

				// Rows without a URL ignore taps.
				if (null != item.getUrl())
				{
					openJobDetails(item.getUrl());
				}
			}
		};
	}

	private void initLoader()
	{
		jobsLoader = DataLoader.getLoader(
				getActivity().getApplicationContext(),
				JobSummary.class,
				JobSummary.getParser(),
				requestConfigurer);

		List<SearchConfig> sourceList = this.getPlugin().getJobSources();
		// Copied, so this fragment's list is separate from the plugin's; a null list becomes
		// empty.
		sources = sourceList != null
				? new ArrayList<SearchConfig>(sourceList)
				: new ArrayList<SearchConfig>();
	}

	private void openJobDetails(String url)
	{
		// Saved before leaving, so returning to this list restores the position.
		saveScrollState();

		final Bundle args = new Bundle();
		args.putString(JobUrlKey, url);
		startPlugin(args);
	}

	private void openSourcePicker()
	{
		saveScrollState();

		Bundle args = new Bundle();
		args.putInt("view_type", 2);
		args.putString("se.evrivik.lib.mfr.HeaderFragment.Title",
				getString(StringIds.choose_source));

		startPluginForResult(pickSourceRequestCode, args);

	}

	private void showSource(SearchConfig searchConfig)
	{
		// The rows are cleared and "loading" shown only when the source URL changes; refreshing
		// the same source keeps its rows visible.
		if (null == this.selectedSource
				|| !this.selectedSource.getUrl().equals(searchConfig.getUrl()))
		{
			statusView.setText(StringIds.loading);

			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		this.selectedSource = searchConfig;

		sourceNameView.setText(searchConfig.getTitle());

		// Cached items appear first; the server load then replaces them through the callback.
		showCachedJobs();

		loadJobsFromServer();
	}

	/**
	 * Every request asks for JSON in Swedish; responses get no extra handling.
	 */
	static CacheStore createRequestConfigurer()
	{
		return new CacheStore()
		{
			@Override
			public void onResponse(HttpURLConnection connection)
			{
			}

			@Override
			public void prepare(HttpURLConnection connection)
			{
				connection.addRequestProperty("Accept", "application/json");
				connection.addRequestProperty("Accept-language", "sv");
			}
		};
	}

	private void storeSourceUri(String uri)
	{
		getPrefs().putString(prefsKey, uri);
	}

	private class JobsLoadCallback extends LoadCallback<JobSummary>
	{
		private final SearchConfig source;

		public JobsLoadCallback(SearchConfig source)
		{
			this.source = source;
		}

		@Override
		public void onLoaded(List<JobSummary> items)
		{
			// Identity check: after a switch from source A to B, a late result for A finds B
			// selected and is dropped.
			if (this.source == JobsFragment.this.selectedSource)
			{
				// Set before filling, so the empty view shows "no jobs" if the filter leaves
				// nothing.
				statusView.setText(StringIds.no_jobs);

				showJobs(items);
			}
		}
	}

	private void showJobs(List<JobSummary> items)
	{
		adapter.clear();

		for (JobSummary item : items)
		{
			// Keeps items whose relevance is at least the source's minimum; with a minimum of 3,
			// relevances 3 and 5 stay and 2 is dropped.
			if (this.selectedSource.getMinRelevance() <= item.getRelevance())
			{
				adapter.add(item);
			}
		}

		// Sorted only when the source supplies a comparator; otherwise the loader's order is kept.
		if (null != this.selectedSource.getComparator())
		{
			adapter.sort(this.selectedSource.getComparator());
		}

		adapter.notifyDataSetChanged();

		if (savedSource != null
				&& savedSource.equals(this.selectedSource.getTitle()))
		{
			// positionOf falls back to row 0 when the saved job id is gone.
			jobsList.setSelectionFromTop(
					adapter.positionOf(savedJobId),
					savedScrollY);
		}
	}

	/**
	 * Matches the stored URI against each source's URL string. With no stored URI, or one that
	 * matches no source, it falls back to the first source, and it gives null only when there are
	 * no sources.
	 */
	private SearchConfig findSelectedSource()
	{
		String uri = readStoredSourceUri();

		if (null != uri)
		{
			for (SearchConfig searchConfig : sources)
			{
				if (uri.equals(searchConfig.getUrl()
						.toString()))
				{
					return searchConfig;
				}
			}
		}

		if (!sources.isEmpty())
		{
			return sources.get(0);
		}

		return null;
	}

	private String readStoredSourceUri()
	{
		return getPrefs().getString(prefsKey, null);
	}

	private void showCachedJobs()
	{
		// Cached items count only if the loader's current URI is this source's URL, and an empty
		// cache leaves the list unchanged.
		if (selectedSource.getUrl()
				.equals(jobsLoader.getUri()))
		{
			List<JobSummary> items = jobsLoader.getItems();
			if (!items.isEmpty())
			{
				showJobs(items);
			}
		}
	}

	private void loadJobsFromServer()
	{
		statusView.setText(StringIds.loading);
		// While a load of this same URL is in flight, no new load starts and no callback is
		// added; a source switch during loading cancels that load, as the loader takes no new
		// URI while loading, and starts its own load and callback.
		if (jobsLoader.isLoading() && !selectedSource.getUrl().equals(jobsLoader.getUri()))
			jobsLoader.cancel();
		if (!jobsLoader.isLoading())
		{
			jobsLoader.load(selectedSource.getUrl(), CachePolicy.CacheOrServer);
			jobsLoader.addListener(new JobsLoadCallback(this.selectedSource));
		}
	}

	private class JobsAdapter extends ArrayAdapter<JobSummary>
	{

		private final int layoutRes;

		JobsAdapter(Context context, int resource)
		{
			super(context, resource, ViewIds.title);

			this.layoutRes = resource;
		}

		/**
		 * Linear search by id; a null id or no match gives 0.
		 */
		int positionOf(String id)
		{
			if (id != null)
			{
				for (int i = 0; i < getCount(); i++)
				{
					if (id.equals(getItem(i).getId()))
					{
						return i;
					}
				}
			}

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (null == convertView)
			{
				convertView = getActivity().getLayoutInflater()
						.inflate(layoutRes, parent, false);
			}

			// Each JobSummary fills the row's views itself.
			getItem(position).bindViews(convertView, getContext());

			return convertView;
		}
	}

	private PrefixedPreferences getPrefs()
	{
		// The application must be an MfrApplication, or the cast throws.
		return ((MfrApplication) getActivity().getApplication()).getPreferences();
	}
}
