package se.evrivik.lib.menu;

import android.view.ViewGroup;

/**
 * Layout helper of the app's grid and list views: after each layout pass it asks for the window insets
 * to be applied again, so the views keep their padding for the system bars.
 */
public class ViewGroupInset {
    private final ViewGroup group;

    public ViewGroupInset(final ViewGroup group) {
        this.group = group;
    }

    public void computeInset() {
        if (group.getFitsSystemWindows()) {
            group.requestApplyInsets();
        }
    }
}
