/*
 * Shows the contacts of one category, loaded from a URL built from the server base url and the
 * company name. onCreate takes the category and the confirm-call flag from the arguments or the
 * plugin and then sets up storage, loader, category filter, adapter and click handler. onResume
 * shows cached items at once and then loads from cache or server; onPause detaches the load
 * listener. Each result is copied, filtered by category and put in the adapter. Rows are redrawn
 * as their images finish loading, and a tap opens ContactDialogFragment or launches the contact's
 * one method.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.categories.CategoryFilter;
import app.data.BitmapLoader;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.data.LoadListener;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.ContactsPlugin;

public class ContactsFragment extends BasePluginFragment<ContactsPlugin>
{
	private Uri contactsUri;

	private MfrApplication application;

	private CompanyHttpClient cacheStore;

	private CategoryFilter<Contact> contactsCache;

	private ContactAdapter adapter;

	private BitmapLoader.BitmapCallback markerListener;
	private AdapterView.OnItemClickListener itemClickListener;

	private DataLoader<Contact> contactsLoader;

	private LoadListener<Contact> contactsCallback;

	private ListView listView;
	private TextView emptyView;

	private String categoryName;
	private String categoryLabel;
	private boolean confirmCall;

	/**
	 * Both bounds are inclusive, so the first and last partly shown rows count as visible.
	 */
	private static boolean isVisibleInList(int position, ListView listView)
	{
		return position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition();
	}

	private void showCachedContacts()
	{
		List<Contact> cachedContacts = contactsLoader.getItems();

		// An empty cache leaves the list unchanged until the load finishes.
		if(!cachedContacts.isEmpty())
		{
			showContacts(cachedContacts);
		}

	}

	/**
	 * Rebinds a visible row in place by passing its current child view to getView. The child index
	 * is relative to the first visible row, e.g. position 12 with first visible 10 is child 2, so
	 * callers check visibility first.
	 */
	private static void refreshRow(int position, ListView listView)
	{
		final View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
		ListAdapter adapter = listView.getAdapter();
		adapter.getView(position, itemView, listView);
	}

	private void refreshContacts()
	{
		// The empty view shows the loading text until onSuccess replaces it with the empty text.
		emptyView.setText(StringIds.contacts_loading);
		contactsLoader.load(contactsUri, CachePolicy.CacheOrServer);
		// getContactsCallback returns the same instance each time, so onPause can remove exactly
		// this listener.
		contactsLoader.addListener(getContactsCallback());
	}

	/**
	 * Puts the contacts in the list view adapter. Will filter the items by this fragment's category restriction
	 * 
	 * @param contacts the contacts to show
     */
	private void showContacts(List<Contact> contacts)
	{
		adapter.clear();

		// The filter gets a copy, so the loader's own list is never handed to it.
		ArrayList<Contact> filtered = new ArrayList<Contact>(contacts);

		contactsCache.filter(filtered);

		for(Contact contact : filtered)
		{
			adapter.add(contact);
		}
		adapter.notifyDataSetChanged();
	}

	private CategoryFilter<Contact> createCache()
	{
		CategoryFilter<Contact> categoryFilter = new CategoryFilter<Contact>();
		// The category name serves as the filter's selected id.
		categoryFilter.setSelectedId(categoryName);

		return categoryFilter;
	}

	private void refresh()
	{
		showCachedContacts();
		refreshContacts();
	}

	private BitmapLoader.BitmapCallback getMarkerListener()
	{
		if(markerListener == null)
		{
			markerListener = new BitmapLoader.BitmapCallback()
			{
				@Override
				public void onLoaded(BitmapLoader result)
				{
					// Ignores bitmaps that finish loading after the fragment has been detached.
					if(!isAdded())
					{
						return;
					}

					// Only visible rows whose cached marker is the loaded loader are rebound;
					// other rows show the image when they are next bound.
					for(int i = 0; i < adapter.getCount(); ++i)
					{
						if(result == adapter.getItem(i).getCachedMarker() && isVisibleInList(i, listView))
						{
							refreshRow(i, listView);
						}
					}
				}
			};
		}

		return markerListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(LayoutIds.contacts_fragment, container, false);
		TextView categoryLabelView = (TextView) root.findViewById(ViewIds.category_label);
		View categoryContainerView = root.findViewById(ViewIds.category_header);

		// The header appears only when a label came from the arguments or the plugin.
		if (categoryLabel != null) {
			categoryLabelView.setText(categoryLabel);
			categoryLabelView.setVisibility(View.VISIBLE);
			categoryContainerView.setVisibility(View.VISIBLE);
		} else {
			categoryLabelView.setVisibility(View.GONE);
			categoryContainerView.setVisibility(View.GONE);
		}

		emptyView = (TextView) root.findViewById(ViewIds.contacts_empty);

		listView = (ListView) root.findViewById(ViewIds.contacts_list);

		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refresh();
	}

	@Override
	public void onPause()
	{
		contactsLoader.removeListener(getContactsCallback());
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ContactsPlugin plugin = getPlugin();

		// Without a plugin the fragment exits, and none of the fields set below are initialised.
		if(plugin == null)
		{
			exitFragment();
		}
		else
		{
			Activity context = getActivity();

			application = (MfrApplication) context.getApplication();

			// Arguments override the plugin's settings. The boolean needs containsKey because
			// getBoolean returns false for a missing key.
			categoryName = getArguments().getString("category_name");
			if (categoryName == null) {
				categoryName = plugin.getCategoryName();
			}
			categoryLabel = getArguments().getString("category_label");
			if (categoryLabel == null) {
				categoryLabel = plugin.getCategoryLabel();
			}

            if(getArguments().containsKey("confirm_call")) {
                confirmCall = getArguments().getBoolean("confirm_call");
            } else {
                confirmCall = plugin.isConfirmCall();
            }

			// initCacheStore must run before createLoader, which hands cacheStore to the loader,
			// and createCache needs the categoryName resolved above.
			contactsUri = Uri.parse(getString(StringIds.contacts_url, application.getServerBaseUrl(), application.getCompanyName()));
			initCacheStore();
			createLoader();
			contactsCache = createCache();
			adapter = createAdapter();
			itemClickListener = createItemClickListener();
		}
	}

	protected LoadListener<Contact> getContactsCallback()
	{
		if(contactsCallback == null)
		{
			contactsCallback = new LoadCallback<Contact>()
			{
				@Override
				public void onSuccess(List<Contact> contacts)
				{
					emptyView.setText(StringIds.contacts_empty);

					showContacts(contacts);
				}
			};
		}

		return contactsCallback;
	}

	private void createLoader()
	{
		Context context = getActivity().getApplicationContext();
		// Uses the shared parser from Contact.cacheFor, whose image base uri is fixed by its first
		// call.
		contactsLoader = DataLoader.getLoader(context, Contact.class, Contact.cacheFor(Uri.parse(application.getServerBaseUrl())), cacheStore);
	}

	private void initCacheStore()
	{
		cacheStore = application.getStorage();
	}

	private ContactAdapter createAdapter()
	{
		return new ContactAdapter(getActivity(), LayoutIds.contact_item, getMarkerListener());
	}

	private AdapterView.OnItemClickListener createItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Contact contact = adapter.getItem(position);
				// A dialog opens when more than one method has a value, or when calls need
				// confirming and a phone number exists. Otherwise the loop launches the at most
				// one method that has a value, and a contact with none does nothing; null and 0
				// are passed because no dialog is involved.
				if(contact.getValueCount() > 1 || (confirmCall && contact.hasValue(Contact.ContactMethod.PHONE)))
				{
					ContactDialogFragment.showContactDialog(contact, getActivity().getSupportFragmentManager());
				}
				else
				{
					for(Contact.ContactMethod method : Contact.ContactMethod.values())
					{
						if(contact.hasValue(method))
						{
							final ContactMethodClickListener clickListener = new ContactMethodClickListener(contact.getName(), method, contact.getValue(method));
							clickListener.onClick(null, 0);
						}
					}
				}
			}
		};
	}
}
