/*
 * Shows the locations of one category as clustered markers on a Google map, and launches a plugin
 * from a marker's info window. Loading runs through a TaskQueue: one task fills CategoriesHolder,
 * another fills LocationsHolder, and RefreshMarkersTask takes both holders plus mapGate as inputs
 * and redraws the markers. mapGate starts only once the cluster manager exists and the map view
 * has a nonzero size. That check runs both on layout and in onMapReady, so whichever comes last
 * opens it. The selected location name and camera position are kept in the saved state, and a
 * restored camera skips the fit to marker bounds.
 */
package app.categories;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentManager;

import app.analytics.StatsEvents;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.log.Logger;
import app.plugin.PluginInfo;
import tasks.DependentTask;
import tasks.TaskInput;
import tasks.TaskQueue;
import util.CsvCodec;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.evrivik.lib.common.widget.CustomBgImageButton;
import se.evrivik.lib.menu.BaseMapFragment;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginLoader;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.CategoryMapPlugin;

public class CategoryMapFragment
	extends BaseMapFragment<CategoryMapPlugin> {

    private SupportMapFragment mapFragment;
    private TaskQueue taskQueue;
    private CategoriesHolder categoriesHolder;
    private LocationsHolder locationsHolder;
    private TaskInput mapGate;
    private MfrApplication app;
    private CompanyHttpClient dataSource;
    /**
     * Maps marker id to location; filled as markers render, read by onInfoWindowClick and cleared
     * on each marker refresh.
     */
    private final HashMap<String, Location2> markerLocations = new HashMap<>();

    private String categoryName;
    /**
     * The location whose marker opens its info window when rendered; cluster item clicks update
     * it, and it is saved with the instance state.
     */
    private String selectedLocationName;
    /**
     * Restored from saved state; when it is non-null, marker refresh skips fitting the camera to
     * the markers.
     */
    private CameraPosition cameraPosition;
    /**
     * Template for the plugin URI launched from an info window; when it is null, info window
     * clicks do nothing.
     */
    private String launchUri;
    private ClusterManager<MapLocationItem> clusterManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing the gate means the new view must pass validateMapGate again before the gate is
        // started.
        mapGate.clear();
		View view = inflater.inflate(LayoutIds.category_map, container, false);

        // the marker task may only run once the map view has been laid out and the map is ready
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                validateMapGate();
            }
        });

        FragmentManager manager = getChildFragmentManager();
        mapFragment = (SupportMapFragment)
            manager.findFragmentById(ViewIds.map_fragment);
        mapFragment.getMapAsync(this);
        // The map stays invisible until RefreshMarkersTask has drawn the markers and shows it.
        mapFragment.getView().setVisibility(View.INVISIBLE);

        CustomBgImageButton location =
            (CustomBgImageButton) view.findViewById(ViewIds.location_button);
        location.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestLocation(); }
        });
		return view;
	}

    /**
     * Starts the gate only when the cluster manager exists (set in onMapReady) and the map view
     * has been measured with a nonzero width and height. For example, a 0x0 view on the first
     * layout pass leaves the gate closed until a later layout.
     */
    private void validateMapGate() {
        View mapView = mapFragment != null ?
            mapFragment.getView() : null;
        if (clusterManager != null && mapView != null && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            mapGate.start(taskQueue);
        }
    }

    // The child map fragment gets its lifecycle calls from the child fragment manager.
    @Override
    public void onResume() {
        super.onResume();

        // Only stale holders are reloaded. The refresh task is queued when any of its three inputs
        // is stale, so a resume with fresh data and an open gate queues nothing.
        if (categoriesHolder.isStale()) {
            taskQueue.add(new LoadCategoriesTask(dataSource, categoriesHolder));
        }
        if (locationsHolder.isStale()) {
            taskQueue.add(new LoadLocationsTask(dataSource, locationsHolder));
        }
        if (categoriesHolder.isStale() || locationsHolder.isStale() || mapGate.isStale()) {
            taskQueue.add(new RefreshMarkersTask(categoriesHolder, locationsHolder, mapGate));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            LatLng target = position.target;
            // A target with a zero latitude or longitude is not saved. For example, an untouched
            // camera at 0,0 is skipped, so after a restore cameraPosition is null and the markers
            // are fitted again.
            if (target.latitude != 0 && target.longitude != 0) {
                savedInstanceState.putParcelable("se.evrivik.lib.mfr.category.CategoryMapFragment.MapCameraPosition", position);
            }
        }
        // The name is saved even when it is null, and onCreate then restores that null over the
        // argument value.
        savedInstanceState.putString("se.evrivik.lib.mfr.category.CategoryMapFragment.SelectedLocationName", selectedLocationName);
    }

    @Override
    public void onInfoWindowClick(Marker event) {
        if (launchUri != null) {
            // The location is found through the ids recorded by the renderer; a marker with no
            // entry is ignored.
            Location2 location = markerLocations.get(event.getId());
            if (location != null) {
                Map<String, String> values = new HashMap<>();
                // All four template slots get URI-encoded location fields; for example, a place
                // label Town Hall is substituted as Town%20Hall.
                values.put("CATEGORY_NAME", Uri.encode(location.getLabel()));
                values.put("CATEGORY_LABEL", Uri.encode(location.getCategoryLabel()));
                values.put("SELECTED_LOCATION_NAME", Uri.encode(location.getName()));
                values.put("SELECTED_LOCATION_LABEL", Uri.encode(location.getPlaceLabel()));
                String markerLaunchUri = CsvCodec.fillTemplate(launchUri, values);
                Uri uri = Uri.parse(markerLaunchUri);

                // The resolved plugin is launched with the URI's query as extras; an unresolved
                // URI is only logged.
                PluginInfo resource = app.getResourceForUri(uri);
                if (resource != null) {
                    Bundle extras = new Bundle();
                    PluginLoader.copyQueryToBundle(uri, extras);
                    StatsEvents.reportStartPluginUri(resource.getPluginId(), "category_map", uri);
                    app.getSessionStore().launch(resource, extras);

                } else {
                    Logger.error("Plugin not found for map marker action: " + markerLaunchUri);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        // The cluster manager takes marker clicks and camera-idle events, so clusters are
        // recomputed when the camera stops. Creating it here is what lets validateMapGate open the
        // gate.
        clusterManager = new ClusterManager<>(getContext(), map);
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapLocationItem>() {
            @Override
            public boolean onClusterItemClick(MapLocationItem item) {
                Location2 location = item.getLocation();
                if (location != null) {
                    selectedLocationName = location.getName();
                }
                // Records the selection, then returns false so the map's default marker handling
                // still runs.
                return false;
            }
        });
        map.setOnCameraIdleListener(clusterManager);
        clusterManager.setRenderer(new MapItemRenderer(getContext(), map, clusterManager));
        validateMapGate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Maps SDK before the plugin check, so it runs even when the plugin is
        // missing.
        MapsInitializer.initialize(getActivity());

		CategoryMapPlugin plugin = getPlugin();
		if (plugin == null) {
			onPluginMissing();
			return;
		}
        app = (MfrApplication) getActivity().getApplication();
        dataSource = app.getStorage();

        taskQueue = new TaskQueue();
        categoriesHolder = new CategoriesHolder();
        locationsHolder = new LocationsHolder();
        mapGate = new TaskInput();

        // Arguments win over plugin defaults, and saved state then wins over both for the selected
        // name and camera.
        categoryName = getArguments().getString("category_name");
        if (categoryName == null) categoryName = plugin.getCategoryName();
        selectedLocationName = getArguments().getString("selected_location_name");
        if (selectedLocationName == null)
            selectedLocationName = plugin.getSelectedLocationName();
        launchUri = getArguments().getString("launch_uri");
        if (launchUri == null) launchUri = plugin.getLaunchUri();

        if (savedInstanceState != null) {
            selectedLocationName = savedInstanceState.getString(
                "se.evrivik.lib.mfr.category.CategoryMapFragment.SelectedLocationName");
            cameraPosition = savedInstanceState.getParcelable("se.evrivik.lib.mfr.category.CategoryMapFragment.MapCameraPosition");
        }
	}

    /**
     * Adapts a Location2 for the clustering library: the position comes from its coordinates, the
     * title from its category label, and the snippet from a format string filled with the place
     * label, then the address.
     */
    private static class MapLocationItem implements ClusterItem {
        private final Location2 location;
        private final String snippetFormat;

        public MapLocationItem(String snippetFormat, Location2 location) {
            this.snippetFormat = snippetFormat;
            this.location = location;
        }

        @Override
        public String getSnippet() {
            return String.format(snippetFormat,
                location.getPlaceLabel(), location.getAddress());
        }

        public Location2 getLocation() {
            return location;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }

        @Override
        public String getTitle() {
            return location.getCategoryLabel();
        }
    }

    /**
     * An inner class, not static, because it writes the fragment's markerLocations and reads
     * selectedLocationName.
     */
    public class MapItemRenderer extends DefaultClusterRenderer<MapLocationItem> {

        public MapItemRenderer(Context context, GoogleMap map, ClusterManager<MapLocationItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterItemRendered(MapLocationItem item, Marker clickEvent) {
            super.onClusterItemRendered(item, clickEvent);

            Location2 location = item.getLocation();
            // Recording the id here lets an info window click lead back to its location.
            markerLocations.put(clickEvent.getId(), location);
            // Only the marker for the selected location is acted on, and only when its info window
            // is not shown yet.
            if (location.getName().equals(selectedLocationName) && !clickEvent.isInfoWindowShown()) {
                clickEvent.showInfoWindow();
            }
        }
    }

    /**
     * Loads the categories from a URL built with categoryName and stores them in the holder it was
     * given. addDependent links that holder to this task, and complete() is called only after the
     * holder is set.
     */
    private class LoadCategoriesTask
        extends DependentTask {

        private final DataLoader<Category> categoryLoader;
        private final Uri categoriesUri;
        private final CategoriesHolder categoriesHolder;

        public LoadCategoriesTask(CompanyHttpClient dataSource, CategoriesHolder output) {
            categoriesHolder = output;
            addDependent(output);

            categoriesUri = Uri.parse(getString(
                StringIds.category_url, app.getServerBaseUrl(),
                app.getCompanyName(), categoryName));
            categoryLoader = DataLoader.getLoader(
                getActivity().getApplicationContext(),
                Category.class, Category.loader(),
                dataSource);
        }

        @Override
        public void execute() {
            categoryLoader.load(categoriesUri, CachePolicy.CacheOrServer);
            categoryLoader.addListener(new LoadCallback<Category>() {
                @Override
                public void onSuccess(List<Category> result) {
                    categoriesHolder.setCategories(result);
                    LoadCategoriesTask.this.complete();
                }
            });
        }
    }
    /**
     * Same pattern for every location of the company; RefreshMarkersTask filters them by category
     * later.
     */
    private class LoadLocationsTask
        extends DependentTask {

        private final DataLoader<Location2> locationLoader;
        private final Uri locationsUri;
        private final LocationsHolder locationsHolder;

        public LoadLocationsTask(CompanyHttpClient dataSource, LocationsHolder output) {
            locationsHolder = output;
            addDependent(output);

            locationsUri = Uri.parse(getString(StringIds.locations_url,
                app.getServerBaseUrl(), app.getCompanyName()));
            locationLoader = DataLoader.getLoader(
                getActivity().getApplicationContext(),
                Location2.class, Location2.getLoader(),
                dataSource);
        }

        @Override
        public void execute() {
            locationLoader.load(locationsUri, CachePolicy.CacheOrServer);
            locationLoader.addListener(new LoadCallback<Location2>() {
                @Override
                public void onSuccess(List<Location2> result) {
                    locationsHolder.setLocations(result);
                    LoadLocationsTask.this.complete();
                }
            });
        }
    }
    /**
     * Its inputs are both holders and mapGate, passed to setInputs; it rebuilds every marker from
     * scratch.
     */
    private class RefreshMarkersTask
        extends DependentTask {

        private final LocationsHolder locationsHolder;
        private final CategoriesHolder categoriesHolder;

        public RefreshMarkersTask(CategoriesHolder categoriesHolder,
                                  LocationsHolder locationsHolder,
                                  TaskInput mapGate) {
            this.categoriesHolder = categoriesHolder;
            this.locationsHolder = locationsHolder;
            setInputs(new TaskInput[] {categoriesHolder, locationsHolder, mapGate});
        }

        @Override
        public void execute() {
            // Old markers and items are dropped first; if the map fragment or its view is missing,
            // the task returns without calling complete().
            markerLocations.clear();
            clusterManager.clearItems();

            if (mapFragment == null) { return; }
            View mapView = mapFragment.getView();
            if (mapView == null) { return; }

            GoogleMap map = CategoryMapFragment.this.map;
            if (map != null) {
                map.clear();
                List<Location2> locations = new ArrayList<>(
                    locationsHolder.getLocations());

                // The filter selects categoryName against the loaded categories, and the filtered
                // copy is what gets drawn.
                CategoryFilter<Location2> sorter = new CategoryFilter<>();
                sorter.select(categoryName, categoriesHolder.getCategories());
                sorter.filter(locations);

                // With no matching locations nothing is added and the camera is not moved, but the
                // map is still shown.
                if (!locations.isEmpty()) {
                    LatLngBounds.Builder b = LatLngBounds.builder();
                    for (Location2 location : locations) {
                        MapLocationItem item = new MapLocationItem(getString(StringIds.marker_snippet_format),
                            location);
                        clusterManager.addItem(item);
                        b.include(item.getPosition());
                    }
                    clusterManager.cluster();

                    // The bounds cover every drawn item and are fitted only when no camera was
                    // restored; for example, two locations produce a box spanning both.
                    if (cameraPosition == null) {
                        bounds = b.build();
                        fitBounds(map, false);
                    }
                }
            }
            // Reveals the map that onCreateView hid.
            mapView.setVisibility(View.VISIBLE);
            complete();
        }

    }
    /**
     * Holds the loaded locations as a TaskInput; the list is null until LoadLocationsTask sets it.
     */
    public static class LocationsHolder
        extends TaskInput {

        private List<Location2> locations;

        public List<Location2> getLocations() {
            return locations;
        }
        public void setLocations(List<Location2> locations) {
            this.locations = locations;
        }
    }
    /**
     * Holds the loaded categories as a TaskInput; the list is null until LoadCategoriesTask sets
     * it.
     */
    public static class CategoriesHolder
        extends TaskInput
    {
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }
        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }
    }
}
