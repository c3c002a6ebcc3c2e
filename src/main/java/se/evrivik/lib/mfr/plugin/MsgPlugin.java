package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;

import app.data.DataLoader;
import app.data.CachePolicy;
import app.data.LoadCallback;
import util.Selectable;
import app.messages.Message2;
import app.messages.MessageDetailsFragment;
import app.messages.MessageListFragment;
import app.messages.MessageMenuFragment;
import app.messages.MessageSettings;
import app.messages.MessageWebViewFragment;
import app.plugin.PluginInfo;
import config.ConfigEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.CompanyHttpClient;

/**
 * Custom plugin for the mfr.
 * 
 * The internal message plugin implementation.
 */
public class MsgPlugin extends InternalPlugin {

	/**
	 * Registered in prepareSession and removed in prepareForMenu; the same instance must be used
	 * for both so removal matches.
	 */
	private MessageSettings.SettingsListener changeListener = new MessageSettings.SettingsListener() {
		@Override
		public void onSettingsChanged(MessageSettings settings) {
			/*
			 * Notify the event bus listeners of this change.
			 */
			getHost().getEventBus().dispatch();
		}
	};

	/**
	 * Listener adding the save mode, the plugin id and the message group names
	 * to the request parameters.
	 */
	private Selectable.SelectionListener<ConfigEvent> saveParamsListener = new Selectable.SelectionListener<ConfigEvent>() {
		@Override
		public boolean onSelectionChanged(ConfigEvent selection) {
			final MessageSettings settings = MessageSettings.getInstance();
			int i;

			// save mode and plugin id:
			selection.put("message_savemode", "replace");
			selection.put("message_plugin_id", MsgPlugin.this.getPluginId());
			// serialize the filter groups:
			i = 0;
			for (String groupName : settings.filterGroupsSetting.getValues()) {
				// Keys are indexed from zero in iteration order, e.g. two groups give
				// "message_groupname[0]" and "message_groupname[1]".
				selection.put("message_groupname[" + i + "]", groupName);
				i++;
			}

			return false;
		}
	};

	public MsgPlugin() {}

	public MsgPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	/**
	 * Settings are migrated before loading so legacy values are picked up by loadAll; listeners
	 * are added only after loading so they see settings that are up to date.
	 */
	@Override
	public void prepareSession() {
		final MfrApplication app = getHost();
		final MessageSettings messageSettings = MessageSettings.getInstance();

		// Make sure the settings are up to date: 
		messageSettings.migrateLegacySettings(app);
		messageSettings.loadAll(app);

		// Register settings listener and save params listener for changes:
		messageSettings.addListener(changeListener);
		app.getEventBus().add(saveParamsListener);
	}

	/**
	 * Undoes the registrations of prepareSession; without this the listeners would keep firing
	 * after leaving the session.
	 */
	@Override
	public void prepareForMenu() {
		final MfrApplication app = getHost();
		MessageSettings.getInstance().removeListener(changeListener);
		app.getEventBus().remove(saveParamsListener);
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public MessageMenuFragment createFragmentView() {
		return new MessageMenuFragment();
	}

	@Override
	public BasePluginFragment<? extends PluginInfo> fragmentForState(
			Bundle params) {
		// A message id takes precedence over a web view uri when both keys are present.
		if (params != null) {
			if (params
					.containsKey("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId")) {
				return new MessageDetailsFragment();
			} else if (params
					.containsKey("se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri")) {
				return new MessageWebViewFragment();
			}
		}
		return super.fragmentForState(params);
	}

	@Override
	public MessageListFragment createListFragment() {
		return new MessageListFragment();
	}

	//
	// Static methods package classes
	//

	public static Uri getMessageUri() {
		// Uses the application singleton, so it works without a plugin instance.
		final MfrApplication app = MsgPlugin.getHost();
		// Create the target list uri:
		return Uri.parse(app.getString(StringIds.msg_list_url_format, app.getServerBaseUrl(),
				app.getCompanyName()));
	}

	/**
	 * Get a suitably configured loader for messages from the data submodule.
	 * 
	 * @return a reference to a configured data loader.
	 */
	public static DataLoader<Message2> createMessageLoader() {
		final MfrApplication host = getHost();
		final CompanyHttpClient strings = host.getStorage();

		return DataLoader.getLoader(host, Message2.class,
				Message2.getCache(), strings);
	}

	/**
	 * Loads the message list, unless a load is under way, and hands the result to the callback.
	 */
	public static void loadMessages(MessageListCallback callback) {
		final DataLoader<Message2> loader = createMessageLoader();
		if (!loader.isLoading()) {
			loader.load(getMessageUri(), CachePolicy.CacheOrServer);
		}
		loader.addListener(callback);
	}

	private static MfrApplication getHost() {
		return MfrApplication.getInstance();
	}

	/**
	 * Prunes stored read ids against the freshly loaded messages.
	 */
	public static class MessageListCallback extends LoadCallback<Message2> {

		@Override
		public void onLoaded(List<Message2> messages) {
			Message2.pruneReadIds(getHost(), messages);
		}
	}
}
