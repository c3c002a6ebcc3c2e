/*
 * A concrete plugin list. Each row shows an entry's label and description, optional favorite and
 * discard icons, and either a fixed marker or a button that opens a dialog with the entry's
 * description. Tapping a row reports a start event and launches the entry through the session
 * store. The scroll position is captured on pause and into the saved state, and is applied again
 * after a reload only when the reloaded list has the same item count.
 */
package se.evrivik.lib.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.analytics.StatsEvents;
import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.mfr.plugin.PluginListPlugin;

public class PluginListFragment<T extends PluginListPlugin> extends BaseMenuFragment<T>
{
    /**
     * Created on first use and shared by all rows; each row's button carries its entry as the view
     * tag.
     */
    private View.OnClickListener infoClickListener;
    /**
     * Set from the plugin's isInfoEnabled; when set, rows that are not fixed show the clickable
     * button.
     */
    private boolean showDiscardButton;

    /**
     * The list view's count, footer included, at the last save; a restore happens only when the
     * reloaded list has the same count.
     */
    private int savedItemCount;
    private int savedScrollIndex;
    /**
     * Top of the first visible row in pixels relative to the list; it is negative when that row is
     * partly scrolled off.
     */
    private int savedScrollOffset;

    private View.OnClickListener getInfoClickListener()
    {
        if (infoClickListener == null)
        {
            infoClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // getView sets this tag on the button; clicks on views without an entry tag
                    // are ignored.
                    if (view.getTag() instanceof PluginInfo)
                    {
                        PluginInfo info = (PluginInfo)view.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putString("DialogTitle", info.getIconLabel());
                        bundle.putString("DialogMessage", info.getDescription());

                        // Title and message are passed in the arguments bundle, which the dialog
                        // reads back when it builds itself, including after being recreated.
                        InfoDialogFragment dialog = new InfoDialogFragment();
                        dialog.setArguments(bundle);
                        dialog.show(getActivity().getSupportFragmentManager(), "InfoDialog");
                    }
                }
            };
        }
        return infoClickListener;
    }

    private int getFirstChildTop()
    {
        View firstChild = listView.getChildAt(0);
        // Gives 0 when no rows are laid out.
        return firstChild != null ? firstChild.getTop() : 0;
    }

    /**
     * An index past the end, e.g. index 30 when only 25 rows exist, falls back to the top of the
     * list. The cast requires a ListView layout.
     */
    private void restoreScrollPosition(int savedScrollIndex, int savedScrollOffset)
    {
        if (savedScrollIndex >= listView.getAdapter().getCount())
        {
            savedScrollIndex = 0;
            savedScrollOffset = 0;
        }
        ((ListView) listView).setSelectionFromTop(savedScrollIndex, savedScrollOffset);
    }

    private void saveScrollPosition()
    {
        // Skipped before the view exists; otherwise it reads the count, the first visible row and
        // that row's offset from the live list.
        if (listView != null)
        {
            savedItemCount = listView.getCount();
            savedScrollIndex = listView.getFirstVisiblePosition();
            savedScrollOffset = getFirstChildTop();
        }
    }

    /**
     * Updates the display for a given item.
     */
    @Override
    protected void refreshItem(PluginItem item)
    {
        PluginListAdapter listAdapter = (PluginListAdapter) adapter;
        // findPosition gives -1 for an item no longer in the adapter, and isPositionVisible
        // rejects that position.
        int position = listAdapter.findPosition(item);
        if (isPositionVisible(position, listView))
        {
            refreshChildView(position, listView);
        }
    }

    /**
     * Called when the items have finished reloading.
     */
    @Override
    protected void onItemsLoaded(List<PluginInfo> items)
    {
        super.onItemsLoaded(items);
        // Both counts include the footer. For example, 20 saved and 20 now restores the index and
        // offset, while 21 now leaves the list where the reload put it. With a ListView layout the
        // footer makes the count at least 1, so a fresh fragment with a saved count of 0 restores
        // nothing.
        if (savedItemCount == listView.getCount())
        {
            restoreScrollPosition(savedScrollIndex, savedScrollOffset);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs after the base onPause has removed the overlays, and captures the position on every
        // pause so a resume that reloads the same number of rows can return to it.
        saveScrollPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Reads the live position again before writing, so the bundle matches the list at save
        // time; onCreate reads the three values back.
        saveScrollPosition();
        outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollItems", savedItemCount);
        outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollIndex", savedScrollIndex);
        outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollOffset", savedScrollOffset);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Adds an empty footer only for ListView layouts; the footer adds one to the list's count.
        if (listView instanceof ListView)
        {
            ((ListView) listView).addFooterView(new View(view.getContext()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first and creates the adapter and filter; this adds only the
        // button flag and the restored scroll values, each 0 when missing.
        super.onCreate(savedInstanceState);
        PluginListPlugin plugin = getPlugin();
        if (plugin != null)
        {
            showDiscardButton = plugin.isInfoEnabled();
        }
        if (savedInstanceState != null)
        {
            savedItemCount = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollItems", 0);
            savedScrollIndex = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollIndex", 0);
            savedScrollOffset = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollOffset", 0);
        }
    }

    @Override
    protected int getLayoutId()
    {
        // Uses the widget list layout when isWidget reports true.
        return isWidget() ? LayoutIds.LIST_WIDGET : LayoutIds.LIST;
    }

    @Override
    protected ArrayAdapter<PluginInfo> createAdapter()
    {
        // Rows inflate LayoutIds.LIST_ITEM; the base ArrayAdapter writes each entry's string form
        // into ViewIds.TITLE, which getView then replaces with the display label.
        return new PluginListAdapter(getActivity(), LayoutIds.LIST_ITEM);
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener()
    {
        return new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores taps on rows without an entry tag, such as the empty footer.
                if (!(view.getTag() instanceof PluginInfo))
                {
                    return;
                }
                PluginInfo info = (PluginInfo) view.getTag();
                // The start event is reported before the entry is launched with an empty bundle.
                StatsEvents.reportStartPlugin(info.getPluginId(), "plugin_list");
                app.getSessionStore().launch(info, new Bundle());
            }
        };
    }

    /**
     * Builds an alert from the title and message in its arguments; the OK button has no listener,
     * so it only closes the dialog.
     */
    public static class InfoDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("DialogTitle"))
                .setMessage(getArguments().getString("DialogMessage"))
                .setPositiveButton(StringIds.OK, null)
                .setCancelable(true)
                .create();
        }
    }

    /**
     * An inner class, so it reads the fragment's icon flags, showDiscardButton and resources
     * directly.
     */
    public class PluginListAdapter extends ArrayAdapter<PluginInfo>
    {
        public PluginListAdapter(Context context, int resource)
        {
            super(context, resource, ViewIds.TITLE);
        }

        /**
         * Matches by reference against both value objects of each entry and returns the first
         * matching index, or -1.
         */
        public int findPosition(PluginItem item)
        {
            for (int i = 0; i < getCount(); i++)
            {
                PluginInfo pi = getItem(i);
                if (pi.getPrimaryValues() == item || pi.getSecondaryValues() == item)
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base adapter may reuse a recycled row, so the steps below reset state the row
            // may still carry, such as the button's listener and visibility.
            View view = super.getView(position, convertView, parent);
            PluginInfo info = getItem(position);
            // The click listeners read the entry back from this tag.
            view.setTag(info);

            TextView title = (TextView) view.findViewById(ViewIds.TITLE);
            if (title != null)
            {
                title.setText(info.getDisplayLabel());
                title.setTextColor(getResources().getColor(ColorIds.TEXT_COLOR));
            }

            TextView description = (TextView) view.findViewById(ViewIds.DESCRIPTION);
            if (description != null)
            {
                description.setText(info.getDescription());
            }

            if (!showFavoriteIcons && !showDiscardIcons)
            {
                view.findViewById(ViewIds.ICON_CONTAINER).setVisibility(View.GONE);
            }
            else
            {
                // The icon size and the space left after six padding and margin dimensions are
                // passed to bindIcons together with both flags.
                float iconSize = getActivity().getResources().getDimension(DimenIds.ICON_SIZE);
                float availableWidth = PluginInfo.computeAvailableSize(
                    getActivity().getResources().getDimension(DimenIds.PAD_START),
                    getActivity().getResources().getDimension(DimenIds.PAD_END),
                    getActivity().getResources().getDimension(DimenIds.PAD_TOP),
                    getActivity().getResources().getDimension(DimenIds.PAD_BOTTOM),
                    getActivity().getResources().getDimension(DimenIds.MARGIN_LEFT),
                    getActivity().getResources().getDimension(DimenIds.MARGIN_RIGHT));
                info.bindIcons(view, showFavoriteIcons, showDiscardIcons, iconSize, availableWidth);
                if (showFavoriteIcons)
                {
                    ImageView icon = (ImageView) view.findViewById(ViewIds.FAV_ICON);
                    // The favorite view goes through bindDiscardIcon, which adds the favorite
                    // overlay to the primary values; the discard view below goes through
                    // bindFavoriteIcon. Layer type 2 is the hardware layer.
                    bindDiscardIcon(info, icon);
                    androidx.core.view.ViewCompat.setLayerType(icon, 2, null);
                }
                if (showDiscardIcons)
                {
                    ImageView icon = (ImageView) view.findViewById(ViewIds.DISCARD_ICON);
                    bindFavoriteIcon(info, icon);
                    androidx.core.view.ViewCompat.setLayerType(icon, 2, null);
                }
            }

            ImageView infoButton = (ImageView) view.findViewById(ViewIds.INFO_BUTTON);
            // A fixed entry shows a non-clickable marker whatever showDiscardButton says; the
            // listener is cleared because a recycled row may still have one.
            if (info.isFixed())
            {
                infoButton.setImageResource(DrawableIds.ICON_FIXED);
                infoButton.setContentDescription(getString(StringIds.DESCRIPTION_FIXED));
                infoButton.setOnClickListener(null);
                infoButton.setClickable(false);
                infoButton.setVisibility(View.VISIBLE);
            }
            else if (showDiscardButton)
            {
                infoButton.setImageResource(DrawableIds.ICON_DISCARD);
                infoButton.setContentDescription(getString(StringIds.DESCRIPTION_DISCARD));
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setTag(info);
                infoButton.setOnClickListener(getInfoClickListener());
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
                // shift.
                infoButton.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }
}
