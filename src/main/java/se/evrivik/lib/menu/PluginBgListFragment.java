/*
 * Plugin list fragment whose rows show a title over a background image sized to the plugin's
 * aspect ratio. onCreate reads the ratio from the plugin, the adapter's getView applies it to each
 * row's PluginBgImageView, and that view's onMeasure turns a width into a matching height.
 * refreshItem maps a changed PluginItem back to its row by identity and redraws the row only when
 * it is on screen.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.mfr.plugin.PluginBgListPlugin;
import androidx.core.view.ViewCompat;

public class PluginBgListFragment<T extends PluginBgListPlugin> extends PluginListFragment<T>
    {

        /**
         * Width divided by height for row images; stays 1 (square) when the fragment has no
         * plugin.
         */
        private           double aspectRatio = 1;

        @Override protected void refreshItem(PluginItem item)
            {
            // findPosition returns -1 when no row's secondary values are this exact item.
            final int                 position = ((PluginBgAdapter) adapter).findPosition(item);

            if (BaseMenuFragment.isPositionVisible(position, listView)) BaseMenuFragment.refreshChildView(position, listView);

            }

        @Override public void onCreate(Bundle savedInstanceState)
            {
            super.onCreate(savedInstanceState);
            final PluginBgListPlugin  plugin = (PluginBgListPlugin) getPlugin();
            if(plugin != null) this.aspectRatio = plugin.getAspect();
            }

        @Override protected ArrayAdapter<PluginInfo> createAdapter()
            {
            return new PluginBgAdapter(getContext(), LayoutIds.pluginBgListItem);
            }

        @Override protected int getLayoutId()
            {
            return LayoutIds.pluginBgList;
            }

        public class PluginBgAdapter extends ArrayAdapter<PluginInfo>
            {

              public PluginBgAdapter(Context context, int resource)
                {
                // ViewIds.title names the TextView that the base adapter fills with each item's
                // toString; getView then replaces that text with the display label.
                super(context, resource, ViewIds.title);
                }

                public int findPosition(PluginItem item)
                    {

                      // Linear scan comparing by reference, not equals, so only the exact
                      // PluginItem instance a row holds matches; returns the first match or -1.
                      for (int i = 0; i < getCount(); i++)
                          {
                          if (getItem(i).getSecondaryValues() == item) return i;

                          }
                      return -1;

                    }

                @Override public View getView(int position, View convertView, ViewGroup parent)
                    {
                      View view = super.getView(position, convertView, parent);
                      final PluginInfo info = getItem(position);
                      // Tags the row with its PluginInfo so handlers given the row view can read
                      // it back.
                      view.setTag(info);

                      final TextView titleView = view.findViewById(ViewIds.title);
                      if (titleView != null) titleView.setText(info.getDisplayLabel());

                      // There is no null check: the item layout must contain a PluginBgImageView
                      // with id backgroundImage.
                      final PluginBgImageView imageView = view.findViewById(ViewIds.backgroundImage);
                      // Reads the fragment's current ratio at bind time, because the adapter is an
                      // inner class of the fragment.
                      imageView.setAspectRatio(aspectRatio);
                      imageView.setContentDescription(info.getDisplayLabel());
                      bindFavoriteIcon(info, imageView);

                      // Layer type 2 is View.LAYER_TYPE_HARDWARE, so the image is rendered into a
                      // hardware layer.
                      ViewCompat.setLayerType(imageView, 2, null);
                      return view;
                    }

        }

        public static class PluginBgImageView extends ImageView
            {
                private double aspectRatio = 1;

                /**
                 * Does not request a layout; the new ratio takes effect at the next measure pass.
                 */
                public void setAspectRatio(double aspectRatio)
                    {
                    this.aspectRatio = aspectRatio;
                    }

                public PluginBgImageView(Context context, AttributeSet attrs)
                    {
                        this(context, attrs, 0);
                    }

                public PluginBgImageView(Context context, AttributeSet attrs, int defStyleAttr)
                    {
                        super(context, attrs, defStyleAttr);
                    }

                /**
                 * Takes the width from the spec, or the minimum width when the spec is unspecified,
                 * and then sets the height from it.
                 */
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
                    {

                      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                      int widthSize = MeasureSpec.getSize(widthMeasureSpec);

                      int suggestedMinimumWidth = getSuggestedMinimumWidth();
                      // EXACTLY keeps the spec size through the default path, and AT_MOST also
                      // takes the full bound, so the image fills the available width rather than
                      // shrinking to its drawable.
                      switch (widthMode)
                          {
                          case MeasureSpec.UNSPECIFIED:
                              widthSize = suggestedMinimumWidth;
                              break;
                          case MeasureSpec.AT_MOST:
                              widthSize = MeasureSpec.getSize(widthMeasureSpec);
                              break;
                          }

                        // the height always follows the width at the given aspect ratio
                        int heightSize = (int) Math.round(widthSize / aspectRatio);

                        // For a 300 px width at ratio 1.5, heightSize is round(300 / 1.5) = 200;
                        // both sizes go to ImageView as EXACTLY, so it adopts them unchanged.
                        int width =  MeasureSpec.makeMeasureSpec(widthSize,    MeasureSpec.EXACTLY);
                        int height = MeasureSpec.makeMeasureSpec(heightSize,   MeasureSpec.EXACTLY);
                        super.onMeasure(width, height);
                    }
            }

    }
