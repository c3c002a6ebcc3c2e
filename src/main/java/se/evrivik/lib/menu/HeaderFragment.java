/*
 * Builds a header bar for the plugin screen beside it, with a title, a left back or home button
 * and an optional right button, reading the plugin id, title and main fragment id from its
 * arguments. onCreateView inflates the bar and picks Back when the back stack holds entries other
 * than the main fragment's own. It then restores the custom title and button type saved by
 * onSaveInstanceState and wires the buttons to the main plugin fragment and to a detail launch.
 * After the first layout pass, updateTitleWidth measures the other header content and shrinks the
 * title text step by step until it fits the width that is left. Pause and resume tell the host's
 * plugin session to stop and start watching this plugin.
 */
package se.evrivik.lib.menu;

import android.app.Application;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import app.log.Logger;
import app.plugin.PluginInfo;

public class HeaderFragment extends Fragment implements Navigation
{
    /**
     * Title set through setTitle or restored from saved state; when non-null it takes priority
     * over the argument and plugin titles in resolveTitle.
     */
    protected String    customTitle;
    /**
     * Button type last passed to setBackTarget, stored by enum name across recreation; null until
     * it is set or restored.
     */
    private BackTarget  customLeftButtonType;
    /**
     * The type that BackTarget.Default resolves to, set once per view creation to Back or Home
     * from the back stack depth.
     */
    private BackTarget  defaultButtonType;

    /**
     * Null before onCreateView runs; findTitleView depends on catching the failure that a null
     * root causes at that point.
     */
    private View rootView;
    private View titleContainer;
    /**
     * Null before the view exists, which is why setBackTarget only stores the type until then.
     */
    private ImageButton backButton;

    //##################################################################################################
    private void shrinkTextToFit(
        final TextView title, final float minTextSize, final View container, final int maxWidth)
    //##################################################################################################
    {
        // The pre-decrement in the loop means the first size tried is one pixel smaller than the
        // current size; for example, 20 px with a 14 px minimum tries 19, 18 and so on down to 14.
        var textSize = title.getTextSize();

        // Steps down one pixel at a time until the container fits or the size would drop below
        // minTextSize.
        while ((--textSize) >= minTextSize)
        {
            // Pixel units match what getTextSize returned, so each step is exactly one pixel.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // The title and then its container are re-measured with unbounded width so their
            // measured widths reflect the new text size; the height is capped at the last measured
            // height.
            title.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(title.getMeasuredHeight(),
                    View.MeasureSpec.AT_MOST));

            container.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(container.getMeasuredHeight(),
                    View.MeasureSpec.AT_MOST));

            // Once the container fits, its layout width is pinned to titleContainer's measured
            // width, which is the same view updateTitleWidth passes in as container.
            if ((container.getMeasuredWidth() <= maxWidth))
            {
                container.getLayoutParams().width = titleContainer.getMeasuredWidth();
                break;
            }
        }

        // If the text still doesn't fit after the smallest size has been tried, the container is
        // clamped to maxWidth and the text keeps the last size tried.
        if ((container.getMeasuredWidth() > maxWidth))
        { container.getLayoutParams().width = maxWidth; }
    }

    //##################################################################################################
    private int getBackStackDepth()
    //##################################################################################################
    {
        // Counts the back stack entries, then subtracts each entry whose name equals the main
        // plugin fragment's back stack tag, so the main fragment's own entries don't count. For
        // example, three entries with one matching tag give 2.
        int depth = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        var main = getMainFragment();
        // When there is no main fragment or its tag is null, nothing is subtracted.
        String name = (main != null) ? main.getBackStackTag() : null;

        for (int i = depth - 1; i >= 0; --i)
        {
            var e = getActivity().getSupportFragmentManager().getBackStackEntryAt(i);

            if (name != null && name.equals(e.getName()))
            { --depth; }
        }

        return depth;
    }


    //##################################################################################################
    private int resolveButtonIcon(BackTarget type)
    //##################################################################################################
    {
        // Default goes through defaultButtonType, which onCreateView sets only to Back or Home.
        // Back maps to the back icon, and every other value maps to the home icon.
        return switch (type) {
            case Default -> resolveButtonIcon(defaultButtonType);
            case Back -> DimenIds2.back;
            default -> DimenIds2.home;
        };
    }

    //##################################################################################################
    private int measureContentWidth(View v, HashSet<Integer> skipIds)
    //##################################################################################################
    {
        // Sums the widths of leaf views recursively. A view whose id is in skipIds contributes 0
        // together with its whole subtree, so the title and icon areas are left out of the total.
        if (skipIds.contains(v.getId()))
        { return 0; }

        int width = 0;

        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); ++i)
            { width += measureContentWidth(((ViewGroup)v).getChildAt(i), skipIds); }
        }
        else
        {
            // Only leaf views add width, so a group's own padding and the gaps between its
            // children are not counted.
            width += v.getWidth();
        }

        return width;
    }

    //##################################################################################################
    private void updateTitleWidth()
    //##################################################################################################
    {
        // Skipped when not in the state isAdded reports, since the resources and views below would not
        // be usable.
        if (!isAdded())
        { return; }

        TextView title = findTitleView();

        if (title != null)
        {
            //------------------------------------------------------------------
            // Construct a list of view id's that should be ignored when
            // computing how much space the other header content takes up.
            //------------------------------------------------------------------
            var skipIds = new HashSet<Integer>();

            // Each string in the icon id array is a resource id name that is resolved to a numeric
            // id in the app package; getIdentifier returns 0 for a name it cannot find.
            for (var id : getResources().getStringArray(IconIds.iconId))
            {
                skipIds.add(getResources().getIdentifier(
                    id, "id", getActivity().getPackageName()));
            }

            //------------------------------------------------------------------
            // Set the text size to the largest possible and let the
            // content container check how much width this takes up.
            //------------------------------------------------------------------
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(DimenIds.titleTextSize));


            // Measured unbounded so that measuredWidth is the full width of the text at the
            // largest size.
            title.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            titleContainer.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The container is pinned to its natural width before any shrinking, so this width
            // stays if no shrinking is needed.
            titleContainer.getLayoutParams().width = titleContainer.getMeasuredWidth();

            //------------------------------------------------------------------
            // If the title container is wider than the space left by the
            // other components, shrink the title text.
            //------------------------------------------------------------------
            int maxWidth = computeAvailableWidth(skipIds);

            // A result of exactly zero skips shrinking, as happens when nothing has been laid out
            // yet and both widths are 0; the global layout listener calls this method again after
            // layout.
            if (maxWidth != 0
                && titleContainer.getMeasuredWidth() > maxWidth)
            {
                shrinkTextToFit(title,
                    getResources().getDimension(DimenIds.titleMinTextSize),
                    titleContainer,
                    maxWidth);
            }
        }
    }

    //##################################################################################################
    private void setTitleText(String title)
    //##################################################################################################
    {
        TextView titleView = findTitleView();

        if (titleView != null)
        {
            titleView.setText(title);
            // The width is recomputed because the new text can be longer or shorter than the text
            // that was fitted before.
            updateTitleWidth();
        }
    }


    //##################################################################################################
    // Overrides.
    //##################################################################################################

    @Override
    //##################################################################################################
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    //##################################################################################################
    {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.s_header, container, false);
        titleContainer = rootView.findViewById(R.id.action_bar_content);
        backButton = rootView.findViewById(R.id.actionBarLeftIcon);

        // This must run before setBackTarget below, because resolving BackTarget.Default reads
        // this field.
        defaultButtonType = (getBackStackDepth() > 0)
            ? BackTarget.Back
            : BackTarget.Home;

        // Saved values are restored before the title and button are applied, so they take effect
        // when the view is recreated.
        if (savedInstanceState != null)
        {
            customTitle = savedInstanceState.getString("State.CustomTitle");

            String default_button_type =
                savedInstanceState.getString("State.CustomLeftButtonType");

            // valueOf throws for a name that is not a BackTarget constant; the stored value comes
            // from name() in onSaveInstanceState.
            if (default_button_type != null)
            { customLeftButtonType = BackTarget.valueOf(default_button_type); }
        }

        setTitleText(resolveTitle());

        // Applies the restored or earlier set button type, or otherwise Default, which then
        // follows the back stack depth.
        setBackTarget(customLeftButtonType != null
            ? customLeftButtonType
            : BackTarget.Default);

        // Without a plugin the buttons get no listeners, and the right icon keeps the visibility
        // given in the layout.
        if (getPlugin() != null)
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                { HeaderFragment.this.onHomeClicked(); }
            });

            var button = rootView.findViewById(R.id.actionBarRightIcon);
            // The right button stays invisible, but keeps its space, unless the plugin reports
            // isSpecial.
            int visibility = View.INVISIBLE;

            if (isPluginEnabled())
            {
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    { HeaderFragment.this.openPluginDetail(); }
                });

                visibility = View.VISIBLE;
            }
            button.setVisibility(visibility);
        }

        //--------------------------------------------------------------------------------------
        // Adjust the title width once the layout is done.
        //--------------------------------------------------------------------------------------
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed on the first callback so the width is adjusted only once, not on every
                // later layout pass.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateTitleWidth();
            }
        });

        return rootView;
    }

    @Override
    //##################################################################################################
    public void onDetach()
    //##################################################################################################
    {
        super.onDetach();

        // Hosts that track an active fragment are told to drop this one when it detaches.
        if (getActivity() instanceof PluginHostActivity)
        {
            ((PluginHostActivity) getActivity()).clearActiveFragment(this);
        }
    }

    @Override
    //##################################################################################################
    public void onPause()
    //##################################################################################################
    {
        super.onPause();

        if (getActivity() instanceof PluginHostActivity)
        {
            // The plugin session is told which plugin is in front: deactivated on pause here,
            // activated again in onResume.
            String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");

            ((PluginHostActivity) getActivity()).getPluginSession().pauseWatch(pluginId);
        }
    }

    @Override
    //##################################################################################################
    public void onResume()
    //##################################################################################################
    {
        super.onResume();

        if (getActivity() instanceof PluginHostActivity)
        {
            // Same plugin id argument as in onPause, so start and pause calls always pair up for
            // the same plugin.
            String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");

            ((PluginHostActivity) getActivity()).getPluginSession().startWatch(pluginId);
        }
    }

    @Override
    //##################################################################################################
    public void onSaveInstanceState(Bundle outState)
    //##################################################################################################
    {
        super.onSaveInstanceState(outState);

        // Only non-null values are written, so a missing key restores as null and the code falls
        // back to the defaults.
        if (customTitle != null)
        { outState.putString("State.CustomTitle", customTitle); }

        if (customLeftButtonType != null)
        { outState.putString("State.CustomLeftButtonType", customLeftButtonType.name()); }
    }


    //##################################################################################################
    // Protected.
    //##################################################################################################

    /**
     * Uses the explicitly set title if present, otherwise the title from the
     * arguments, otherwise the plugin title.
     *
     * @return  The title to display in the header.
     */
    //##################################################################################################
    protected String resolveTitle()
    //##################################################################################################
    {
        if (customTitle != null)
        { return customTitle; }

        String title = getTitleFromArguments();

        if (title != null)
        { return title; }

        var p = getPlugin();

        if (p != null)
        { return p.getTitle(); }

        // Null when no source gives a title; setTitleText passes it on to the TextView as it is.
        return null;
    }

    /**
     * Gets the title to display from the fragment argument.
     *
     * @return  The title or null if no title is set in the arguments.
     */
    //##################################################################################################
    protected String getTitleFromArguments()
    //##################################################################################################
    {
        Bundle args = getArguments();

        if (args != null)
        {
            return args.getString("se.evrivik.lib.mfr.HeaderFragment.Title");
        }

        return null;
    }

    /**
     * Gets the fragment hosting the plugin and returns it.
     */
    //##################################################################################################
    protected BasePluginFragment<?> getMainFragment()
    //##################################################################################################
    {
        // -1 when the argument is absent. The cast throws ClassCastException if the fragment found
        // is not a BasePluginFragment.
        int id = getArguments().getInt("se.evrivik.lib.mfr.MainFragmentId", -1);

        return (BasePluginFragment<?>)getActivity().getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Gets the plugin.
     */
    //##################################################################################################
    protected PluginInfo getPlugin()
    //##################################################################################################
    {
        String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");

        Application app = getActivity().getApplication();

        // Looked up by the plugin id argument; a miss is logged and returned as null.
        PluginInfo plugin = ((MfrApplication)app).getResourceByName(pluginId);

        if (plugin == null)
        { Logger.error("Plugin not found, ID: " + pluginId); }

        return plugin;
    }


    //##################################################################################################
    public boolean isWidget()
    //##################################################################################################
    {
        Bundle args = getArguments();

        // False when there are no arguments or the flag is absent.
        return (args != null) && args.getBoolean("se.evrivik.lib.mfr.Widget", false);
    }

    //##################################################################################################
    protected void onHomeClicked()
    //##################################################################################################
    {
        BasePluginFragment<?> fragment = getMainFragment();

        if (fragment != null)
        {
            // When the main fragment saves on exit, the home button does nothing here.
            if (fragment.usesSaveOnExit())
            { return; }

            // The plugin's own up handling first (a sign-in screen cancels its sign-in)
            if (!fragment.onUpPressed())
            { fragment.exitFragment(); }
        }
        else
        { Logger.warn("Main plugin fragment not found!"); }
    }


    //##################################################################################################
    // Overrides.
    //##################################################################################################
    @Override
    //##################################################################################################
    public void setBackTarget(BackTarget type)
    //##################################################################################################
    {
        // Stored even before the view exists, so the choice is saved in onSaveInstanceState and applied when the
        // view is created.
        customLeftButtonType = type;

        // The icon is applied only once the view exists; otherwise onCreateView applies the stored
        // type later.
        if (backButton != null)
        {
            int icon = resolveButtonIcon(type);

            backButton.setImageResource(icon);
        }
    }


    //##################################################################################################
    // Plugin detail.
    //##################################################################################################
    protected void openPluginDetail()
    //##################################################################################################
    {
        // The extras carry the plugin id and, for a widget, the widget flag, and are passed to the
        // session store together with the plugin to launch.
        Bundle extras = new Bundle();
        extras.putInt("view_type", 1);
        extras.putString("se.evrivik.lib.mfr.PluginId", getPlugin().getPluginId());

        if (isWidget())
        { extras.putBoolean("se.evrivik.lib.mfr.Widget", true); }

        ((MfrApplication) getActivity().getApplication())
            .getSessionStore()
            .launch(getPlugin(), extras);
    }

    /**
     * Gets whether the right button of the header bar is enabled for the plugin.
     */
    //##################################################################################################
    protected boolean isPluginEnabled()
    //##################################################################################################
    {
        PluginInfo p = getPlugin();

        // Enabled only when the plugin exists and reports isSpecial.
        return (p != null) && p.isSpecial();
    }


    //##################################################################################################
    // Public.
    //##################################################################################################
    @Override
    //##################################################################################################
    public void setTitle(String s)
    //##################################################################################################
    {
        // The title is stored first so it survives recreation and wins in resolveTitle, then it is
        // shown if the view exists.
        customTitle = s;
        setTitleText(s);
    }

    //##################################################################################################
    private TextView findTitleView()
    //##################################################################################################
    {
        // Any failure, including a null rootView before onCreateView, returns null, and every
        // caller treats null as meaning there is no title view.
        try {
            return rootView.findViewById(R.id.actionBarLabel);
        } catch (Throwable t) {
            return null;
        }
    }

    //##################################################################################################
    private int computeAvailableWidth(HashSet<Integer> skipIds)
    //##################################################################################################
    {
        // Root width minus the summed widths of the leaf views not skipped gives the space left
        // for the title; for example, a 1080 px root with 600 px of other content gives 480.
        return rootView.getWidth() - measureContentWidth(rootView, skipIds);
    }
}
