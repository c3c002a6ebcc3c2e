/*
 * List adapter that shows each Location2 as its place label above an address line built from a
 * format string resource.
 */
package app.categories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;

/** Visar platser med etikett
 *   och adress.
 *
 */
public class LocationAdapter extends ArrayAdapter<Location2> {
    @Override
    public View getView(int position, View current, ViewGroup viewRoot) {
        // Rita grundvyn.
        current = super.getView(position, current, viewRoot);

        // Etikett
        Location2 item = getItem(position);
        TextView view = (TextView) current.findViewById(ViewIds.title);
        if (view != null) {
            view.setText(item.getPlaceLabel());
        }

        // Adress, postnummer och ort
        view = (TextView) current.findViewById(ViewIds.address);
        if (view != null) {
            // address_format receives address, postal code and city as its first, second and third
            // format arguments.
            view.setText(getContext().getString(StringIds.address_format,
                    item.getAddress(),
                    item.getPostalCode(),
                    item.getCity()));
        }

        return current;
    }

    public LocationAdapter(Context context, int resource) {
        // ViewIds.title is the ArrayAdapter text field id, so super.getView expects it in every
        // row layout and writes toString there before getView replaces it with the place label.
        super(context, resource, ViewIds.title);
    }
}
