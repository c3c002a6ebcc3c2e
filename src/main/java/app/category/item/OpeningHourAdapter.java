/*
 * Binds opening-hour entries to list rows, putting the days in one text view and the described
 * hours, coloured by state, in another.
 */
package app.category.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.ViewIds;

public class OpeningHourAdapter extends ArrayAdapter<OpeningHour>
{
    /**
     * These are colour resource ids resolved on each bind, so the setters below affect rows bound
     * after the change.
     */
    private int defaultColor = ColorIds.openingHourDefault;
    private int closedColor = ColorIds.openingHourClosed;
    private int temporaryColor = ColorIds.openingHourTemporary;

    public OpeningHourAdapter(final Context context, final int layoutId) {
        // ViewIds.days is the text view that ArrayAdapter fills with each item's string form, and
        // getView then overwrites it with the days.
        super(context, layoutId, ViewIds.days);
    }

    private void applyColor(TextView view, OpeningHour oh) {
        // Closed takes precedence over temporary, so an entry with both flags set gets the closed
        // colour.
        if (oh.isClosed()) {
            view.setTextColor(view.getResources().getColor(closedColor));
        } else if (oh.isTemporary()) {
            view.setTextColor(view.getResources().getColor(temporaryColor));
        } else {
            view.setTextColor(view.getResources().getColor(defaultColor));
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        OpeningHour oh = getItem(position);
        TextView textView = (TextView) view.findViewById(ViewIds.days);
        // Either view may be absent from the row layout, and in that case that part is skipped.
        if (textView != null) {
            textView.setText(oh.getDays());
        }
        textView = (TextView) view.findViewById(ViewIds.hours);
        if (textView != null) {
            textView.setText(oh.describe(getContext()));
            applyColor(textView, oh);
        }
        return view;
    }

    public void setClosedColor(int closedColor) {
        this.closedColor = closedColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setTemporaryColor(int temporaryColor) {
        this.temporaryColor = temporaryColor;
    }
}
