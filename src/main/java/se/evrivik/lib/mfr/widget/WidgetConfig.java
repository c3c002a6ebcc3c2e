package se.evrivik.lib.mfr.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.DimenIds;

/**
 * Encapsulates the configuration for one widget.
 */
public class WidgetConfig
{
	private final String pluginId;
	private boolean background;
	private String label;
	private int margin;
	private int size;
	private int viewType;
	private int weight;

	private boolean important;

	/**
	 * Creates a new, uninitialised configuration for the given plugin.
	 *
	 * @param pluginId
	 * 		The plugin ID to create the widget configuration for.
	 */
	public WidgetConfig(String pluginId)
	{
		this.pluginId = pluginId;
		viewType = 0;
		background = true;
		// -1 means use the default margin dimension; see getMarginPx.
		margin = -1;
		size = 0;
		weight = 1;

		important = false;
	}

	/**
	 * Constructs a new <code>WidgetConfig</code> instance from a bundle.
	 *
	 * @param argument
	 * 		A bundle containing the widget configuration properties.
	 *
	 * @return A new instance of <code>WidgetConfig</code>.
	 *
	 * @throws IllegalArgumentException
	 * 		If the bundle is missing the plugin ID.
	 */
	public static WidgetConfig fromBundle(Bundle argument)
	{
		// The plugin ID is the only required property; everything else falls back to the
		// constructor defaults.
		String pluginId = argument.getString("plugin_id");
		if (pluginId == null)
			throw new IllegalArgumentException("Missing plugin ID: " + argument);
		WidgetConfig result = new WidgetConfig(pluginId);

		result.viewType = argument.getInt("view_type", result.viewType);
		result.label = argument.getString("label");
		result.background = argument.getBoolean("bg", result.background);
		result.margin = argument.getInt("margin", result.margin);
		result.size = argument.getInt("size", result.size);
		result.weight = argument.getInt("weight", result.weight);
		result.important = argument.getBoolean("important", result.important);

		return result;
	}

	/**
	 * Constructs new <code>WidgetConfig</code> instances from a JSON array.
	 *
	 * @param array
	 * 		A JSON array containing multiple widget configuration objects.
	 *
	 * @return A <code>List</code> of <code>WidgetConfig</code> objects, or null if the
	 * array is null.
	 *
	 * @throws org.json.JSONException
	 * 		If the JSON array or any object within it is malformed or missing required properties.
	 */
	public static ArrayList<WidgetConfig> listFromJson(JSONArray array)
		throws JSONException
	{
		// A null array gives null, not an empty list.
		if (array == null)
			return null;

		ArrayList<WidgetConfig> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(fromJson(array.getJSONObject(i)));
		return list;
	}

	/**
	 * Constructs a new <code>WidgetConfig</code> instance from a JSON object.
	 *
	 * @param jWidget
	 * 		A JSON object containing the widget configuration properties.
	 *
	 * @return A new instance of <code>WidgetConfig</code>.
	 *
	 * @throws org.json.JSONException
	 * 		If the JSON object is malformed or missing required properties.
	 */
	public static WidgetConfig fromJson(JSONObject jWidget)
		throws JSONException
	{
		WidgetConfig result = new WidgetConfig(jWidget.getString("plugin_id"));
		// A missing label stays null, so no title is passed to the page.
		result.label = jWidget.optString("label", null);
		result.viewType = jWidget.optInt("view_type", result.viewType);
		// In JSON the flags are integers, with any non-zero value meaning true, unlike the
		// booleans used in bundles.
		result.background = jWidget.optInt("bg", result.background ? 1 : 0) != 0;
		result.margin = jWidget.optInt("margin", result.margin);
		result.size = jWidget.optInt("size", result.size);
		result.weight = jWidget.optInt("weight", result.weight);
		result.important = jWidget.optInt("important", result.important ? 1 : 0) != 0;
		return result;
	}

	/**
	 * Converts a WidgetConfig object to a Bundle.
	 *
	 * @param config
	 * 		The WidgetConfig object to convert.
	 *
	 * @return A Bundle containing the widget configuration properties.
	 */
	public static Bundle toBundle(WidgetConfig config)
	{
		Bundle bundle = new Bundle();
		bundle.putString("plugin_id", config.getPluginId());
		bundle.putInt("view_type", config.getViewType());
		bundle.putString("label", config.getLabel());
		bundle.putBoolean("bg", config.isBackground());
		bundle.putInt("margin", config.getMargin());
		bundle.putInt("size", config.getSize());
		bundle.putInt("weight", config.getWeight());
		bundle.putBoolean("important", config.isImportant());
		return bundle;
	}

	/**
	 * Calculates the margin in pixels, using the default margin if none is configured.
	 */
	public int getMarginPx(Resources resources)
	{
		// For example margin 8 at density 2.0 gives 16 px; the cast truncates fractions.
		if (getMargin() == -1)
			return resources.getDimensionPixelOffset(DimenIds.WidgetMargin);

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			getMargin(),
			resources.getDisplayMetrics());
	}

	/**
	 * Calculates the size in pixels.
	 */
	public int getSizePx(Resources resources)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			getSize(),
			resources.getDisplayMetrics());
	}

	/**
	 * Returns whether the configuration marks the widget as important.
	 */
	public boolean isImportant()
	{
		return important;
	}

	/**
	 * Returns whether the configuration for the widget indicates that a background should be
	 * drawn.
	 */
	public boolean isBackground()
	{
		return background;
	}

	/**
	 * Returns the label of the widget.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Returns the margin around the widget in dp, or -1 for the default margin.
	 */
	public int getMargin()
	{
		return margin;
	}

	/**
	 * Returns the plugin ID that this widget is for.
	 */
	public String getPluginId()
	{
		return pluginId;
	}

	/**
	 * Returns the size of the widget in dp.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Returns the view type that should be used to display the widget.
	 */
	public int getViewType()
	{
		return viewType;
	}

	/**
	 * Returns the weight that should be used to display the widget.
	 */
	public int getWeight()
	{
		return weight;
	}

	/**
	 * Converts this WidgetConfig object to a Bundle.
	 *
	 * @return A Bundle containing the widget configuration properties.
	 */
	public Bundle toBundle()
	{
		return toBundle(this);
	}
}
