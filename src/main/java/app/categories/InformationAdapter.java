/*
 * List adapter that draws each Information row, putting its title and its text into views found by
 * id in the row layout given to the constructor.
 */
package app.categories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.menu.ViewIds;

/** Visar rubriker med
 *   tillhörande text.
 *
 */
public class InformationAdapter extends ArrayAdapter<Information> {
    @Override
    public View getView(int position, View current, ViewGroup viewRoot) {
        // Rita grundvyn.
        current = super.getView(position, current, viewRoot);

        // Visa rubriken.
        Information item = getItem(position); 
        TextView view = (TextView) current.findViewById(ViewIds.title);
        if (view != null) {
            view.setText(item.getTitle());
        }
        
        // Visa informationen.
        view = (TextView) current.findViewById(ViewIds.text);
        if (view != null) {
            view.setText(item.getText());
        }
        
        return current;
    }

    public InformationAdapter(Context context, int resource) {
        // ViewIds.title becomes the ArrayAdapter text field id, so every row layout must contain
        // that view.
        super(context, resource, ViewIds.title);
    }
}
