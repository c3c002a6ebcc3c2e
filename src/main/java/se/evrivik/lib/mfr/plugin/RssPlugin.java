/*
 * Configures the RSS feed plugin. setParams builds the feed sources and the optional empty,
 * loading and pick-feed texts from JSON parameters, and the getters hand them to the fragments.
 * fragmentForType returns a feed picker for type 2. fragmentForState returns a details fragment
 * when the bundle carries the link key; otherwise the superclass chooses.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import feed.FeedSource;
import app.log.Logger;
import app.plugin.PluginInfo;
import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.FeedPickerFragment;
import se.evrivik.lib.menu.NewsDetailsFragment;
import se.evrivik.lib.menu.NewsFragment;

/**
 * Custom plugin for the mfr.
 * 
 * The internal RSS feed display implementation.
 */
public class RssPlugin extends InternalPlugin {

	/**
	 * Null when the parameters are empty; otherwise a list in the order of the "feeds" array.
	 */
	private ArrayList<FeedSource> mFeeds;
	private String mEmptyText;
	private String mLoadText;
	private String mPickFeedText;

	public RssPlugin() {}

	public RssPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public BasePluginFragment<? extends PluginInfo> fragmentForType(int type) {
		if (type == 2) {
			return new FeedPickerFragment();
		}
		return super.fragmentForType(type);
	}

	@Override
	public BasePluginFragment<? extends PluginInfo> fragmentForState(Bundle params) {
		if ((params != null) && params.containsKey("se.evrivik.lib.mfr.NewsDetailsFragment.Link")) {
			return new NewsDetailsFragment();
		}
		return super.fragmentForState(params);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		// Every field is reset, so a later call with empty parameters clears values from an
		// earlier one.
		mFeeds = null;
		mEmptyText = null;
		mLoadText = null;
		mPickFeedText = null;
		if (!TextUtils.isEmpty(params)) {
			if (mFeeds == null) {
				mFeeds = new ArrayList<FeedSource>();
			} else {
				mFeeds.clear();
			}
			try {
				JSONObject json = new JSONObject(params);
				// A missing "feeds" key throws here, skipping the text fields below, so the list
				// stays empty and the texts stay null.
				JSONArray feeds = json.getJSONArray("feeds");
				for (int i = 0; i < feeds.length(); i++) {
					JSONObject feedJson = feeds.getJSONObject(i);
					FeedSource feed = new FeedSource(feedJson);
					mFeeds.add(feed);
				}
				// Read only after every feed parses; an entry that fails stops the loop, keeping
				// the feeds read before it and leaving all three texts null.
				mEmptyText = JsonUtils.getStringOrNull(json, "emptytext");
				mLoadText = JsonUtils.getStringOrNull(json, "loadtext");
				mPickFeedText = JsonUtils.getStringOrNull(json, "pickfeedtext");
			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse RSS feeds from parameters: " + params, e);
			}
		}
	}

	public List<FeedSource> getFeeds() {
		return mFeeds;
	}

	public String getEmptyText() {
		return mEmptyText;
	}

	public String getLoadText() {
		return mLoadText;
	}

	@Override
	public NewsFragment createListFragment() {
		return new NewsFragment();
	}

	public String getPickFeedText() {
		return mPickFeedText;
	}
}
