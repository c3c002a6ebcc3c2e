/*
 * Shows plugins as a grid. An ArrayAdapter subclass binds each PluginInfo to a cell and tags the
 * cell with it, so a click can report a stats event and launch the plugin through the session
 * store. onCreate restores the saved scroll state and loads dimensions, including a measured row
 * height that onViewCreated applies as the grid's column width. The item count and first visible
 * index are saved on pause and on state save, and are reapplied after items load only if the count
 * still matches.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.analytics.StatsEvents;
import androidx.core.view.ViewCompat;
import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.mfr.plugin.PluginGridPlugin;

public class PluginGridFragment<T extends PluginGridPlugin>
    extends BaseMenuFragment<T>
{

    /**
     * Holds the pixel height from measureItemHeight, used as the column width; onCreate sets it
     * before onViewCreated reads it.
     */
    private int columnWidth;
    private float itemSpacing;
    private float textPadding;
    /**
     * The first visible position, restored only when scrollItems equals the loaded item count.
     */
    public int scrollIndex;
    public int scrollItems;

    private class ItemAdapter
        extends ArrayAdapter<PluginInfo>
    {
        public ItemAdapter(Context context, int layoutResource)
        {
            super(context, layoutResource, ViewIds.GRID_ITEM_LABEL);
        }

        /**
         * Compares by reference against each entry's primary and secondary values and returns the
         * first match, or INVALID_POSITION (-1) when nothing matches or the adapter is empty.
         */
        public int findPositionOf(PluginItem item)
        {
            final int count = getCount();
            for (int p = 0; p < count; p++)
            {
                final PluginInfo pi = getItem(p);
                if (pi.getPrimaryValues() == item ||
                    pi.getSecondaryValues() == item)
                {
                    return p;
                }
            }
            return AdapterView.INVALID_POSITION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            PluginInfo item = getItem(position);

            // The click listener reads the PluginInfo back from this tag, so the tag must be
            // refreshed each time a recycled view is rebound.
            view.setTag(item);

            bindItemView(view, item);
            return view;
        }
    }

    private int measureItemHeight()
    {
        View measureView = LayoutInflater.from(requireContext()).inflate(getItemLayoutId(), null);
        float textHeight = 0.f;

        // A spec of 0 is UNSPECIFIED, so the label is measured at its natural height with no
        // parent constraint.
        measureView.measure(0, 0);
        TextView labelView = measureView.findViewById(ViewIds.GRID_ITEM_LABEL);
        if (labelView != null)
        {
            textHeight = labelView.getMeasuredHeight();
            textHeight += labelView.getPaddingTop() + labelView.getPaddingBottom();
        }
        // Example: label 40 plus padding 4+4 gives 48; with textPadding 10.5 and margins 2 and 2,
        // ceil(62.5) is 63; pixel offsets of 3 and 3 then give 69.
        float rowHeight = (float) Math.ceil(textHeight + textPadding +
            getResources().getDimension(DimenIds.GRID_ITEM_MARGIN_TOP) +
            getResources().getDimension(DimenIds.GRID_ITEM_MARGIN_BOTTOM));
        rowHeight += getResources().getDimensionPixelOffset(DimenIds.GRID_ITEM_PADDING_TOP);
        rowHeight += getResources().getDimensionPixelOffset(DimenIds.GRID_ITEM_PADDING_BOTTOM);
        return (int) rowHeight;
    }

    private void loadDimensions()
    {
        itemSpacing = getResources().getDimension(DimenIds.GRID_ITEM_SPACING);
        // This value is added to the row height and passed to bindIcons for every cell.
        textPadding = PluginInfo.computeAvailableSize(
            getResources().getDimension(DimenIds.GRID_CELL_WIDTH),
            getResources().getDimension(DimenIds.GRID_ICON_WIDTH),
            getResources().getDimension(DimenIds.GRID_ICON_PADDING),
            getResources().getDimension(DimenIds.GRID_MARK_WIDTH),
            getResources().getDimension(DimenIds.GRID_MARK_PADDING),
            getResources().getDimension(DimenIds.GRID_LABEL_PADDING));
        // This must run after textPadding is set, because measureItemHeight reads it.
        columnWidth = measureItemHeight();
    }

    private void saveScrollPosition()
    {
        // When the list view is null, the previously saved values are kept.
        AdapterView view = this.listView;
        if (view != null)
        {
            this.scrollItems = view.getCount();
            this.scrollIndex = view.getFirstVisiblePosition();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Refreshes the values first; the keys must match those read in onCreate.
        saveScrollPosition();
        outState.putInt("se.evrivik.lib.mfr.PluginGrid.ScrollItems", this.scrollItems);
        outState.putInt("se.evrivik.lib.mfr.PluginGrid.ScrollIndex", this.scrollIndex);
    }

    @Override
    public void onViewCreated(View view,
                   Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        GridView grid_view = view.findViewById(ViewIds.PLUGIN_GRID);
        grid_view.setColumnWidth(columnWidth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On a first creation there is no bundle, so both fields keep their default of 0.
        if (savedInstanceState != null)
        {
            this.scrollItems = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginGrid.ScrollItems", 0);
            this.scrollIndex = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginGrid.ScrollIndex", 0);
        }
        // This runs in onCreate so that columnWidth is ready before onViewCreated.
        loadDimensions();
    }

    private int getItemLayoutId()
    {
        return LayoutIds.PLUGIN_GRID_ITEM;
    }

    @Override
    protected ArrayAdapter<PluginInfo> createAdapter()
    {
        return new ItemAdapter(this.requireContext(), this.getItemLayoutId());
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener()
    {
        return new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(
                AdapterView<?> parent,
                View view, int position,
                long id)
            {
                // Views without a PluginInfo tag are ignored.
                if (view.getTag() instanceof PluginInfo)
                {
                    PluginInfo info = (PluginInfo) view.getTag();
                    StatsEvents.reportStartPlugin(info.getPluginId(), "plugin_grid");
                    PluginGridFragment.this.app.getSessionStore().launch(info, new Bundle());
                }
            }
        };
    }

    protected void bindItemView(View view, PluginInfo item)
    {
        {
            TextView labelView = view.findViewById(ViewIds.GRID_ITEM_LABEL);
            if (labelView != null)
            {
                // Replaces the text that ArrayAdapter's getView set on this same label.
                labelView.setText(item.getDisplayLabel());
            }
        }
        // Binds the item's icons
        item.bindIcons(view, this.showFavoriteIcons, this.showDiscardIcons, itemSpacing, textPadding);
        // bindDiscardIcon fills the favorite icon and bindFavoriteIcon the discard icon, as in
        // the list.
        if (this.showFavoriteIcons)
        {
            ImageView favoriteView = view.findViewById(ViewIds.GRID_ITEM_FAVORITE_ICON);
            this.bindDiscardIcon(item, favoriteView);
            ViewCompat
                .setImportantForAccessibility(favoriteView,
                    2);
        }
        if (this.showDiscardIcons)
        {
            ImageView discardView = view.findViewById(ViewIds.GRID_ITEM_DISCARD_ICON);
            bindFavoriteIcon(item, discardView);
            ViewCompat
                .setImportantForAccessibility(discardView,
                    2);
        }
    }

    @Override
    protected void refreshItem(PluginItem item)
    {
        int position = ((ItemAdapter) adapter).findPositionOf(item);
        // Only an on-screen row is rebound now; any other row is rebound through getView when it
        // scrolls into view.
        if (BaseMenuFragment.isPositionVisible(position, listView))
        {
            BaseMenuFragment.refreshChildView(position, listView);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.PLUGIN_GRID;
    }

    @Override
    protected void onItemsLoaded(List<PluginInfo> items)
    {
        super.onItemsLoaded(items);
        // Example: if 24 items were saved at index 12 and 24 load, the grid selects 12; if 25
        // load, the position is left untouched.
        if (scrollItems == listView.getCount())
        {
            listView.setSelection(scrollIndex);
        }
    }
}
