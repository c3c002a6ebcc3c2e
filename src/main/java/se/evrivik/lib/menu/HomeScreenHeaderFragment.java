/*
 * Header fragment for the home screen that wires its menu button to a side menu controller and
 * hands its view to a message component. onAttach gets both from the application before any view
 * is created. onCreateView hooks up the button, restores the saved menu visibility and attaches
 * the component to the header view. onResume attaches the controller to the activity's menu
 * container, and onSaveInstanceState stores the current visibility for the next onCreateView.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.messages.MessageComponent;
import app.analytics.StatsEvents;

public class HomeScreenHeaderFragment extends HeaderFragment {

    private View headerView = null;
    private MessageComponent headerListener = null;

    private MfrApplication app;
    private SideMenuController menuController;


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        headerView = inflater.inflate(LayoutIds.homeScreenHeader, container, false);

        final View menuImageView = headerView.findViewById(ViewIds.menuButton);
        if (menuController != null) {
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stats event is chosen from the state before toggling, so tapping while
                    // the menu is open reports a close.
                    if (menuController.isMenuVisible())
                        StatsEvents.reportCloseMenuButton();
                    else
                        StatsEvents.reportOpenMenuButton();
                    menuController.toggle();
                }
            });

            // Restores menu visibility saved in onSaveInstanceState under the same key.
            if (savedInstanceState != null) {
                boolean showMenu = savedInstanceState
                        .getBoolean("se.evrivik.lib.mfr.HomeScreenHeaderFragment.MenuVisible", false);
                menuController.setMenuVisible(showMenu);
            }
        }
        else {
            // Only this branch checks the button for null; when a controller is present, the
            // layout must contain the button.
            if (menuImageView != null)
                menuImageView.setVisibility(View.GONE);
        }

        if (headerListener != null)
            headerListener.attach(headerView);

        return headerView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Attaches to the host's menu container on each onResume call.
        if (menuController != null)
            menuController.attachTo(getActivity().findViewById(ViewIds.menuContainer));

        // The message component attached in onCreateView is detached here each time the fragment
        // resumes.
        if (headerListener != null)
            headerListener.detach();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (menuController != null)
            outState.putBoolean("se.evrivik.lib.mfr.HomeScreenHeaderFragment.MenuVisible",
                    menuController.isMenuVisible());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so the controller and component fields are already set when
        // the views are built; either may be null, and the other methods check for that.
        app = (MfrApplication) context.getApplicationContext();

        menuController = app.getConnectionProvider(context);
        headerListener = app.getSyncService();
    }
}
