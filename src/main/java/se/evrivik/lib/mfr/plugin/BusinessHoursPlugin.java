package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.category.item.BusinessHoursFragment;

/**
 * Category action plugin that shows business hours; category parameters are parsed by the
 * superclass.
 */
public class BusinessHoursPlugin extends CategoryActionPlugin {

    /**
     * Create a new instance.
     */
    public BusinessHoursPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public BusinessHoursPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BusinessHoursFragment createListFragment() {

        return new BusinessHoursFragment();
    }
}
