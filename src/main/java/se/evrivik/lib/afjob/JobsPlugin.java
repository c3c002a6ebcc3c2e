/*
 * Plugin that picks the screens for job listings and holds the job search sources read from its
 * parameter string. The host asks it for a fragment by numeric type, by a saved-state bundle, or
 * for the list screen. Each request with no job-specific match goes to the superclass.
 * getJobSources has data only after setParams has parsed a non-empty string.
 */
package se.evrivik.lib.afjob;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.plugin.PluginInfo;

import jobs.JobDetailsFragment;
import jobs.JobSourcePickerFragment;
import jobs.JobsFragment;
import jobs.SearchConfig;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class JobsPlugin extends InternalPlugin {

    private ArrayList<SearchConfig> jobSources;

    public JobsPlugin() {
    }

    public JobsPlugin(JSONObject json, Uri iconUri) throws JSONException {
        super(json, iconUri);
    }

    @Override
    public BasePluginFragment<? extends PluginInfo> fragmentForType(int type) {
        // Type 2 opens the source picker; every other type, including unknown ones, is left to the
        // superclass.
        switch (type) {
            case 2:
                return new JobSourcePickerFragment();
        }
        return super.fragmentForType(type);
    }

    @Override
    public BasePluginFragment<? extends PluginInfo> fragmentForState(Bundle state) {
        // A restored bundle that carries the job URL key means a details screen was open, so that
        // screen is created again.
        if(state != null && state.containsKey("se.evrivik.lib.afjob.JobsDetailsFragment.JobUrl")) {
            return new JobDetailsFragment();
        }
        return super.fragmentForState(state);
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);

        // Reset on every call, so an empty or null params string leaves getJobSources returning
        // null rather than the earlier sources.
        jobSources = null;

        if (!TextUtils.isEmpty(params)) {

            if (jobSources == null) {
                jobSources = new ArrayList<>();
            } else {
                jobSources.clear();
            }

            try {
                // Params must be a JSON object whose "sources" array holds one object per
                // SearchConfig. Any failure is logged, and the configs parsed before it stay in
                // the list.
                JSONArray sources = new JSONObject(params).getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject source = sources.getJSONObject(i);
                    SearchConfig config = new SearchConfig(source);
                    jobSources.add(config);
                }

            } catch (Exception e) {
                Logger.warn("Plugin " + getPluginId() + " could not parse job sources from parameters: " + params, e);
            }
        }
    }

    /**
     * Returns the plugin's own list, not a copy, so callers see the next setParams rebuild.
     */
    public List<SearchConfig> getJobSources() {
        return jobSources;
    }

    @Override
    public JobsFragment createListFragment() {
        return new JobsFragment();
    }
}
