/*
 * Lets the user pick a school by drilling through three levels: provinces, then a province's
 * districts, then a district's schools. One ListView shows them, and refreshList rebuilds it for
 * the current level. In normal mode each resume shows the loader's cached provinces, then requests
 * the province list again. In nearby mode it asks for location permission, waits for a fix and
 * loads one result wrapped as a placeholder province holding a placeholder district. Opening an
 * item records the list's scroll position and moves down a level; isImmersive moves back up and
 * restores that position. The level, the chosen ids, the scroll positions and the
 * pending-permission flag survive recreation through the saved Bundle, and picking a school stores
 * it and reports RESULT_OK to the target fragment.
 */
package app.school;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.ErrorType;
import app.data.Identifiable;
import app.data.LoadListener;
import app.location.LocationHelper;
import app.log.Logger;
import loader.JobLoader;
import app.parse.JobParser;
import app.support.RequestCodeRegistry;
import util.FilterBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.egerup.food.EgerupSchoolPlugin;
import se.evrivik.lib.menu.PermissionDelegate;
import se.evrivik.lib.menu.PluginFragmentBase;

public class SchoolPickerFragment extends PluginFragmentBase<EgerupSchoolPlugin> {
    /**
     * Both permissions go in one request; onPermissionsResult treats a grant of either one as
     * enough.
     */
    private static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Code derived from a fixed key; results with any other code are passed to the superclass.
     */
    private static final int locationPermissionRequest = RequestCodeRegistry.codeFor("se.evrivik.lib.egerup.food.PickSchoolFragment.LocationPermission");
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String DistrictScrollIndex = "se.evrivik.lib.egerup.food.DistrictScrollIndex";
    private static final String DistrictScrollOffset = "se.evrivik.lib.egerup.food.DistrictScrollOffset";
    private static final String DistrictSelection = "se.evrivik.lib.egerup.food.District";
    private static final String PermissionStatus = "se.evrivik.lib.egerup.food.PermissionStatus";
    private static final String ProvinceSelection = "se.evrivik.lib.egerup.food.Province";
    private static final String ProvinceScrollIndex = "se.evrivik.lib.egerup.food.ProvinceScrollIndex";
    private static final String ProvinceScrollOffset = "se.evrivik.lib.egerup.food.ProvinceScrollOffset";
    private static final String Type = "se.evrivik.lib.egerup.food.DataType";
    private String baseUrl;
    private SchoolGroup district;
    private int districtScrollIndex;
    private int districtScrollOffset;
    /**
     * Allow-lists taken from the plugin for each level; a null or empty list lets every item
     * through the filter.
     */
    private List<String> districtNames;
    private FilterAdapter filter;
    private SchoolAdapter adapter;
    private LocationHelper locationHelper;
    private ListView listView;
    private DataLoader<Province> loader;
    /**
     * Taken from the fragment arguments; selects the location path instead of the province
     * download.
     */
    private boolean nearby;
    /**
     * Set once nearby results arrive; from then on refreshList opens any level that holds exactly
     * one item.
     */
    private boolean nearbyLoaded = false;
    /**
     * Set when the permission is refused, which stops refreshData from asking again for the life
     * of this instance; it is not written to the Bundle.
     */
    private boolean locationDenied = false;
    private Province province;
    private int provinceScrollIndex;
    private int provinceScrollOffset;
    /**
     * Ids restored from the Bundle, kept as strings until refreshList can resolve them against
     * loaded data; cleared when the user navigates back past that level.
     */
    private String savedDistrictId;
    private String savedProvinceId;
    private List<String> schoolNames;
    private List<String> provinceNames;
    private TextView statusView;
    /**
     * Current drill-down level; it decides how refreshList fills the list and how onItemSelected
     * reads a tapped item.
     */
    private DataLevel level;
    private String userToken;
    /**
     * True while a permission request is pending; it is saved so a recreated fragment does not ask
     * a second time.
     */
    private boolean permissionRequested = false;
    /**
     * The province data on display; replaceProvinces swaps its contents in place.
     */
    private final ArrayList<Province> provinces = new ArrayList<Province>();
    /**
     * Bound to the main looper so the delayed dialog runs on the UI thread; onPause removes
     * everything posted to it.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(LayoutRes.pickSchool, container, false);

        statusView = rootView.findViewById(IdRes.status);
        listView = rootView.findViewById(IdRes.list);
        adapter = new SchoolAdapter(getContext(), LayoutRes.listItem, IdRes.text);
        // The status text is visible only while the adapter is empty, so loading and error
        // messages show only with no rows.
        listView.setEmptyView(statusView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(createItemClickListener());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a pending location timeout so its progress dialog cannot appear after the fragment
        // is paused.
        timeoutHandler.removeCallbacksAndMessages(null);

        if (locationHelper != null) {
            // Stops updates and detaches the callback so no nearby load starts while paused; the
            // next onResume goes through refreshData again.
            locationHelper.stop();
            locationHelper.setCallback(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded on every resume, including the return from location settings or the
        // permission prompt.
        refreshData();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as the enum name and read back with DataLevel.valueOf in onCreate.
        outState.putString(Type, level.name());

        if (province != null) {
            // Only ids are saved; refreshList turns them back into objects once the data has
            // reloaded.
            outState.putString(ProvinceSelection, province.getId());
        }

        if (district != null) {
            outState.putString(DistrictSelection, district.getId());
        }

        outState.putInt(ProvinceScrollIndex, provinceScrollIndex);
        outState.putInt(DistrictScrollIndex, districtScrollIndex);
        outState.putInt(ProvinceScrollOffset, provinceScrollOffset);
        outState.putInt(DistrictScrollOffset, districtScrollOffset);
        outState.putBoolean(PermissionStatus, permissionRequested);
    }

    @Override
    public void onPermissionsResult(final Map<String, Boolean> grants, final int requestCode) {
        if (requestCode == locationPermissionRequest) {
            // A permission missing from the map gives null, which counts as not granted.
            final Boolean fineAccess = grants.get(Manifest.permission.ACCESS_FINE_LOCATION);
            final Boolean coarseAccess = grants.get(Manifest.permission.ACCESS_COARSE_LOCATION);

            if ((coarseAccess != null && coarseAccess) || (fineAccess != null && fineAccess)) {
                locationDenied = false;
                // The helper exists only after a grant; refreshData starts it and reads the
                // location the next time it runs.
                locationHelper = new LocationHelper(getContext(), 3000f, 900);
            } else {
                locationDenied = true;
                // locationDenied keeps refreshData from asking again, and the status text explains
                // why the list stays empty.
                statusView.setText(getLocationDeniedMessage());
            }

            // Cleared on both outcomes so a later refresh can decide afresh.
            permissionRequested = false;
        } else {
            super.onPermissionsResult(grants, requestCode);
        }
    }

    @Override
    public void configureSettingsDialog(final int requestCode, final PermissionDelegate.DialogConfig config) {
        // Custom settings-dialog text applies only to this fragment's location request.
        if (requestCode == locationPermissionRequest) {
            config.setTitleRes(StringRes.permissionTitle);
            config.setMessageRes(StringRes.permissionMessage);
        } else {
            super.configureSettingsDialog(requestCode, config);
        }
    }

    /**
     * Performs one back step. It returns true when it moved up a level and false in nearby mode or
     * at the province level, where the caller handles the exit. Example: at School it returns to
     * District, clears the chosen district, and restores districtScrollIndex and
     * districtScrollOffset.
     */
    @Override
    public boolean isImmersive() {
        if (nearby) {
            return false;
        }

        int selectionItem = 0;
        int scrollIndex = 0;
        int scrollOffset = 0;

        switch (level) {
            case District:
                level = DataLevel.Province;
                province = null;
                savedProvinceId = null;
                // Counts the level being returned to, using the allow-list size when one is set
                // and the raw item count otherwise.
                selectionItem = provinceNames != null ? provinceNames.size() : provinces.size();
                scrollIndex = provinceScrollIndex;
                scrollOffset = provinceScrollOffset;
                break;

            case School:
                level = DataLevel.District;
                district = null;
                savedDistrictId = null;
                selectionItem = districtNames != null ? districtNames.size() : province.getDistricts().size();
                scrollIndex = districtScrollIndex;
                scrollOffset = districtScrollOffset;
                break;

            case Province:
                return false;
        }

        // Reverses the hide() call that onItemSelected makes when moving down.
        show();
        // Levels holding a single nearby item are skipped when going back
        if (nearbyLoaded && selectionItem == 1) {
            return isImmersive();
        } else {
            refreshList();
            restoreScroll(scrollIndex, scrollOffset);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EgerupSchoolPlugin plugin = getPlugin();
        // Without a plugin the fragment leaves at once, reports RESULT_CANCELED to any target
        // fragment, and skips the rest of setup.
        if (plugin == null) {
            exitFragment();

            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
            return;
        }

        // The plugin's title is kept as userToken and used as the key when the chosen school is
        // stored.
        userToken = plugin.getTitle(getContext());
        baseUrl = plugin.getUrl();
        // Defaults to the province browser when the argument is absent.
        nearby = getArguments().getBoolean("se.evrivik.lib.egerup.food.PickSchoolNearBy", false);
        provinceNames = plugin.getProvinces();
        districtNames = plugin.getDistricts();
        schoolNames = plugin.getSchools();

        loader = createLoader();
        filter = new FilterAdapter();
        // Starting level, which a saved Bundle overrides below.
        level = DataLevel.Province;

        if (savedInstanceState != null) {
            level = DataLevel.valueOf(savedInstanceState.getString(Type));

            // Only the ids are restored here; the objects do not exist until data loads.
            savedProvinceId = savedInstanceState.getString(ProvinceSelection);
            savedDistrictId = savedInstanceState.getString(DistrictSelection);

            provinceScrollIndex = savedInstanceState.getInt(ProvinceScrollIndex, 0);
            districtScrollIndex = savedInstanceState.getInt(DistrictScrollIndex, 0);

            provinceScrollOffset = savedInstanceState.getInt(ProvinceScrollOffset, 0);
            districtScrollOffset = savedInstanceState.getInt(DistrictScrollOffset, 0);

            permissionRequested = savedInstanceState.getBoolean(PermissionStatus, false);
        }
    }

    /**
     * With a null province it searches every loaded province in order and returns the first match;
     * otherwise it checks only that province's districts. It returns null when nothing matches.
     */
    private SchoolGroup findDistrictById(final String id, final Province province) {
        if (province == null) {
            for (Province prov : provinces) {
                final SchoolGroup district = findDistrictById(id, prov);

                if (district != null) {
                    return district;
                }
            }
            return null;
        }

        for (SchoolGroup district : province.getDistricts()) {
            if (district.getId().equals(id)) {
                return district;
            }
        }

        return null;
    }

    /**
     * Linear search returning the first province with the given id, or null when none matches or
     * no data is loaded.
     */
    private Province findProvinceById(final String id) {
        for (Province province : provinces) {
            if (province.getId().equals(id)) {
                return province;
            }
        }

        return null;
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The level, not the item's type, decides how onItemSelected handles the tapped
                // row.
                onItemSelected(adapter.getItem(position));
            }
        };
    }

    /**
     * Pixel top of the first visible row relative to the list, usually zero or negative when the
     * row is partly scrolled off; 0 when the list has no rows. Paired with getFirstVisiblePosition
     * for setSelectionFromTop.
     */
    private int getScrollOffset() {
        final View view = listView.getChildAt(0);

        return view != null ? view.getTop() : 0;
    }

    /**
     * Shows cached provinces before the network reply arrives; an empty cache leaves the current
     * list untouched.
     */
    private void showCachedProvinces() {
        final List<Province> provinces = loader.getItems();

        if (!provinces.isEmpty()) {
            replaceProvinces(provinces);
            refreshList();
        }
    }

    private void refreshData() {
        if (nearby) {
            // Ask for the location permission unless it was denied
            // or a request is already pending.
            if (locationHelper == null && !locationDenied && !permissionRequested) {
                permissionRequested = true;
                requestPermissionsWithOptions(locationPermissions, false, true, locationPermissionRequest);
            }

            // The helper is created only after a permission grant, so nothing below runs until
            // then.
            if (locationHelper != null) {
                // Three cases: a known location is used at once; disabled location services bring
                // up the settings dialog; otherwise the fragment waits for a fix.
                if (locationHelper.hasLocation()) {
                    loadNearbySchools(locationHelper.getLocation());
                } else if (!locationHelper.isEnabled()) {
                    createDialog(1).show();
                } else {
                    statusView.setText(StringRes.waitingForLocation);
                    final Dialog dialog = createDialog(2);
                    final Handler handler = timeoutHandler;
                    final Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    };

                    // After 5000 ms without a fix the progress dialog appears. A fix or a failure
                    // removes the timeout first; for example, a fix after 2 s means the dialog
                    // never shows, and dismiss is then a no-op.
                    handler.postDelayed(timeout, 5000);

                    locationHelper.setCallback(new LocationHelper.Callback() {
                        @Override
                        public void onLocation(final Location location) {
                            handler.removeCallbacks(timeout);
                            dialog.dismiss();
                            loadNearbySchools(location);
                        }

                        @Override
                        public void onFailure() {
                            handler.removeCallbacks(timeout);
                            dialog.dismiss();
                            statusView.setText(StringRes.locationUnavailable);
                            // On failure the callback is detached and updates stop, so a later fix
                            // does not trigger a load.
                            locationHelper.setCallback(null);
                            locationHelper.stop();
                        }
                    });
                }

                // Start runs after setCallback, so in the waiting case the first fix reaches the
                // callback.
                locationHelper.start();
            }
        } else {
            // Cached provinces appear first; loadProvinces then refreshes them from the network.
            showCachedProvinces();
            loadProvinces();
        }
    }

    private void loadNearbySchools(final Location location) {
        // Detaching and stopping first means one location triggers at most one load.
        locationHelper.setCallback(null);
        locationHelper.stop();
        statusView.setText(getLoadingMessage());

        // US symbols keep a dot as the decimal separator in any device locale, with up to five
        // fraction digits; 59.3293235 formats as "59.32932".
        final NumberFormat format = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.US));
        final String lng = format.format(location.getLongitude());
        final String lat = format.format(location.getLatitude());

        // A "?" is appended directly, so baseUrl must not carry a query string of its own.
        final Uri url = Uri.parse(baseUrl + "?lat=" + lat + "&lng=" + lng + "&fmt=json&v=2");

        JobLoader.load(url, new LoadListener<Province>() {
            @Override
            public void onSuccess(final List<Province> items) {
                // Results that arrive after the fragment is detached are dropped, because
                // getString and the views need an attached fragment.
                if (!isAdded()) {
                    return;
                }

                statusView.setText(getNearbyMessage());
                replaceProvinces(items);
                // Set before refreshList so a level with a single item opens itself. With the one
                // placeholder province and district built below, and if filtering keeps them, the
                // list lands on the schools when the district has any.
                nearbyLoaded = true;
                refreshList();
            }

            @Override
            public void onError(final ErrorType errorType) {
                if (!isAdded()) {
                    return;
                }

                statusView.setText(getErrorMessage());
            }
        }, new JobParser<Province>() {
            @Override
            public List<Province> parseList(final String data) {
                final ArrayList<Province> provinces = new ArrayList<Province>();

                try {
                    // The response is treated as one district inside a default province
                    final JSONObject object = new JSONObject(data);

                    // The response object itself becomes the district; any "key" or "name" it
                    // carried is overwritten with the placeholder.
                    object.put("key", "__default_district__");
                    object.put("name", "__default_district__");

                    final JSONArray districts = new JSONArray();
                    districts.put(object);

                    final JSONObject parent = new JSONObject();
                    parent.put("name", "__default_province__");
                    parent.put("districts", districts);

                    // Any failure while building or parsing the wrapper is logged and yields an
                    // empty list, which onSuccess shows as no rows.
                    provinces.add(parseItem(parent));
                } catch (JSONException e) {
                    Logger.error("Error parsing nearby schools from JSON", e);
                }

                return provinces;
            }

            @Override
            public Province parseItem(final JSONObject json) throws JSONException {
                return new Province(json);
            }
        }, EgerupSchoolPlugin.getConnectionConfig(), CachePolicy.CacheOrServer);
    }

    private void loadProvinces() {
        // The loading text is set even when a load is already running.
        statusView.setText(getLoadingMessage());

        // A running load is not restarted, and a listener is added only together with a new load.
        if (!loader.isLoading()) {
            final Uri url = Uri.parse(baseUrl + "?fmt=json&v=2");

            loader.load(url, CachePolicy.CacheOrServer);
            loader.addListener(new LoadListener<Province>() {
                @Override
                public void onSuccess(final List<Province> items) {
                    if (!isAdded()) {
                        return;
                    }

                    statusView.setText(getSelectProvinceMessage());
                    replaceProvinces(items);
                    refreshList();
                }

                @Override
                public void onError(final ErrorType errorType) {
                    if (!isAdded()) {
                        return;
                    }

                    statusView.setText(getErrorMessage());
                }
            });
        }
    }

    private void restoreScroll(final int index, final int offset) {
        int scrollIndex = index;
        int scrollOffset = offset;

        // A saved position past the end of the current list falls back to the top; for example,
        // index 12 with 5 rows becomes index 0, offset 0.
        if (scrollIndex >= adapter.getCount()) {
            scrollIndex = 0;
            scrollOffset = 0;
        }

        listView.setSelectionFromTop(scrollIndex, scrollOffset);
    }

    private void onItemSelected(final Identifiable<?> item) {
        switch (level) {
            case Province: {
                final Province province = (Province) item;

                // Provinces without districts cannot be opened
                if (!province.getDistricts().isEmpty()) {
                    this.province = province;
                    level = DataLevel.District;
                    // The province list's position is saved before its contents are replaced, so
                    // isImmersive can return to the same spot.
                    provinceScrollIndex = listView.getFirstVisiblePosition();
                    provinceScrollOffset = getScrollOffset();
                    refreshList();
                    // Matched by show() in isImmersive when stepping back.
                    hide();
                }
            }
            break;

            case District: {
                final SchoolGroup district = (SchoolGroup) item;

                // Districts without schools cannot be opened
                if (!district.getSchools().isEmpty()) {
                    this.district = district;
                    level = DataLevel.School;
                    // Same as for provinces: the district list's position is recorded before the
                    // schools replace it.
                    districtScrollIndex = listView.getFirstVisiblePosition();
                    districtScrollOffset = getScrollOffset();
                    refreshList();
                    hide();
                }
            }
            break;

            case School: {
                // Choosing a school ends the picker instead of changing level.
                onSchoolSelected((School) item);
            }
            break;
        }
    }

    private void onSchoolSelected(final School school) {
        // Both the id and the school are stored under userToken; the target receives no data
        // Intent and must read the stored selection.
        School.storeSelectedId(getContext(), userToken, school.getId());
        School.storeSelected(getContext(), userToken, school);

        exitFragment();

        if (getTargetFragment() != null) {
            // RESULT_OK with a null Intent; the result itself lives in the stored selection.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    /**
     * Copies the references into this fragment's own list, so later changes to the argument list
     * do not affect what is shown.
     */
    private void replaceProvinces(final List<Province> provinces) {
        this.provinces.clear();

        if (!provinces.isEmpty()) {
            this.provinces.addAll(provinces);
        }
    }

    private void refreshList() {
        // Saved ids are resolved lazily, once data exists and no province is set; the district is
        // resolved only in that same pass and only inside the found province.
        if (province == null && savedProvinceId != null) {
            province = findProvinceById(savedProvinceId);

            if (province != null && district == null && savedDistrictId != null) {
                district = findDistrictById(savedDistrictId, province);
            }
        }

        adapter.clear();

        final List<Identifiable<?>> items = new ArrayList<Identifiable<?>>();
        List<String> filterIds = null;

        switch (level) {
            case School:
                // At School level the district must already be set, and at District level the
                // province, or these calls have nothing to read.
                items.addAll(district.getSchools());
                filterIds = schoolNames;
                break;

            case District:
                items.addAll(province.getDistricts());
                filterIds = districtNames;
                break;

            case Province:
                items.addAll(provinces);
                filterIds = provinceNames;
                break;
        }

        // A null or empty allow-list lets every item through, as FilterAdapter.matches shows.
        filter.setAllowedIds(filterIds);
        filter.filter(items);

        // After a nearby load, a lone item is opened directly; onItemSelected calls refreshList
        // again, so this can step down several levels in one call.
        if (nearbyLoaded && items.size() == 1) {
            onItemSelected(items.get(0));
        } else {
            for (final Identifiable<?> item : items) {
                adapter.add(item);
            }

            // Without this the list does not redraw for rows added since the last clear.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds dialog 1, which offers the location settings, or dialog 2, the progress dialog; any
     * other id is logged and returns null.
     */
    private Dialog createDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            // Ask the user if they want to open settings and enable location detection.
            case 1: {
                final Dialog.OnClickListener onSettings = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Opening settings does not exit the picker; the onResume after returning
                        // runs refreshData and checks the location again.
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity(intent);
                    }
                };

                final Dialog.OnClickListener onCancel = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Declining, like dismissing with back, closes the picker because nearby
                        // mode cannot go on without location.
                        exitFragment();
                    }
                };

                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        exitFragment();
                    }
                };

                dialog = new AlertDialog.Builder(getContext())
                        .setMessage(getString(StringRes.enableLocation))
                        .setPositiveButton(StringRes.openSettings, onSettings)
                        .setNegativeButton(StringRes.cancel, onCancel)
                        .setOnCancelListener(onCancelListener)
                        .setCancelable(true)
                        .create();
            }
            break;

            // Show a progress dialog
            case 2: {
                final ProgressDialog dialog2 = new ProgressDialog(getContext());
                dialog2.setIndeterminate(true);
                dialog2.setMessage(getString(StringRes.findingLocation));
                dialog2.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(StringRes.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Cancelling the location wait, by button or by back, closes the
                                // picker.
                                exitFragment();
                            }
                        });
                dialog2.setCancelable(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        exitFragment();
                    }
                });

                dialog = dialog2;
            }
            break;

            default:
                Logger.warn("Unhandled dialog ID: " + id);
                dialog = null;
        }

        return dialog;
    }

    /**
     * Overridable hook; the loader is obtained per Province class with the shared parser from
     * Province.createParser.
     */
    protected DataLoader<Province> createLoader() {
        return DataLoader.getLoader(getContext(), Province.class, Province.createParser(), EgerupSchoolPlugin.getConnectionConfig());
    }

    /**
     * The message getters below are overridable hooks for the status text.
     */
    protected String getLoadingMessage() {
        return getString(StringRes.loading);
    }

    protected String getSelectProvinceMessage() {
        return getString(StringRes.selectProvince);
    }

    protected String getNearbyMessage() {
        return getString(StringRes.nearbySchools);
    }

    protected String getLocationDeniedMessage() {
        return getString(StringRes.locationDenied);
    }

    protected String getErrorMessage() {
        return getString(StringRes.loadError);
    }

    @Override
    public boolean usesSaveOnExit() {
        // Delegates to isImmersive, so each call also performs one back step unless the list is
        // already at the top level or in nearby mode.
        return isImmersive();
    }

    /**
     * Listed in drill-down order from top to bottom.
     */
    private enum DataLevel {
        Province,
        District,
        School
    }

    /**
     * Keeps only items whose id is in the allow-list; an empty list keeps everything.
     */
    private static class FilterAdapter extends FilterBase<Identifiable<?>> {
        private final ArrayList<String> allowedIds = new ArrayList<>();

        @Override
        public boolean matches(final Identifiable<?> item) {
            // No allow-list means no filtering.
            if (allowedIds.isEmpty()) {
                return true;
            }

            // Exact, case-sensitive match; for example, with allowed ids "A" and "B", an item with
            // id "C" is rejected.
            for (String id : allowedIds) {
                if (id.equals(item.getId())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Replaces the whole allow-list; null simply clears it, which turns filtering off.
         */
        void setAllowedIds(final List<String> ids) {
            allowedIds.clear();

            if (ids != null) {
                allowedIds.addAll(ids);
            }
        }
    }

    private static class SchoolAdapter extends ArrayAdapter<Identifiable<?>> {
        public SchoolAdapter(final Context context, final int rootViewId, final int textViewId) {
            super(context, rootViewId, textViewId);
        }

        @Override
        public View getView(final int position, View row, final ViewGroup parent) {
            // Lets ArrayAdapter inflate or reuse the row and set its text from toString, which is
            // the name for provinces.
            row = super.getView(position, row, parent);

            // The row layout must contain the arrow view, because its visibility is set without a
            // null check.
            final View arrowView = row.findViewById(IdRes.arrow);
            final Identifiable<?> item = getItem(position);

            // The arrow marks rows that can be opened, the same rules onItemSelected uses: schools
            // never, provinces with districts and districts with schools; any other type keeps it.
            boolean showArrow = true;

            if (item instanceof School) {
                showArrow = false;
            } else if (item instanceof Province) {
                showArrow = !((Province) item).getDistricts().isEmpty();
            } else if (item instanceof SchoolGroup) {
                showArrow = !((SchoolGroup) item).getSchools().isEmpty();
            }

            arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);

            return row;
        }
    }
}
