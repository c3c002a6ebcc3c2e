/*
 * Shows a drill-down list of categories fetched through a DataLoader and launches a plugin when a
 * leaf is picked. onCreate takes the category name and launch URI template from the arguments,
 * falling back to the plugin, and builds the server URI. onCreateView binds the list and restores
 * the navigation stack. onResume first shows what the loader already holds, then asks it for data,
 * and the load callback redraws the list. The stack of category names is the shared navigation
 * state: tapping a branch pushes its name, isImmersive pops one, and each redraw looks up the top
 * name in the loaded tree, falling back to the first root category when the stack is empty.
 */
package app.categories;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.StatsEvents;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.data.LoadListener;
import app.log.Logger;
import app.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.Navigation;
import se.evrivik.lib.menu.PluginLoader;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.CategoriesPlugin;
import util.CsvCodec;

public class CategoriesFragment extends BasePluginFragment<CategoriesPlugin> {

    // Load the category information with this model loader.
    private DataLoader<Category> categoryLoader;

    // The list view component in the layout.
    private ListView listView;

    // Adapter for converting data models to item views.
    private CategoryAdapter adapter;

    // The host application with access to the session store that launches plugins.
    private MfrApplication application;

    // The URI template launched when a leaf category is selected.
    private String launchUri;

    // The current category stack.
    private final Stack<String> categoryStack = new Stack<>();

    // The server url to the category data.
    private Uri categoryUri;

    // The client settings.
    private CompanyHttpClient settings;

    // The empty view.
    private TextView emptyView;

    // The header text view.
    private TextView headerText;

    // The model load callback listener.
    private LoadListener<Category> callback;

    // -- private methods -----------------------------------------------------

    // Loads the categories from the cache or the server.
    private void startLoading() {

        // The loading text stays visible while the list is empty; onSuccess later replaces it with
        // the no-categories text.
        emptyView.setText(StringIds.loading);
        categoryLoader.load(categoryUri, CachePolicy.CacheOrServer);
        // The listener is added here on each resume and removed in onPause; getCallback hands out
        // one shared instance, so the removal targets the same object.
        categoryLoader.addListener(getCallback());
    }

    /**
     * Fills the list with the children of the given category, or empties the list and clears the
     * header when the category is null, for example when the stack's top name is not in the loaded
     * tree.
     */
    private void showCategory(Category category) {
        adapter.clear();

        if (category == null) {
            headerText.setText("");
        }
        else {
            headerText.setText(category.getLabel());

            for (Category child : category.getChildren()) {
                adapter.add(child);
            }
        }

        adapter.notifyDataSetChanged();

        // With an empty stack the back target is Default; otherwise it is Back, which matches the
        // case where isImmersive has a level to pop.
        if (getHostSettings() != null) {
            getHostSettings().setBackTarget(categoryStack.isEmpty() ? Navigation.BackTarget.Default : Navigation.BackTarget.Back);
        }
    }

    private void showCategories(final List<Category> categories) {

        String categoryName = null;

        // Example: with the stack [fruit, apples] the category named apples is shown. With an
        // empty stack and roots [food, tools], food's children are shown. If both are empty the
        // name stays null and findCategory returns null.
        if (!categoryStack.isEmpty()) {
            categoryName = categoryStack.peek();
        }
        else if (!categories.isEmpty()) {
            categoryName = categories.listIterator().next().getName();
        }

        Category category = findCategory(categories, categoryName);
        showCategory(category);
    }

    /**
     * The cached tree is drawn before any new load finishes, so returning to the screen shows the
     * last held data at once.
     */
    private void reload() {
        showCachedCategories();
        startLoading();
    }

    /**
     * Depth-first search by name that returns the first match; a parent is checked before its
     * children and earlier siblings before later ones, so duplicate names resolve to the first
     * found in that order.
     */
    private Category findCategory(List<Category> categories, String name) {

        for (Category category : categories) {

            if (category.getName().equals(name)) {
                return category;
            }

            // Leaves have no children, so recursion is skipped for them.
            if (!category.isLeaf()) {
                Category child = findCategory(category.getChildren(), name);
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    // Shows the categories already held by the loader.
    private void showCachedCategories() {
        showCategories(categoryLoader.getItems());
    }

    /**
     * Fills launchUri with the category's URL-encoded name and label under the keys CATEGORY_NAME
     * and CATEGORY_LABEL, then asks the application for the plugin that handles the result.
     * Nothing happens when no template is set.
     */
    private void launchCategoryPlugin(Category category) {
        if (launchUri != null) {

            HashMap<String, String> values = new HashMap<String, String>();

            // Encoding first keeps spaces or slashes in a name from breaking the URI; a name "a b"
            // is inserted as "a%20b".
            values.put("CATEGORY_NAME", Uri.encode(category.getName()));
            values.put("CATEGORY_LABEL", Uri.encode(category.getLabel()));

            Uri uri = Uri.parse(CsvCodec.fillTemplate(launchUri, values));
            PluginInfo plugin = application.getResourceForUri(uri);

            if (plugin != null) {
                Bundle extras = new Bundle();

                // The query parameters of the filled URI become the extras passed to the launched
                // plugin.
                PluginLoader.copyQueryToBundle(uri, extras);
                StatsEvents.reportStartPluginUri(plugin.getPluginId(), "category_browser", uri);
                application.getSessionStore().launch(plugin, extras);
            }
            else {
                // With no plugin for the URI, the tap is only logged and nothing is launched.
                Logger.error("Plugin not found for launch URI: " + uri);
            }
        }
    }

    // The header is redrawn by showCategory, which follows each of these calls.
    private void updateTitle() {
    }

    private void refreshHeader() {
    }

    // -- base class methods --------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.categoriesFragment, container, false);
        headerText = (TextView) v.findViewById(ViewIds.categoryHeader);
        emptyView = (TextView) v.findViewById(ViewIds.categoryEmpty);

        listView = (ListView) v.findViewById(ViewIds.categoryList);
        // The empty view shows the loading or no-categories text whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        // The adapter is created in onCreate, which Android runs before onCreateView, so it is
        // already set here.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(createItemClickListener());

        // Restores the stack saved by onSaveInstanceState. The list is stored bottom to top and
        // addAll pushes in that order, so the top name is the same as before.
        if (savedInstanceState != null) {
            ArrayList<String> categoryList = savedInstanceState.getStringArrayList("se.evrivik.lib.mfr.category.CategoriesFragment.CategoryStack");

            if (categoryList != null) {
                categoryStack.addAll(categoryList);
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the cached tree and then requests data, which also re-adds the load listener
        // removed in onPause.
        reload();
    }

    @Override
    public void onPause() {
        // This is the same callback instance that startLoading added, so the removal matches it.
        categoryLoader.removeListener(getCallback());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the stack into an ArrayList in bottom-to-top order, under the same key that
        // onCreateView reads.
        outState.putStringArrayList("se.evrivik.lib.mfr.category.CategoriesFragment.CategoryStack", new ArrayList<String>(categoryStack));
    }

    @Override
    public boolean usesSaveOnExit() {
        return isImmersive();
    }

    // Steps back to the parent category, if any.
    @Override
    public boolean isImmersive() {

        // Returns false when there is no level to leave. Otherwise it pops one level and redraws
        // from the loader's held data without a new request.
        if (categoryStack.isEmpty()) {
            return false;
        }
        else {
            categoryStack.pop();
            updateTitle();
            showCachedCategories();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CategoriesPlugin plugin = getPlugin();

        // Without a plugin there are no defaults, so the fragment exits and the rest of setup is
        // skipped.
        if (plugin == null) {
            exitFragment();
            return;
        }

        // Arguments take precedence, and the plugin's values only fill in what the arguments leave
        // null.
        String categoryName = getArguments().getString("category_name");
        if (categoryName == null) {
            categoryName = plugin.getCategoryName();
        }

        launchUri    = getArguments().getString("launch_uri");
        if (launchUri == null) {
            launchUri = plugin.getLaunchUri();
        }

        // application must be set before initSettings, which reads its storage, and settings must
        // be set before initLoader, which passes them to the loader.
        application = (MfrApplication) getActivity().getApplication();

        initSettings();
        initLoader();

        this.adapter = createAdapter();
        // A null name becomes empty, so the URL format gets a string in that slot.
        if (categoryName == null) {
            categoryName = "";
        }

        // Fills the categoriesUrl format with the server base URL, the company name and the
        // category name, in that order.
        this.categoryUri = Uri.parse(getString(
                StringIds.categoriesUrl,
                application.getServerBaseUrl(),
                application.getCompanyName(),
                categoryName));
    }

    /**
     * Created lazily once, so addListener and removeListener receive the same object.
     */
    protected LoadListener<Category> getCallback() {
        if (callback == null) {
            callback = new LoadCallback<Category>() {

                @Override
                public void onSuccess(List<Category> data) {
                    // Switches the empty text from loading to no-categories, so an empty result
                    // reads as such instead of still loading.
                    emptyView.setText(StringIds.noCategories);
                    showCategories(data);
                }
            };
        }

        return callback;
    }

    // Initializes the category data loader.
    private void initLoader() {

        categoryLoader = DataLoader.getLoader(
                getActivity().getApplicationContext(),
                Category.class,
                Category.loader(),
                settings);
    }

    // Initializes the client settings.
    private void initSettings() {
        settings = this.application.getStorage();
    }

    private CategoryAdapter createAdapter() {
        return new CategoryAdapter(getActivity(), LayoutIds.categoryItem);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A leaf launches a plugin; a branch pushes its name and shows its children from
                // the in-memory tree without reloading.
                Category category = adapter.getItem(position);

                if (category.isLeaf()) {
                    launchCategoryPlugin(category);
                }
                else {
                    categoryStack.push(category.getName());
                    refreshHeader();
                    showCategory(category);
                }

            }
        };
    }

    // -- inner types ---------------------------------------------------------

    private class CategoryAdapter extends ArrayAdapter<Category> {

        private final int itemLayout;

        CategoryAdapter(Context context, int layout) {
            super(context, layout, ViewIds.itemText);
            itemLayout = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list supplies one and inflates the item layout only
            // otherwise.
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
            }

            Category category = getItem(position);

            // Initialize the category label.
            TextView textView = (TextView)row.findViewById(ViewIds.itemLabel);

            // Both views are looked up with null checks, so an item layout may leave either one
            // out.
            if (textView != null) {
                textView.setText(category.getLabel());
            }

            // Set the visibility of the "Go to child" view.
            View goToChild = row.findViewById(ViewIds.itemGoToChild);

            if (goToChild != null) {
                // The go-to-child marker appears only for categories that have children.
                goToChild.setVisibility(category.isLeaf() ? View.GONE : View.VISIBLE);
            }

            return row;
        }
    }
}
