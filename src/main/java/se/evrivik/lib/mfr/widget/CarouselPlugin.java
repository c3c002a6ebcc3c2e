package se.evrivik.lib.mfr.widget;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.mfr.plugin.InternalPlugin;

import app.log.Logger;

public class CarouselPlugin extends InternalPlugin
{
    private ArrayList< WidgetConfig > widgets;

    public CarouselPlugin()
    {
    }

    /**
     * The list is cleared first, so parameters that fail to parse never leave an older list in
     * place. Missing params, malformed JSON, a missing array and an empty array all end in the
     * IllegalArgumentException below. Example: {"widgets":[]} parses but yields an empty list, so
     * setParams still throws.
     */
    @Override public void setParams( final String params )
    {
        super.setParams( params );
        widgets = null;

        if( !TextUtils.isEmpty( params ) )
        {
            try
            {
                // The parameters are a JSON object holding a widget array.
                final JSONObject json = new JSONObject( params );
                final JSONArray widgetArray = json.getJSONArray( "widgets" );
                final ArrayList< WidgetConfig > wl = WidgetConfig.listFromJson( widgetArray );

                if( !wl.isEmpty() )
                    widgets = wl;   // All okay!
            }
            catch( final Exception e )
            {
                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params, e );
            }
        }

        if( null == widgets )
            throw new IllegalArgumentException( "No widgets configured in parameters!" );
    }

    public CarouselPlugin( final JSONObject pluginJson, final Uri tenantUri ) throws JSONException
    {
        super( pluginJson, tenantUri );
    }

    @Override public CarouselFragment createListFragment()
    {
        return new CarouselFragment();
    }

    /**
     * Returns the stored list itself, not a copy. It is null until setParams has succeeded.
     */
    public ArrayList<WidgetConfig> getWidgets()
    {
        return widgets;
    }
}
