/*
 * Shows the plugin's job sources in a list and reports the one tapped. onCreate takes the source
 * list from the plugin, or cancels and exits when there is no plugin. onCreateView attaches the
 * adapter, and each onResume refills it from the held list. A tap sends RESULT_OK with the source
 * URL to the target fragment and closes the picker.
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

import java.util.List;

import se.evrivik.lib.afjob.JobsPlugin;
import se.evrivik.lib.menu.PluginFragmentBase;

/**
 * Lists the plugin's job sources and returns the chosen URL to the target fragment through
 * onActivityResult with the target request code.
 */
public class JobSourcePickerFragment extends PluginFragmentBase<JobsPlugin>
{
	private List<SearchConfig> sources;

	private SourceAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_job_sources, container, false);

		ListView source = (ListView) view.findViewById(ViewIds.source_list);

		source.setEmptyView(view.findViewById(ViewIds.empty));

		setupList(source);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The adapter is cleared before refilling, so resuming again does not duplicate entries.
		showSources(sources);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		JobsPlugin plugin = getPlugin();
		if (null == plugin)
		{
			if (null != getTargetFragment())
			{
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			}

			exitFragment();
			return;
		}

		// Held as returned, without a copy. onResume iterates this list, so a null from getJobSources
		// would fail there.
		this.sources = plugin.getJobSources();
	}

	private void setupList(ListView view)
	{
		view.setAdapter(adapter = new SourceAdapter(getActivity(), LayoutIds.item_job_source));
		view.setOnItemClickListener(createItemClickListener());
	}

	private AdapterView.OnItemClickListener createItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list has no header rows, so the click position indexes the adapter directly.
				SearchConfig item = adapter.getItem(position);
				returnSource(item);
			}
		};
	}

	private void showSources(List<SearchConfig> items)
	{
		adapter.clear();

		for (SearchConfig item : items)
		{
			adapter.add(item);
		}

		adapter.notifyDataSetChanged();
	}

	private void returnSource(SearchConfig item)
	{
		if (null != getTargetFragment())
		{
			Intent data = new Intent();
			// JobsFragment reads this same key in its onActivityResult; the URL travels as its
			// string form.
			data.putExtra("se.evrivik.lib.afjob.JobSourceUri", item.getUrl().toString());
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}

		// Runs even without a target fragment, so the picker always closes after a tap.
		exitFragment();
	}

	private class SourceAdapter extends ArrayAdapter<SearchConfig>
	{

		private final int layoutRes;

		SourceAdapter(Context context, int resource)
		{
			// ViewIds.title names the adapter's text field, though getView below sets the text
			// itself.
			super(context, resource, ViewIds.title);

			this.layoutRes = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates only for new rows and reuses a recycled convertView otherwise.
			if (null == convertView)
			{
				convertView = getActivity().getLayoutInflater()
						.inflate(layoutRes, parent, false);
			}

			SearchConfig sourceConfig = getItem(position);

			TextView view = (TextView) convertView.findViewById(ViewIds.title);
			view.setText(sourceConfig.getTitle());

			return convertView;
		}
	}
}
