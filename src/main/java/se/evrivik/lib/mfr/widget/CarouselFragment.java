package se.evrivik.lib.mfr.widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.support.ViewIdGenerator;

import se.evrivik.lib.menu.AnimationUtils;
import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

/**
 * A fragment that displays multiple widgets in a horizontal carousel.
 */
public class CarouselFragment
	extends BasePluginFragment<CarouselPlugin>
{
	/**
	 * Fragment used for displaying individual carousel items.
	 */
	public static class CarouselPageFragment
		extends WidgetFragment
	{
		@Override
		public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The page's configuration comes only from the arguments bundle, so a page created
			// without the bundle made by WidgetConfig.toBundle fails here with
			// IllegalArgumentException.
			widgetConfig = WidgetConfig.fromBundle(getArguments());

			return inflater.inflate(LayoutIds.lay_widget_carousel_page, container, false);
		}
	}

	/**
	 * One undo step for the back button: either a page turn, with the index to return to, or a
	 * navigation inside the page at that index.
	 */
	private static class BackStackEntry
		extends WidgetFragment.StackEntry
	{
		private final int carouselIndex;

		/**
		 * Creates a new backstack entry of the given type for the given carousel index.
		 */
		BackStackEntry(String type, int carouselIndex)
		{
			super(type);
			this.carouselIndex = carouselIndex;
		}

		/**
		 * Parses a backstack entry from its JSON representation.
		 *
		 * @throws org.json.JSONException
		 * 		if the entry's properties cannot be parsed from the JSON text
		 */
		public static BackStackEntry fromJson(String text)
			throws JSONException
		{
			final JSONObject json = new JSONObject(text);
			return new BackStackEntry(json.getString("type"), json.getInt("carouselIndex"));
		}

		/**
		 * Serialises this backstack entry as a JSON object.
		 *
		 * @throws org.json.JSONException
		 * 		if the entry's properties cannot be serialised to JSON
		 */
		public String toJson()
			throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("carouselIndex", carouselIndex);
			return json.toString();
		}

		/**
		 * Equality on type and index lets removeFirstOccurrence drop a matching navigation entry
		 * when that page's navigation is undone.
		 */
		@Override
		public boolean equals(Object o)
		{
			return (o instanceof BackStackEntry)
			       && Objects.equals(((BackStackEntry) o).type, type)
			       && (((BackStackEntry) o).carouselIndex == carouselIndex);
		}

		@Override
		public String toString()
		{
			return new StringBuilder(super.toString())
				.append('[')
				.append("type=")
				.append(type)
				.append(',')
				.append("carouselIndex=")
				.append(carouselIndex)
				.append(']')
				.toString();
		}

		public boolean isTurn()
		{
			return "turn".equals(type);
		}

		@Override
		public int hashCode()
		{
			// Kept consistent with equals, so equal entries hash alike.
			return Arrays.hashCode(new Object[] {type, carouselIndex});
		}
	}

	/**
	 * Bridges a page's own back stack into this carousel's back stack, tagged with the index of
	 * the page it belongs to.
	 */
	private class NavigationCallback
		extends WidgetFragment.BackStackListener
	{
		private final int index;

		/**
		 * Creates a new navigation callback.
		 */
		NavigationCallback(int index)
		{
			this.index = index;
		}

		@Override
		public void show()
		{
			// The page navigated back, so its pending entry is dropped rather than popped; entries
			// pushed later by other pages stay in order.
			backStack.removeFirstOccurrence(new BackStackEntry("navigation", index));
			CarouselFragment.this.show();
		}

		@Override
		public void hide()
		{
			// Recorded so the carousel's back handling can route a later back press to this page
			// first.
			backStack.push(new BackStackEntry("navigation", index));
			CarouselFragment.this.hide();
		}
	}

	private ViewGroup carouselContainer;
	private ImageView transitionImage;
	private TextView emptyView;
	private View previousView;
	private View nextView;
	private CarouselNavigator navigator;
	private int currentIndex;
	private ArrayList<WidgetConfig> carouselItems;
	/**
	 * Maps "pluginId:viewType" to a generated view ID; it is saved with the state so restored page
	 * fragments are found under the same container IDs.
	 */
	private final HashMap<String, Integer> widgetViewIds = new HashMap<>();
	/**
	 * Newest entry first; push and pop both work at the head.
	 */
	private final ArrayDeque<BackStackEntry> backStack = new ArrayDeque<>();

	/**
	 * Resets the transition views to their initial state and visibility.
	 */
	private void resetTransitionViews()
	{
		// Reset transition views
		if (previousView != null)
			previousView.setTranslationX(0);
		if (nextView != null)
			nextView.setTranslationX(0);

		if (transitionImage != null)
		{
			transitionImage.setVisibility(View.GONE);
			transitionImage.setScaleY(1f);
			transitionImage.setTranslationX(0);
		}
	}

	/**
	 * Sets up the navigator view if it exists.
	 *
	 * @param navigator
	 * 		The navigator view if it exists, otherwise null.
	 * @param savedInstanceState
	 * 		The saved instance state if available.
	 */
	private void setupNavigator(CarouselNavigator navigator, Bundle savedInstanceState)
	{
		if (navigator == null)
			return;

		// Zero or one page has nothing to choose between, so the navigator is hidden and gets no
		// listener.
		if (carouselItems.size() <= 1)
		{
			navigator.setVisibility(View.GONE);
			return;
		}

		// After a restore the navigator is expected to keep its own bounds and position, so they
		// are only set on first creation.
		if (savedInstanceState == null)
		{
			navigator.setMinIndex(0);
			navigator.setMaxIndex(carouselItems.size() - 1);
			navigator.setCurrentIndex(currentIndex);
		}

		navigator.setOnSelectionChangeListener(new CarouselNavigator.OnSelectionChangeListener()
		{
			@Override
			public void onSelectionChanged(CarouselNavigator navigator)
			{
				// The navigator index is made relative to its minimum before the delta is taken;
				// for example min 0, navigator at 3 and current page 1 gives a delta of 2.
				final int delta = navigator.getCurrentIndex() - navigator.getMinIndex() - currentIndex;
				navigateBy(delta);
			}
		});
	}

	/**
	 * Updates the visible page in the carousel.
	 *
	 * @param item
	 * 		The widget configuration for the page to show.
	 */
	private void showPage(WidgetConfig item)
	{
		if (item == null)
			return;

		final int viewId = getViewId(item);

		for (int i = 0; i < carouselContainer.getChildCount(); i++)
		{
			View child = carouselContainer.getChildAt(i);
			if (child.getId() == viewId)
				child.setVisibility(View.VISIBLE);
			else
				child.setVisibility(View.GONE);
		}

	}

	/**
	 * Changes the current page by the given delta.
	 *
	 * @param delta
	 * 		The number of pages to change by (positive or negative).
	 */
	private void changePage(int delta, boolean store)
	{
		// Both indexes are clamped, so a delta past either end stops at the first or last page and
		// a delta that changes nothing returns early.
		final int oldIndex = currentIndex;
		final int newIndex = clampIndex(currentIndex + delta);

		if (oldIndex == newIndex)
			return; // No change

		if (store)
		{
			// The old index is recorded before the turn so back can turn to it again.
			backStack.push(new BackStackEntry("turn", oldIndex));
			hide();
		}

		// Without every animated view, or with animations disabled, the page is swapped at once
		// with no transition.
		if ((previousView == null) ||
		    (nextView == null) ||
		    (transitionImage == null) ||
		    (carouselContainer == null) ||
			(!AnimationUtils.areAnimationsEnabled(requireContext())))
		{
			showPage(carouselItems.get(newIndex));
			currentIndex = newIndex;

			updateArrowVisibility();
			syncNavigator();

			return;
		}

		final ArrayList<ViewPropertyAnimatorCompat> animations = new ArrayList<>();
		// Ratio of arrow height to container height; the snapshot shrinks to it while the incoming
		// page grows back from it to full height.
		final float scaleY = (float) previousView.getHeight() / (float) carouselContainer.getHeight();

		float translationX;
		if (delta > 0)
		{
			// Turning to the next page
			final int targetX = previousView.getRight() - carouselContainer.getRight();
			if (previousView.getVisibility() == View.VISIBLE)
				animations.add(
					ViewCompat.animate(previousView)
					    .translationX(targetX));
			translationX = targetX;
		}
		else
		{
			// Turning to the previous page
			final int targetX = nextView.getLeft() - carouselContainer.getLeft();
			if (nextView.getVisibility() == View.VISIBLE)
				animations.add(ViewCompat.animate(nextView)
				                   .translationX(targetX));
			translationX = targetX;
		}

		animations.add(ViewCompat.animate(transitionImage)
		                   .scaleY(scaleY)
		                   .translationX(translationX)
		                   .withEndAction(new Runnable()
		                   {
			                   @Override
			                   public void run()
			                   {
				                   resetTransitionViews();
				                   updateArrowVisibility();
				                   syncNavigator();
			                   }
		                   }));

		// Take a snapshot of the current page
		final Bitmap bitmap = captureViewBitmap(carouselContainer);
		// The snapshot of the old page covers the container while the container switches to the
		// new page beneath it.
		transitionImage.setImageBitmap(bitmap);
		transitionImage.setVisibility(View.VISIBLE);

		// Add animations that will cause the next page to appear
		if (delta > 0)
		{
			int startX = nextView.getLeft() - carouselContainer.getLeft();
			// Moving towards a page to the right, make sure the next page is visible
			if (hasNext(newIndex))
			{
				nextView.setTranslationX(startX);
				nextView.setVisibility(View.VISIBLE);

				animations.add(ViewCompat.animate(nextView)
				                   .translationX(0.0f));
			}
			else
			{
				// No further page, hide the next arrow
				nextView.setVisibility(View.INVISIBLE);
			}

			// Store the translation value that the ending page should animate from
			translationX = startX;
		}
		else
		{
			int startX = previousView.getRight() - carouselContainer.getRight();
			// Moving towards a page to the left, make sure that the previous page is visible
			if (hasPrevious(newIndex))
			{
				// Start the entering view off-screen
				previousView.setTranslationX(startX);
				previousView.setVisibility(View.VISIBLE);

				animations.add(ViewCompat.animate(previousView)
				                   .translationX(0));
			}
			else
			{
				// No earlier page, hide the previous arrow
				previousView.setVisibility(View.INVISIBLE);
			}

			// Store the translation value that the ending page should animate from
			translationX = startX;
		}

		// Offset and scale the carouselContainer so that it animates back into place
		carouselContainer.setTranslationX(translationX);
		carouselContainer.setScaleY(scaleY);

		// Add an animation to move the container back to the centre
		animations.add(ViewCompat.animate(carouselContainer)
		                   .scaleY(1f)
		                   .translationX(0));

		// Update the visible page to the new one
		showPage(carouselItems.get(newIndex));
		currentIndex = newIndex;

		// All parts share a 250 ms duration so they finish together; only the snapshot animation's
		// end action resets the views.
		for (ViewPropertyAnimatorCompat animation : animations)
		{
			animation.setDuration(250);
			animation.start();
		}
	}

	/**
	 * Updates the visibility of navigation arrows based on the current page.
	 */
	private void updateArrowVisibility()
	{
		if (previousView != null)
			previousView.setVisibility(hasPrevious(currentIndex) ? View.VISIBLE : View.INVISIBLE);

		if (nextView != null)
			nextView.setVisibility(hasNext(currentIndex) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Synchronises the navigator with the current page.
	 */
	private void syncNavigator()
	{
		// Sync navigator if it exists
		if (navigator != null)
			navigator.setCurrentIndex(currentIndex);
	}

	/**
	 * Tries to navigate back within the widget at the given index.
	 *
	 * @param widgetIndex
	 * 		The index of the widget to navigate back within.
	 *
	 * @return True if the back navigation was handled by the widget, false otherwise.
	 */
	private boolean isPageReadyForBack(int widgetIndex)
	{
		// Throws IndexOutOfBoundsException when the index is outside carouselItems.
		final WidgetConfig widgetConfig = carouselItems.get(widgetIndex);
		if (widgetConfig != null)
		{
			final int viewId = getViewId(widgetConfig);
			// Each page fragment sits in the frame whose ID comes from getViewId, so the same ID
			// finds it.
			final WidgetFragment pageFragment = (CarouselPageFragment) getChildFragmentManager().findFragmentById(viewId);
			if (pageFragment != null)
				return pageFragment.handleBack();
		}

		return false;
	}

	/**
	 * Checks if there is a next page available.
	 *
	 * @param index
	 *        The index of the current page in the carousel.
	 *
	 * @return True if there is a next page, false otherwise.
	 */
	private boolean hasNext(int index)
	{
		return (index < carouselItems.size() - 1);
	}

	/**
	 * Checks if there is a previous page available.
	 *
	 * @param index
	 *        The index of the current page in the carousel.
	 * @return True if there is a previous page, false otherwise.
	 */
	private boolean hasPrevious(int index)
	{
		return (index > 0);
	}

	/**
	 * Captures the bitmap of the given view for transition animations.
	 *
	 * @param view
	 * 		The view to capture as a bitmap.
	 *
	 * @return The bitmap of the view, or null if it couldn't be captured.
	 */
	private Bitmap captureViewBitmap(View view)
	{
		// The drawing cache settings are swapped out for the capture and put back afterwards, so
		// the view keeps its own caching setup.
		boolean freeze = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		// A cache built under another background colour is thrown away so the snapshot is rebuilt
		// with the new background.
		if (color != 0)
			view.destroyDrawingCache();
		view.buildDrawingCache();

		Bitmap cache = view.getDrawingCache();
		if (cache == null)
		{
			Logger.error("Failed getViewBitmap(" + view + ")", new RuntimeException());
			return null;
		}

		// Copied because the cache bitmap is freed by destroyDrawingCache just below.
		Bitmap bitmap = Bitmap.createBitmap(cache);
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(freeze);
		view.setDrawingCacheBackgroundColor(color);
		return bitmap;
	}

	/**
	 * Gets or generates a view ID for the given widget.
	 *
	 * @param item
	 *        The widget configuration to get the view ID for.
	 *
	 * @return The view ID for the widget.
	 */
	private int getViewId(WidgetConfig item)
	{
		// Two widgets with the same plugin and view type share one ID and so one page frame.
		String key = item.getPluginId() + ":" + item.getViewType();
		Integer id = widgetViewIds.get(key);
		if (id == null)
		{
			id = ViewIdGenerator.generateId();
			widgetViewIds.put(key, id);
		}
		return id;
	}

	/**
	 * Updates the visibility of the empty state based on whether there are items to display.
	 */
	private void updateEmptyState()
	{
		if (carouselContainer != null)
			carouselContainer.setVisibility(carouselItems.isEmpty() ? View.GONE : View.VISIBLE);

		if (emptyView != null)
			emptyView.setVisibility(carouselItems.isEmpty() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable("se.evrivik.lib.mfr.WidgetCarousel.WidgetViewIds", widgetViewIds);
		outState.putInt("se.evrivik.lib.mfr.WidgetCarousel.CurrentIndex", currentIndex);
		// Entries that fail to serialise are skipped, so the restored stack may be shorter but
		// keeps its order.
		if (!backStack.isEmpty())
		{
			final ArrayList<String> list = new ArrayList<>();
			for (BackStackEntry entry : backStack)
			{
				try
				{
					list.add(entry.toJson());
				}
				catch (JSONException e)
				{
					Logger.warn("Failed storing backstack entry as JSON: " + entry, e);
				}
			}
			// The list follows the deque's iteration order, head first, and restoring with add
			// keeps that order.
			outState.putStringArrayList("se.evrivik.lib.mfr.WidgetCarousel.BackStack", list);
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.lay_carousel, container, false);

		carouselContainer = view.findViewById(ViewIds.Carousel);
		if (carouselContainer != null)
		{
			// One empty frame per item, each with a stable ID, to hold that item's page fragment;
			// only the current one is visible.
			for (int i = 0; i < carouselItems.size(); ++i)
			{
				final WidgetConfig item = carouselItems.get(i);
				final int id = getViewId(item);
				FrameLayout pageView = new FrameLayout(carouselContainer.getContext());
				pageView.setId(id);
				pageView.setVisibility(i == currentIndex ? View.VISIBLE : View.GONE);
				carouselContainer.addView(pageView);
			}
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Turn pages on swipe gestures
		if (view instanceof CarouselLayout)
		{
			final CarouselLayout layout = (CarouselLayout) view;
			layout.setOnSwipeListener(new SwipeListener()
			{
				@Override
				public void onSwipeNext()
				{
					navigateBy(+1);
				}

				@Override
				public void onSwipePrevious()
				{
					navigateBy(-1);
				}
			});
		}

		navigator = view.findViewById(ViewIds.Navigator);
		setupNavigator(navigator, savedInstanceState);

		transitionImage = view.findViewById(ViewIds.TransitionImage);
		emptyView = view.findViewById(ViewIds.EmptyView);

		// Set up navigation arrow views
		previousView = view.findViewById(ViewIds.NavPrevious);
		nextView = view.findViewById(ViewIds.NavNext);

		if (previousView != null)
			previousView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					navigateBy(-1);
				}
			});

		if (nextView != null)
			nextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					navigateBy(+1);
				}
			});

		// Now that the container and transition image exist, set up the fragments
		if (!carouselItems.isEmpty())
		{
			final FragmentManager fm = getChildFragmentManager();

			// Remove any widget fragments that are no longer in the carousel
			ArrayList<Fragment> fragments = new ArrayList<>(fm.getFragments());
			final FragmentTransaction transaction = fm.beginTransaction();

			int i = 0;
			for (WidgetConfig widget : carouselItems)
			{
				final int id = getViewId(widget);
				CarouselPageFragment w = (CarouselPageFragment) fm.findFragmentById(id);
				if (w == null)
				{
					w = new CarouselPageFragment();
					w.setArguments(widget.toBundle());
					transaction.add(id, w);
				}
				else
				{
					fragments.remove(w);
				}

				// Listeners are set again on every view creation, including for restored
				// fragments, so indexes follow the current item order.
				w.setBackStackListener(new NavigationCallback(i++));
			}

			for (Fragment fragment : fragments)
				transaction.remove(fragment);

			transaction.commit();

			// Shows the current page after the transaction is set up.
			showPage(carouselItems.get(currentIndex));
		}

		updateArrowVisibility();
		updateEmptyState();
	}

	@Override
	public boolean isImmersive()
	{
		// Undo the latest recorded step first: turn back to a page, or pass back to the page that
		// navigated.
		if (!backStack.isEmpty())
		{
			final BackStackEntry entry = backStack.pop();
			show();
			if (entry.isTurn())
				changePage(entry.carouselIndex - currentIndex, false);
			else
				isPageReadyForBack(entry.carouselIndex);
			return true;
		}

		if (isPageReadyForBack(currentIndex))
			return true;

		return super.isImmersive();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a plugin, carouselItems stays unset and the fragment leaves.
		final CarouselPlugin carousel = getPlugin();
		if (carousel == null)
		{
			// Exit the carousel if the plugin no longer exists
			exitFragment();
			return;
		}

		carouselItems = carousel.getWidgets();

		int index = 0;
		if (savedInstanceState != null)
		{
			Serializable appDataAsObject = savedInstanceState.getSerializable("se.evrivik.lib.mfr.WidgetCarousel.WidgetViewIds");
			if (appDataAsObject instanceof HashMap<?, ?>)
			{
				widgetViewIds.putAll((HashMap<? extends String, ? extends Integer>) appDataAsObject);
			}

			index = savedInstanceState.getInt("se.evrivik.lib.mfr.WidgetCarousel.CurrentIndex", 0);

			final ArrayList<String> stack = savedInstanceState.getStringArrayList("se.evrivik.lib.mfr.WidgetCarousel.BackStack");
			if (stack != null)
			{
				for (String text : stack)
				{
					try
					{
						backStack.add(BackStackEntry.fromJson(text));
					}
					catch (JSONException e)
					{
						Logger.warn("Failed restoring backstack entry from JSON: " + text, e);
					}
				}
			}
		}

		// Clamped because the widget list may have changed since the state was saved; with an
		// empty list this gives 0.
		currentIndex = clampIndex(index);
	}

	/**
	 * Navigates the carousel by the specified delta (number of pages).
	 *
	 * @param delta
	 * 		The number of pages to navigate (positive for next, negative for previous).
	 */
	private void navigateBy(int delta)
	{
		changePage(delta, true);
	}

	/**
	 * Clamps the given index to valid carousel bounds.
	 *
	 * @param index
	 * 		The index to clamp.
	 *
	 * @return The clamped index within valid bounds.
	 */
	private int clampIndex(int index)
	{
		// With an empty list this returns 0, which is not a valid item index.
		return Math.max(0, Math.min(index, carouselItems.size() - 1));
	}
}
