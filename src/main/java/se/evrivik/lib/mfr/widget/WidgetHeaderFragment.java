/*
 * Header bar for the widget screens: it inflates the header layout, shows a home button only when
 * the fragment back stack holds more than one entry, and fills the title view. It also finds the
 * main plugin fragment through an id passed in the arguments.
 */
package se.evrivik.lib.mfr.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.HeaderFragment;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

/**
 * Controller for header bar.
 */
public class WidgetHeaderFragment extends HeaderFragment {
    /**
     * Returns 0 when the fragment is not attached to a manager, so the home button is then hidden.
     */
    private int getBackStackDepth() {
        FragmentManager manager = getFragmentManager();
        return manager != null ? manager.getBackStackEntryCount() : 0;
    }

    @Override
    protected String resolveTitle() {
        // A custom title takes precedence; otherwise the title comes from the fragment arguments.
        if (customTitle != null) {
            return customTitle;
        } else {
            Bundle args = getArguments();
            return args.getString("se.evrivik.lib.mfr.HeaderFragment.Title");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View optionsButton = view.findViewById(ViewIds.home);
        if (optionsButton != null) {
            int menuVisibility;
            // The button gets a click handler and becomes visible only above one back stack entry,
            // so the first screen has no home button.
            if (getBackStackDepth() > 1) {
                optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHomeClicked();
                    }
                });
                menuVisibility = View.VISIBLE;
            } else {
                menuVisibility = View.GONE;
            }
            optionsButton.setVisibility(menuVisibility);
        }
        TextView titleView = view.findViewById(ViewIds.view_title);
        if (titleView != null) {
            String title = resolveTitle();
            if (title != null) {
                titleView.setText(title);
            }
            // A null title hides the view instead of leaving stale or empty text.
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected BasePluginFragment<?> getMainFragment() {
        @SuppressWarnings("rawtypes")
        BasePluginFragment mainFragment = null;
        FragmentManager manager = getFragmentManager();
        // The id defaults to -1 when absent, and the result stays null without a manager or
        // arguments.
        if (manager != null && getArguments() != null) {
            mainFragment = (BasePluginFragment<?>) manager
                    .findFragmentById(getArguments().getInt("se.evrivik.lib.mfr.MainFragmentId", -1));
        }
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_header, container, false);
    }
}
