/*
 * Shows a category's opening hours in a list, fed by a shared data loader and narrowed to one
 * category. onCreate resolves the category name and label, builds the request URI, then the
 * repository, loader, filter and adapter in that order, since each step reads fields set before
 * it. onCreateView wires the list, its empty-text view and the adapter. onResume shows what the
 * loader already holds and then asks for fresh data, and onPause detaches the cached listener.
 */
package app.category.item;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.data.LoadListener;
import app.categories.CategoryFilter;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.BusinessHoursPlugin;
import se.evrivik.lib.mfr.plugin.CategoryActionPlugin;

public class BusinessHoursFragment extends BasePluginFragment<BusinessHoursPlugin>
{
    private String categoryName;
    private String categoryLabel;

    private CompanyHttpClient repository;
    private LoadListener<OpeningHour> loadCallback;
    private DataLoader<OpeningHour> dataLoader;
    private Uri dataUri;
    private OpeningHourAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    private MfrApplication app;
    private CategoryFilter<OpeningHour> hourFilter;

    /**
     * The filter is set to categoryName, so this must run after onCreate has resolved that field.
     */
    private CategoryFilter<OpeningHour> createFilter() {
        CategoryFilter<OpeningHour> f = new CategoryFilter<OpeningHour>();
        f.setSelectedId(categoryName);
        return f;
    }

    private void loadData() {
        // Items the loader already has go on screen first, so the list is not blank while the
        // request below runs.
        showCachedHours();
        requestHours();
    }

    private void showCachedHours() {
        List<OpeningHour> existing = dataLoader.getItems();
        if (!existing.isEmpty()) {
            showHours(existing);
        }
    }

    private void requestHours() {
        // The list's empty view shows this text until the callback replaces it with the no-hours
        // message.
        emptyView.setText(StringIds.loading);
        dataLoader.load(dataUri, CachePolicy.CacheOrServer);
        // createCallback returns the same instance on each call, which lets onPause remove exactly
        // this listener.
        dataLoader.addListener(createCallback());
    }

    private void showHours(final List<OpeningHour> hours) {
        adapter.clear();
        // The copy holds the same elements, so filtering it in place leaves the loader's own list
        // as it was.
        ArrayList<OpeningHour> hoursCopy = new ArrayList<OpeningHour>(hours);
        hourFilter.filter(hoursCopy);
        for (OpeningHour h : hoursCopy) {
            adapter.add(h);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.businessHours, container, false);
        final TextView label = (TextView) view.findViewById(ViewIds.categoryLabel);
        final View divider = view.findViewById(ViewIds.categoryDivider);
        // When neither the arguments nor the plugin give a label, the label and its divider are
        // both hidden.
        if (categoryLabel != null) {
            label.setText(categoryLabel);
            label.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        emptyView = (TextView) view.findViewById(ViewIds.emptyText);
        listView = (ListView) view.findViewById(ViewIds.list);
        // The list shows emptyView whenever the adapter has no rows, which is how the loading and
        // no-hours texts appear.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        loadData();
    }

    @Override
    public void onPause()
    {
        // Removal depends on createCallback handing back the cached instance that requestHours
        // registered.
        dataLoader.removeListener(createCallback());
        super.onPause();
    }

    protected LoadListener<OpeningHour> createCallback()
    {
        // Built once and kept in loadCallback, so addListener and removeListener receive the same
        // object.
        if (loadCallback == null) {
            loadCallback = new LoadCallback<OpeningHour>() {
                @Override
                public void onSuccess(List<OpeningHour> result) {
                    emptyView.setText(StringIds.noOpeningHours);
                    showHours(result);
                }
            };
        }
        return loadCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CategoryActionPlugin plugin = getPlugin();
        if (plugin == null) {
            exitFragment();
        } else {
            app = (MfrApplication) getActivity().getApplication();
            // Arguments take precedence, and the plugin's category name and label are used only
            // when an argument is null.
            categoryName = getArguments().getString("category_name");
            if (categoryName == null) {
                categoryName = plugin.getCategoryName();
            }
            categoryLabel = getArguments().getString("category_label");
            if (categoryLabel == null) {
                categoryLabel = plugin.getCategoryLabel();
            }
            // The URI comes from the openingHoursUrl string, with the server base URL and the
            // company name as its format arguments.
            dataUri = Uri.parse(getString(StringIds.openingHoursUrl, app.getServerBaseUrl(), app.getCompanyName()));
            initRepository();
            createLoader();
            hourFilter = createFilter();
            adapter = createAdapter();
        }
    }

    private OpeningHourAdapter createAdapter()
    {
        return new OpeningHourAdapter(getActivity(), LayoutIds.openingHourItem);
    }

    private void createLoader()
    {
        dataLoader = DataLoader.getLoader(
                getActivity().getApplicationContext(),
                OpeningHour.class,
                OpeningHour.factory(),
                repository);
    }

    private void initRepository() {
        repository = app.getStorage();
    }


}
