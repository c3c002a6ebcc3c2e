package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.auth.AuthManager;
import app.log.Logger;
import app.plugin.PluginInfo;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.Overlay;
import se.evrivik.lib.menu.ViewIds;

/**
 * Fragment that hosts the page of a plugin as a widget.
 */
public class WidgetFragment
	extends Fragment
{
	/**
	 * Listens for back stack changes and reports pages being shown or hidden.
	 */
	public static abstract class BackStackListener
		implements FragmentManager.OnBackStackChangedListener, Overlay
	{
		/**
		 * Tracks the fragment manager of one widget page and turns changes in its stack depth into
		 * hide or show calls.
		 */
		private FragmentManager fragmentManager;
		private BasePluginFragment pageHost;
		private boolean ignoreNextChange;
		private int backStackCount;

		/**
		 * Sets the fragment manager for this widget.
		 *
		 * @param fragmentManager
		 * 		The fragment manager to set.
		 */
		void attach(FragmentManager fragmentManager)
		{
			this.fragmentManager = fragmentManager;
			backStackCount = fragmentManager.getBackStackEntryCount();
		}

		@Override
		public void onBackStackChanged()
		{
			// The listener moves to whichever page fragment now occupies the page container.
			if (pageHost != null)
				pageHost.removeListener(this);

			pageHost = (BasePluginFragment) fragmentManager.findFragmentById(ViewIds.Page);
			if (pageHost != null)
				pageHost.addListener(this);

			final int newBackStackCount = fragmentManager.getBackStackEntryCount();
			// Growth of the stack means the page navigated forward, so hide is called; shrinking
			// means show; when changes are marked to be ignored, neither is called.
			if ((!ignoreNextChange) && (newBackStackCount > backStackCount))
				hide();
			else if ((!ignoreNextChange) && (newBackStackCount < backStackCount))
				show();

			ignoreNextChange = false;
			backStackCount = newBackStackCount;
		}

		/**
		 * Ignores the next back stack change.
		 * The "next" back stack change is the one defined by the back stack entry state changing
		 * after this method has been called.
		 */
		private void markIgnoreNextChange()
		{
			// Reset after the next change is handled, so each mark covers exactly one back stack
			// change.
			ignoreNextChange = true;
		}

		FragmentManager getManager()
		{
			return fragmentManager;
		}
	}

	public static class StackEntry
	{
		protected final String type;

		/**
		 * Creates a new backstack entry of the given type.
		 */
		public StackEntry(String type)
		{
			this.type = type;
		}
	}

	protected WidgetConfig widgetConfig;
	private BackStackListener backStackListener;

	/**
	 * Checks if the fragment manager can pop the back stack.
	 *
	 * @return True if the back stack can be popped, false otherwise.
	 */
	private boolean canPopBackStack()
	{
		// The first entry is the widget's root page, so popping needs more than one entry.
		return (getChildFragmentManager().getBackStackEntryCount() > 1);
	}

	/**
	 * Attempts to pop the back stack if possible
	 *
	 * @return True if a page was left, false if already at the root.
	 */
	private boolean popBackStackIfPossible()
	{
		boolean canPop = canPopBackStack();
		if (canPop)
		{
			if (backStackListener != null)
				backStackListener.markIgnoreNextChange();
			getChildFragmentManager().popBackStack();
		}

		return canPop;
	}

	/**
	 * Loads a plugin fragment to display within this widget.
	 *
	 * @param expectClobber
	 * 		If true, the plugin fragment is loaded even if fragments are already present.
	 */
	private void loadPlugin(boolean expectClobber)
	{
		final FragmentManager fm = getChildFragmentManager();

		// Existing fragments, for example after a restore, are kept unless a reload is forced.
		if (!fm.getFragments().isEmpty() && !expectClobber)
			return;

		String pluginId = widgetConfig.getPluginId();
		PluginInfo plugin = MfrApplication.getInstance()
		                                 .getResourceByName(pluginId);
		if (plugin == null)
		{
			Logger.warn("Plugin for widget not found: " + pluginId);
			return;
		}

		fm.executePendingTransactions();

		// Remove any existing fragments
		final int count = fm.getBackStackEntryCount();
		// Each pop is marked ignored so that clearing the stack does not count as the user
		// navigating back.
		for (int i = 0; i < count; ++i)
		{
			if (backStackListener != null)
				backStackListener.markIgnoreNextChange();
			fm.popBackStackImmediate();
		}

		// The new plugin page will change the stack again; that change is also ignored.
		if (backStackListener != null)
			backStackListener.markIgnoreNextChange();

		final Bundle arguments = new Bundle();
		arguments.putString("se.evrivik.lib.mfr.PluginId", pluginId);
		arguments.putInt("view_type", widgetConfig.getViewType());
		arguments.putBoolean("se.evrivik.lib.mfr.Widget", true);
		if (widgetConfig.getLabel() != null)
			arguments.putString("se.evrivik.lib.mfr.HeaderFragment.Title", widgetConfig.getLabel());

		MfrApplication.getInstance()
		              .getSessionStore()
		              .launchWithFragment(plugin, arguments, null, fm);
	}

	/**
	 * Lets the plugin's page handle back navigation, otherwise pops the back stack if possible.
	 *
	 * @return True if the back navigation was handled, false if already at the root.
	 */
	public boolean handleBack()
	{
		final BasePluginFragment pluginFragment = (BasePluginFragment) getChildFragmentManager()
			.findFragmentById(ViewIds.Page);
		if (pluginFragment != null)
		{
			if (pluginFragment.isImmersive())
				return true;
		}

		if (popBackStackIfPossible())
			return true;

		return false;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		final FragmentManager fm = getChildFragmentManager();

		// Set up back stack listener
		if ((backStackListener != null) && (backStackListener.getManager()) == null)
		{
			backStackListener.attach(fm);
			fm.addOnBackStackChangedListener(backStackListener);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reload the plugin's page unless the plugin is fully authorised
		final String pluginId = widgetConfig.getPluginId();
		PluginInfo plugin = MfrApplication.getInstance()
		                                 .getResourceByName(pluginId);
		if (plugin != null && !AuthManager.isFullyAuthorized(plugin))
			loadPlugin(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		loadPlugin(false);
	}

	public void setBackStackListener(BackStackListener backStackListener)
	{
		this.backStackListener = backStackListener;
		// A child restored with its parent is already attached, so onAttach will not attach it.
		if (isAdded() && (backStackListener != null) && (backStackListener.getManager() == null))
		{
			backStackListener.attach(getChildFragmentManager());
			getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
		}
	}
}
