/*
 * Shows one category's contents as four stacked sections, each fed from its own server source:
 * subcategory information, opening hours, contacts and map locations. onCreate reads settings from
 * the fragment arguments, falling back to the plugin, and builds a URI, a DataLoader, a
 * CategoryFilter keyed on the category name and an adapter for each source. onCreateView binds
 * each adapter to a LinearLayout. Each onResume resets loadedMask, shows whatever the loaders
 * already hold, and then starts a cache-or-server load whose listener refills the adapter and sets
 * that source's bit. onPause detaches the four listeners; onResume relies on the fields set by
 * both onCreate and onCreateView.
 */
package app.categories;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.analytics.StatsEvents;
import app.category.item.OpeningHour;
import app.category.item.OpeningHourAdapter;
import app.contacts.Contact;
import app.contacts.ContactAdapter;
import app.contacts.ContactDialogFragment;
import app.contacts.ContactMethodClickListener;
import app.data.BitmapLoader;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.data.LoadListener;
import app.log.Logger;
import app.plugin.PluginInfo;
import app.support.AdapterChildObserver;
import util.CsvCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginLoader;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.CategoryContentsPlugin;

public class CategoryContentsFragment
    extends BasePluginFragment<CategoryContentsPlugin> {
    private MfrApplication app;
    /**
     * Storage-backed client from the application, handed to every DataLoader; initDataSource sets
     * it, so it must exist before any create...Loader call.
     */
    private CompanyHttpClient settings;

    private Uri categoriesUri;
    private String categoryLabel;
    private DataLoader<OpeningHour> categoryLoader;
    private CategoryFilter<OpeningHour> categorySorter;
    private OpeningHourAdapter categoryAdapter;
    /**
     * Comes from the arguments or the plugin; it is the selected id of all four filters and the
     * CATEGORY_NAME value in map launch URIs.
     */
    private String categoryName;
    private ScrollView contentScroll;
    /**
     * The opening-hours section view, hidden whenever the filtered opening-hour list is empty.
     */
    private View categoryEmptyView;

    private Uri locationsUri;
    private DataLoader<Contact> locationLoader;
    private CategoryFilter<Contact> locationSorter;
    private ContactAdapter locationAdapter;
    /**
     * Kept, unlike the other binders, so the bitmap callback can refresh single contact rows.
     */
    private AdapterChildObserver locationBinder;
    private AdapterView.OnItemClickListener locationClickListener;
    private View locationEmptyView;

    private Uri subcategoriesUri;
    private DataLoader<Information> subcategoryLoader;
    private CategoryFilter<Information> subcategorySorter;
    private InformationAdapter subcategoryAdapter;

    private Uri mapLocationsUri;
    private DataLoader<Location2> mapLocationLoader;
    private CategoryFilter<Location2> mapLocationSorter;
    private LocationAdapter mapLocationAdapter;
    private AdapterView.OnItemClickListener mapLocationClickListener;
    private View mapLocationEmptyView;

    /**
     * When true, a contact with a phone number opens the contact dialog instead of being acted on
     * at once.
     */
    private boolean confirmCall;
    /**
     * URI template for launching a plugin from a map location row; when it is null, those row
     * clicks do nothing.
     */
    private String mapLaunchUrl;

    private TextView emptyMessage;
    private LinearLayout subcategoryContainer;
    private LinearLayout categoryContainer;
    private LinearLayout locationContainer;
    private LinearLayout mapLocationContainer;
    /**
     * Bit set of the sources that have answered since the last onResume: 1 subcategories, 2
     * opening hours, 4 contacts, 8 map locations; 0xf means all four.
     */
    private int loadedMask;
    /**
     * Each listener is built once and cached, so onPause can remove the same instance the request
     * added.
     */
    private LoadListener<OpeningHour> categoryListener;
    private LoadListener<Contact> locationListener;
    private LoadListener<Information> subcategoryListener;
    private LoadListener<Location2> mapLocationListener;

    /**
     * Shared bitmap callback, created lazily and passed to the contact adapter.
     */
    private BitmapLoader.BitmapCallback dataChangeListener;

    /**
     * Sets the row colours for the default, closed and temporary opening-hour states on the one
     * adapter that renders every opening-hour row.
     */
    private OpeningHourAdapter createCategoryAdapter() {
        OpeningHourAdapter ret =
            new OpeningHourAdapter(getActivity(), LayoutIds.opening_hour_item);
        ret.setDefaultColor(ColorIds.opening_hour_default);
        ret.setClosedColor(ColorIds.opening_hour_closed);
        ret.setTemporaryColor(ColorIds.opening_hour_temporary);
        return ret;
    }

    /**
     * Reads categoryName, so categoryName must be set first or the filter gets a null selected id;
     * the same holds for the other three filters.
     */
    private CategoryFilter<OpeningHour> createCategorySorter() {
        CategoryFilter<OpeningHour> ret = new CategoryFilter<>();
        ret.setSelectedId(categoryName);
        return ret;
    }

    private LocationAdapter createMapLocationAdapter() {
        return new LocationAdapter(getActivity(), LayoutIds.location_item);
    }

    private InformationAdapter createSubcategoryAdapter() {
        return new InformationAdapter(getActivity(), LayoutIds.information_item);
    }

    /**
     * Passes the shared bitmap callback so that finished marker bitmaps can refresh contact rows.
     */
    private ContactAdapter createLocationAdapter() {
        ContactAdapter ret =
            new ContactAdapter(getActivity(), LayoutIds.contact_item, createDataChangeListener());
        ret.setEmptyVisibility(View.GONE);
        return ret;
    }

    private CategoryFilter<Contact> createLocationSorter() {
        CategoryFilter<Contact> ret = new CategoryFilter<>();
        ret.setSelectedId(categoryName);
        return ret;
    }

    /**
     * Decides per clicked contact whether to show the contact dialog or act on the contact's
     * method directly.
     */
    private AdapterView.OnItemClickListener createLocationClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact location = locationAdapter.getItem(position);
                // The dialog opens when there is more than one way to reach the contact, or when
                // calls must be confirmed and a phone number exists. For example, a phone-only
                // contact opens the dialog when confirmCall is true but is acted on directly when
                // it is false.
                if (location.getValueCount() > 1 || (confirmCall && location.hasValue(Contact.ContactMethod.PHONE))) {
                    ContactDialogFragment.showContactDialog(location, getActivity().getSupportFragmentManager());
                    return;
                }
                // Otherwise each method the contact has is fired through
                // ContactMethodClickListener, with a null view and position 0.
                for (Contact.ContactMethod method : Contact.ContactMethod.values()) {
                    if (location.hasValue(method)) {
                        new ContactMethodClickListener(location.getName(), method,
                            location.getValue(method)).onClick(null, 0);
                    }
                }
            }
        };
    }

    private CategoryFilter<Information> createSubcategorySorter() {
        CategoryFilter<Information> ret = new CategoryFilter<>();
        ret.setSelectedId(categoryName);
        return ret;
    }

    private CategoryFilter<Location2> createMapLocationSorter() {
        CategoryFilter<Location2> ret = new CategoryFilter<>();
        ret.setSelectedId(categoryName);
        return ret;
    }

    private AdapterView.OnItemClickListener createMapLocationClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a launch template the click is ignored.
                if (mapLaunchUrl != null) {
                    Location2 location = mapLocationAdapter.getItem(position);
                    Map<String, String> values = new HashMap<>();
                    // Both values are URI-encoded before substitution, so a location named Main St
                    // goes into the template as Main%20St.
                    values.put("CATEGORY_NAME", Uri.encode(categoryName));
                    values.put("SELECTED_LOCATION_NAME", Uri.encode(location.getName()));
                    Uri launchUri = Uri.parse(CsvCodec.fillTemplate(mapLaunchUrl, values));

                    // The filled URI is resolved to a plugin; its query parameters become launch
                    // extras, and the start is reported to analytics before the launch.
                    PluginInfo resource = app.getResourceForUri(launchUri);
                    if (resource != null) {
                        Bundle extras = new Bundle();
                        PluginLoader.copyQueryToBundle(launchUri, extras);
                        StatsEvents.reportStartPluginUri(resource.getPluginId(), "category_contents", launchUri);
                        app.getSessionStore().launch(resource, extras);
                    } else {
                        Logger.warn("Plugin for map launch URI not found: " + launchUri);
                    }
                }
            }
        };
    }

    /**
     * Each load method first shows the cached items and then starts a request whose listener
     * replaces them with the loaded result.
     */
    private void loadCategories() {
        showCachedCategories();
        requestCategories();
    }

    private void loadLocations() {
        showCachedLocations();
        requestLocations();
    }

    private void loadSubcategories() {
        showCachedSubcategories();
        requestSubcategories();
    }

    private void loadMapLocations() {
        showCachedMapLocations();
        requestMapLocations();
    }

    /**
     * Created once and reused; the isAdded check drops bitmap results that arrive after the
     * fragment has left its activity.
     */
    private BitmapLoader.BitmapCallback createDataChangeListener() {
        if (dataChangeListener == null) {
            dataChangeListener = new BitmapLoader.BitmapCallback() {
                @Override
                public void onLoaded(BitmapLoader loader) {
                    if (!isAdded()) {
                        return;
                    }
                    // Compares the finished loader by identity with each contact's cached marker
                    // and refreshes only the matching child views in the contact container.
                    for (int i = 0; i < locationAdapter.getCount(); i++) {
                        if (loader == locationAdapter.getItem(i).getCachedMarker()) {
                            locationBinder.refreshItem(i,
                                locationContainer, locationAdapter);
                        }
                    }
                }
            };
        }
        return dataChangeListener;
    }

    /**
     * Cached items are passed with mask 0, which adds no bit to loadedMask, so showing cached data
     * never counts a source as answered.
     */
    private void showCachedCategories() {
        List<OpeningHour> cached = categoryLoader.getItems();
        if (!cached.isEmpty()) {
            setCategories(cached);
            updateViewState(0);
        }
    }

    private void showCachedLocations() {
        List<Contact> cached = locationLoader.getItems();
        if (!cached.isEmpty()) {
            setLocations(cached);
            updateViewState(0);
        }
    }

    private void showCachedSubcategories() {
        List<Information> cached = subcategoryLoader.getItems();
        if (!cached.isEmpty()) {
            setSubcategories(cached);
            updateViewState(0);
        }
    }

    private void showCachedMapLocations() {
        List<Location2> cached = mapLocationLoader.getItems();
        if (!cached.isEmpty()) {
            setMapLocations(cached);
            updateViewState(0);
        }
    }

    /**
     * Starts a cache-or-server load and then registers the cached listener; the same listener
     * instance is returned on every call.
     */
    private void requestCategories() {
        categoryLoader.load(categoriesUri, CachePolicy.CacheOrServer);
        categoryLoader.addListener(createCategoriesListener());
    }

    private void requestLocations() {
        locationLoader.load(locationsUri, CachePolicy.CacheOrServer);
        locationLoader.addListener(createLocationListener());
    }

    private void requestSubcategories() {
        subcategoryLoader.load(subcategoriesUri, CachePolicy.CacheOrServer);
        subcategoryLoader.addListener(createSubcategoryListener());
    }

    private void requestMapLocations() {
        mapLocationLoader.load(mapLocationsUri, CachePolicy.CacheOrServer);
        mapLocationLoader.addListener(createMapLocationListener());
    }

    /**
     * Each loader comes from DataLoader.getLoader with the application context, the item class,
     * the per-type object that class supplies, and the storage client.
     */
    private void createCategoryLoader() {
        this.categoryLoader = DataLoader.getLoader(getActivity().getApplicationContext(),
            OpeningHour.class, OpeningHour.factory(), settings);
    }

    /**
     * Unlike the other loaders, the contact loader's per-type argument is built from the server
     * base URL.
     */
    private void createLocationLoader() {
        this.locationLoader = DataLoader.getLoader(getActivity().getApplicationContext(),
            Contact.class, Contact.cacheFor(Uri.parse(app.getServerBaseUrl())),
            settings);
    }

    private void createSubcategoryLoader() {
        this.subcategoryLoader = DataLoader.getLoader(getActivity().getApplicationContext(),
            Information.class, Information.getLoader(), settings);
    }

    private void createMapLocationLoader() {
        this.mapLocationLoader = DataLoader.getLoader(getActivity().getApplicationContext(),
            Location2.class, Location2.getLoader(), settings);
    }

    private void initDataSource() {
        settings = app.getStorage();
    }

    /**
     * Filtering works on a copy, leaving the passed list as it was; the adapter is then refilled
     * in filtered order, and the section is hidden if nothing is left.
     */
    private void setCategories(List<OpeningHour> cached) {
        categoryAdapter.clear();
        List<OpeningHour> sorted = new ArrayList<>(cached);
        categorySorter.filter(sorted);
        for (OpeningHour entry : sorted) {
            categoryAdapter.add(entry);
        }
        categoryAdapter.notifyDataSetChanged();
        categoryEmptyView.setVisibility(sorted.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setLocations(List<Contact> cached) {
        locationAdapter.clear();
        List<Contact> sorted = new ArrayList<>(cached);
        locationSorter.filter(sorted);
        for (Contact entry : sorted) {
            locationAdapter.add(entry);
        }
        locationAdapter.notifyDataSetChanged();
        locationEmptyView.setVisibility(sorted.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the source's bit to loadedMask, then shows the scroll content as soon as any adapter
     * has items. For example, if subcategories (1), opening hours (2) and contacts (4) all answer
     * empty, the mask is 7 and nothing changes. When map locations also answer empty, the mask
     * reaches 15 (0xf) and the no-content text is set.
     */
    private void updateViewState(int mask) {
        loadedMask |= mask;
        boolean hasContent = !subcategoryAdapter.isEmpty() ||
            !categoryAdapter.isEmpty() || !locationAdapter.isEmpty() ||
            !mapLocationAdapter.isEmpty();
        if (hasContent) {
            emptyMessage.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        } else if (loadedMask == 0xf) {
            // all four sources have answered and none of them had content
            emptyMessage.setText(StringIds.no_category_content);
        }
    }

    /**
     * Unlike the other setters, it toggles no section view for subcategories.
     */
    private void setSubcategories(List<Information> cached) {
        subcategoryAdapter.clear();
        List<Information> sorted = new ArrayList<>(cached);
        subcategorySorter.filter(sorted);
        for (Information entry : sorted) {
            subcategoryAdapter.add(entry);
        }
        subcategoryAdapter.notifyDataSetChanged();
    }

    private void setMapLocations(List<Location2> cached) {
        mapLocationAdapter.clear();
        List<Location2> sorted = new ArrayList<>(cached);
        mapLocationSorter.filter(sorted);
        for (Location2 entry : sorted) {
            mapLocationAdapter.add(entry);
        }
        mapLocationAdapter.notifyDataSetChanged();
        mapLocationEmptyView.setVisibility(sorted.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The label row is shown only when a category label was resolved. Each adapter is bound to its
     * container through an AdapterChildObserver, and only the contact and map location containers
     * get click listeners. The adapters and click listeners must already exist from onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.category_contents, container, false);

        TextView header = (TextView) view.findViewById(ViewIds.category_label);
        View frame = view.findViewById(ViewIds.category_label_frame);
        if (categoryLabel != null) {
            header.setText(categoryLabel);
            header.setVisibility(View.VISIBLE);
            frame.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
            frame.setVisibility(View.GONE);
        }

        emptyMessage = (TextView) view.findViewById(ViewIds.empty_message);
        contentScroll = (ScrollView) view.findViewById(ViewIds.content_scroll);

        subcategoryContainer = (LinearLayout) view.findViewById(ViewIds.information_container);
        new AdapterChildObserver(subcategoryContainer, subcategoryAdapter);

        categoryContainer = (LinearLayout) view.findViewById(ViewIds.opening_hour_container);
        new AdapterChildObserver(categoryContainer, categoryAdapter);
        categoryEmptyView = view.findViewById(ViewIds.opening_hour_section);

        locationContainer = (LinearLayout) view.findViewById(ViewIds.contact_container);
        locationBinder = new AdapterChildObserver(locationContainer, locationAdapter);
        locationBinder.setItemClickListener(locationClickListener);
        locationEmptyView = view.findViewById(ViewIds.contact_section);

        mapLocationContainer = (LinearLayout) view.findViewById(ViewIds.location_container);
        AdapterChildObserver mapBinder = new AdapterChildObserver(
            mapLocationContainer, mapLocationAdapter);
        mapBinder.setItemClickListener(mapLocationClickListener);
        mapLocationEmptyView = view.findViewById(ViewIds.location_section);

        return view;
    }

    /**
     * Built once; on success it refills the opening hours and sets bit 2.
     */
    protected LoadListener<OpeningHour> createCategoriesListener() {
        if (categoryListener == null) {
            categoryListener = new LoadCallback<OpeningHour>() {
                @Override
                public void onSuccess(List<OpeningHour> result) {
                    setCategories(result);
                    updateViewState(2);
                }
            };
        }
        return categoryListener;
    }

    /**
     * Built once; on success it refills the contacts and sets bit 4.
     */
    protected LoadListener<Contact> createLocationListener() {
        if (locationListener == null) {
            locationListener = new LoadCallback<Contact>() {
                @Override
                public void onSuccess(List<Contact> result) {
                    setLocations(result);
                    updateViewState(4);
                }
            };
        }
        return locationListener;
    }

    /**
     * Built once; on success it refills the subcategories and sets bit 1.
     */
    protected LoadListener<Information> createSubcategoryListener() {
        if (subcategoryListener == null) {
            subcategoryListener = new LoadCallback<Information>() {
                @Override
                public void onSuccess(List<Information> result) {
                    setSubcategories(result);
                    updateViewState(1);
                }
            };
        }
        return subcategoryListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the mask first makes the no-content text wait for all four answers of this
        // resume.
        loadedMask = 0;

        loadSubcategories();
        loadCategories();
        loadLocations();
        loadMapLocations();
    }

    @Override
    public void onPause() {
        // The listeners are added again by the requests started in onResume.
        subcategoryLoader.removeListener(createSubcategoryListener());
        categoryLoader.removeListener(createCategoriesListener());
        locationLoader.removeListener(createLocationListener());
        mapLocationLoader.removeListener(createMapLocationListener());
        super.onPause();
    }

    /**
     * Built once; on success it refills the map locations and sets bit 8.
     */
    protected LoadListener<Location2> createMapLocationListener() {
        if (mapLocationListener == null) {
            mapLocationListener = new LoadCallback<Location2>() {
                @Override
                public void onSuccess(List<Location2> result) {
                    setMapLocations(result);
                    updateViewState(8);
                }
            };
        }
        return mapLocationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a plugin, onPluginMissing is called and none of the fields below are set.
        CategoryContentsPlugin plugin = getPlugin();
        if (plugin == null) {
            onPluginMissing();
            return;
        }
        app = (MfrApplication) getActivity().getApplication();

        // Fragment arguments take precedence over the plugin's defaults. For confirm_call, the
        // key's presence is checked because a stored "0" must still override the plugin; launch
        // URI query values arrive as strings, and as in the params any value but 0 means true.
        categoryName = getArguments().getString("category_name");
        if (categoryName == null) categoryName = plugin.getCategoryName();
        categoryLabel = getArguments().getString("category_label");
        if (categoryLabel == null) categoryLabel = plugin.getCategoryLabel();
        mapLaunchUrl = getArguments().getString("map_launch_uri");
        if (mapLaunchUrl == null) mapLaunchUrl = plugin.getMapLaunchUri();
        if (getArguments().containsKey("confirm_call")) {
            confirmCall = !"0".equals(getArguments().getString("confirm_call"));
        } else {
            confirmCall = plugin.isConfirmCall();
        }

        // Sets the storage client that each create...Loader call below passes on, so it must come
        // before them.
        initDataSource();

        // Each source URL is a string resource filled with the server base URL and company name.
        // Each block then creates the loader, the filter (which reads categoryName, set above) and
        // the adapter, in that order.
        subcategoriesUri = Uri.parse(getString(StringIds.information_url,
            app.getServerBaseUrl(), app.getCompanyName()));
        createSubcategoryLoader();
        subcategorySorter = createSubcategorySorter();
        subcategoryAdapter = createSubcategoryAdapter();

        categoriesUri = Uri.parse(getString(StringIds.opening_hours_url,
            app.getServerBaseUrl(), app.getCompanyName()));
        createCategoryLoader();
        categorySorter = createCategorySorter();
        categoryAdapter = createCategoryAdapter();

        locationsUri = Uri.parse(getString(StringIds.contacts_url,
            app.getServerBaseUrl(), app.getCompanyName()));
        createLocationLoader();
        locationSorter = createLocationSorter();
        locationAdapter = createLocationAdapter();
        locationClickListener = createLocationClickListener();

        mapLocationsUri = Uri.parse(getString(StringIds.locations_url,
            app.getServerBaseUrl(), app.getCompanyName()));
        createMapLocationLoader();
        mapLocationSorter = createMapLocationSorter();
        mapLocationAdapter = createMapLocationAdapter();
        mapLocationClickListener = createMapLocationClickListener();
    }
}
