package se.evrivik.lib.menu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import app.analytics.EventRepository;
import app.analytics.StopWatchHelper;
import app.auth.AuthManager;
import base.BaseApplication;
import compat.CompatHelper;
import config.ConfigEvent;
import config.ConfigEventSource;
import app.data.CacheHelper;
import app.data.CookieDatabase;
import app.data.CookieStore;
import app.data.CookieStore2;
import data.CustomCookieHandler;
import app.data.LoadListener;
import app.log.Logger;
import app.messages.MessageComponent;
import app.plugin.AuthLauncher;
import app.plugin.Launcher;
import app.plugin.PluginInfo;
import se.evrivik.lib.mfr.plugin.PluginFactory;
import app.support.ConnectivityMonitor;
import app.transaction.Payload;
import app.transaction.ResultList;
import app.transaction.Transaction;
import app.transaction.TransactionFilter;
import app.transaction.TransactionManager;
import app.transaction.TransactionResult;
import util.Selectable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom application manager.
 */
public class MfrApplication extends BaseApplication {

    /**
     * The current app instance.
     */
    private static MfrApplication instance;

    /**
     * The notification service.
     */
    private MessageComponent syncService;

    /**
     * Storage helper.
     */
    private CompanyHttpClient storage;

    /**
     * Connectivity monitoring helper.
     */
    private ConnectivityMonitor connectivity;

    /**
     * Server configuration manager.
     */
    private MfrConfigManager configManager;

    /**
     * Collected extra content.
     */
    private static final HashMap<String, Object> extras = new HashMap<>();

    /**
     * Preferences with prefix.
     */
    private PrefixedPreferences preferences;

    /**
     * Plugin manager.
     */
    private PluginFactory pluginManager;

    /**
     * Session storage.
     */
    private Launcher sessionStore;

    /**
     * Event bus.
     */
    private Selectable<ConfigEvent> eventBus;

    /**
     * Resource loader.
     */
    private PluginLoader resourceLoader;

    /**
     * Event repository.
     */
    private EventRepository primaryCache;

    /**
     * Stop watch service.
     */
    private StopWatchHelper secondaryCache;

    /**
     * Request queue.
     */
    private TransactionManager requestQueue;

    /**
     * The current activity.
     */
    private PluginHostActivity activeWebView;

    /**
     * The network client.
     */
    private AuthManager networkClient;

    /**
     * Connection provider.
     */
    private SideMenuController connectionProvider;

    /**
     * Activity event listeners.
     */
    private final HashSet<WebViewListener> listeners = new HashSet<>();

    /**
     * Restores the set of accessed web view URLs.
     */
    private void loadAccessedUrls() {
        // Stored as comma-joined Base64 entries. The Base64 alphabet has no comma and NO_WRAP adds
        // no line breaks, so splitting on "," recovers each entry whole. An empty preference
        // yields no entries.
        String[] array = TextUtils.split(preferences.getString("AccessedWebViewUrls", ""), ",");
        // A single encoding failure aborts the loop, so any entries after it are not restored.
        try {
            for (int i = 0; i < array.length; i++) {
                CookieStore2.addUrl(new String(Base64.decode(array[i], Base64.NO_WRAP), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("UTF-8 not supported!?", e);
        }
    }

    /**
     * Backs up the set of accessed web view URLs.
     */
    private void saveAccessedUrls() {
        // Using a set drops duplicate URLs before saving. The stored order is whatever the set
        // iterates in, not the order URLs were added.
        HashSet<String> temp = new HashSet<>();
        try {
            for (String s : CookieStore2.getUrls())
                temp.add(Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            Logger.error("UTF-8 not supported!?", e);
        }
        // An empty set joins to "", which loadAccessedUrls reads back as no entries.
        String pattern = TextUtils.join(",", temp);
        preferences.putString("AccessedWebViewUrls", pattern);
    }

    /**
     * Initializes database backed cookie storage for all web pages.
     */
    private void installCookieHandler() {
        // Install custom cookie handler
        CookieStore cookieStore = createCookieStore();
        // If no store is created, the platform default handler is left untouched.
        if (cookieStore != null) {
            CookieHandler handler = CookieHandler.getDefault();
            // Replace the default only when it is not already our handler backed by a CookieStore.
            // This keeps a repeated call from wrapping a second store around the first.
            if ((!(handler instanceof CustomCookieHandler) || !(((CustomCookieHandler) handler).getStore() instanceof CookieStore))) {
                CookieHandler.setDefault(new CustomCookieHandler(cookieStore, null));
                Logger.info("Installed custom cookie handler.");
            }
        }
    }

    /**
     * Initializes any plugin content extensions. Their use must be requested in an application override.
     */
    private void initPlugins() {
        // Register internal content extensions
        pluginManager = createPluginManager();
        // Subclasses fill these lists through addPluginProviders and addPluginHandlers before they
        // are handed to the manager.
        ArrayList<PluginFactory.InternalClassResolver> providers = new ArrayList<>();
        addPluginProviders(providers);
        pluginManager.setInternalResolvers(providers);

        ArrayList<PluginFactory.AuthClassResolver> handlers = new ArrayList<>();
        addPluginHandlers(handlers);
        pluginManager.setAuthResolvers(handlers);
    }

    /**
     * Finds the library $BuildConfig in the current package.
     *
     * @param name The package name.
     * @return The class or null on error.
     */
    private Class getBuildConfig(String name) {
        // Returns null when the class is missing, so callers must handle a null result.
        Class cls;
        try {
            cls = Class.forName(name + ".BuildConfig");
        } catch (ClassNotFoundException e) {
            Logger.error("BuildConfig not found.", e);
            cls = null;
        }
        return cls;
    }

    /**
     * Returns the configured provider. It is only created on demand if requested via isCustomProviderEnabled().
     *
     * @param context The creator context.
     * @return The provider or null.
     */
    public SideMenuController getConnectionProvider(Context context) {
        // Created once on first request and then reused. While the custom provider is disabled
        // this keeps returning null and is retried on each call.
        if (connectionProvider == null) {
            if (isCustomProviderEnabled()) {
                connectionProvider = createConnectionProvider(context, this);
            }
        }
        return connectionProvider;
    }

    /**
     * Fetches the available document types.
     *
     * @param forceRefresh If cached content should be skipped.
     * @param listener     Callback for any result.
     */
    public void fetchList(final boolean forceRefresh, final LoadListener<PluginInfo> listener) {
        // Each load ends in exactly one onSuccess call: either from cached data in acceptData or
        // from the response in acceptResponse.
        TransactionFilter filter = new TransactionFilter() {
            @Override
            public boolean acceptTransaction(Transaction transaction) {
                return true;
            }

            @Override
            public boolean acceptRequest(Transaction transaction) {
                return true;
            }

            // Returning true lets the transaction continue to the server. That happens on a forced
            // refresh or when nothing is cached. Otherwise the cached items are delivered and the
            // request stops here.
            @Override
            public boolean acceptData(Transaction transaction, Payload data) {
                // TODO - Correct generics
                if (forceRefresh || data == null) {
                    return true;
                } else {
                    List<PluginInfo> items = ((ResultList<PluginInfo>) data).getValue();
                    listener.onSuccess(items);
                    return false;
                }
            }

            @Override
            public boolean acceptResponse(Transaction transaction, TransactionResult response) {
                // A missing response or missing data is reported as onSuccess(null), not as a
                // failure.
                List<PluginInfo> items = null;
                if (response != null && response.getData() != null) {
                    // TODO - Correct generics
                    items = ((ResultList<PluginInfo>) response.getData()).getValue();
                }
                listener.onSuccess(items);
                return false;
            }
        };
        HashMap<String, String> args = new HashMap<>();
        args.put("mfr.loadplugin.uri", buildPluginUri());
        // A forced refresh bypasses the cache entirely. Otherwise the cache is tried first and the
        // server is used as fallback.
        Transaction t = new Transaction(resourceLoader.getLoadPluginsTag(), args, Arrays.asList(filter), forceRefresh ? Transaction.CacheMode.TX_NO_CACHE : Transaction.CacheMode.TX_CACHE_OR_SERVER);
        requestQueue.enqueue(t);
    }

    /**
     * Saves all critical cached content.
     */
    public void onStartup() {
        // Queued requests are persisted before the web cache is cleared. The accessed URLs are
        // saved last so that they survive into the next start.
        requestQueue.persist();
        clearWebCache();
        saveAccessedUrls();
    }

    /**
     * Posts a pop command to the current activity.
     */
    public void postPopCommand() {
        if (activeWebView != null) {
            // Handler() binds to the looper of the calling thread, so this must be called from a
            // thread that has a Looper. The pop runs later on that thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures are only logged at debug level, so a failed pop is silent for
                        // the caller.
                        activeWebView.popUnauthorizedFragments(null);
                    } catch (Exception e) {
                        Logger.debug("Error in pop command", e);
                    }
                }
            });
        }
    }

    /**
     * Sets the current activity.
     *
     * @param webView The current activity.
     */
    public void setActiveWebView(PluginHostActivity webView) {
        // Null is allowed and is passed on to the listeners.
        this.activeWebView = webView;
        // Notify listeners
        synchronized (listeners) {
            // The explicit iterator allows removing listeners that return false while looping. The
            // lock matches addListener, so registration cannot race with this loop.
            for (Iterator<WebViewListener> it = listeners.iterator(); it.hasNext(); ) {
                if (!it.next().onWebViewChanged(webView))
                    it.remove();
            }
        }
    }

    protected void initHttpCache() {
        // Initialize HTTP cache
        try {
            // Cache size is 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB). An IOException only
            // prints a stack trace and startup continues without the cache.
            CacheHelper.install(getApplicationContext(), "http", 10 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an activity listener.
     *
     * @param listener Callback for activity changes.
     */
    public void addListener(WebViewListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    protected void initDataStores() {
        // Initialize data stores
        primaryCache = createPrimaryCache();
        secondaryCache = createSecondaryCache();
    }

    protected void initRequestQueue() {
        // Initialize request queue
        requestQueue = TransactionManager.getInstance();
        // The guard keeps handlers and the selection listener from being registered twice if this
        // runs again.
        if (resourceLoader == null) {
            // Needs storage, so initStorage must run before this.
            resourceLoader = new PluginLoader(this, storage);
            resourceLoader.registerHandlers(requestQueue);
            // Any change in the plugin list pops the current command on the active view.
            resourceLoader.getListeners().add(new Selectable.SelectionListener<PluginLoader.PluginList>() {
                @Override
                public boolean onSelectionChanged(PluginLoader.PluginList selection) {
                    // Pop the current command
                    postPopCommand();
                    return false;
                }
            });
        }
    }

    protected void initWebViewDebugging() {
        // CookieStore2's URL set is cleared, then the accessed URLs are restored from preferences
        // into it.
        CookieSyncManager.createInstance(this);
        CookieStore2.clearUrls();
        loadAccessedUrls();

        // Remote debugging of web contents is turned on only for builds flagged debuggable.
        Boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Initializes the application.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Devices below API 21 run in legacy mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CompatHelper.enableLegacyMode(true);
        }

        // Set early so that components created below can reach the app through getInstance().
        instance = this;

        // Setup connectivity tracking
        try {
            // A repeated setup throws, which is logged, and connectivity then stays null.
            connectivity = ConnectivityMonitor.init(this);
        } catch (ConnectivityMonitor.ConnectivityException e) {
            Logger.warn("Connectivity already setup.", e);
        }

        // Workspace access
        preferences = createPreferences();

        // Server access
        configManager = createConfigManager();

        // The order below matters. preferences must exist before createConfigManager, because it
        // passes them to the manager. storage must exist before initRequestQueue creates the
        // PluginLoader.
        initHttpCache();

        // Setup HTTP cookie storage
        installCookieHandler();

        // Storage
        initStorage();

        // Session storage
        initSessionStore();

        initPlugins();

        // Network client
        initNetworkClient();

        // Event bus
        initEventBus();

        // Initialize data stores
        initDataStores();

        // Initialize notification service
        if (isTestBuild() || isMultiProcess()) {
            // In other builds syncService stays null, and getSyncService returns null.
            syncService = createSyncService(this);
        }
        // Activate extra content
        populateExtras(extras);

        // The request queue is set up last, after storage and the plugin manager exist.
        initWebViewDebugging();

        initRequestQueue();
    }

    /**
     * Returns the configured cookie storage.
     *
     * @return The cookie storage or null.
     */
    public CookieStore getCookieManager() {
        CookieHandler handler = CookieHandler.getDefault();
        // Returns the store only when our handler is installed. Otherwise it logs a warning and
        // returns null.
        if (handler instanceof CustomCookieHandler && ((CustomCookieHandler) handler).getStore() instanceof CookieStore) {
            return ((CustomCookieHandler) handler).getStore();
        }
        Logger.warn("Custom cookie handler was not installed.");
        return null;
    }

    /**
     * Returns the names of any packaged libraries.
     *
     * @return List of library names or null if not available.
     */
    public String[] getLibraryNames() {
        // Uses the runtime class's package, so a subclass in another package looks up its own
        // BuildConfig.
        Class cls = getBuildConfig(getClass().getPackage().getName());

        String[] array = null;
        // If BuildConfig was not found, cls is null and the resulting exception ends in the
        // generic catch, so null is returned.
        try {
            array = (String[]) cls.getField("LIBRARIES").get(null);
        } catch (NoSuchFieldException e) {
            Logger.error("No LIBRARIES field found in BuildConfig.", e);
        } catch (IllegalAccessException e) {
            Logger.error("LIBRARIES field type is wrong.", e);
        } catch (Exception e) {
            Logger.error("Error checking packaged libraries.", e);
        }
        return array;
    }

    /**
     * Initializes the storage helper.
     */
    private void initStorage() {
        storage = createStorage();
    }

    /**
     * The current app instance.
     *
     * @return The instance.
     */
    public static MfrApplication getInstance() {
        return instance;
    }

    /**
     * Returns the plugin matching a class abstraction provided in an application override.
     *
     * @param cls The request class.
     * @return The current plugin or null if none was found.
     */
    public <T extends PluginInfo> T getResourceOfType(Class<T> cls) {
        // resourceLoader is set in initRequestQueue, so these lookups depend on onCreate having
        // completed.
        return resourceLoader.findPluginByClass(cls);
    }

    /**
     * Returns the resource with the ID.
     *
     * @param id The plugin ID.
     * @return The plugin or null.
     */
    public PluginInfo getResourceByName(String id) {
        return resourceLoader.findPluginById(id);
    }

    /**
     * Returns the current plugin manager.
     *
     * @return The manager.
     */
    public PluginFactory getPluginManager() {
        return pluginManager;
    }

    /**
     * Returns the session storage.
     *
     * @return The session storage.
     */
    public Launcher getSessionStore() {
        return sessionStore;
    }

    /**
     * Returns the current event bus.
     *
     * @return The bus.
     */
    public Selectable<ConfigEvent> getEventBus() {
        return this.eventBus;
    }

    /**
     * Returns the workspace preferences.
     *
     * @return The preferences helper.
     */
    public PrefixedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns the configured server URL.
     *
     * @return The server URL.
     */
    public String getServerBaseUrl() {
        return configManager.getServerBaseUrl(this);
    }

    /**
     * Returns the current misc cache.
     *
     * @return The cache.
     */
    public StopWatchHelper getSecondaryCache() {
        return secondaryCache;
    }

    /**
     * Returns the application event store.
     *
     * @return The store.
     */
    public EventRepository getPrimaryCache() {
        return this.primaryCache;
    }

    /**
     * Returns the current request queue.
     *
     * @return The queue.
     */
    public TransactionManager getRequestQueue() {
        return requestQueue;
    }

    /**
     * Unregisters an application configuration event listener.
     *
     * @param listener The listener to remove.
     */
    public void removeConfigListener(Selectable.SelectionListener<MfrConfigManager.ServerConfig> listener) {
        configManager.getListeners().remove(listener);
    }

    /**
     * Stores server location. It will change the active server URL if the result is valid.
     */
    public void saveServerConfig(String serverUrl, String companyName) {
        configManager.updateConfig(this, serverUrl, companyName);
    }

    /**
     * Initializes the network client.
     */
    protected void initNetworkClient() {
        // Initialize network client
        networkClient = new AuthManager(this);
    }

    /**
     * Provides the plugin auth handlers. The default implementation adds MfrAuthClassResolver.
     *
     * @param handlers The handler list.
     */
    protected void addPluginHandlers(List<PluginFactory.AuthClassResolver> handlers) {
        handlers.add(new PluginFactory.MfrAuthClassResolver());
    }

    protected void initEventBus() {
        eventBus = new Selectable<>(new ConfigEventSource(this));
    }

    /**
     * Provides internal plugin providers. The default implementation adds DefaultInternalResolver.
     *
     * @param providers The list.
     */
    protected void addPluginProviders(List<PluginFactory.InternalClassResolver> providers) {
        providers.add(new PluginFactory.DefaultInternalResolver());
    }

    protected void initSessionStore() {
        // Initialize session store(s)
        Launcher backingStore = new AuthLauncher();
        sessionStore = backingStore;
    }

    /**
     * Registers an application configuration event listener.
     *
     * @param listener The new listener.
     */
    public void addConfigListener(Selectable.SelectionListener<MfrConfigManager.ServerConfig> listener) {
        configManager.getListeners().add(listener);
    }

    /**
     * Lets subclasses add content to the static extras map. The default implementation does nothing.
     *
     * @param extras The collection.
     */
    protected void populateExtras(Map<String, Object> extras) {

    }

    /**
     * Creates the server configuration manager.
     *
     * @return The manager.
     */
    protected MfrConfigManager createConfigManager() {
        return new MfrConfigManager(preferences);
    }

    /**
     * Creates the cookie database.
     *
     * @return The database or null.
     */
    protected CookieStore createCookieStore() {
        return new CookieDatabase(this, "net_context");
    }

    /**
     * Creates the sync service.
     */
    protected MessageComponent createSyncService(MfrApplication app) {
        return new MessageComponent(app);
    }

    /**
     * Returns the storage helper.
     *
     * @return The storage helper.
     */
    protected CompanyHttpClient createStorage() {
        return CompanyHttpClient.getInstance(this);
    }

    /**
     * Clears all web navigation data.
     */
    protected void clearWebCache() {
        CacheHelper.clear();
    }

    /**
     * Creates the plugin manager.
     *
     * @return The instance.
     */
    protected PluginFactory createPluginManager() {
        return new PluginFactory(getApplicationContext());
    }

    /**
     * Returns if the app should record additional debugging information.
     *
     * @return Logging enabled flag. Default is true.
     */
    public boolean isLoggingEnabled() {
        return true;
    }

    /**
     * Returns the data storage component for server configuration.
     *
     * @return The store.
     */
    protected PrefixedPreferences createPreferences() {
        return new PrefixedPreferences(this);
    }

    /**
     * Returns if the app is running in test mode. The default value is false.
     *
     * @return If test mode is active.
     */
    public boolean isTestBuild() {
        return false;
    }

    /**
     * Creates a new connection provider.
     *
     * @param context The creator context.
     * @return The provider.
     */
    protected SideMenuController createConnectionProvider(Context context, MfrApplication provider) {
        return new SideMenuController(context, provider);
    }

    /**
     * Returns if the application uses remote processes.
     *
     * @return The multi process flag. Default is to always return false.
     */
    public boolean isMultiProcess() {
        return false;
    }

    /**
     * Creates the current temporary data store.
     *
     * @return The cache.
     */
    protected StopWatchHelper createSecondaryCache() {
        return StopWatchHelper.getInstance(this);
    }

    /**
     * Returns if the device is in offline working mode.
     *
     * @return The network mode.
     */
    public boolean isOfflineMode() {
        return false;
    }

    /**
     * Creates the application event repository.
     *
     * @return The store.
     */
    protected EventRepository createPrimaryCache() {
        return EventRepository.open(this);
    }

    /**
     * Returns if web views support refreshing.
     *
     * @return The request flag. Default is to return true.
     */
    public boolean supportsWebViewRefresh() {
        return true;
    }

    /**
     * Returns the current activity.
     *
     * @return The activity or null.
     */
    public PluginHostActivity getActiveWebView() {
        return activeWebView;
    }

    /**
     * Returns if custom provider content should be used. The default value is false.
     *
     * @return Is enabled flag.
     */
    public boolean isCustomProviderEnabled() {
        return false;
    }

    /**
     * Returns the network client.
     *
     * @return The client.
     */
    public AuthManager getNetworkClient() {
        return networkClient;
    }

    /**
     * Returns the configured company name.
     *
     * @return The company name.
     */
    public String getCompanyName() {
        return configManager.getCompanyName(this);
    }

    /**
     * Returns the configuration manager.
     *
     * @return The manager.
     */
    public MfrConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns the connectivity monitor.
     *
     * @return The monitor.
     */
    public ConnectivityMonitor getConnectivity() {
        return connectivity;
    }

    /**
     * Generates the plugin registry search URI.
     *
     * @return The registry URI.
     */
    protected String buildPluginUri() {
        return getString(StringIds.plugin_registry_uri, getServerBaseUrl(), getCompanyName());
    }

    /**
     * Returns the resource loader.
     *
     * @return The loader.
     */
    public PluginLoader getResourceLoader() {
        return resourceLoader;
    }

    /**
     * Returns the notification service.
     *
     * @return The service
     */
    public MessageComponent getSyncService() {
        return syncService;
    }

    /**
     * Returns the storage helper.
     *
     * @return The storage.
     */
    public CompanyHttpClient getStorage() {
        return storage;
    }

    /**
     * Returns the type of the resource matching the URI.
     *
     * @param uri The URI.
     * @return The resource type or null if none was found.
     */
    public PluginInfo getResourceForUri(Uri uri) {
        return resourceLoader.findPluginForUri(uri);
    }

    /**
     * Activity event listeners.
     */
    public interface WebViewListener {
        /**
         * Notifies the activity being changed. The active activity may be null.
         *
         * @param newWebView The new activity.
         * @return False to stop listening.
         */
        boolean onWebViewChanged(PluginHostActivity newWebView);
    }
}
