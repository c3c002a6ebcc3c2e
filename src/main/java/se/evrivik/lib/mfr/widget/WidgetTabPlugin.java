/*
 * Configures a widget tab screen from a JSON parameter string: a required list of widget configs
 * plus optional scenes and accessibility flags, and supplies a WidgetTabFragment as its list
 * fragment.
 */
package se.evrivik.lib.mfr.widget;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class WidgetTabPlugin extends InternalPlugin {
    private boolean accessibilityMode;
    private boolean scenes;
    private ArrayList<WidgetConfig> widgets;

    public WidgetTabPlugin() {
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);

        // Every call starts from defaults, so values from earlier params do not carry over.
        widgets = null;
        scenes = false;
        accessibilityMode = false;

        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject o = new JSONObject(params);
                // A missing widgets array throws, is logged below and leaves widgets null; an
                // empty list also leaves it null.
                final ArrayList<WidgetConfig> tabs = WidgetConfig.listFromJson(o.getJSONArray("widgets"));

                if (!tabs.isEmpty()) {
                    widgets = tabs;
                }
                // Optional integer flags where any nonzero value means true; e.g. "scenes": 1
                // turns it on, and an absent key keeps false.
                scenes = o.optInt("scenes", scenes ? 1 : 0) != 0;
                accessibilityMode = o.optInt("accessibility_mode",
                                             accessibilityMode ? 1 : 0) != 0;
            } catch (Exception e) {
                Logger.error("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
            }
        }
        // Empty, unparsable or widget-less params all end here with an exception.
        if (widgets == null) {
            throw new IllegalArgumentException("No widgets configured in parameters!");
        }
    }

    public WidgetTabPlugin(JSONObject o, Uri root) throws JSONException {
        super(o, root);
    }

    public boolean getAccessibilityMode() {
        return accessibilityMode;
    }

    @Override
    public WidgetTabFragment createListFragment() {
        return new WidgetTabFragment();
    }

    public boolean getScenes() {
        return scenes;
    }

    public ArrayList<WidgetConfig> getWidgets() {
        return widgets;
    }
}
