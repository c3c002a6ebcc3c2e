package se.evrivik.lib.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.log.Logger;

/**
 * This is an array adapter that is used to create lists with an optional icon.
 */
public class IconEntryAdapter<T extends IconEntry> extends ArrayAdapter<T> {
    /**
     * The padding between the icon and the text.
     */
    private int iconPadding;

    /**
     * If a text view id is set then the adapter only set the icon on that view. If not then the
     * view itself is used if it is a text view.
     */
    private int textViewId;

    /**
     * Create a new instance.
     *
     * @param context    The Context for the current process.
     * @param resource   The resource ID for a layout file used for each array entry.
     * @param textViewId The resource id of a TextView in the layout.
     * @param iconResId  The resource id of the dimen used for the icon padding, or 0 for the default.
     * @param objects    The list of objects to represent in the ListView.
     */
    public IconEntryAdapter(final Context context,
                            final int resource,
                            final int textViewId,
                            final int iconResId,
                            final T[] objects) {
        // The text view id is passed on to ArrayAdapter, which puts the entry's toString text into
        // that view.
        super(context, resource, textViewId, objects);
        this.textViewId = textViewId;
        setIconSize(iconResId);
    }

    /**
     * Set the size of the icons padding.
     *
     * @param iconResId The resource id of the dimen specifying the icons padding.
     */
    private void setIconSize(final int iconResId) {
        int iconSize = iconResId;
        // A resource id of 0 falls back to the library's default dimension, so the padding is
        // always read from a real resource.
        if (iconSize == 0)
            iconSize = DimenIds.DEFAULT_ICON_SIZE;
        // Despite the method name, the value read here is used only as the padding between the
        // icon and the text.
        iconPadding = getContext().getResources().getDimensionPixelOffset(iconSize);
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        IconEntry entry = this.getItem(position);

        Drawable icon = null;
        // Rows whose entry has no icon get their compound drawables cleared, so a recycled view
        // does not keep the icon from an earlier row.
        if ((entry.getIconDrawable() != null) || (entry.getIconResId() != 0)) {
            TextView textView = null;
            if (textViewId != 0)
                textView = view.findViewById(textViewId);
            else if (view instanceof TextView)
                textView = (TextView) view;
            if (textView != null) {
                icon = entry.getIconDrawable();
                // A drawable supplied directly must already have bounds set, because
                // setCompoundDrawablesRelative does not measure it.
                if (icon != null)
                    textView.setCompoundDrawablesRelative(icon, null, null, null);
                else
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(entry.getIconResId(), 0, 0, 0);
                textView.setCompoundDrawablePadding(iconPadding);
            } else
                Logger.warn("TextView could not be found");
        } else {
            TextView textView = null;
            if (textViewId != 0)
                textView = view.findViewById(textViewId);
            else if (view instanceof TextView)
                textView = (TextView) view;
            if (textView != null)
                textView.setCompoundDrawablesRelative(null, null, null, null);
        }
        return view;
    }

    /**
     * This class holds an entry that is specifying an item iut the adapter.
     */
    public static class DrawableEntry implements IconEntry {
        /**
         * The drawable to use for the icon.
         */
        private final Drawable icon;
        /**
         * The string representation of the object in toString.
         */
        private final String string;

        /**
         * Create a new instance.
         *
         * @param string     The string representation of the object.
         * @param iconResId  The resource id of the icon.
         * @param resources  The libraries resources.
         * @param tintColour The colour used to tint the icon.
         */
        public DrawableEntry(final String string, final int iconResId, final Resources resources, final int tintColour) {
            Drawable icon = null;
            this.string = string;

            try {
                // Failures are logged and give an entry with no icon, so a bad resource id never
                // stops the list from being built.
                icon = ResourcesCompat.getDrawable(resources, iconResId, null);
                if (icon != null) {
                    int width = resources.getDimensionPixelSize(DimenIds.ICON_WIDTH);
                    int height = resources.getDimensionPixelSize(DimenIds.ICON_HEIGHT);

                    // mutate comes before the tint, so tinting this drawable does not change other
                    // drawables that share its state.
                    icon.mutate();
                    DrawableCompat.setTint(icon, tintColour);
                    icon.setBounds(new Rect(0, 0, width, height));
                }
            } catch (Exception ex) {
                Logger.error("Could not get icon drawable from iconResId: " + iconResId, ex);
            }
            this.icon = icon;
        }

        @Override
        public int getIconResId() {
            // Returns 0 so the adapter always uses the prepared drawable and never loads the icon
            // again from a resource.
            return 0;
        }

        @Override
        public Drawable getIconDrawable() {
            return icon;
        }

        @Override
        public String toString() {
            return string;
        }
    }
}
