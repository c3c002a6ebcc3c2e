/*
 * A plugin whose parameters describe widget layouts for each screen orientation, and whose list
 * fragment is a WidgetLayoutFragment. setParams parses the JSON "layout" array into LayoutConfig
 * entries keyed by orientation and keeps the first entry for each one. getLayout looks up the
 * requested orientation and falls back to the Any entry. Each LayoutConfig holds an orientation,
 * an axis and a non-empty widget list, and the axis defaults from the orientation when it is
 * missing or not recognised.
 */
package se.evrivik.lib.mfr.widget;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

/**
 * Plugin that creates a container from which one or more widgets can be rendered.
 */
public class WidgetPlugin
        extends InternalPlugin
{
    /**
     * Null until setParams parses at least one layout, and getLayout returns null while it is
     * null.
     */
    private EnumMap<WidgetPlugin.LayoutConfig.Orientation, WidgetPlugin.LayoutConfig> layoutsByOrientation;

    public WidgetPlugin()
    { }

    public WidgetPlugin(JSONObject source, Uri sourceUri) throws JSONException
    {
        super(source, sourceUri);
    }

    @Override
    public WidgetLayoutFragment createListFragment()
    {
        return (new WidgetLayoutFragment());
    }

    /**
     * For example, with only Any and Landscape configured, a Portrait request returns the Any
     * entry. With neither a match nor Any, the result is null.
     */
    public LayoutConfig getLayout(LayoutConfig.Orientation orientation)
    {
        LayoutConfig layoutConfig = null;

        if (layoutsByOrientation != null)
        {
            layoutConfig = layoutsByOrientation.get(orientation);

            if (layoutConfig == null)
            {
                layoutConfig = layoutsByOrientation.get(LayoutConfig.Orientation.Any);
            }
        }

        return (layoutConfig);
    }

    @Override
    public void setParams(String params)
    {
        super.setParams(params);
        // Cleared first so that a failed parse can't leave earlier layouts behind; the check at
        // the end then throws.
        this.layoutsByOrientation = null;
        if (!TextUtils.isEmpty(params))
        {
            try
            {
                JSONObject p = new JSONObject(params);
                EnumMap<LayoutConfig.Orientation, LayoutConfig> configs = new EnumMap<>(LayoutConfig.Orientation.class);
                JSONArray  layouts  = p.getJSONArray("layout");
                int        count    = layouts.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject json = layouts.getJSONObject(i);
                    // A missing or unrecognised orientation parses as Any, so two entries without
                    // an orientation count as a redefinition.
                    WidgetPlugin.LayoutConfig.Orientation orientation = WidgetPlugin.LayoutConfig.Orientation.parse(json.optString("orientation"));

                    if (!configs.containsKey(orientation))
                    {
                        WidgetPlugin.LayoutConfig.Axis      axis        = WidgetPlugin.LayoutConfig.Axis.parse(json.optString("axis"), orientation.defaultAxis());
                        // A missing "widget" array makes getJSONArray throw, and an empty one
                        // makes the LayoutConfig constructor throw. Either way the whole parse is
                        // abandoned, because the configs are assigned only after the loop.
                        ArrayList<WidgetConfig> widgets     = WidgetConfig.listFromJson(json.getJSONArray("widget"));
                        WidgetPlugin.LayoutConfig               configured  = new WidgetPlugin.LayoutConfig(orientation, axis, widgets);
                        configs.put(orientation, configured);
                    }
                    else
                    {
                        Logger.warn("Ignoring redefinition of layout for orientation: " + orientation);
                    }
                }

                if (!configs.isEmpty())
                {
                    this.layoutsByOrientation = configs;
                }
            }
            catch (Exception ex)
            {
                // After any parse failure the layouts stay null, so the check below throws.
                Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, ex);
            }
        }

        // Empty or missing params also reach this point and throw.
        if (this.layoutsByOrientation == null)
        {
            throw new IllegalArgumentException("No layout configured in parameters!");
        }
    }

    public static class LayoutConfig
    {
        private final LayoutConfig.Orientation       orientation;
        private final LayoutConfig.Axis              axis;
        private final ArrayList<WidgetConfig> widgets;

        /**
         * Private, so setParams is the only place that builds layouts, and an empty widget list is
         * rejected here.
         */
        private LayoutConfig(LayoutConfig.Orientation orientation, LayoutConfig.Axis axis, ArrayList<WidgetConfig> widgets)
        {
            if (widgets.isEmpty())
            {
                throw new IllegalArgumentException("No widget in layout");
            }

            this.orientation = orientation;
            this.axis = axis;
            this.widgets = widgets;
        }

        public Axis getAxis()
        {
            return (axis);
        }

        public Orientation getOrientation()
        {
            return (orientation);
        }

        public ArrayList<WidgetConfig> getWidgets()
        {
            return (widgets);
        }

        public enum Axis
        {
            Horizontal,
            Vertical;

            /**
             * Matching ignores case. A null or unknown value returns defaultAxis.
             */
            public static Axis parse(String value, Axis defaultAxis)
            {
                if (Horizontal.name()
                              .equalsIgnoreCase(value))
                {
                    return Horizontal;
                }
                if (Vertical.name()
                            .equalsIgnoreCase(value))
                {
                    return Vertical;
                }
                return defaultAxis;
            }
        }

        public enum Orientation
        {
            Any, Landscape, Portrait;

            /**
             * "Any" itself, null and every unknown string all map to Any.
             */
            public static Orientation parse(String orientation)
            {
                if (Landscape.name()
                             .equalsIgnoreCase(orientation))
                {
                    return Landscape;
                }
                if (Portrait.name()
                            .equalsIgnoreCase(orientation))
                {
                    return Portrait;
                }
                return Any;
            }

            /**
             * Landscape defaults to Horizontal, while Portrait and Any default to Vertical.
             */
            public Axis defaultAxis()
            {
                if (this == Landscape)
                {
                    return Axis.Horizontal;
                }
                return Axis.Vertical;
            }
        }
    }
}
