/*
 * Hosts a row or column of child widget fragments taken from a plugin's portrait and landscape
 * layout configurations, and lets the user hide, show and resize those widgets by dragging or
 * stepping. Each widget gets a tag built from its plugin id, view type and instance count. That
 * tag keys the generated view IDs, the stored visibilities, the child fragment and the frame view,
 * and these survive configuration changes through the saved state. onCreate picks the configs and
 * restores state, onCreateView inflates one frame per widget, and onViewCreated attaches or
 * removes child fragments in one transaction. A VisibilityHandler per frame drives a FlexResizer,
 * which moves size between the frame and its non-important neighbours and pushes back stack
 * entries that isImmersive unwinds.
 */
package se.evrivik.lib.mfr.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.support.ViewIdGenerator;
import se.evrivik.lib.common.widget.MaskLayout;
import se.evrivik.lib.menu.AnimationUtils;
import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.menu.ViewIds2;
import se.evrivik.lib.mfr.widget.WidgetPlugin.LayoutConfig;
import util.CsvCodec;

/**
 * State that must outlive view recreation lives in three collections created in the constructor:
 * the tag-to-view-ID map, the tag-to-visibility map and the back stack. All three are saved in
 * onSaveInstanceState and merged back in onCreate.
 */
public
class WidgetLayoutFragment extends BasePluginFragment<WidgetPlugin>
{
    //
    //  Constants
    //
    private static final String KEY_VIEW_IDS     = "se.evrivik.lib.mfr.WidgetViewIds";
    /**
     * Bundle key for mVisibilities, read back in onCreate with an instanceof guard, so a missing
     * entry is simply ignored.
     */
    private static final String KEY_VISIBILITIES = "se.evrivik.lib.mfr.WidgetVisibilities";

    //
    //  Enumerations
    //
    public
    enum ResizeCommand
    {
        /**
         * step maps the After commands to neighbours later in the config order and the Before
         * commands to earlier ones; Increase steps with +1 and Decrease with -1. Hide and Show
         * fall through both checks in step, so they act like DecreaseBefore.
         */
        DecreaseAfter, DecreaseBefore, Hide, IncreaseAfter, IncreaseBefore, Show
    }

    //
    //  private variables
    //
    private final HashMap<String, Integer>   mViewIds;
    /**
     * Tag to a View visibility constant. This map, not the view's own visibility, is what
     * toggling, measuring and neighbour selection read, and it is updated before animations
     * finish.
     */
    private final HashMap<String, Integer>   mVisibilities;
    /**
     * Used as a stack: push adds at the head, and isImmersive pops the most recent entry first.
     * Entries come from FlexResizer (visibility) and NavigationListener (navigation).
     */
    private final ArrayDeque<BackStackEntry> mBackStack;
    /**
     * After onCreate, each of these two fields points to the other orientation's config when the
     * plugin supplies only one of them.
     */
    private       WidgetPlugin.LayoutConfig  mLandscapeConfig;
    private       WidgetPlugin.LayoutConfig  mPortraitConfig;
    /**
     * Milliseconds. It is the full length of setWidgetVisibility animations and the base that
     * animateResize scales for drag releases.
     */
    private       int                        mAnimationDuration;

    //
    //  constructors
    //
    public
    WidgetLayoutFragment()
    {
        mViewIds = new HashMap<>();
        mVisibilities = new HashMap<>();
        mBackStack = new ArrayDeque<>();
        // Default duration; it is read by setWidgetVisibility and animateResize.
        mAnimationDuration = 250;
    }

    //
    //  private methods
    //

    /**
     * Compute the directions in which a widget can be resized.
     * <p>
     * A bit is set for each side of the widget that has at least one widget
     * which is not important: {@code 4} before and {@code 8} after on a
     * horizontal axis, {@code 1} before and {@code 2} after on a vertical axis.
     *
     * @return  The direction bit mask, or {@code 0} for a widget without weight.
     */
    private
    int computeExpandableMask(final WidgetConfig widget, final WidgetPlugin.LayoutConfig config)
    {
        // A weightless widget gets mask 0 even when its neighbours are flexible.
        if (widget.getWeight() == 0)
        {
            // Widgets without weight are not resizable.
            return 0;
        }

        int direction = 0;
        // Flips to false once the loop reaches the widget itself, so later widgets count as
        // "after".
        boolean before = true;

        for (final WidgetConfig other : config.getWidgets())
        {
            // Identity comparison, so a different but equal config object never marks the split
            // point.
            if (other == widget)
            {
                before = false;
                continue;
            }

            if (! other.isImportant())
            {
                // Bits are ORed, so several flexible widgets on one side still set a single bit.
                // Example: horizontal [A important, B, C not important], mask for B = 8; if A were
                // not important it would be 4 | 8 = 12.
                direction |= (before ? (isConfigHorizontal(config) ? 4 : 1)
                                     : (isConfigHorizontal(config) ? 8 : 2));
            }
        }
        return direction;
    }

    /**
     * Get the layout configuration for the current screen orientation.
     *
     * @return The landscape configuration in landscape, else the portrait configuration.
     */
    private
    LayoutConfig currentConfig()
    {
        // Any orientation value other than landscape, including undefined, selects the portrait
        // config.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? mLandscapeConfig : mPortraitConfig;
    }

    /**
     * Linear search that rebuilds the tag of every widget in the current config; it returns null
     * when no widget there produces the given tag.
     */
    private
    WidgetConfig findWidgetByTag(final String tag)
    {
        final LayoutConfig config = currentConfig();

        for (final WidgetConfig widget : config.getWidgets())
        {
            if (tag.equals(makeWidgetTag(widget, config)))
            {
                return widget;
            }
        }
        return null;
    }

    /**
     * Builds the tag that ties a config entry to its frame, view ID, visibility and child
     * fragment. The instance number counts earlier widgets with the same plugin id and view type,
     * so duplicates get distinct tags.
     */
    private
    String makeWidgetTag(final WidgetConfig widget, final LayoutConfig config)
    {
        int instance = 0;
        for (final WidgetConfig next : config.getWidgets())
        {
            // Stops at the widget itself by identity; a widget that is not in the list is counted
            // against every match.
            if (next == widget)
            {
                break;
            }
            // Example: [P/1, Q/2, P/1] gives the first P the suffix _P_1_0 and the third entry
            // _P_1_1, while Q gets _Q_2_0.
            if (isSameWidget(next, widget))
            {
                instance++;
            }
        }
        // Locale.US keeps the digits in ASCII whatever the device locale, so the tag stays equal
        // to the keys saved earlier.
        return String.format(Locale.US, "WidgetFragmentTag_%s_%d_%d", widget.getPluginId(), widget.getViewType(), instance);
    }

    /**
     * Resolve or allocate the Android view ID for a widget fragment tag.
     * <p>
     * View IDs are stored in the fragment state so the same tag keeps the same
     * runtime view ID across configuration changes.
     *
     * @param tag The widget fragment tag.
     *
     * @return The allocated or previously stored view ID.
     */
    private
    int getViewId(final String tag)
    {
        Integer viewId = mViewIds.get(tag);
        if (viewId == null)
        {
            // The first request for a tag creates the ID; later requests, including those after a
            // restore, reuse it.
            viewId = ViewIdGenerator.generateId();
            mViewIds.put(tag, viewId);
        }
        return viewId;
    }

    /**
     * Resolve the stored visibility for a widget fragment tag.
     * <p>
     * New widgets initially use the view's current visibility. The resolved value
     * is then stored so it can survive configuration changes.
     *
     * @param view The frame layout hosting the widget.
     * @param tag  The widget fragment tag.
     *
     * @return The stored visibility of the widget.
     */
    private
    int getVisibility(final View view, final String tag)
    {
        // Only the first call looks at the view. After that the stored value wins even if the
        // view's real visibility differs, for example while an animation is running.
        Integer visibility = mVisibilities.get(tag);
        if (visibility == null)
        {
            visibility = view.getVisibility();
            mVisibilities.put(tag, visibility);
        }
        return visibility;
    }

    /**
     * Compare two widget configurations for plugin and view type identity.
     *
     * @param left  First widget configuration.
     * @param right Second widget configuration.
     *
     * @return {@code true} if both widgets are from the same plugin and use the same view type.
     */
    private
    boolean isSameWidget(final WidgetConfig left, final WidgetConfig right)
    {
        // getPluginId() of the left widget must not be null, because equals is called on it.
        if (! left.getPluginId().equals(right.getPluginId()))
        {
            return false;
        }
        return left.getViewType() == right.getViewType();
    }

    /**
     * Determine whether a widget is the last widget in the layout configuration.
     *
     * @param widget The widget configuration to check.
     *
     * @return {@code true} if the widget is the last widget in this layout.
     */
    private
    boolean isLastWidget(final WidgetConfig widget)
    {
        final LayoutConfig config = currentConfig();
        // Identity comparison against the final element of the current config's widget list.
        return (widget == config.getWidgets().get(config.getWidgets().size() - 1));
    }

    /**
     * Determine whether any of the layouts can be shown in the given orientation.
     *
     * @param orientation The orientation to check.
     *
     * @return {@code true} when a layout uses the given orientation or any orientation.
     */
    private
    boolean hasOrientationLock(final LayoutConfig.Orientation orientation)
    {
        // Both fields are checked for null because onCreate may return early and leave them unset;
        // an Any config counts for either orientation.
        boolean lock = false;

        if (mLandscapeConfig != null)
        {
            lock |= ((mLandscapeConfig.getOrientation() == orientation) ||
                     (mLandscapeConfig.getOrientation() == LayoutConfig.Orientation.Any));
        }
        if (mPortraitConfig != null)
        {
            lock |= ((mPortraitConfig.getOrientation() == orientation) ||
                     (mPortraitConfig.getOrientation() == LayoutConfig.Orientation.Any));
        }
        return lock;
    }

    /**
     * Apply visibility to a widget and store the new state.
     * <p>
     * This helper centralizes the common operation of changing visibility while
     * keeping {@link #mVisibilities} in sync with the requested state. The method
     * can update visibility immediately or apply an animation when requested and
     * animations are enabled.
     *
     * @param view       The target view to update.
     * @param tag        The widget fragment tag used as the cache key.
     * @param visibility The requested visibility state.
     * @param animate    Whether the change should be animated when possible.
     */
    private
    void setWidgetVisibility(final View view, final String tag, int visibility, boolean animate)
    {
        // Animation runs only when the caller asks for it and the system-wide setting allows it;
        // otherwise visibility is set at once.
        if (animate && AnimationUtils.areAnimationsEnabled(requireContext()))
        {
            // A hiding view stays visible until the animator ends and only then becomes GONE, so
            // the fade can be seen.
            if (visibility == View.GONE)
            {
                final AnimatorSet animator = AnimationUtils.createVisibilityAnimator(view, mAnimationDuration, false);

                animator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public
                    void onAnimationEnd(final Animator animation)
                    {
                        view.setVisibility(View.GONE);
                    }
                });
                animator.start();
            }
            else
            {
                // Any value other than GONE, including INVISIBLE, takes this path and ends up
                // VISIBLE once the animation starts.
                final AnimatorSet animator = AnimationUtils.createVisibilityAnimator(view, mAnimationDuration, true);

                animator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public
                    void onAnimationStart(final Animator animation)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        }
        else
        {
            view.setVisibility(visibility);
        }
        // Stored right away, before any animation ends, so readers of the map already see the
        // requested state while the view is still animating.
        mVisibilities.put(tag, visibility);
    }

    /**
     * Toggle visibility of the widget identified by {@code tag}.
     */
    private
    void toggleWidget(final String tag)
    {
        // Without a root view nothing is changed or stored.
        View view = getView();
        if (view == null)
        {
            return;
        }

        // The frame is found by tag within this fragment's own hierarchy.
        view = view.findViewWithTag(tag);
        if (view != null)
        {
            // The toggle reads the stored visibility rather than the view's, and it is never
            // animated.
            setWidgetVisibility(view, tag, getVisibility(view, tag) == View.VISIBLE ? View.GONE : View.VISIBLE, false);
        }
    }

    /**
     * Attempt to dismiss the widget fragment identified by {@code tag}.
     *
     * @return {@code true} if the widget handled the dismiss request.
     */
    private
    boolean dismissWidget(final String tag)
    {
        // The child is asked to consume a back press; a missing child counts as not handled.
        final WidgetFragment fragment = (ChildWidgetFragment) getChildFragmentManager().findFragmentByTag(tag);

        return (fragment != null) && fragment.handleBack();
    }

    /**
     * Returns frames of the flexible neighbours in one direction, nearest first. FlexResizer
     * relies on this order when it picks which view to shrink or restore.
     */
    private
    ArrayList<View> findNeighbours(final String tag, final View container, final boolean isAsc)
    {
        final LayoutConfig config = currentConfig();
        final ArrayList<WidgetConfig> widgets = config.getWidgets();

        final ArrayList<String> tags = new ArrayList<>();
        for (final WidgetConfig widget : widgets)
        {
            // The tag list is built in parallel to widgets, so one index addresses both.
            tags.add(makeWidgetTag(widget, config));
        }

        int startIndex = tags.indexOf(tag);
        if (startIndex < 0)
        {
            Logger.warn("Widget not found: " + tag);
            // null means the tag is absent from the current config; ensureResizer treats it the
            // same as an empty list.
            return null;
        }

        final ArrayList<View> neighbours = new ArrayList<>();

        // Example: [A, B, C, D] with tag C walks to B then A when isAsc is false, and only to D
        // when it is true.
        for (int index = startIndex + (isAsc ? 1 : -1); (index >= 0) && (index < tags.size()); index += (isAsc ? 1 : -1))
        {
            // Important widgets and frames missing from the container are skipped and never
            // offered for resizing.
            if (! widgets.get(index).isImportant())
            {
                final View neighbour = container.findViewWithTag(tags.get(index));
                if (neighbour != null)
                {
                    neighbours.add(neighbour);
                }
            }
        }
        return neighbours;
    }

    /**
     * Predicts the rect a frame would occupy if it were shown, by redoing the LinearLayout weight
     * split among the frames that are currently counted. FlexResizer uses it for neighbours that
     * have no laid-out size.
     */
    private
    Rect measureWidget(final View view)
    {
        final View layout = getView();
        if (layout == null)
        {
            return null;
        }
        final LayoutConfig config = currentConfig();

        final View contentView = layout.findViewById(ViewIds.widget_container);

        WidgetConfig widget = null;
        int totalSize = 0;
        int totalWeight = 0;

        for (final WidgetConfig next : config.getWidgets())
        {
            final String tag = makeWidgetTag(next, config);
            // The target frame is always counted, even when it is GONE; other frames count only if
            // they exist and their stored visibility is not GONE.
            final View nextView = layout.findViewWithTag(tag);

            if (nextView == view)
            {
                widget = next;
            }
            else if ((nextView == null) || (getVisibility(nextView, tag) == View.GONE))
            {
                continue;
            }

            // Spacing is added before every counted widget except the first.
            if ((totalSize > 0) || (totalWeight > 0))
            {
                // Add the pixel size of the margin between the widget views.
                totalSize += getResources().getDimensionPixelSize(DimenIds.widget_spacing);
            }
            totalSize += next.getSizePx(getResources());
            totalWeight += next.getWeight();
        }
        if (widget == null)
        {
            return null;
        }

        // Compute the widget size.
        final boolean isHorizontal = isConfigHorizontal(config);
        int size = widget.getSizePx(getResources());
        final int weight = widget.getWeight();
        if (weight > 0)
        {
            // Remaining space is shared by weight. Example: container width 1000, target 0 px with
            // weight 1, then a 200 px widget with weight 1 and 16 px spacing, gives totalSize 216
            // and a target size of 0 + (1000 - 216) * 1 / 2 = 392.
            size += (int) (((isHorizontal ? (contentView != null ? contentView.getWidth() : 0)
                                          : (contentView != null ? contentView.getHeight() : 0)) - totalSize) * weight /
                           (double) totalWeight);
        }

        // Perform the measurement of the view's desired size.
        int width = (isHorizontal ? size : (contentView != null ? contentView.getWidth() : 0));
        int height = (isHorizontal ? (contentView != null ? contentView.getHeight() : 0) : size);
        // AT_MOST lets the view measure smaller than the computed share.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        final Rect rect = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The returned rect is inset by the margins, so its width is the measured width minus the
        // left and right margins.
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

            rect.top += marginParams.topMargin;
            rect.left += marginParams.leftMargin;
            rect.bottom -= marginParams.bottomMargin;
            rect.right -= marginParams.rightMargin;
        }
        return rect;
    }

    //
    //  Methods from Fragment
    //
    @Override
    public
    View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final LayoutConfig config = currentConfig();
        final View rootView = inflater.inflate(LayoutIds.widget_layout_fragment, container, false);
        final LinearLayout linearLayout = rootView.findViewById(ViewIds.widget_container);

        // The container orientation follows the config axis; anything other than Horizontal is
        // laid out vertically.
        linearLayout.setOrientation(isConfigHorizontal(config) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // One frame is added per widget, in config order. That order is what findNeighbours and
        // computeExpandableMask take as before and after.
        for (final WidgetConfig nextWidget : config.getWidgets())
        {
            final View widgetLayoutView = inflater.inflate(LayoutIds.widget_frame, linearLayout, false);
            // A frame of another type is skipped, so that widget gets no frame, handler or tag in
            // the view tree.
            if (! (widgetLayoutView instanceof WidgetFrameLayout))
            {
                Logger.warn("Layout for widget must be an instance of WidgetFrameLayout but was: " + widgetLayoutView.getClass());
                continue;
            }

            final String tag = makeWidgetTag(nextWidget, config);
            final int viewId = getViewId(tag);
            final WidgetFrameLayout widgetLayout = (WidgetFrameLayout) widgetLayoutView;

            widgetLayout.applyLayout(nextWidget, config.getAxis(), isLastWidget(nextWidget));
            widgetLayout.setExpandableDirectionsMask(computeExpandableMask(nextWidget, config));
            // The handler captures the tag, so resize calls from the frame reach that widget's
            // neighbours.
            widgetLayout.setVisibilityOperationHandler(new VisibilityHandler(tag));
            widgetLayout.setTag(tag);
            // Restores the stored visibility, or seeds the map from the inflated default the first
            // time.
            widgetLayout.setVisibility(getVisibility(widgetLayout, tag));

            linearLayout.addView(widgetLayout);
            // The ID goes on the inner widget view, not the frame. onViewCreated adds the child
            // fragment into the view with this ID.
            widgetLayout.getWidgetView().setId(viewId);
        }
        return rootView;
    }

    @Override
    public
    void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both maps are HashMaps and therefore Serializable.
        outState.putSerializable(KEY_VIEW_IDS, mViewIds);
        outState.putSerializable(KEY_VISIBILITIES, mVisibilities);
        // The back stack is saved head first, so the newest entry is first. An entry whose JSON
        // fails is dropped and the rest are kept.
        if (! mBackStack.isEmpty())
        {
            final ArrayList<String> stringList = new ArrayList<>();

            for (final BackStackEntry entry : mBackStack)
            {
                try
                {
                    stringList.add(entry.toJson());
                }
                catch (final JSONException e)
                {
                    Logger.warn("Failed storing backstack entry as JSON: " + entry, e);
                }
            }
            outState.putStringArrayList("se.evrivik.lib.mfr.WidgetLayout.BackStack", stringList);
        }
    }

    @Override
    public
    void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final LayoutConfig config = currentConfig();

        final FragmentManager fm = getChildFragmentManager();
        // A copy is taken so that matched fragments can be crossed off without touching the
        // manager's own list; whatever remains is removed.
        final ArrayList<Fragment> existingFragments = new ArrayList<>(fm.getFragments());
        final FragmentTransaction transaction = fm.beginTransaction();

        for (final WidgetConfig nextWidget : config.getWidgets())
        {
            final String tag = makeWidgetTag(nextWidget, config);
            // The cast assumes every child found by a widget tag is a ChildWidgetFragment.
            ChildWidgetFragment fragment = (ChildWidgetFragment) fm.findFragmentByTag(tag);

            if (fragment == null)
            {
                // Create a new fragment if one does not already exist.
                fragment = new ChildWidgetFragment();
                fragment.setArguments(nextWidget.toBundle());
                // A new child receives the widget config as arguments and goes into the container
                // whose ID was assigned in onCreateView.
                transaction.add(getViewId(tag), fragment, tag);
            }
            else
            {
                // Remove the fragment from the list of fragments to remove.
                existingFragments.remove(fragment);
            }

            // Register a listener for back stack operations.
            fragment.setBackStackListener(new NavigationListener(tag));
        }

        // Remove any existing fragments that are not in the new layout.
        for (final Fragment fragment : existingFragments)
        {
            // Leftovers are children whose tags the current config does not produce, for example
            // after a rotation to a config with fewer or different widgets.
            transaction.remove(fragment);
        }

        // Perform the transaction.
        transaction.commit();
    }

    @Override
    public
    int getRequestCode()
    {
        // Each flag is true when either stored config accepts that orientation or Any.
        boolean landscapeLock = hasOrientationLock(LayoutConfig.Orientation.Landscape);
        boolean portraitLock = hasOrientationLock(LayoutConfig.Orientation.Portrait);

        // The result is -1 when both orientations are accepted, 6 when only landscape is, and 7
        // otherwise, including when neither is accepted.
        return (landscapeLock && portraitLock) ? -1 : (landscapeLock ? 6 : 7);
    }

    @Override
    public
    boolean isImmersive()
    {
        // This override handles back presses: it first unwinds the newest back stack entry and
        // reports the press as consumed.
        if (! mBackStack.isEmpty())
        {
            // pop takes the head, which is the entry pushed most recently.
            final BackStackEntry entry = mBackStack.pop();

            // Pairs with the hide() call made when the entry was pushed by FlexResizer or
            // NavigationListener.
            show();

            // Handle the widget back stack entry here instead of passing it on.
            if (entry.isVisibilityEntry())
            {
                // A visibility entry flips the widget back without animation. Any other type is
                // treated as navigation and offered to the child, and true is returned whether or
                // not the child handles it.
                toggleWidget(entry.widgetFragmentTag);
            }
            else
            {
                dismissWidget(entry.widgetFragmentTag);
            }
            return true;
        }

        final View view = getView();
        if (view != null)
        {
            // Try to dismiss each visible widget.
            final LayoutConfig config = currentConfig();

            // With an empty stack, each widget that is stored as VISIBLE gets a chance in config
            // order, and the first one that handles the press stops the loop.
            for (final WidgetConfig widget : config.getWidgets())
            {
                final String tag = makeWidgetTag(widget, config);
                final View widgetView = view.findViewWithTag(tag);
                final boolean visible = (getVisibility(widgetView, tag) == View.VISIBLE);

                if (visible && dismissWidget(tag))
                {
                    // Back was handled by a widget
                    return true;
                }
            }
        }
        // Only when nothing above consumed the press does the base implementation decide.
        return super.isImmersive();
    }

    @Override
    @SuppressWarnings("unchecked")
    public
    void onCreate(
            final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a plugin the fragment exits, and both configs stay null.
        final WidgetPlugin plugin = getPlugin();
        if (plugin == null)
        {
            // No plugin to display, leave the fragment
            exitFragment();
            return;
        }

        // After the fallbacks, both fields are non-null whenever the plugin supplies at least one
        // of the two layouts.
        mPortraitConfig = plugin.getLayout(LayoutConfig.Orientation.Portrait);
        mLandscapeConfig = plugin.getLayout(LayoutConfig.Orientation.Landscape);

        // Use the layout that is available if one of the layouts is missing.
        if (mPortraitConfig == null)
        {
            mPortraitConfig = mLandscapeConfig;
        }
        else if (mLandscapeConfig == null)
        {
            mLandscapeConfig = mPortraitConfig;
        }


        // Restoring merges into the maps and deque made in the constructor, before onCreateView
        // reads them.
        if (savedInstanceState != null)
        {
            final Object viewIds = savedInstanceState.getSerializable(KEY_VIEW_IDS);
            // The instanceof check also skips a missing key, because getSerializable then returns
            // null.
            if (viewIds instanceof HashMap)
            {
                mViewIds.putAll((HashMap<String, Integer>) viewIds);
            }

            final Object visibilities = savedInstanceState.getSerializable(KEY_VISIBILITIES);
            if (visibilities instanceof HashMap)
            {
                mVisibilities.putAll((HashMap<String, Integer>) visibilities);
            }

            final ArrayList<String> backStackStrings = savedInstanceState.getStringArrayList("se.evrivik.lib.mfr.WidgetLayout.BackStack");
            if (backStackStrings != null)
            {
                for (final String jsonString : backStackStrings)
                {
                    try
                    {
                        // add appends at the tail, which keeps the saved head-first order, so the
                        // next pop returns the same entry it would have before the save.
                        mBackStack.add(BackStackEntry.fromJson(jsonString));
                    }
                    catch (final JSONException e)
                    {
                        Logger.warn("Failed restoring backstack entry from JSON: " + jsonString, e);
                    }
                }
            }
        }
    }

    private
    boolean isHorizontal()
    {
        // Resolves the axis of the config for the current orientation; ChildWidgetFragment and
        // FlexResizer use it.
        return isConfigHorizontal(currentConfig());
    }

    private static
    boolean isConfigHorizontal(final LayoutConfig config)
    {
        // Any axis other than Horizontal counts as vertical.
        return config.getAxis() == LayoutConfig.Axis.Horizontal;
    }

    /**
     * Child fragment placed in each frame. It looks up its own config in the parent by tag and
     * trims corners and padding, depending on whether it is the last widget and which axis the
     * layout uses.
     */
    public static
    class ChildWidgetFragment extends WidgetFragment
    {
        /**
         * Leaves the inflated radii unchanged for a widget with a margin that is not the last one.
         */
        private
        void applyCornerRadii(
                final MaskLayout maskLayout,
                final WidgetConfig config,
                final boolean isLast,
                final boolean isHorizontal)
        {
            // Remove the corner radii when the widget has no margin
            if (config.getMargin() == 0)
            {
                // A zero-filled four-entry array removes every rounding.
                maskLayout.setCornerRadii(new float[4]);
            }
            else
            {
                if (isLast)
                {
                    // Clear two of the corner radii of the last widget, depending on the axis.
                    float[] radii = maskLayout.getCornerRadii();

                    if (isHorizontal)
                    {
                        // Horizontal clears entries 1 and 2, vertical clears entries 2 and 3;
                        // entry 2 is cleared either way.
                        radii[2] = radii[1] = 0;
                    }
                    else
                    {
                        radii[2] = radii[3] = 0;
                    }
                    maskLayout.setCornerRadii(radii);
                }
            }
        }

        private
        void applyPadding(final View view, final WidgetConfig config, final boolean isLast, final boolean isHorizontal)
        {

            // Only widgets with a background keep their inflated padding; any other widget gets
            // zero on all sides.
            if (! config.isBackground())
            {
                // Remove the padding when the widget has no background
                view.setPadding(0, 0, 0, 0);
            }
            else
            {
                int topPadding = view.getPaddingTop();
                // Left and right padding are read separately and written back in setPadding's
                // left, top, right, bottom order.
                int sidePadding = view.getPaddingLeft();
                int bottomPadding = view.getPaddingBottom();
                int endPadding = view.getPaddingRight();

                // No top padding when the widget has a label
                if (config.getLabel() != null)
                {
                    topPadding = 0;
                }

                // Example: the last widget in a horizontal layout with a label ends with top and
                // right padding of 0, while left and bottom keep their inflated values.
                if (isLast)
                {
                    // The last item loses the opposite padding. Bottom for vertical and end for horizontal
                    if (! isHorizontal)
                    {
                        bottomPadding = 0;
                    }
                    else
                    {
                        endPadding = 0;
                    }
                }
                view.setPadding(sidePadding, topPadding, endPadding, bottomPadding);
            }
        }

        @Override
        public
        View onCreateView(
                final LayoutInflater inflater,
                final ViewGroup container,
                final Bundle savedInstanceState)
        {
            // Relies on the parent being a WidgetLayoutFragment that has already loaded its
            // configs in onCreate.
            final WidgetLayoutFragment fragment = (WidgetLayoutFragment) getParentFragment();

            // The inherited widgetConfig must be set before the corner and padding helpers below
            // read it.
            widgetConfig = fragment.findWidgetByTag(getTag());

            final View rootView = inflater.inflate(LayoutIds.widget_fragment, container, false);
            final boolean isLast = (fragment.isLastWidget(widgetConfig));
            final View maskView = rootView.findViewById(ViewIds.widget_mask);

            if (maskView instanceof MaskLayout)
            {
                applyCornerRadii((MaskLayout) maskView, widgetConfig, isLast, fragment.isHorizontal());
            }

            applyPadding(rootView, widgetConfig, isLast, fragment.isHorizontal());
            return rootView;
        }
    }

    /**
     * Created once per frame in onCreateView. It keeps one FlexResizer across calls, so successive
     * steps or drag events continue the same resize until it reaches Finished.
     */
    public class VisibilityHandler
    {
        private final String      tag;
        private       FlexResizer resizer;

        private VisibilityHandler(final String tag)
        {
            this.tag = tag;
        }

        private
        boolean resizeBy(int delta)
        {
            // Only an existing, unfinished session is continued; this never creates a resizer.
            if ((resizer == null) || (resizer.getState() == FlexResizer.State.Finishing))
            {
                return false;
            }
            return resizer.animateResize(delta, false);
        }

        public
        boolean step(final ResizeCommand command)
        {

            // A new resizer is built only when none exists or the last one is Finished; the After
            // commands search later neighbours.
            resizer = ensureResizer(command == ResizeCommand.IncreaseAfter || command == ResizeCommand.DecreaseAfter);

            // Finishing means an animateResize is still under way, so the step is refused.
            if (resizer.getState() == FlexResizer.State.Finishing)
            {
                return false;
            }
            boolean direction = command == ResizeCommand.IncreaseAfter || command == ResizeCommand.IncreaseBefore;
            // A stepping resize animates fully to one bound of the selected neighbour.
            return resizer.animateResize(direction ? 1 : - 1, true);
        }

        public
        boolean stepRepeatedly(final ResizeCommand command)
        {
            boolean result = false;

            // With animations on, the first step leaves the resizer Finishing and the loop stops
            // after it. With animations off, each step finishes at once, so the loop continues
            // until animateResize returns false.
            while (step(command))
            {
                result = true;
            }
            return result;
        }

        private
        FlexResizer ensureResizer(boolean isAsc)
        {
            // Reused while Initial, Resizing or Finishing. null is returned when there is no root
            // view, no frame with the tag, or no flexible neighbour.
            if ((resizer == null) || (resizer.getState() == FlexResizer.State.Finished))
            {
                final View layout = getView();
                if (layout == null)
                {
                    return null;
                }

                final WidgetFrameLayout widgetFrame = (layout.findViewWithTag(tag));
                if (widgetFrame == null)
                {
                    Logger.debug("No view found for " + tag);
                    return null;
                }

                final LinearLayout linearLayout = layout.findViewById(ViewIds.widget_container);
                final ArrayList<View> neighbours = findNeighbours(tag, linearLayout, isAsc);
                if ((neighbours == null) || neighbours.isEmpty())
                {
                    Logger.debug("No flexible neighbour found for " + tag);
                    return null;
                }
                // The frame is the container that grows or shrinks; its neighbours are the
                // candidates that give or take the space.
                resizer = new FlexResizer(WidgetLayoutFragment.this, widgetFrame, neighbours);
            }
            return resizer;
        }

        public
        boolean resize(final int offset, final boolean isAsc, final boolean immediate)
        {
            // An immediate request feeds the offset to animateResize as a non-stepping delta,
            // which snaps the current session to a bound or back to 0.
            if (immediate)
            {
                return resizeBy(offset);
            }

            // A drag applies the offset directly through dragTo, clamped to the selected
            // neighbour's bounds.
            resizer = ensureResizer(isAsc);

            if (resizer.getState() == FlexResizer.State.Finishing)
            {
                return false;
            }
            return resizer.dragTo(offset);
        }
    }

    /**
     * One resize session. It freezes all frames to pixel sizes, then moves space between the
     * container frame and a single selected neighbour at a time, keeping the sum of their sizes
     * constant until the session ends and the weights are restored.
     */
    private static
    class FlexResizer
    {

        private final WidgetLayoutFragment owner;
        /**
         * Captured once at construction, so a session keeps its axis even if the orientation
         * changes.
         */
        private final boolean              IsHorizontal;
        private final View                 mContainer;
        private final ArrayList<View>      mViews;
        /**
         * Original bounds of each neighbour, index-aligned with mViews; resetView restores them.
         */
        private final ArrayList<Rect>      rects;
        /**
         * Bounds of the container frame at the start; offsets are applied relative to its width or
         * height.
         */
        private final Rect initialRect;
        /**
         * Range of offsets allowed for the current expandedView: 0..size when it is visible,
         * -size..0 when it is hidden.
         */
        private final Bounds bounds = new Bounds();
        private State  state        = State.Initial;
        /**
         * Neighbour currently giving or taking space; null when none is left.
         */
        private View   expandedView;
        private Rect   expandedRect;
        /**
         * Size of the expandedView when it was selected, or 0 for a hidden one; applySize
         * subtracts the offset from it.
         */
        private int    expandedSize;

        FlexResizer(final WidgetLayoutFragment owner, final View container, final ArrayList<View> views)
        {
            rects = new ArrayList<>();

            this.owner = owner;
            this.IsHorizontal = owner.isHorizontal();
            this.mContainer = container;
            this.mViews = views;

            for (final View nextView : views)
            {
                final Rect rect = new Rect(nextView.getLeft(), nextView.getTop(), nextView.getRight(), nextView.getBottom());

                // A zero-size neighbour keeps its left and top and takes its width and height from
                // measureWidget.
                if ((rect.width() == 0) || (rect.height() == 0))
                {
                    // The view is not measured or is gone, measure what the size would be.
                    final Rect measureRect = owner.measureWidget(nextView);
                    if (measureRect != null)
                    {
                        rect.right = rect.left + measureRect.width();
                        rect.bottom = rect.top + measureRect.height();
                    }
                }
                rects.add(rect);
            }


            initialRect = new Rect(mContainer.getLeft(), mContainer.getTop(), mContainer.getRight(), mContainer.getBottom());
            // Weights are swapped for fixed pixel sizes, so later changes to the layout params
            // drive the layout directly.
            setWeightsForResize((LinearLayout) mContainer.getParent(), true);
        }

        private
        void applySize(final int offset)
        {
            // Alpha follows progress. With max 300, offset 150 gives 0.5 and offset 300 gives 0;
            // with min -300, offset -150 gives 0.5 and -300 gives 1.
            float visibility = (offset >= 0) ? (1.0f - (float) offset / bounds.max) : ((float) offset / bounds.min);
            expandedView.setAlpha(visibility);

            final ViewGroup.LayoutParams layoutParams = mContainer.getLayoutParams();
            final ViewGroup.LayoutParams expandingParams = expandedView.getLayoutParams();
            if (IsHorizontal)
            {
                // The frame grows by the offset while the neighbour shrinks by the same amount, so
                // their total stays constant.
                layoutParams.width = initialRect.width() + offset;
                expandingParams.width = expandedSize - offset;
            }
            else
            {
                layoutParams.height = initialRect.height() + offset;
                expandingParams.height = expandedSize - offset;
            }
            // Relayout is requested on the parent LinearLayout, which owns both views.
            mContainer.getParent().requestLayout();
        }

        private
        View findNextVisible(int direction)
        {
            // The argument is a visibility constant from selectView; View.VISIBLE is 0, so the
            // first branch searches for a view to shrink.
            View target = null;

            if (direction == 0)
            {
                for (int index = 0; index < mViews.size(); index++)
                {
                    final View view = mViews.get(index);

                    // Scans nearest first. It returns the first neighbour stored as VISIBLE, or
                    // the expandedView when its size no longer matches its original rect.
                    if (owner.getVisibility(view, (String) view.getTag()) == View.VISIBLE)
                    {
                        // Found a visible view
                        target = view;
                        break;
                    }

                    if (view == expandedView)
                    {
                        if (getViewSize(view) != sizeOf(rects.get(index)))
                        {
                            // Found the view that is currently being resized
                            target = view;
                            break;
                        }
                    }
                }
            }
            else
            {
                // Scans from the farthest neighbour back. It returns the first one stored as GONE,
                // or the partly resized expandedView.
                for (int index = mViews.size() - 1; index >= 0; index -= 1)
                {
                    final View view = mViews.get(index);

                    if (owner.getVisibility(view, (String) view.getTag()) == View.GONE)
                    {
                        // Found a hidden view
                        target = view;
                        break;
                    }

                    if (view == expandedView)
                    {
                        if (getViewSize(view) != sizeOf(rects.get(index)))
                        {
                            // Found the view that is currently being resized
                            target = view;
                            break;
                        }
                    }
                }
            }
            return target;
        }

        private
        void selectView(int direction)
        {
            // A non-negative direction looks for a visible view to shrink, and a negative one for
            // a hidden view to show.
            int visibility = direction >= 0 ? View.VISIBLE : View.GONE;
            View view = findNextVisible(visibility);

            if (view == null)
            {
                // No view left to resize
                expandedView = null;
                expandedRect = null;
                return;
            }

            // Keeping the same view also keeps its expandedSize and bounds, so a continuing drag
            // does not restart.
            if (view == expandedView)
            {
                // We have this item already selected, ignore
                return;
            }

            if (expandedView != null)
            {
                // The previous neighbour gets its original bounds and full alpha back before
                // another one is chosen.
                resetView(expandedView, expandedRect);
            }
            expandedView = view;
            expandedRect = rects.get(mViews.indexOf(view));

            // The map, not the view, decides which bounds apply, because a view being shown is
            // already VISIBLE on screen.
            if (owner.getVisibility(expandedView, (String) expandedView.getTag()) == View.VISIBLE)
            {
                expandedSize = sizeOf(expandedRect);
                bounds.min = 0;
                bounds.max = expandedSize;
            }
            else
            {
                expandedSize = 0;
                bounds.min = - sizeOf(expandedRect);
                bounds.max = 0;
                // It is made visible here directly, without touching the map, so the map still
                // says GONE until afterAnimation decides.
                expandedView.setVisibility(View.VISIBLE);
            }
        }

        private
        int getSizeParam(final View view)
        {
            return IsHorizontal ? view.getLayoutParams().width : view.getLayoutParams().height;
        }

        private
        int sizeOf(final Rect rect)
        {
            return (IsHorizontal ? rect.width() : rect.height());
        }

        private
        int getViewSize(final View view)
        {
            return (IsHorizontal ? view.getWidth() : view.getHeight());
        }

        private static
        void resetView(final View view, final Rect rect)
        {
            // Bounds are written onto the view directly; the next layout pass may replace them.
            view.setTop(rect.top);
            view.setLeft(rect.left);
            view.setBottom(rect.bottom);
            view.setRight(rect.right);
            view.setAlpha(1.0f);
        }

        private static
        void setWeightsForResize(
                final LinearLayout container,
                final boolean enable)
        {
            // Enabling sets weight 0 and a fixed size equal to the current laid-out extent.
            // Disabling hands null to every frame.
            final boolean horizontal = (container.getOrientation() == LinearLayout.HORIZONTAL);
            for (int index = 0; index < container.getChildCount(); index += 1)
            {
                // The cast assumes every child of the container is a WidgetFrameLayout, which
                // onCreateView guarantees by skipping other types.
                WidgetFrameLayout view = (WidgetFrameLayout) container.getChildAt(index);

                LinearLayout.LayoutParams layoutParams = null;

                if (enable)
                {
                    // Replace the weight with the current pixel size so the widgets can be resized.
                    layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.weight = 0.0f;

                    if (horizontal)
                    {
                        layoutParams.width = view.getRight() - view.getLeft();
                    }
                    else
                    {
                        layoutParams.height = view.getBottom() - view.getTop();
                    }
                }
                view.setLayoutParamsForDynamicResize(layoutParams);
            }
        }

        boolean animateResize(int delta, boolean isStepping)
        {
            // The prior state tells a step that follows a drag to finish the dragged view.
            State priorState = state;

            // Set first, so step and resizeBy refuse new work until this resize completes.
            state = State.Finishing;
            selectView(delta);
            if (expandedView == null)
            {
                // No view left to resize
                setWeightsForResize((LinearLayout) mContainer.getParent(), false);
                state = State.Finished;
                return false;
            }

            int target;

            // Computed after selection, so it describes the newly selected or continued neighbour.
            float ratio = currentRatio();

            if (isStepping)
            {
                // A step always aims at the full bound, hiding or fully showing the neighbour.
                target = delta >= 0 ? bounds.max : bounds.min;

                // Finish the view, if we are dragging it
                if ((ratio != 1.0f) || priorState == State.Resizing)
                {
                    // The start value continues from where the drag left off. Example:
                    // expandedSize 300 and a current size of 200 give delta 100, so the animation
                    // runs from 100 to the bound.
                    delta = expandedSize - getViewSize(expandedView);
                }
            }
            else
            {
                // A release snaps by ratio against a percentage threshold from resources. For
                // example, with a hide threshold of 50, a ratio of 0.4 goes to max (hidden) and
                // 0.6 returns to 0.
                delta = Math.min(Math.max(delta, bounds.min), bounds.max);

                if (delta >= 0)
                {
                    target =
                            (ratio < (mContainer.getContext().getResources().getInteger(ViewIds2.widget_hide_threshold) / 100.0f)) ?
                                    bounds.max :
                                    0;
                }
                else
                {
                    // When showing, a ratio above the show threshold completes to min (fully
                    // shown); otherwise the view goes back to hidden at 0.
                    target =
                            (ratio > (mContainer.getContext().getResources().getInteger(ViewIds2.widget_show_threshold) / 100.0f)) ?
                                    bounds.min :
                                    0;
                }
            }

            // Reaching a bound is recorded as a visibility entry so that back can toggle it again,
            // and the owner is hidden until that entry is popped.
            if (target == bounds.min || target == bounds.max)
            {
                owner.mBackStack.push(new BackStackEntry("visibility", (String) expandedView.getTag()));
                owner.hide();
            }

            // Final state is read from the neighbour's size param: 0 means GONE with its original
            // bounds restored, anything else means VISIBLE. Either way the weights come back and
            // the state becomes Finished.
            final Runnable afterAnimation = new Runnable()
            {
                @Override
                public
                void run()
                {
                    if (getSizeParam(expandedView) == 0)
                    {
                        owner.setWidgetVisibility(expandedView, (String) expandedView.getTag(), View.GONE, false);
                        resetView(expandedView, expandedRect);
                    }
                    else
                    {
                        owner.setWidgetVisibility(expandedView, (String) expandedView.getTag(), View.VISIBLE, false);
                    }

                    setWeightsForResize((LinearLayout) mContainer.getParent(), false);
                    mContainer.getParent().requestLayout();
                    state = State.Finished;
                }
            };

            // Animation runs only when the start differs from the target and the system-wide
            // setting allows it.
            if ((target != delta) && AnimationUtils.areAnimationsEnabled(mContainer.getContext()))
            {
                // Execute an animation for completing a swipe operation
                int duration = (int) (owner.mAnimationDuration * (isStepping ? 1.0f : ((target > delta) ? ratio : (1 - ratio))));
                // The animator starts at delta, the offset the views already show, so there is no
                // jump.
                final ValueAnimator valueAnimator = ValueAnimator.ofInt(delta, target);

                valueAnimator.setDuration(duration);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public
                    void onAnimationUpdate(final ValueAnimator animation)
                    {
                        applySize((int) animation.getAnimatedValue());
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public
                    void onAnimationEnd(final Animator animation)
                    {
                        afterAnimation.run();
                    }
                });
                valueAnimator.start();

                // Update the visibility state for this widget
                if ((getViewSize(expandedView) - target) <= 0)
                {
                    owner.mVisibilities.put((String) expandedView.getTag(), View.GONE);
                }
                else
                {
                    owner.mVisibilities.put((String) expandedView.getTag(), View.VISIBLE);
                }
            }
            else
            {
                // Without animation the views jump to the target and the session finishes
                // synchronously, so the state is Finished before this returns.
                applySize(target);
                afterAnimation.run();
            }
            return true;
        }

        boolean dragTo(final int offset)
        {
            // Resizing marks an unfinished drag; a later stepping animateResize uses it to
            // complete the drag.
            state = State.Resizing;

            selectView(offset);
            if (expandedView == null)
            {
                // No view left to resize
                setWeightsForResize((LinearLayout) mContainer.getParent(), false);
                state = State.Finished;
                return false;
            }

            // The offset is clamped to the selected neighbour's range before it is applied.
            applySize(Math.min(Math.max(offset, bounds.min), bounds.max));
            return true;
        }

        private
        float currentRatio()
        {
            // 1.0 while the neighbour has its original size; for example 150 / 300 gives 0.5.
            return ((float) getViewSize(expandedView) / sizeOf(expandedRect));
        }

        State getState()
        {
            return state;
        }

        enum State
        {
            /**
             * Initial after construction, Resizing during a drag, Finishing while animateResize
             * runs, and Finished once done, after which ensureResizer builds a new session.
             */
            Initial, Resizing, Finishing, Finished
        }

        private static
        class Bounds
        {
            /**
             * Offset limits for the selected neighbour, set in selectView.
             */
            int min;
            int max;
        }
    }

    /**
     * Back stack record with the type "visibility" or "navigation" and the tag of the affected
     * widget, stored as JSON in saved state.
     */
    private static
    class BackStackEntry extends WidgetFragment.StackEntry
    {
        private final String widgetFragmentTag;

        BackStackEntry(final String type, final String widgetFragmentTag)
        {
            super(type);
            this.widgetFragmentTag = widgetFragmentTag;
        }

        public static
        BackStackEntry fromJson(final String json) throws JSONException
        {
            final JSONObject jsonObject = new JSONObject(json);

            // getString throws JSONException when either key is missing; onCreate logs the failure
            // and drops that entry.
            return new BackStackEntry(jsonObject.getString("type"), jsonObject.getString("widgetFragmentTag"));
        }

        public
        String toJson() throws JSONException
        {
            final JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", type);
            jsonObject.put("widgetFragmentTag", widgetFragmentTag);
            return jsonObject.toString();
        }

        @Override
        public
        boolean equals(final Object o)
        {
            // Value equality lets NavigationListener.show remove a matching entry built afresh;
            // hashCode uses the same two fields.
            return (o instanceof BackStackEntry) &&
                   (CsvCodec.areEqual(((BackStackEntry) o).type, type)) &&
                   (CsvCodec.areEqual(((BackStackEntry) o).widgetFragmentTag, widgetFragmentTag));
        }

        @Override
        public
        String toString()
        {
            return new StringBuilder(super.toString()).append('[')
                                                      .append("type=")
                                                      .append(type)
                                                      .append(',')
                                                      .append("widgetFragmentTag=")
                                                      .append(widgetFragmentTag)
                                                      .append(']')
                                                      .toString();
        }

        public
        boolean isVisibilityEntry()
        {
            // Every other type, including "navigation", is handled in isImmersive by offering back
            // to the child.
            return "visibility".equals(type);
        }

        @Override
        public
        int hashCode()
        {
            return Arrays.hashCode(new Object[]{type, widgetFragmentTag});
        }
    }

    /**
     * Given to each child in onViewCreated. It mirrors the child's own navigation on this
     * fragment's back stack and its host visibility.
     */
    private
    class NavigationListener extends WidgetFragment.BackStackListener
    {
        private final String tag;

        NavigationListener(final String tag)
        {
            this.tag = tag;
        }

        @Override
        public
        void show()
        {
            // Removes the newest matching entry, wherever it sits in the stack, and then shows the
            // owner again.
            mBackStack.removeFirstOccurrence(new BackStackEntry("navigation", tag));
            WidgetLayoutFragment.this.show();
        }

        @Override
        public
        void hide()
        {
            // Pushes the entry so that a later back press in isImmersive shows the owner and
            // offers back to this child.
            mBackStack.push(new BackStackEntry("navigation", tag));
            WidgetLayoutFragment.this.hide();
        }
    }
}
