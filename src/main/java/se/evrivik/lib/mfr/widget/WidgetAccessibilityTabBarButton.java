/*
 * A tab-bar button that shows a plugin's icon and label and restyles both when its selected state
 * changes. After inflation it finds its icon and label children. bindPlugin looks up the plugin
 * stored by setPluginId, sets the label and binds an ImageTarget whose callbacks end in setImage.
 * setImage builds separately tinted drawables for the selected and unselected states, and
 * setSelected switches the icon, typeface, colour and text size to match. setPluginId has to be
 * called before bindPlugin, since bindPlugin reads the stored id.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.DimenIds2;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;

public class WidgetAccessibilityTabBarButton
        extends LinearLayout
{
    /**
     * Both child views stay null until onFinishInflate finds them, and the update methods do
     * nothing while they are null.
     */
    private ImageView iconView;
    private TextView labelView;
    private String pluginId;
    /**
     * Two drawables are built from the same bitmap so that each can carry its own colour filter;
     * either may be null, which leaves the icon empty.
     */
    private Drawable selectedDrawable;
    private Drawable unselectedDrawable;

    public WidgetAccessibilityTabBarButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WidgetAccessibilityTabBarButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks the drawable that matches the current selection state, so it must run after any change
     * to either drawable or to the selection.
     */
    private void updateImage()
    {
        if (this.iconView != null)
        {
            this.iconView.setImageDrawable(isSelected() ? selectedDrawable : unselectedDrawable);
        }
    }

    private void updateTextStyle()
    {
        Resources  r = getResources();


        if (labelView != null)
        {
            if (isSelected())
            {
                // Bold is applied on top of the current typeface, keeping its family.
                labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
            }
            else
            {
                // Typeface.create derives a normal-weight variant from the current typeface, so a
                // label made bold earlier returns to normal weight.
                labelView.setTypeface(Typeface.create(labelView.getTypeface(), Typeface.NORMAL));
            }

            // Both states' colours are read from resources on every call, and only the one for the
            // current state is applied.
            int textColor = r.getColor(ColorIds.accessibilityTabText);
            int textColor2 = r.getColor(ColorIds.accessibilityTabTextSelected);
            labelView.setTextColor(isSelected() ? textColor2 : textColor);

            int textSize = r.getDimensionPixelSize(DimenIds.accessibilityTabTextSize);
            int textSize2 = r.getDimensionPixelSize(DimenIds.accessibilityTabTextSizeSelected);
            // The sizes come from getDimensionPixelSize and are already in pixels, so
            // COMPLEX_UNIT_PX stops them from being scaled a second time.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, isSelected() ? textSize2 : textSize);
        }
    }

    void bindPlugin()
    {
        // If no plugin is found, neither the icon nor the label changes.
        PluginInfo info = MfrApplication.getInstance().getResourceByName(pluginId);
        if (info != null)
        {
            PluginItem item = info.getPrimaryValues();
            if (item != null)
            {
                // The icon is bound only when the plugin has primary values, while the label below
                // is set whenever the plugin is found.
                ImageListener listener = new ImageListener(this);
                // No loading resource is given (0), but empty and failure resources are. Bitmaps
                // and resources sent to the target are routed to setImage.
                ImageTarget   target   = new ImageTarget(0, DimenIds2.accessibilityTabIconEmpty, DimenIds2.accessibilityTabIconFailure, listener);

                item.getFilters().add(target);
                target.bind(item, this);
            }

            if (labelView != null)
            {
                labelView.setText(info.getIconLabel());
            }
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // These lookups run once, so the inflated children must carry these ids.
        iconView  = (ImageView) findViewById(ViewIds.icon);
        labelView = (TextView) findViewById(ViewIds.label);
    }

    void setImage(Bitmap image)
    {
        // A null bitmap clears both drawables, and updateImage then empties the icon.
        if (image == null)
        {
            selectedDrawable = null;
            unselectedDrawable = null;
        }
        else
        {
            Resources r = getResources();

            selectedDrawable = new BitmapDrawable(r, image);
            int color = r.getColor(ColorIds.accessibilityTabIconSelected);
            // A tint is applied only when the colour's alpha is non-zero. A fully transparent
            // colour keeps the bitmap's own colours, while an opaque colour with SRC_IN repaints
            // every visible pixel in that colour and keeps the icon's alpha shape.
            if (Color.alpha(color) > 0) selectedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            unselectedDrawable = new BitmapDrawable(r, image);
            color = r.getColor(ColorIds.accessibilityTabIcon);
            if (Color.alpha(color) > 0) unselectedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // Refreshes the icon right away so that it matches the current selection state.
        updateImage();
    }

    @Override
    public void setSelected(boolean selected)
    {
        // The superclass call must come first so that isSelected() in the update methods reports
        // the new state.
        super.setSelected(selected);
        updateImage();
        updateTextStyle();
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }


    /**
     * Forwards the bitmap from a finished bind to the button it was created for.
     */
    private static class ImageListener
            implements PluginItem.BindListener
    {
        private final WidgetAccessibilityTabBarButton button;

        private ImageListener(WidgetAccessibilityTabBarButton button) {this.button = button;}

        @Override
        public void onBound(PluginItem item, PluginItem.ImageData data)
        {
            button.setImage(data.getBitmap());
        }
    }

    /**
     * Accepts any view but acts only on this button type, and ignores other views.
     */
    private static class ImageTarget
            extends PluginItem.ImageBinder
    {
        public ImageTarget(int loadingResource, int emptyResource, int failureResource, PluginItem.BindListener listener)
        {
            super(loadingResource, emptyResource, failureResource, listener);
        }

        @Override
        public void setBitmap(Bitmap bitmap, View view)
        {
            if (view instanceof WidgetAccessibilityTabBarButton)
            {
                ((WidgetAccessibilityTabBarButton) view).setImage(bitmap);
            }
        }

        @Override
        public void setResource(int resourceId, View view)
        {
            if (view instanceof WidgetAccessibilityTabBarButton)
            {
                // A resource id of 0 means no image, so both drawables are cleared.
                if (resourceId == 0)
                {
                    setBitmap(null, view);
                }
                else
                {
                    // If the resource can't be decoded, decodeResource returns null and setImage
                    // clears the icon.
                    Bitmap image = BitmapFactory.decodeResource(view.getResources(), resourceId);
                    ((WidgetAccessibilityTabBarButton) view).setImage(image);
                }
            }
        }
    }
}
