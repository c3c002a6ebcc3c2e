package se.evrivik.lib.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;

import app.log.Logger;
import app.plugin.PluginInfo;

/**
 * Base class for plugin fragments.
 * <p>
 * Adds support for 'overlay' with immersive plugins.
 *
 * @param <T> the type of plugin associated with the fragment.
 */
public class BasePluginFragment<T extends PluginInfo> extends BasePermissionFragment implements Immersible, Overlay
{
    /**
     * Held as a set, so registering the same listener twice still notifies it once per change.
     */
    private final HashSet<Overlay> listeners = new HashSet<>();
    private String backStackTag;

    /**
     * Marks a set of fragment arguments as being used by a widget.
     *
     * @param args the {@link Bundle} containing the fragment arguments.
     */
    private void markWidgetArgs(final Bundle args)
    {
        // Flags the launched fragment as a widget, so its own isWidget() reports true and widget
        // status carries down the chain of plugins.
        args.putBoolean("se.evrivik.lib.mfr.Widget", true);

        // A title the caller already put in the arguments wins over the one inherited from this
        // fragment.
        if (args.getString("se.evrivik.lib.mfr.HeaderFragment.Title") == null)
        {
            final String title = this.getArguments()
                    .getString("se.evrivik.lib.mfr.HeaderFragment.Title");

            if (title != null)
                args.putString("se.evrivik.lib.mfr.HeaderFragment.Title", title);
        }
    }

    /**
     * Notifies the {@link Overlay} listeners.
     *
     * @param overlay a flag indicating we are overlaying this {@link Overlay}
     *                or we are returning to it.
     */
    private void notifyListeners(final boolean overlay)
    {
        // Iterates a copy so a listener may add or remove itself from inside hide() or show()
        // without a ConcurrentModificationException.
        for (final Overlay listener : new HashSet<>(this.listeners))
            if (overlay)
                listener.hide();
            else
                listener.show();
    }

    public void addListener(final Overlay listener)
    {
        this.listeners.add(listener);
    }

    public boolean allowsBackNavigation()
    {
        return true;
    }

    public String getBackStackTag()
    {
        return this.backStackTag;
    }

    public int getRequestCode()
    {
        return -1;
    }

    @Override
    public void hide()
    {
        this.notifyListeners(true);
    }

    /**
     * Called when the host window gains or loses focus; nothing to do here.
     */
    public void onVisibilityChanged(final boolean visible)
    {
    }

    @Override
    public boolean isImmersive()
    {
        return false;
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        // A fresh creation keeps the tag set through setBackStackTag; only a re-creation reads it
        // back from the saved state.
        if (bundle != null)
            this.backStackTag =
                    bundle.getString(InstanceState.KEY_BACK_STACK_TAG);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Must be written here so onCreate can restore it after the fragment is re-created; a null
        // tag is stored and restored as null.
        outState.putString(InstanceState.KEY_BACK_STACK_TAG, this.backStackTag);
    }

    public void removeListener(final Overlay listener)
    {
        this.listeners.remove(listener);
    }

    public void setBackStackTag(final String tag)
    {
        this.backStackTag = tag;
    }

    public boolean shouldRetainState()
    {
        return false;
    }

    @Override
    public void show()
    {
        this.notifyListeners(false);
    }

    protected Context getActivityContext()
    {
        return this.getActivity();
    }

    protected Context getContextCompat()
    {
        return this.getContext();
    }

    protected String getStringRes(final int resId)
    {
        return this.getString(resId);
    }

    protected boolean isFragmentReady()
    {
        return this.isAdded() && this.getView() != null;
    }

    protected void onPluginMissing()
    {
        this.exitFragment();
    }

    protected void exitFragment()
    {
        // The keyboard is hidden before the back stack is popped, while this fragment's view and
        // its focused child still exist.
        if (this.shouldHideKeyboard())
            this.hideKeyboard();

        // Without a recorded tag this method only hides the keyboard and leaves the fragment in
        // place.
        if (this.getBackStackTag() != null)
        {
            // Pop the back stack back to the tag recorded on entry.
            this.getParentFragmentManager().popBackStack(this.getBackStackTag(), 1);
        }
    }

    /**
     * Handles the up arrow.
     *
     * @return true if the fragment handled it.
     */
    protected boolean onUpPressed()
    {
        return false;
    }

    /**
     * Handles the back button.
     *
     * @return true if the fragment handled it.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Returns the current fragment navigation settings.
     *
     * @return the {@link TaskHelperFragment} values for the current view.
     */
    protected TaskHelperFragment getNavigationConfig()
    {
        // Casts without a check, so this throws ClassCastException when the host activity is not a
        // PluginHostActivity.
        return ((PluginHostActivity) this.getActivity()).getProgressFragment();
    }

    /**
     * Returns the navigation of the hosting activity.
     *
     * @return the {@link Navigation} of the host, or null if the activity is
     * not a {@link PluginHostActivity}.
     */
    protected Navigation getHostSettings()
    {
        // Callers must handle a null return when the fragment is hosted by another kind of
        // activity.
        if (this.getActivity() instanceof PluginHostActivity)
            return ((PluginHostActivity) this.getActivity()).getActiveFragment();
        else
            return null;
    }

    /**
     * Resolves the plugin referenced by the plugin id argument.
     *
     * @return {@link PluginInfo} identified by the id stored in the fragment
     * arguments or null if there is no such plugin.
     */
    protected T getPlugin()
    {
        // Assumes the arguments exist and hold a plugin id; a missing Bundle throws a
        // NullPointerException here.
        final String id = this.getArguments().getString("se.evrivik.lib.mfr.PluginId");
        final T plugin =
                (T) MfrApplication.getInstance().getResourceByName(id);

        // The Throwable only records the caller's stack in the log; nothing is thrown, and callers
        // must check for null.
        if (plugin == null)
            Logger.error("Plugin not found, ID: " + id, new Throwable());

        return plugin;
    }

    /**
     * Hides the soft input keyboard if one is visible.
     * <p>
     * Calls to this method will have no effect when the soft keyboard is hidden.
     */
    protected void hideKeyboard()
    {
        final View widget = this.getView();
        if (widget != null)
        {
            final View keyboardView = widget.findFocus();
            final InputMethodManager imm = (InputMethodManager)
                    this.getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Prefers the token of the focused view and falls back to the root view's window when
            // nothing has focus.
            if (keyboardView != null)
                imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);
            else
                imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
        }
    }

    /**
     * Indicates if the soft keyboard should be hidden when the fragment exits.
     *
     * @return true if the keyboard should be hidden, false if it should not.
     */
    protected boolean shouldHideKeyboard()
    {
        return true;
    }

    /**
     * Indicates if the fragment should save its state when immersion is exited.
     *
     * @return true if the fragment should save its state, false if it should not.
     */
    protected boolean usesSaveOnExit()
    {
        return false;
    }

    public boolean isWidget()
    {
        final Bundle args = this.getArguments();
        return args != null &&
                args.getBoolean("se.evrivik.lib.mfr.Widget", false);
    }

    /**
     * Starts another fragment using the {@link SessionStore}.
     *
     * @param extras {@link Bundle} containing the fragment arguments.
     */
    protected void startPlugin(final Bundle extras)
    {
        // Must run before launch so the widget flag and title are already in the extras that the
        // new fragment receives.
        if (this.isWidget())
            this.markWidgetArgs(extras);

        MfrApplication.getInstance()
                .getSessionStore()
                .launchWithFragment(
                        this.getPlugin(),
                        extras,
                        null,
                        this.getParentFragmentManager()
                );
    }

    /**
     * Starts another fragment using the {@link SessionStore}.
     *
     * @param targetRequestCode the 'request code' to be supplied to the target
     *                          fragment.
     * @param extras            {@link Bundle} containing the fragment arguments.
     */
    protected void startPluginForResult(final int targetRequestCode,
                                        final Bundle extras)
    {
        // The request code travels in the extras, and this fragment is passed as the target so the
        // picked fragment can report back to it.
        extras.putInt("se.evrivik.lib.mfr.TargetRequest", targetRequestCode);

        if (this.isWidget())
            this.markWidgetArgs(extras);

        MfrApplication.getInstance()
                .getSessionStore()
                .launchWithFragment(
                        this.getPlugin(),
                        extras,
                        this,
                        this.getParentFragmentManager()
                );
    }

    /**
     * Keys for the saved instance state.
     */
    private static class InstanceState
    {
        /**
         * The backstack tag which was current on entry.
         */
        static final String KEY_BACK_STACK_TAG =
                "se.evrivik.lib.mfr.BasePluginFragment.StateKeyBackStackTag";
    }
}
