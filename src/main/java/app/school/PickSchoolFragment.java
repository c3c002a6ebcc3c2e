package app.school;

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

import java.util.List;

import se.evrivik.lib.egerup.food.EgerupSchoolPlugin;
import se.evrivik.lib.menu.PluginFragmentBase;
import app.support.RequestCodeRegistry;

/**
 * User interface component used to pick a school from a list of available schools.
 */
public class PickSchoolFragment extends PluginFragmentBase<EgerupSchoolPlugin> {

	/**
	 * Request code shared with the favourites screen key, so results from the picker plugin are
	 * recognised here.
	 */
	private static final int requestCodePickSchool = RequestCodeRegistry
		.codeFor("se.evrivik.lib.egerup.food.FavoriteSchoolsFragment.PickSchool");
	private SchoolListAdapter adapter;
	/**
	 * A reference to the base list view to insert the schools into.
	 */
	private ListView listView;
	/**
	 * Internal item that opens the picker for schools near the user's location.
	 */
	private School closeItem;
	/**
	 * Internal item that opens the picker for all schools.
	 */
	private School otherItem;
	/**
	 * Flag indicating that the user currently have the picker item open.
	 */
	private boolean pickerOpened;
	/**
	 * Identifier obtained from the plugin, used as the key for the stored favorites.
	 */
	private String schoolId;
	/**
	 * The click listener attached to the favorite button of each school row.
	 */
	private View.OnClickListener itemClickListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The adapter is rebuilt each time the view is created; items are filled in later by
		// onResume.
		View view = inflater.inflate(R.layout.fragment_pick_school, container, false);
		listView = (ListView) view.findViewById(R.id.list);

		adapter = new SchoolListAdapter(getActivity(), R.layout.item_school);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(createItemClickListener());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads favourites on every resume so changes made in the picker appear when the user
		// returns.
		refreshItems();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the picker-open flag across recreation; onCreate reads it back.
		outState.putBoolean("se.evrivik.lib.egerup.food.PickerOpened", pickerOpened);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result from the picker closes this screen without saving a school here, since
		// item is null.
		if (requestCode == requestCodePickSchool) {
			if (resultCode == Activity.RESULT_OK) {
				onSchoolPicked(null);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @see Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetch the plugin we are displaying
		EgerupSchoolPlugin plugin = getPlugin();
		// Without a plugin there is no favourites key, so the fragment leaves before building
		// anything.
		if (plugin == null) {
			exitFragment();
			return;
		}
		// The plugin title acts as the storage key for favourites and the chosen school.
		schoolId = plugin.getTitle(getActivity());

		// Internal items
		otherItem = new School();
		otherItem.setId("se.evrivik.lib.egerup.food.PickOther");
		otherItem.setName(getString(R.string.pick_other));

		closeItem = new School();
		closeItem.setId("se.evrivik.lib.egerup.food.PickClose");
		closeItem.setName(getString(R.string.pick_close));

		if (savedInstanceState != null) {
			pickerOpened = savedInstanceState.getBoolean("se.evrivik.lib.egerup.food.PickerOpened", false);
		}
	}

	/**
	 * Fetch all the favorites currently defined for the plugin. Update the adapter when we have the date in place.
	 */
	private boolean refreshItems() {

		return loadFavorites();
	}

	/**
	 * Get the listener used by the favorite button of each school row.
	 *
	 * @return A valid click listener. Instance will be reused between the rows.
	 */
	private View.OnClickListener getItemClickListener() {
		// One listener is created lazily and shared by every row; the row's tag carries the
		// school.
		if (itemClickListener == null) {
			itemClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Rows without a School tag, such as recycled internal rows, are ignored.
					if (!(view.getTag() instanceof School)) {
						return;
					}

					School item = (School) view.getTag();
					toggleFavorite(item);
				}
			};
		}

		return itemClickListener;
	}

	/**
	 * Fetch all the currently defined favorites for the plugin from the persistence class. Update the screen when we
	 * have data.
	 */
	private boolean loadFavorites() {
		// Reads favourites synchronously, so the list is filled before this returns; the result is
		// always true.
		List<School> items = School.getFavorites(getActivity(), schoolId);
		updateItems(items);

		return true;
	}

	/**
	 * Update the stored favorite state of a school and remove it from the list.
	 *
	 * @param item The item whose favorite button was clicked.
	 */
	private void toggleFavorite(School item) {

		// The school is stored and then removed from the shown list, so it disappears until the
		// next reload.
		School.removeFavorite(getActivity(), schoolId, item);

		adapter.remove(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Handler executed when the user picks a favorite from the list or closes the picker screen.
	 *
	 * @param item The item that the user picked, will be saved as the current selection.
	 */
	private void onSchoolPicked(School item) {

		// A null item only reports the result and closes; nothing is stored.
		if (item != null) {
			School.storeSelectedId(getActivity(), schoolId, item.getId());
			School.storeSelected(getActivity(), schoolId, item);
		}

		// The target fragment is told OK directly with no data, so it must reload its state on its
		// own.
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
		}

		exitFragment();
	}

	/**
	 * Open the edit plugin used to select any of the schools available on the list.
	 *
	 * @param nearBy The flag is set we present a list of nearby schools.
	 */
	private void openPicker(boolean nearBy) {
		// Set before starting so the state saved during the handoff records the open picker.
		pickerOpened = true;

		Bundle args = new Bundle();
		// The view type value 3 is passed to the plugin as given.
		args.putInt("view_type", 3);
		args.putString("se.evrivik.lib.mfr.HeaderFragment.Title", getHeaderTitle());
		if (nearBy) {
			// The near-by flag is only added when requested, never written as false.
			args.putBoolean("se.evrivik.lib.egerup.food.PickSchoolNearBy", true);
		}

		startPluginForResult(requestCodePickSchool, args);
	}

	/**
	 * Add listeners used to the base items displayed in the UI screen.
	 *
	 * @return A valid click listener, will be reused for all items in the list.
	 */
	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The position matches the adapter order: the internal rows first, then
				// favourites.
				School item = adapter.getItem(position);
				if ("se.evrivik.lib.egerup.food.PickOther".equals(item.getId())) {
					openPicker(false);

				} else if ("se.evrivik.lib.egerup.food.PickClose".equals(item.getId())) {
					openPicker(true);

				} else {
					onSchoolPicked(item);
				}
			}
		};
	}

	/**
	 * @return True if the device on which this application runs provides a location service.
	 */
	private boolean hasLocationService() {
		// The close-by row is shown only when a location service exists.
		return getActivity().getSystemService(Context.LOCATION_SERVICE) != null;
	}

	/**
	 * @param items The list of school items to add to the view.
	 */
	private void updateItems(List<School> items) {
		// Cleared first so repeated refreshes do not duplicate rows.
		adapter.clear();

		// The "pick other" row is always first; "pick close" follows only with location support.
		adapter.add(otherItem);
		if (hasLocationService()) {
			adapter.add(closeItem);
		}

		for (School item : items) {
			adapter.add(item);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * @return A string describing the feature to present on the picker editor.
	 */
	protected String getHeaderTitle() {
		return getString(R.string.pick_school);
	}

	/**
	 * Internal adapter used to populate the list of schools presented to the user.
	 */
	private class SchoolListAdapter extends ArrayAdapter<School> {

		private final int itemLayout;

		SchoolListAdapter(final Context context, final int itemLayout) {
			// Text is bound to the text_view id inside each item layout.
			super(context, itemLayout, R.id.text_view);

			this.itemLayout = itemLayout;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			// Reuses recycled rows, so every branch below must reset visibility fully.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(itemLayout, parent, false);
			}

			School item = getItem(position);
			item.loadInto(view, getContext(), null);

			// Internal rows hide the favourite button but keep its space, and hide the icon
			// entirely.
			if ("se.evrivik.lib.egerup.food.PickOther".equals(item.getId())) {
				view.findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.favorite_icon).setVisibility(View.GONE);

			} else if ("se.evrivik.lib.egerup.food.PickClose".equals(item.getId())) {
				view.findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.favorite_icon).setVisibility(View.GONE);

			} else {
				view.findViewById(R.id.favorite_icon).setVisibility(View.VISIBLE);

				View action = view.findViewById(R.id.favorite_button);
				action.setVisibility(View.VISIBLE);
				// The tag is what the shared click listener reads to find the school.
				action.setTag(item);
				action.setOnClickListener(getItemClickListener());
			}

			return view;
		}
	}

}
