/*
 * Drives a side-menu ListView whose rows are MenuElement views kept in menuElements, which the
 * adapter returns directly as row views. createTextItem and createItem inflate header and plugin
 * rows, and addElement appends them. createItem also registers the shared icon and background
 * ImageBinders on the plugin's data sources when the application's modes call for it. A bind
 * callback from any source walks all elements and rebinds each row using that source, and
 * clearElements unregisters the binders before dropping the rows. Taps on plugin rows reach the
 * ElementClickListener with the row and its PluginInfo.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import androidx.core.view.ViewCompat;
import app.transaction.Transaction;

public class SideMenu
    {

        /**
         * Backing list shared with MenuAdapter, which is built on it, so changes show after
         * notifyDataSetChanged.
         */
        private final ArrayList<MenuElement> menuElements = new ArrayList<>();

        private final Context context;

        private final ListView listView;

        private final ElementClickListener clickListener;

        /**
         * One listener instance shared by all plugin rows.
         */
        private final View.OnClickListener elementClickListener;

        private final MenuAdapter adapter;

        private final LayoutInflater inflater;

        /**
         * One instance serves every plugin row and is added to each row's source filter list; the
         * same holds for backgroundBinding.
         */
        private PluginItem.ImageBinder iconBinding;

        private PluginItem.ImageBinder backgroundBinding;

        public SideMenu(final Context context, ListView listView, ElementClickListener listener)
            {
            this.context       = context;
            this.listView      = listView;
            this.clickListener = listener;
            this.elementClickListener = new MenuClickListener();
            this.inflater = LayoutInflater.from(context);
            this.adapter = new MenuAdapter();
            listView.setAdapter(adapter);
            // Both binders report through this listener, so any bound source triggers
            // onSourceChanged.
            PluginItem.BindListener bindListener = new PluginItem.BindListener()
                {
                @Override public void onBound(PluginItem source, PluginItem.ImageData image)
                    {
                    SideMenu.this.onSourceChanged(source);
                    }
                };
            iconBinding       = new PluginItem.ImageBinder( 0, DrawableIds.menuIconLoading, DrawableIds.menuIconFallback, bindListener);
            backgroundBinding = new PluginItem.ImageBinder( 0, 0, DrawableIds.menuBackgroundFallback, bindListener);

            }

        /**
         * Matches by reference: a row's icon is rebound when the source is its primary values,
         * otherwise its background when the source is its secondary values; rows without a
         * PluginInfo tag are skipped.
         */
        private  void onSourceChanged(PluginItem source)
            {
            for(MenuElement element : menuElements)
                {
                if(!(element.getTag() instanceof PluginInfo)) continue;
                final PluginInfo plugin = (PluginInfo) element.getTag();
                if(plugin.getPrimaryValues() == source)
                    {
                    iconBinding.bind(source, element.iconView);
                    }
                else if(plugin.getSecondaryValues() == source)
                    {
                    backgroundBinding.bind(source, element.backgroundView);
                    }
                }
            }

        public void addElement(MenuElement element)
            {
                menuElements.add(element);
                adapter.notifyDataSetChanged();
            }

        public void clearElements()
            {

            // Unregisters the shared binders from each plugin row's sources before the rows are
            // dropped; untagged rows and null sources are skipped.
            for(MenuElement menuElement : menuElements)
                {
                if(!(menuElement.getTag() instanceof PluginInfo)) continue;
                final PluginInfo plugin = (PluginInfo)menuElement.getTag();

                final Transaction primaryValues = plugin.getPrimaryValues();
                if(primaryValues != null)primaryValues.getFilters().remove(iconBinding);

                final Transaction secondaryValues = plugin.getSecondaryValues();

                if(secondaryValues != null)secondaryValues.getFilters().remove(backgroundBinding);

                }

            menuElements.clear();
            adapter.notifyDataSetChanged();
            }

        public MenuElement createTextItem(String text)
            {
            // Header rows get no tag and no click listener, so MenuClickListener and
            // onSourceChanged both skip them.
            final MenuElement element = (MenuElement) inflater.inflate(LayoutIds.sideMenuHeaderItem, listView, false);
            element.setText(text);
            return element;
            }

        public MenuElement createItem(PluginInfo pluginInfo)
            {
            // Inflated against listView without attaching, so the row gets list layout params but
            // joins the list only through addElement.
            final MenuElement element = (MenuElement) inflater.inflate(LayoutIds.sideMenuPluginItem, listView, false);
            element.setText(pluginInfo.getDisplayLabel());
            element.setTag(pluginInfo);
            element.setOnClickListener(elementClickListener);

            // Requires the application object to be an MfrApplication.
            final MfrApplication   app = (MfrApplication) element.getContext().getApplicationContext();

            final float linePadding = element.getResources().getDimension(DimenIds.menuItemLinePadding);
            // Passes the menu width, padding, icon size and margin dimensions to
            // PluginInfo.computeAvailableSize; bindIcons receives the result together with the
            // line padding.
            final float availableSize = PluginInfo.computeAvailableSize( element.getResources().getDimension(DimenIds.menuWidth),
                    element.getResources().getDimension(DimenIds.menuHorizontalPadding),
                    element.getResources().getDimension(DimenIds.menuIconSize),
                    element.getResources().getDimension(DimenIds.menuIconMarginStart),
                    element.getResources().getDimension(DimenIds.menuIconMarginEnd),
                    element.getResources().getDimension(DimenIds.menuTextMarginEnd));

            pluginInfo.bindIcons(element, app.supportsWebViewRefresh(), app.isOfflineMode(), linePadding, availableSize);
            // The icon binder is registered and bound only when web view refresh is supported, and
            // the background binder only in offline mode.
            if (app.supportsWebViewRefresh())
                {
                final PluginItem source = pluginInfo.getPrimaryValues();
                if(source != null)source.getFilters().add(iconBinding);
                iconBinding.bind(source, element.iconView);
                }
            if (app.isOfflineMode())
                {
                final PluginItem source = pluginInfo.getSecondaryValues();
                if(source != null)source.getFilters().add(backgroundBinding);
                backgroundBinding.bind(source, element.backgroundView);
                }
            // Layer type 2 is View.LAYER_TYPE_HARDWARE; these calls need the plugin row layout to
            // contain both images inside menuImages.
            ViewCompat.setLayerType(element.backgroundView, 2, null);
            ViewCompat.setLayerType(element.iconView, 2, null);
            return element;
            }

        public MenuElement createStringItem(int stringId)
            {
            return createTextItem(context.getString(stringId));
            }


        private class MenuAdapter extends ArrayAdapter<MenuElement>
            {

            MenuAdapter()
                {
                // getView never uses the layout id; the list passed in becomes the adapter's data.
                super(SideMenu.this.context, LayoutIds.sideMenuPluginItem, menuElements);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // Ignores convertView: each position always shows its own stored element,
                        // so rows are never recycled between positions.
                        return menuElements.get(position);
                    }

            }

        public interface ElementClickListener
            {
                void onElementClick(MenuElement element, PluginInfo info);
            }

        private class MenuClickListener implements View.OnClickListener
            {
                @Override public void onClick ( View view )
                    {
                    Object tag = view.getTag();
                    // Needs both a PluginInfo tag and a MenuElement view; anything else is
                    // ignored.
                    if (! (tag instanceof PluginInfo) || !(view instanceof MenuElement)) return;

                    clickListener.onElementClick((MenuElement) view, (PluginInfo) tag);
                    }
            }

        /**
         * Row view for both header and plugin layouts; its child views are looked up in
         * onFinishInflate.
         */
        public static class MenuElement extends LinearLayout
            {

                private TextView  titleView;

                private ImageView iconView;

                private ImageView backgroundView;

                private View rowView;


                @Override protected void onFinishInflate()
                    {
                    super.onFinishInflate();
                    titleView = findViewById(ViewIds.menuTitle);
                    // Icon and background are looked up only inside menuImages, so the image
                    // setters need a layout that contains it; otherwise both stay null.
                    rowView = findViewById(ViewIds.menuImages);
                    if(rowView != null)
                        {
                        iconView = rowView.findViewById(ViewIds.menuIcon);
                        backgroundView = rowView.findViewById(ViewIds.backgroundImage);
                        }
                    }

                public void setBackgroundImage(Bitmap bitmap)
                    {
                    this.backgroundView.setImageBitmap(bitmap);
                    }

                public void setIconImage(Bitmap bitmap)
                    {
                    this.iconView.setImageBitmap(bitmap);
                    }

                public void setText(CharSequence title)
                    {
                    this.titleView.setText( title);
                    }

                public void setBackgroundImage(int drawableId)
                    {
                    this.backgroundView.setImageResource(drawableId);
                    }

                public void setIconImage(int drawableId)
                    {
                    this.iconView.setImageResource(drawableId);
                    }

                public void setText(int resourceId)
                    {
                    this.titleView.setText ( resourceId);
                    }

                public MenuElement(Context context, AttributeSet attrs)
                    {
                    super(context, attrs);
                    }

            }

    }
