/*
 * Configures the application's primary event cache from the plugin's JSON parameters and has no
 * screen of its own. setParams parses the switch and the two report limits into fields, resetting
 * them to defaults first. applyConfig pushes those fields into the cache when a session is
 * prepared and again after a successful update from another plugin description. Preparing for the
 * menu turns event collection off. Every listing and start-screen flag returns false, and no list
 * fragment is created.
 */
package se.evrivik.lib.mfr.statistics;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

import app.analytics.EventRepository;
import app.log.Logger;
import app.plugin.PluginInfo;

public class StatisticsPlugin extends InternalPlugin
{
    private boolean enabled;
    private int maxEventCount;
    private long maxEventAge;

    public StatisticsPlugin()
    {
    }

    private static MfrApplication getHost()
    {
        return MfrApplication.getInstance();
    }

    /**
     * Copies all three parsed fields to the cache together, so the cache always reflects the last
     * setParams call.
     */
    private void applyConfig()
    {
        final EventRepository repo = getHost().getPrimaryCache();
        repo.setEnabled( enabled );
        repo.setMaxEventCount( maxEventCount );
        repo.setMaxEventAge( maxEventAge );
    }

    @Override public void prepareSession()
    {
        super.prepareSession();
        applyConfig();
    }

    /**
     * Only disables the cache and leaves the limits unchanged. The next prepareSession or
     * successful updateFrom switches it back on if enabled is true.
     */
    @Override public void prepareForMenu()
    {
        getHost().getPrimaryCache().setEnabled( false );
    }

    /**
     * The cache is reconfigured only when the parent reports that something changed.
     */
    @Override public boolean updateFrom( final PluginInfo other )
    {
        final boolean updated = super.updateFrom( other );
        if( updated )
            applyConfig();
        return updated;
    }

    /**
     * The defaults are reset on every call: enabled, 100 events, and 86400000 ms, which is 24 × 60
     * × 60 × 1000. A missing key keeps its default. If parsing fails partway, fields already
     * assigned keep their parsed values and the rest keep the defaults.
     */
    @Override public void setParams( final String params )
    {
        super.setParams( params );
        enabled = true;
        maxEventCount = 100;
        maxEventAge = 86400000L;

        if( !TextUtils.isEmpty( params ) )
        {
            try
            {
                // The input JSON holds optional parameters.
                final JSONObject json = new JSONObject( params );

                // Any nonzero integer enables reporting and 0 disables it. A value that is not an
                // integer makes getInt throw, which is logged below.
                if( json.has("reports_enabled" ) )
                    enabled = json.getInt("reports_enabled" ) != 0;

                maxEventCount = json.optInt( "max_event_count_before_report", maxEventCount );
                maxEventAge = json.optLong( "max_event_age_before_report", maxEventAge ); // Default = 1 day
            }
            catch ( final Exception e )
            {
                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params, e );
            }
        }
    }

    public StatisticsPlugin( final JSONObject pluginJson, final Uri tenantUri ) throws JSONException
    {
        super( pluginJson, tenantUri );
    }

    @Override public boolean isStartScreen()
    {
        return false;
    }

    @Override public boolean isHomeScreen()
    {
        return false;
    }

    @Override public boolean isListedInHomeScreen()
    {
        return false;
    }

    @Override public boolean isListedInMenu()
    {
        return false;
    }

    /**
     * Returns no fragment, consistent with the plugin never being listed or shown as a screen.
     */
    @Override public BasePluginFragment< ? > createListFragment()
    {
        return null;
    }
}
