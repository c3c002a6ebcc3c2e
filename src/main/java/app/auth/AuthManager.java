package app.auth;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log.Logger;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.MfrApplication;

/**
 * This class manages the authentication state of {@link PluginInfo} plugins.
 */
public class AuthManager {
    /**
     * Handlers waiting for an auth result, stored by plugin id.
     */
    private final HashMap<String, List<DownloadTask>> pendingHandlers = new HashMap<>();

    /**
     * The current stored auth data.
     */
    private final HashMap<String, AuthData> authDataById = new HashMap<>();

    /**
     * The MFR application hosting the auth plugins.
     */
    private final MfrApplication host;

    /**
     * Initializes the manager to handle plugins for the hosting application.
     */
    public AuthManager(MfrApplication application) {
        this.host = application;
        reload();
    }

    /**
     * Takes the list of handlers from the pending map.
     */
    private List<DownloadTask> takeHandlers(String pluginId) {
        // A handler may be registered under several plugin ids. Once one plugin's result arrives,
        // the handler is removed from every other list so it is notified only once, and lists left
        // empty are dropped.
        List<DownloadTask> list = pendingHandlers.remove(pluginId);

        /* Remove the taken handlers from the other plugins as well. */

        if (list != null) {
            Iterator<Map.Entry<String, List<DownloadTask>>> iterator =
                    pendingHandlers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, List<DownloadTask>> entry = iterator.next();
                entry.getValue().removeAll(list);
                if (entry.getValue().isEmpty())
                    iterator.remove();
            }
        }

        return list;
    }

    /**
     * Loads the stored auth data state the internal store.
     */
    private void loadStoredAuth() {
        for (String pluginId : CredentialStore.listAuthKeys(host)) {
            AuthData authData = CredentialStore.loadAuthData(host, pluginId);
            // The key comes from the store listing, so an entry may map to null if loading fails,
            // and getAuthData then returns null.
            authDataById.put(pluginId, authData);
            if (ConnectivityTester.ENABLED)
                Logger.debug("Init " + (authData != null ? authData.getPluginId() : null));
        }
    }

    /**
     * Returns whether all authentication requirements have been fulfilled
     * for the plugin.
     *
     * @param pluginInfo The source plugin.
     */
    public static boolean isFullyAuthorized(PluginInfo pluginInfo) {
        return MfrApplication.getInstance().getNetworkClient()
                .getUnmetRequirements(pluginInfo).isEmpty();
    }

    /**
     * Sets the authorized state of the auth data, storing or clearing it.
     *
     * @param authData     The authorization data details.
     * @param isAuthorized If set to true the data added to auth data store
     */
    private void storeAuthorization(AuthData authData, boolean isAuthorized) {
        if (ConnectivityTester.ENABLED)
            Logger.debug("setAuthorized - " + isAuthorized + ", plugin: " + authData.getPluginId());

        if (isAuthorized) {
            // The memory map and the persistent store are updated together so reload finds the
            // same state.
            authDataById.put(authData.getPluginId(), authData);
            CredentialStore.storeAuthData(host, authData.getPluginId(), authData);
        } else {
            authDataById.remove(authData.getPluginId());
            CredentialStore.clearAuthData(host, authData.getPluginId());
        }
    }

    /**
     * Returns the authentication requirements of the plugin, or an empty
     * list if the plugin has none or any one of them is satisfied.
     *
     * @param pluginInfo The source plugin.
     * @return The unmet requirements.
     */
    public List<PluginReference> getUnmetRequirements(PluginInfo pluginInfo) {
        List<PluginReference> authorizations =
                pluginInfo.getAuthorizations();

        if (authorizations == null || authorizations.isEmpty())
            return Collections.emptyList();

        // The requirements are alternatives: meeting any one makes the plugin authorized, so an
        // empty list is returned. Otherwise all requirements are returned as unmet.
        for (PluginReference authPlugin : authorizations)
            if (isSatisfied(authPlugin))
                return Collections.emptyList();

        return authorizations;
    }

    /**
     * Compares the requirements to the auth data and returns whether it
     * is satisfied.
     *
     * @param authPlugin The authentication requirement.
     * @return True if the authData fulfills the requirements, else false.
     */
    public boolean isSatisfied(PluginReference authPlugin) {
        AuthData authData = authDataById.get(authPlugin.getPluginId());

        // Stored data counts only when it is MFR verified and not auto logged out.
        if (authData == null || !authData.isMfrVerified() || authData.isAutoLoggedOut())
            return false;

        // A requirement without an external identifier is met by any valid login for the plugin.
        if (TextUtils.isEmpty(authPlugin.getExternalIdentifier()))
            return true;

        return authData.getExternalIdentifiers().contains(authPlugin.getExternalIdentifier());
    }

    /**
     * Notifies the handlers registered for the plugin of the auth result.
     * A cancelled result also posts a pop command to the host.
     *
     * @param result   The determined authorization result.
     * @param authData The authorization data details.
     */
    public void notifyResult(AuthData authData, AuthResult result) {
        // Handlers are taken before the switch, so even results that match no case, such as
        // INVALID_CREDENTIALS, consume them without notifying them.
        List<DownloadTask> handlers = takeHandlers(authData.getPluginId());

        if (ConnectivityTester.ENABLED)
            Logger.debug("Auth complete for " + authData.getPluginId() +
                    ", result: " + result +
                    ", handlers: " + handlers);


        switch (result) {
            case LOGGED_IN:
            case LOGGED_OUT:
                if (handlers != null)
                    for (DownloadTask handler : handlers)
                        handler.onCompleted();
                break;

            case CANCELLED:
                if (handlers != null)
                    for (DownloadTask handler : handlers)
                        handler.onCancelled();
                // The pop command is posted even when no handlers were waiting.
                host.postPopCommand();
                break;
        }
    }

    /**
     * Stores the auth data on a login result and clears it on a logout
     * result.
     *
     * @param authData The authorization data details.
     * @param result   The determined authorization result.
     */
    public void updateAuthorization(AuthData authData,
                                    AuthResult result) {
        // Only login and logout change storage; any other result leaves stored data unchanged.
        switch (result) {
            case LOGGED_IN:
            case LOGGED_OUT:
                storeAuthorization(authData, result == AuthResult.LOGGED_IN);
                break;
        }
    }

    /**
     * Discords in-memory data and reads auth data from permanent storage.
     */
    public void reload() {
        authDataById.clear();
        loadStoredAuth();
    }

    /**
     * This call removes any stored authentication data for all plugins.
     * It is only enabled in auth debug mode.
     */
    public void clearAllForDebug() {
        if (!ConnectivityTester.ENABLED) {
            Logger.debug("Reset auth failed, auth debug is not enabled");
            return;
        }

        // Copies the keys first because storeAuthorization removes entries from the map being
        // iterated.
        HashSet<String> pluginIds = new HashSet<>();
        pluginIds.addAll(authDataById.keySet());

        for (String pluginId : pluginIds) {
            AuthData authData = new AuthData(pluginId);
            storeAuthorization(authData, false);
        }
    }

    /**
     * Registers a handler that is notified of the result of the auth process
     * for the plugins in the list.
     *
     * @param handler  The download handler.
     * @param pluginIds The authentication plugin requested.
     */
    public void registerHandler(DownloadTask handler,
                                Collection<String> pluginIds) {
        if (ConnectivityTester.ENABLED)
            Logger.debug("Registering auth completion handler: " + handler +
                    " for: " + pluginIds);

        for (String pluginId : pluginIds) {
            List<DownloadTask> handlers = pendingHandlers.get(pluginId);
            // The same handler object is shared across all the ids so takeHandlers can remove it
            // from the other lists.
            if (handlers == null) {
                handlers = new ArrayList<>();
                pendingHandlers.put(pluginId, handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Returns the currently stored auth data for the plugin.
     *
     * @param pluginId The id of the plugin stored.
     * @return The stored auth data or {@code null} if no plugin was found.
     */
    public AuthData getAuthData(String pluginId) {
        if (pluginId == null)
            return null;
        return authDataById.get(pluginId);
    }

    /**
     * Forgets every stored sign-in, in memory and in the credential store (the debug list's clear).
     */
    public void clearAuthData() {
        for (String pluginId : CredentialStore.listAuthKeys(host)) {
            CredentialStore.clearAuthData(host, pluginId);
        }
        authDataById.clear();
    }
}
