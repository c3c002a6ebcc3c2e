package se.evrivik.lib.menu;

import android.content.Context;

import app.analytics.EventRepository;
import app.analytics.StopWatchHelper;
import app.auth.PendingAuthReporter;
import app.log.Logger;
import tasks.DependentTask;
import tasks.TaskInput;
import tasks.TaskQueue;
import util.CsvCodec;
import util.Selectable;

/**
 * Receives new URLs/customers and applies them asynchronously.
 */
public class MfrConfigManager {

    /**
     * List of config listeners.
     */
    private final Selectable<ServerConfig> listeners = new Selectable<>();

    /**
     * The preferences to use.
     */
    private final PrefixedPreferences preferences;

    /**
     * Creates a new manager with explicit preferences to use.
     *
     * @param preferences The store to use.
     */
    public MfrConfigManager(PrefixedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Applies any new configuration. The apply automatically unregisters any FCM device and starts re-registration of the services.
     *
     * @param context The current context.
     * @return True if the configuration was changed, else false.
     */
    public boolean checkAndApply(final Context context) {
        boolean result;
        // Check configuration
        String serverUrl = getDefaultServerUrl(context);
        final String companyName = getDefaultCompany(context);
        final PrefixedPreferences preferences = this.preferences;
        // A true result from addPrefixMapping means the server/company pair is new, and the full
        // unregister and re-register flow runs.
        if (preferences.addPrefixMapping(serverUrl, companyName)) {
            updateConfig(context, serverUrl, companyName);
            result = true;
        } else {
            // Ensure configuration is set
            if (serverUrl.equals(getServerBaseUrl(context)) && companyName.equals(getCompanyName(context))) {
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", serverUrl);
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.CompanyName", companyName);
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.BuildType", getBuildType().name());
            }
            result = false;
        }
        return result;
    }

    /**
     * Returns the name of the configured customer.
     *
     * @param context The current context.
     * @return The configured customer name.
     */
    public String getCompanyName(Context context) {
        String validDefault = getDefaultCompany(context);
        return preferences.getString("se.lib.evrivik.mfr.MfrConfig.CompanyName", validDefault);
    }

    /**
     * Returns the default customer.
     *
     * @param context The current context.
     * @return The default customer name.
     */
    private String getDefaultCompany(Context context) {
        return context.getString(StringIds.default_company_name);
    }

    /**
     * Returns the default server location.
     *
     * @param context The creator context.
     * @return The default URL.
     */
    private String getDefaultServerUrl(Context context) {
        return context.getString(StringIds.default_server_url);
    }

    /**
     * Returns the configured server location.
     *
     * @param context The creator context.
     * @return The configured URL.
     */
    public String getServerBaseUrl(Context context) {
        String validDefault = getDefaultServerUrl(context);
        return preferences.getString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", validDefault);
    }

    /**
     * Updates the configuration.
     *
     * @param context     The current context.
     * @param serverUrl   The server URL.
     * @param companyName The customer name.
     */
    public void updateConfig(final Context context, final String serverUrl, final String companyName) {
        // Get current configuration
        String currentServerUrl = getServerBaseUrl(context);
        String currentCompany = getCompanyName(context);
        // Nothing happens when both the server and the company are unchanged. No services are
        // unregistered in that case.
        if (CsvCodec.sameValue(currentServerUrl, serverUrl) && CsvCodec.sameValue(currentCompany, companyName))
            return;

        // Create config report
        final BuildType currentBuildType = getBuildType();
        // The previously stored build type defaults to Release. valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        BuildType requestBuildType = BuildType.valueOf(preferences.getString("se.lib.evrivik.mfr.MfrConfig.BuildType", BuildType.Release.name()));
        // Current and requested values are captured now, before the preferences change, so
        // listeners see both sides of the change.
        final ServerConfig config = new ServerConfig(currentServerUrl, serverUrl, currentCompany, companyName, requestBuildType, currentBuildType);
        // Unregister device on current server/account
        // noinspection TooBroadScope
        unregisterServices(context, new DependentTask.Callback() {
            @Override
            public void onSuccess() {
                // Update build type and configuration
                preferences.setCurrentPrefix(serverUrl, companyName);
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", serverUrl);
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.CompanyName", companyName);
                preferences.putString("se.lib.evrivik.mfr.MfrConfig.BuildType", currentBuildType.name());
                // Re-register device
                registerServices(context, config);
            }

            @Override
            public void onFailure() {
                Logger.error("Device unregistration failed!");
            }
        });
    }

    /**
     * Refreshes all services filtered on server/account.
     *
     * @param context The current context.
     * @param config  The server config.
     */
    protected void registerServices(final Context context, final ServerConfig config) {
        TaskQueue queue = TaskQueue.getInstance();

        // Reset helper caches
        DialogPrefs.getInstance().clear();
        SharedHelper.getInstance().clear();
        if (PluginHostActivity.isPushEnabled(context)) {
            PluginListCache.getInstance().clear();
        }
        // Refresh all remote services
        // noinspection TooBroadScope
        queue.add(new StartupTask(context));
        DependentTask task = new PendingAuthReporter(context);
        // Listeners are notified only after auth registration succeeds. On failure no ServerConfig
        // is published.
        task.setCallback(new DependentTask.Callback() {
            @Override
            public void onSuccess() {
                listeners.publish(config);
            }

            @Override
            public void onFailure() {
                Logger.error("Auth registration failed!");
            }
        });
        queue.add(task);
        if (PluginHostActivity.isPushEnabled(context)) {
            // FCM registration is queued only when push is enabled, mirroring the unregistration
            // step.
            queue.add(FcmRegistrationTask.getInstance(context));
        }
    }

    /**
     * Unlinks all server/account dependent services.
     *
     * @param context  The current context.
     * @param callback Any completion callback.
     */
    protected void unregisterServices(final Context context, DependentTask.Callback callback) {
        TaskQueue queue = TaskQueue.getInstance();

        TaskInput next = new TaskInput();
        EventRepository primaryCache = ((MfrApplication) context.getApplicationContext()).getPrimaryCache();
        // Pending events are synced to the old server only when enabled. Otherwise they are
        // discarded together with the stop watches other than the app watch.
        if (primaryCache.hasPendingEvents() && !DialogPrefs.getInstance().isStale()) {
            queue.add(new ConfigSyncTask(primaryCache, next));
        } else {
            primaryCache.clearPending();
            StopWatchHelper.getInstance(MfrApplication.getInstance()).clearExceptAppWatch();
            // Without a sync, the dependent input is started at once. With a sync, ConfigSyncTask
            // starts it when it completes.
            next.start(queue);
        }

        GridPrefs.getInstance().clear();
        if (PluginHostActivity.isPushEnabled(context)) {
            PluginMenuCache.getInstance().clear();
            queue.add(FcmUnregistrationTask.getInstance(context));
        }

        // Refresh server configuration
        // noinspection TooBroadScope
        DependentTask task = new RemoteConfigStartupTask(context, next);
        task.setCallback(callback);
        queue.add(task);
    }

    /**
     * Returns the current build type.
     *
     * @return The type.
     */
    private BuildType getBuildType() {
        // Always Release, so the stored build type written by this class is always Release.
        return BuildType.Release;
    }

    /**
     * Returns the listener interest.
     *
     * @return The list of listeners.
     */
    public Selectable<ServerConfig> getListeners() {
        return listeners;
    }

    /**
     * Indicates which build type is active.
     */
    public enum BuildType {
        Debug,
        Release
    }

    /**
     * Starts event sync.
     */
    private static class ConfigSyncTask extends DependentTask {
        /**
         * The repository to use.
         */
        private final EventRepository repository;

        /**
         * Creates a new instance.
         *
         * @param repository The repository to use.
         * @param input      Any service request.
         */
        ConfigSyncTask(EventRepository repository, TaskInput input) {
            this.repository = repository;
            addDependent(input);
        }

        @Override
        protected void execute() {

            // complete() is called whatever the sync result is, so a failed sync still lets the
            // config change proceed.
            repository.syncEvents(new EventRepository.SyncListener() {
                @Override
                public void onSynced(final EventRepository.SyncListener.SyncResult result) {
                    StopWatchHelper secondaryCache = StopWatchHelper.getInstance(MfrApplication.getInstance());
                    secondaryCache.clearExceptAppWatch();
                    complete();
                }
            });
        }
    }

    /**
     * Records server config details.
     */
    public static class ServerConfig {

        /**
         * Server config before change.
         */
        private final String currentServerUrl;

        /**
         * Server config being applied.
         */
        private final String newServerUrl;

        /**
         * Config before update.
         */
        private final String currentCompany;

        /**
         * Config to be applied.
         */
        private final String newCompany;

        /**
         * Build type being installed.
         */
        private final BuildType newBuildType;

        /**
         * Build type before installing.
         */
        private final BuildType currentBuildType;

        /**
         * Creates a new instance.
         *
         * @param currentServerUrl Config before update.
         * @param newServerUrl     Config to be applied.
         * @param currentCompany   Config before update.
         * @param newCompany       Config to be applied.
         * @param newBuildType     Build type being installed.
         * @param currentBuildType Build type before installing.
         */
        public ServerConfig(String currentServerUrl, String newServerUrl, String currentCompany, String newCompany, BuildType newBuildType, BuildType currentBuildType) {
            this.currentServerUrl = currentServerUrl;
            this.newServerUrl = newServerUrl;
            this.currentCompany = currentCompany;
            this.newCompany = newCompany;
            this.newBuildType = newBuildType;
            this.currentBuildType = currentBuildType;
        }

        /**
         * Returns the build type active before installing.
         *
         * @return The type.
         */
        public BuildType getCurrentBuildType() {
            return currentBuildType;
        }

        /**
         * Returns the build type being installed.
         *
         * @return The type.
         */
        public BuildType getNewBuildType() {
            return newBuildType;
        }

        /**
         * Returns the customer config to apply.
         *
         * @return The customer.
         */
        public String getNewCompany() {
            return newCompany;
        }

        /**
         * Returns the server config to apply.
         *
         * @return The server location.
         */
        public String getNewServerUrl() {
            return newServerUrl;
        }
    }
}
