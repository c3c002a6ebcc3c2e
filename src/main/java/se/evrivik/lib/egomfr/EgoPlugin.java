/*
 * Holds the settings for the player activity: it parses a JSON parameter string into a video or
 * image URI, a stream format and a controls flag, and it builds the player config lazily from the
 * application. The activity reads these getters in onCreate and onResume.
 */
package se.evrivik.lib.egomfr;

import app.log.Logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import media.StreamFormat;

import java.util.Collections;
import java.util.List;

import ego.PlayerConfig;
import ego.PluginSettings;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class EgoPlugin
		extends InternalPlugin
{
    private String videoUri;
    private String imageUri;
    private StreamFormat streamFormat;
    private boolean controlsEnabled;
    private PlayerConfig playerConfig;

    @Override
    public boolean isSpecial()
    {
        return true;
    }

    /**
     * The shortcut launches the player without a plugin id extra, so the activity falls back to
     * createPlugin.
     */
    @Override
    public List<Intent> createShortcuts( Context context )
    {
        return Collections.singletonList(new Intent(context, EgoPlayerActivity.class));
    }

    public boolean isControlsEnabled()
    {
        return this.controlsEnabled;
    }

    public String getImageUri()
    {
        return this.imageUri;
    }

    @Override
    public PluginSettings createFragmentView()
    {
        return new PluginSettings();
    }

    public StreamFormat getStreamFormat()
    {
        return this.streamFormat;
    }

    public String getVideoUri()
    {
        return this.videoUri;
    }

    /**
     * Every field is reset to its default before parsing, so values from earlier calls never
     * survive. An empty string keeps the defaults. A parse error is logged, and the fields read
     * before the error keep their values.
     */
    @Override
    public void setParams( String args )
    {
        JSONObject jsonObj;

        super.setParams(args);
        this.videoUri = null;
        this.imageUri = null;
        this.streamFormat = StreamFormat.FILE;
        this.controlsEnabled = false;
        if( !TextUtils.isEmpty(args) )
        {
            try
            {
                jsonObj = new JSONObject(args);
                if( jsonObj.has("video_uri") )
                {
                    this.videoUri = jsonObj.getString("video_uri");
                }
                if( jsonObj.has("image_uri") )
                {
                    this.imageUri = jsonObj.getString("image_uri");
                }
                if( jsonObj.has("controls_enabled") )
                {
                    // The flag is an integer; any nonzero value enables the controls.
                    this.controlsEnabled = jsonObj.getInt("controls_enabled") != 0;
                }
                if( jsonObj.has("stream_format") )
                {
                    this.streamFormat = StreamFormat.fromString(jsonObj.getString("stream_format"));
                }
            }
            catch( Exception ex )
            {
                Logger.warn("Plugin " + this.getPluginId() + " could not parse parameters: " + args, ex);
            }
        }
    }

    public EgoPlugin()
    {
    }

    public PlayerConfig getPlayerConfig()
    {
        MfrApplication application;

        // Built once per plugin instance from the application singleton and reused on every later
        // call.
        if( this.playerConfig == null )
        {
            application = MfrApplication.getInstance();
            this.playerConfig = PlayerConfig.create();
            this.playerConfig.init(application);
        }
        return this.playerConfig;
    }

    public EgoPlugin( JSONObject json_resources, Uri display_uri )
            throws JSONException
    {
        super(json_resources, display_uri);
    }
}
