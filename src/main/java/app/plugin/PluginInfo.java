/*
 * Holds one plugin's settings, parsed from a JSON object with a required "Plugin" section and
 * "Pluginvalue" array and with optional "Category", "Authorization", "BackgroundImage" and
 * "IconImage" sections, and binds its icon into a list row. The JSON constructor fills the fields
 * through setters and then hands the values array to parseValues, which does nothing here, as do
 * the session hooks; the fragment, shortcut and helper factories return null. updateFrom merges a
 * newer parsed instance field by field and reports whether anything differed. When an image URI
 * changes, it moves transaction filters from the old value item to the new one. Instances sort by
 * list index, then icon label, and listing checks test bits of the appearance mask.
 */
package app.plugin;

import app.categories.Labelled;
import app.log.Logger;
import app.transaction.Guid;
import app.transaction.Payload;
import app.transaction.Transaction.TransactionState;
import app.transaction.TransactionFilter;
import app.transaction.TransactionManager;

import static app.support.JsonUtils.getStringOrNull;
import static util.ValueUtils.sameString;
import static util.ValueUtils.sameValue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.PluginReference;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.SavableFragment;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.menu.ViewIds2;

public class PluginInfo implements Comparable<PluginInfo>, Labelled, Payload
{
	/**
	 * Null unless the JSON had an "Authorization" array; otherwise it holds one reference per
	 * array element, in array order.
	 */
	private List<PluginReference> authorizations;

	/**
	 * Primary key in compareTo; -1 when the JSON has no "list_index".
	 */
	private int listIndex;

	private String categoryName;

	private String pluginId;

	/**
	 * Bit mask read by ListingFilter: bit 1 lists on the home screen, bit 2 in the menu, and 0
	 * lists nowhere.
	 */
	private int appearance;

	private String description;

	private boolean homeScreen;

	/**
	 * ARGB color; 0 when missing or unparsable, which applyIconStyle treats as "use the default"
	 * because its alpha is 0.
	 */
	private int iconBackground;

	private boolean initialFavorite;

	private boolean lockedFavorite;

	private Uri backgroundImage;

	private String iconLabel;

	/**
	 * Percent value, or -1 when the JSON gives none, which applyIconStyle turns into the resource
	 * default.
	 */
	private int iconCornerRadius;

	private Uri iconImage;

	private boolean startScreen;

	/**
	 * Replaced in updateFrom only when iconImage changes; secondaryValues is likewise tied to
	 * backgroundImage.
	 */
	private PluginItem primaryValues;

	private PluginItem secondaryValues;

	private String title;

	/**
	 * Full text of the JSON object given to the constructor, not only the "Plugin" section.
	 */
	private String json;

	private String pluginGuid;

	/**
	 * Each constant tests an appearance value against its mask with a bitwise AND. For example,
	 * appearance 3 matches both ListedInHomeScreen (3 & 1) and ListedInMenu (3 & 2).
	 */
	private enum ListingFilter
	{
		/**
		 * Overrides matches because a 0 mask can never pass the AND test; it matches only when
		 * appearance is exactly 0.
		 */
		Nowhere(0)
		{
			@Override
			public boolean matches(int appearance)
			{
				return appearance == 0;
			}
		},

		ListedInHomeScreen(1),

		ListedInMenu(2),

		/**
		 * Matches no appearance value at all.
		 */
		Unknown(Integer.MIN_VALUE)
		{
			@Override
			public boolean matches(int appearance)
			{
				return false;
			}
		};

		private int mask;

		private ListingFilter(int mask)
		{
			this.mask = mask;
		}

		public boolean matches(int appearance)
		{
			return (appearance & mask) != 0;
		}
	}

	/**
	 * Gives null when getStringOrNull gives null for the field; otherwise the parsed Uri.
	 */
	protected static Uri readUri(JSONObject jsonImages, String field) throws org.json.JSONException
	{
		String uri = getStringOrNull(jsonImages, field);

		return uri != null
				? Uri.parse(uri)
				: null;
	}

	/**
	 * The JSON holds hex digits without a leading hash, so one is added; "FF0000" becomes
	 * "#FF0000", opaque red. Null, empty or unparsable input gives 0, and only a parse failure is
	 * logged.
	 */
	private int parseColor(String colorString)
	{
		if (!TextUtils.isEmpty(colorString))
		{
			try
			{
				return Color.parseColor("#" + colorString);
			}
			catch (Exception e)
			{
				Logger.warn("Failed parsing color: " + colorString, e);
			}
		}

		return 0;
	}

	public PluginInfo()
	{
	}

	private static boolean isListedIn(PluginInfo info, ListingFilter filter)
	{
		return filter.matches(info.getAppearance());
	}

	/**
	 * Smaller of the inner width and the inner height. For example, 100 by 80 with margins of 10
	 * on each side gives min(80, 60) = 60.
	 */
	public static float computeAvailableSize(float maxWidth, float maxHeight, float marginTop, float marginBottom, float marginLeft, float marginRight)
	{
		return Math.min(maxWidth - marginLeft
				- marginRight,
				maxHeight - marginTop
						- marginBottom);
	}

	public boolean isSpecial()
	{
		return false;
	}

	public boolean isHomeScreen()
	{
		return homeScreen;
	}

	public boolean isInitialFavorite()
	{
		return initialFavorite;
	}

	public boolean isListedInHomeScreen()
	{
		return isListedIn(this, ListingFilter.ListedInHomeScreen);
	}

	public boolean isListedInMenu()
	{
		return isListedIn(this, ListingFilter.ListedInMenu);
	}

	public boolean isLockedFavorite()
	{
		return lockedFavorite;
	}

	public boolean isFixed()
	{
		return false;
	}

	public boolean isStartScreen()
	{
		return startScreen;
	}

	/**
	 * The parent's background must be a LayerDrawable with a GradientDrawable layer under
	 * icon_background_shape, or the casts throw. mutate keeps these changes from reaching other
	 * views that share the drawable's state. When applyColors is false, the shape is hidden with
	 * alpha 0 and keeps its old color, but its corner radius is still set.
	 */
	public static void applyIconStyle(final View parent, float availableSize, boolean applyColors, int iconBackground, float maxCornerRadius, int iconCornerRadius)
	{
		final Context context = parent.getContext();
		final LayerDrawable background = (LayerDrawable) parent.getBackground();
		final GradientDrawable backgroundShape = (GradientDrawable) background.findDrawableByLayerId(ViewIds.icon_background_shape);
		backgroundShape.mutate();
		backgroundShape.setVisible(applyColors, false);
		backgroundShape.setAlpha(applyColors
				? 255
				: 0);

		// Any fully transparent color, including the 0 from parseColor, falls back to the default
		// resource color.
		if (Color.alpha(iconBackground) == 0)
		{
			iconBackground = context.getResources().getColor(ColorIds.default_icon_background);
		}

		if (applyColors)
		{
			backgroundShape.setColor(iconBackground);
		}

		context.getResources().getDimension(DimenIds.icon_size);

		// Only -1 maps to the resource default; other negative values fall through to
		// maxCornerRadius. With availableSize 60 and radius 50, the result is 60 * 50 / 100 / 2 =
		// 15.
		if (iconCornerRadius == -1)
		{
			iconCornerRadius = context.getResources().getInteger(ViewIds2.default_icon_corner_radius);
		}

		// The corner radius is given in percent of half the available size.
		backgroundShape.setCornerRadius(iconCornerRadius >= 0
				? availableSize * iconCornerRadius
						/ 100
						/ 2.0f
				: maxCornerRadius);
	}

	public static int getMinSdkVersion()
	{
		return Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Copies each field that differs from obj and returns true if any did. The label comparison
	 * reads categoryName through getLabel and writes it back through setCategoryName.
	 */
	public boolean updateFrom(final PluginInfo obj)
	{
		boolean changed = false;

		if (!sameString(this.getRawJson(), obj.getRawJson()))
		{
			this.setRawJson(obj.getRawJson());
			changed = true;
		}

		if (!sameString(this.getPluginId(), obj.getPluginId()))
		{
			this.setPluginId(obj.getPluginId());
			changed = true;
		}

		if (!sameString(this.getGuid(), obj.getGuid()))
		{
			this.setGuid(obj.getGuid());
			changed = true;
		}

		if (!sameString(this.getLabel(), obj.getLabel()))
		{
			this.setCategoryName(obj.getLabel());
			changed = true;
		}

		if (!sameString(this.getTitle(), obj.getTitle()))
		{
			this.setTitle(obj.getTitle());
			changed = true;
		}

		if (!sameString(this.getDescription(), obj.getDescription()))
		{
			this.setDescription(obj.getDescription());
			changed = true;
		}

		if (!sameString(this.getIconLabel(), obj.getIconLabel()))
		{
			this.setIconLabel(obj.getIconLabel());
			changed = true;
		}

		// If the icon URI is unchanged, obj's primary values are ignored and the current item is
		// kept.
		if (!sameValue(this.getIconImage(), obj.getIconImage()))
		{
			this.setIconImage(obj.getIconImage());

			// Hand the filters over to the new values and requeue them unless still initial.
			if (null != obj.getPrimaryValues()
					&& null != this.getPrimaryValues())
			{
				// Copied first because the next line clears the very set returned by getFilters.
				Set<TransactionFilter> filters = new HashSet<>(this.getPrimaryValues().getFilters());

				if (!filters.isEmpty())
				{
					this.getPrimaryValues().getFilters().clear();
					obj.getPrimaryValues().getFilters().addAll(filters);
					// The state is read from the old item; an item still in TX_INITIAL is handed
					// its filters but not enqueued.
					if (this.getPrimaryValues().getState() != TransactionState.TX_INITIAL)
					{
						MfrApplication.getInstance().getRequestQueue().enqueue(obj.getPrimaryValues());
					}
				}
			}

			// Assigned even when obj has no primary values, which leaves this instance with null.
			this.setPrimaryValues(obj.getPrimaryValues());

			changed = true;
		}

		if (!sameValue(this.getBackgroundImage(), obj.getBackgroundImage()))
		{
			this.setBackgroundImage(obj.getBackgroundImage());

			// Same hand-over as for primary values, triggered by a background image change.
			if (null != obj.getSecondaryValues()
					&& null != this.getSecondaryValues())
			{
				Set<TransactionFilter> filters = new HashSet<>(this.getSecondaryValues().getFilters());

				if (!filters.isEmpty())
				{
					this.getSecondaryValues().getFilters().clear();
					obj.getSecondaryValues().getFilters().addAll(filters);
					if (this.getSecondaryValues().getState() != TransactionState.TX_INITIAL)
					{
						MfrApplication.getInstance().getRequestQueue().enqueue(obj.getSecondaryValues());
					}
				}
			}

			this.setSecondaryValues(obj.getSecondaryValues());

			changed = true;
		}

		if (this.getListIndex() != obj.getListIndex())
		{
			this.setListIndex(obj.getListIndex());
			changed = true;
		}

		if (this.isInitialFavorite() != obj.isInitialFavorite())
		{
			this.setInitialFavorite(obj.isInitialFavorite());
			changed = true;
		}

		if (this.isLockedFavorite() != obj.isLockedFavorite())
		{
			this.setLockedFavorite(obj.isLockedFavorite());
			changed = true;
		}

		if (this.isHomeScreen() != obj.isHomeScreen())
		{
			this.setHomeScreen(obj.isHomeScreen());
			changed = true;
		}

		if (this.isStartScreen() != obj.isStartScreen())
		{
			this.setStartScreen(obj.isStartScreen());
			changed = true;
		}

		if (this.getAppearance() != obj.getAppearance())
		{
			this.setAppearance(obj.getAppearance());
			changed = true;
		}

		if (this.getIconBackground() != obj.getIconBackground())
		{
			this.setIconBackground(obj.getIconBackground());
			changed = true;
		}

		if (this.getIconCornerRadius() != obj.getIconCornerRadius())
		{
			this.setIconCornerRadius(obj.getIconCornerRadius());
			changed = true;
		}

		if (!sameValue(this.getAuthorizations(), obj.getAuthorizations()))
		{
			this.setAuthorizations(obj.getAuthorizations());
			changed = true;
		}

		this.json = obj.json;

		return changed;
	}

	@Override
	public int compareTo(PluginInfo another)
	{
		// Subtracts the indices, so 2 against 5 gives -3; equal indices fall back to comparing
		// icon labels.
		return (listIndex != another.listIndex)
				? (listIndex
						- another.listIndex)
				: this.getIconLabel()
						.compareTo(another.getIconLabel());
	}

	/**
	 * Type 1 yields the view fragment and every other value, including 0, yields the list
	 * fragment; both factories return null here.
	 */
	public BasePluginFragment<? extends PluginInfo> fragmentForType(int fragmentType)
	{
		switch (fragmentType)
		{
			case 1:
			{
				return this.createFragmentView();
			}

			default:
			{
				return this.createListFragment();
			}
		}
	}

	public BasePluginFragment<? extends PluginInfo> fragmentForState(Bundle savedInstanceState)
	{
		// Reads "view_type" from the saved state, so a missing bundle or key restores the list
		// fragment.
		return this.fragmentForType(savedInstanceState != null
				? savedInstanceState.getInt("view_type", 0)
				: 0);
	}

	public BasePluginFragment<? extends PluginInfo> createListFragment()
	{
		return null;
	}

	public SavableFragment<? extends PluginInfo> createFragmentView()
	{
		return null;
	}

	public void prepareSession()
	{
		// Passes the application's request queue to the onPrepare hook, which is empty here.
		onPrepare(MfrApplication.getInstance().getRequestQueue());
	}

	public void prepareForMenu()
	{
		onPrepareMenu(MfrApplication.getInstance().getRequestQueue());
	}

	protected void parseValues(JSONArray valuesJson) throws JSONException
	{
	}

	public void onPrepare(TransactionManager transactionManager)
	{
	}

	/**
	 * The row must contain icon_image, icon_background and background_image views. Bitmaps are
	 * cleared first so a reused row shows no earlier image, since no image is loaded here. When
	 * bindBackgroundIcon is set, exactly one of the shape view and the image view is visible;
	 * otherwise neither is.
	 */
	public void bindIcons(View itemView, boolean bindTextIcon, boolean bindBackgroundIcon, float maxCornerRadius, float availableSize)
	{
		ImageView image = (ImageView) itemView.findViewById(ViewIds.icon_image);
		image.setImageBitmap(null);
		image.setContentDescription(getContentDescription());
		image.setVisibility(bindTextIcon
				&& iconImage != null
						? View.VISIBLE
						: View.GONE);

		View imageBackground = itemView.findViewById(ViewIds.icon_background);
		ImageView imageIcon = (ImageView) itemView.findViewById(ViewIds.background_image);
		imageIcon.setImageBitmap(null);
		imageIcon.setContentDescription(getContentDescription());
		boolean hasBackgroundImage = backgroundImage != null;
		imageBackground.setVisibility(bindBackgroundIcon && !hasBackgroundImage
				? View.VISIBLE
				: View.GONE);
		imageIcon.setVisibility(bindBackgroundIcon && hasBackgroundImage
				? View.VISIBLE
				: View.GONE);

		// Styles only the shape background, with applyColors true, so its color and corners are
		// applied.
		if (bindBackgroundIcon && !hasBackgroundImage)
		{
			applyIconStyle(imageBackground,
					availableSize,
					bindBackgroundIcon,
					getIconBackground(),
					maxCornerRadius,
					getIconCornerRadius());
		}
	}

	/**
	 * Keys read with get... are required and throw JSONException when missing: "Plugin", the four
	 * flag ints, "appearance" and "Pluginvalue". Keys read with opt... fall back to defaults.
	 */
	public PluginInfo(JSONObject pluginJson, Uri imageUri) throws JSONException
	{
		this.json = pluginJson.toString();
		JSONObject plugin = pluginJson.getJSONObject("Plugin");
		this.setPluginId(getStringOrNull(plugin, "id"));
		this.setGuid(getStringOrNull(plugin, "guid"));
		this.setTitle(getStringOrNull(plugin, "title"));
		this.setDescription(getStringOrNull(plugin, "description"));
		this.setIconLabel(getStringOrNull(plugin, "icon_label"));
		this.setListIndex(plugin.optInt("list_index", -1));
		// The flags are stored as ints, and any nonzero value counts as true.
		this.setInitialFavorite(plugin.getInt("initial_favorite") != 0);
		this.setLockedFavorite(plugin.getInt("locked_favorite") != 0);
		this.setHomeScreen(plugin.getInt("home_screen") != 0);
		this.setStartScreen(plugin.getInt("start_screen") != 0);
		this.setAppearance(plugin.getInt("appearance"));
		this.setIconBackground(parseColor(getStringOrNull(plugin, "icon_background")));
		this.setIconCornerRadius(plugin.optInt("icon_corner_radius", -1));

		JSONObject category = pluginJson.optJSONObject("Category");
		if (category != null)
		{
			this.setCategoryName(getStringOrNull(category, "name"));
		}

		JSONArray authorizationsJson = pluginJson.optJSONArray("Authorization");
		if (null != authorizationsJson)
		{
			this.authorizations = new ArrayList<PluginReference>();
			for (int i = 0; i < authorizationsJson.length(); i++)
			{
				this.authorizations.add(new PluginReference(authorizationsJson.getJSONObject(i)));
			}
		}

		JSONObject jsonImages1 = pluginJson.optJSONObject("BackgroundImage");
		JSONObject jsonImages2 = pluginJson.optJSONObject("IconImage");

		// Each image URL is a relative path appended to imageUri as an encoded path segment. A
		// section without "imageurl" sets null, and an absent section leaves the field untouched.
		if (jsonImages2 != null)
		{
			String imageUrl = getStringOrNull(jsonImages2, "imageurl");
			if (imageUrl != null)
			{
				this.setIconImage(Uri.withAppendedPath(imageUri, imageUrl));
			}
			else
			{
				this.setIconImage(null);
			}
		}

		if (jsonImages1 != null)
		{
			String imageUrl = getStringOrNull(jsonImages1, "imageurl");
			if (imageUrl != null)
			{
				this.setBackgroundImage(Uri.withAppendedPath(imageUri, imageUrl));
			}
			else
			{
				this.setBackgroundImage(null);
			}
		}

		JSONArray valuesJson = pluginJson.getJSONArray("Pluginvalue");
		// Runs after every other field is set, so an override can read them.
		this.parseValues(valuesJson);
	}

	protected void setStartScreen(boolean startScreen)
	{
		this.startScreen = startScreen;
	}

	public void setPluginId(String pluginId)
	{
		this.pluginId = pluginId;
	}

	public List<Intent> createShortcuts(Context context)
	{
		return null;
	}

	public void setInitialFavorite(boolean initialFavorite)
	{
		this.initialFavorite = initialFavorite;
	}

	public int getAppearance()
	{
		return appearance;
	}

	public void setAuthorizations(List<PluginReference> authorizations)
	{
		this.authorizations = authorizations;
	}

	public int getIconBackground()
	{
		return iconBackground;
	}

	public void setListIndex(int listIndex)
	{
		this.listIndex = listIndex;
	}

	public void setAppearance(int appearance)
	{
		this.appearance = appearance;
	}

	public void setIconBackground(int iconBackground)
	{
		this.iconBackground = iconBackground;
	}

	public PluginItem getSecondaryValues()
	{
		return secondaryValues;
	}

	public void setSecondaryValues(PluginItem secondaryValues)
	{
		this.secondaryValues = secondaryValues;
	}

	public void setLockedFavorite(boolean lockedFavorite)
	{
		this.lockedFavorite = lockedFavorite;
	}

	public void setBackgroundImage(Uri backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}

	public Uri getBackgroundImage()
	{
		return backgroundImage;
	}

	public void setCategoryName(String category)
	{
		this.categoryName = category;
	}

	public void setRawJson(String json)
	{
		this.json = json;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setGuid(String pluginGuid)
	{
		this.pluginGuid = pluginGuid;
	}

	public String getGuid()
	{
		return pluginGuid;
	}

	public void setHomeScreen(boolean homeScreen)
	{
		this.homeScreen = homeScreen;
	}

	public int getIconCornerRadius()
	{
		return iconCornerRadius;
	}

	public void setIconCornerRadius(int iconCornerRadius)
	{
		this.iconCornerRadius = iconCornerRadius;
	}

	public void setPrimaryValues(PluginItem primaryValues)
	{
		this.primaryValues = primaryValues;
	}

	public PluginItem getPrimaryValues()
	{
		return primaryValues;
	}

	public void onPrepareMenu(TransactionManager transactionManager)
	{
	}

	public void setIconImage(Uri iconImage)
	{
		this.iconImage = iconImage;
	}

	public Uri getIconImage()
	{
		return iconImage;
	}

	public void setIconLabel(String iconLabel)
	{
		this.iconLabel = iconLabel;
	}

	public String getContentDescription()
	{
		// bindIcons uses this label as the accessibility text for both image views.
		return getIconLabel();
	}

	public String getIconLabel()
	{
		return iconLabel;
	}

	/**
	 * The label shown in menus and grids; subclasses may format it.
	 */
	public String getDisplayLabel()
	{
		return getIconLabel();
	}

	/**
	 * Whether the user can configure this menu (its favourites): menus shown on the home screen.
	 */
	public boolean isConfigurable()
	{
		return isHomeScreen();
	}

	/**
	 * Called when a plugin is selected from this plugin; true when handled.
	 */
	public boolean onPluginSelected(PluginInfo plugin)
	{
		return false;
	}

	@Override
	public String getLabel()
	{
		// Returns the category name, not the icon label.
		return categoryName;
	}

	public String getPluginId()
	{
		return pluginId;
	}

	public List<PluginReference> getAuthorizations()
	{
		return authorizations;
	}

	public Guid createHelper()
	{
		return null;
	}

	public int getListIndex()
	{
		return listIndex;
	}

	@Override
	public String toString()
	{
		// Returns the icon label, which is null when the JSON had none.
		return getIconLabel();
	}

	public String getRawJson()
	{
		return this.json;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}
}
