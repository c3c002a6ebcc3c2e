/*
 * Fetches the menu's plugin list and plugin images through the transaction framework, and caches
 * both in a local SQL database and in files. PluginLoader registers itself under one tag as
 * resolver, request factory and response factory. createRequest builds a fetch for a URI taken
 * from the transaction headers. createResponse turns the reply into PluginInfo objects or raw
 * image bytes. The nested PluginCache answers reads from its tables and files and stores server
 * results in bindQuery. PluginCache also owns the in-memory plugin list and current source URI,
 * both guarded by one lock; it merges new lists into that list and posts snapshots to listeners on
 * the main executor. The find and select methods search snapshots of that list, so they see only
 * what onOpen restored or a load has since merged.
 */
package se.evrivik.lib.menu;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.EventRepository;
import app.auth.PluginReference;
import app.data.CacheStore;
import app.data.CookieStore2;
import app.log.Logger;
import app.plugin.AuthType;
import app.plugin.PluginInfo;
import app.plugin.PluginItem;
import app.support.ThreadUtils;
import app.transaction.Database;
import app.transaction.DbColumn;
import app.transaction.Guid;
import app.transaction.GuidResolver;
import app.transaction.Payload;
import app.transaction.Request;
import app.transaction.RequestFactory;
import app.transaction.ResponseFactory;
import app.transaction.ResultList;
import app.transaction.SimpleRequest;
import app.transaction.SimpleResponse;
import app.transaction.SqlDatabase;
import app.transaction.Transaction;
import app.transaction.TransactionManager;
import app.transaction.TransactionResult;
import util.CsvCodec;
import util.Selectable;

import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.ExternalPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginGridPlugin;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;

public class PluginLoader
        implements GuidResolver, RequestFactory, ResponseFactory
{
    /**
     * Base tag for all plugin transactions. resolve accepts any guid whose base matches it. Its
     * string form also names the icon root directory under the app's files directory.
     */
    private static final Guid txTag = Guid.create("mfr", "tx");
    /**
     * The two versioned tags select the transaction kind; createRequest, createResponse,
     * createReadQuery and bindQuery each branch on them in the same order.
     */
    private static final Guid loadPluginsTag = Guid.withVersion(txTag, "load_plugins");
    private static final Guid loadPluginIconTag = Guid.withVersion(txTag, "load_plugin_icon");

    private final MfrApplication app;
    /**
     * Receives PluginList snapshots that updatePlugins posts on the main executor after a merge
     * reports a change.
     */
    private final Selectable<PluginList> listeners;
    private final PluginCache cache;
    /**
     * Set as the body of every request that createRequest builds, for both plugin lists and
     * images.
     */
    private final CacheStore fetcher;

    PluginLoader(MfrApplication app, CacheStore fetcher) {
        this.app = app;
        this.fetcher = fetcher;
        this.listeners = new Selectable<>();
        // The cache keeps a back reference to this loader so it can call parsePlugin and reach app
        // and listeners. It is the only SqlDatabase that resolve hands out.
        this.cache = new PluginCache(this);
    }

    /**
     * Copies query parameters into the bundle, except type, internal_app_id and guid, which
     * findPluginForUri reads to choose a plugin. Names accepted by isIntegerParam are stored as
     * ints and all others as strings. For example, ?view_type=3&title=Hi gives putInt("view_type",
     * 3) and putString("title", "Hi"), while view_type=abc is logged and left out of the bundle.
     */
    public static void copyQueryToBundle(Uri uri, Bundle bundle) {
        List<String> paramNames = CookieStore2.getQueryParameterNames(uri);

        for (String name : paramNames) {
            String value = uri.getQueryParameter(name);

            if (name.equals("type") || name.equals("internal_app_id") || name.equals("guid")) {
                continue;
            }

            if (PluginLoader.isIntegerParam(name)) {
                // If associated with Integer type view values, convert
                // the query value to int within the arguments.
                try {
                    // Integer.parseInt throws NumberFormatException for a null or non-numeric
                    // value, so such a parameter is only logged and skipped.
                    bundle.putInt(name, Integer.parseInt(value));
                }
                catch (NumberFormatException ex) {
                    Logger.warn("Ignoring non-numeric query parameter: " + name, ex);
                }
            }
            else {
                bundle.putString(name, value);
            }
        }
    }

    /**
     * Holds the list published to listeners; updatePlugins passes a fresh snapshot copy, so
     * listeners never hold the cache's live list.
     */
    public static class PluginList
    {
        private final List<PluginInfo> plugins;

        public PluginList(List<PluginInfo> plugins) {
            this.plugins = plugins;
        }

        public List<PluginInfo> getPlugins() {
            return plugins;
        }
    }

    /**
     * The plugin manager builds the PluginInfo and may return null; callers log or skip that case.
     * For each image a plugin declares, a PluginItem is attached that carries the headers of a
     * load_plugin_icon transaction: plugin id, image type, image URI and the plugin-list URI it
     * came from. createRequest, createReadQuery and bindQuery read exactly these header keys, so
     * the names must stay in step. The source URI ties cached icon rows and files to one plugin
     * list.
     */
    private PluginInfo parsePlugin(JSONObject object, String uri)
            throws JSONException
    {
        PluginInfo item = app.getPluginManager().createPlugin(object);

        if (item != null) {
            if (item.getIconImage() != null) {
                HashMap<String,String> attrs = new HashMap<>();

                attrs.put("mfr.loadicon.plugin_id", item.getPluginId());
                attrs.put("mfr.loadicon.type", "icon");
                attrs.put("mfr.loadicon.uri", item.getIconImage().toString());
                attrs.put("mfr.loadplugin.uri", uri);

                // The icon image goes in the primary values and the background image (below) in
                // the secondary values, with the type header "icon" or "background" telling them
                // apart in the pluginicon table.
                item.setPrimaryValues(
                        new PluginItem(
                                loadPluginIconTag,
                                attrs,
                                null,
                                Transaction.CacheMode.TX_CACHE_AND_SERVER));
            }

            if (item.getBackgroundImage() != null) {
                HashMap<String,String> attrs = new HashMap<>();

                attrs.put("mfr.loadicon.plugin_id", item.getPluginId());
                attrs.put("mfr.loadicon.type", "background");
                attrs.put("mfr.loadicon.uri", item.getBackgroundImage().toString());
                attrs.put("mfr.loadplugin.uri", uri);

                item.setSecondaryValues(
                        new PluginItem(
                                loadPluginIconTag,
                                attrs,
                                null,
                                Transaction.CacheMode.TX_CACHE_AND_SERVER));
            }
        }

        return item;
    }

    /**
     * Only view_type and the TargetRequest key are stored as ints by copyQueryToBundle; any other
     * name, including unknown ones, is stored as a string.
     */
    private static boolean isIntegerParam(String name) {
        if (name.equals("view_type")) {
            return true;
        }

        if (name.equals("se.evrivik.lib.mfr.TargetRequest")) {
            return true;
        }

        return false;
    }

    /**
     * Collects the merge's results so that plugin callbacks run after CsvCodec.merge has finished,
     * not during it. Two plugins count as the same only when their ids are equal and their runtime
     * classes are identical. So a plugin whose id stays the same but whose type changes, say from
     * an internal to an external plugin, is reported as removed plus added rather than updated.
     */
    private static class PluginChangeCallback implements CsvCodec.MergeCallback<PluginInfo>
    {
        private final ArrayList<PluginInfo> removed = new ArrayList<>();
        private final ArrayList<PluginInfo> added = new ArrayList<>();

        @Override
        public boolean isSame(PluginInfo oldPlugin, PluginInfo newPlugin) {
            if (!oldPlugin.getPluginId().equals(newPlugin.getPluginId())) {
                return false;
            }

            return oldPlugin.getClass() == newPlugin.getClass();
        }

        @Override
        public boolean update(PluginInfo oldPlugin, PluginInfo newPlugin) {
            // The boolean from updateFrom goes back to merge unchanged.
            return oldPlugin.updateFrom(newPlugin);
        }

        @Override
        public void onRemoved(PluginInfo plugin) {
            removed.add(plugin);
        }

        @Override
        public void onAdded(PluginInfo plugin) {
            added.add(plugin);
        }

        /**
         * Removed plugins get prepareForMenu and added ones get prepareSession, removed first.
         * Each call is wrapped so that a RuntimeException from one plugin is logged and the
         * remaining plugins are still notified.
         */
        void notifyChanges() {
            for (PluginInfo plugin :  removed) {
                try {
                    plugin.prepareForMenu();
                }
                catch (RuntimeException ex) {
                    Logger.warn("Error in callback to removed plugin: " + plugin, ex);
                }
            }

            for (PluginInfo plugin :  added) {
                try {
                    plugin.prepareSession();
                }
                catch (RuntimeException ex) {
                    Logger.warn("Error in callback to added plugin: " + plugin, ex);
                }
            }
        }
    }

    /**
     * A SqlDatabase with two tables. The plugin table holds each plugin's raw JSON keyed by id and
     * source URI. The pluginicon table records, per plugin id, image type and source URI, the
     * image URI last fetched and the file name it was saved under. It also holds the in-memory
     * plugin list and currentUri; every method that touches them synchronizes on lock.
     */
    private static class PluginCache extends SqlDatabase
    {
        private static final DbColumn idColumn = new DbColumn("id", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn jsonColumn = new DbColumn("json", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn sourceUriColumn = new DbColumn("source_uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn pluginIdColumn = new DbColumn("plugin_id", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn typeColumn = new DbColumn("type", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn uriColumn = new DbColumn("uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        private static final DbColumn pathColumn = new DbColumn("path", DbColumn.ColumnType.Text, "TEXT NOT NULL");
        /**
         * This column has the same name as sourceUriColumn because each table has its own
         * source_uri column; this object belongs to the pluginicon table.
         */
        private static final DbColumn iconSourceUriColumn = new DbColumn("source_uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");

        /**
         * These arrays fix the column sets used both to create the tables and to select rows from
         * them.
         */
        private static final DbColumn[] pluginColumns = { idColumn, jsonColumn, sourceUriColumn };
        private static final DbColumn[] pluginIconColumns = {
                pluginIdColumn, typeColumn, uriColumn, pathColumn, iconSourceUriColumn };

        private final PluginLoader outer;
        /**
         * Java monitors are reentrant, so the nested synchronized calls work on one thread, for
         * example createReadQuery → restorePluginsFromCache → updatePlugins → snapshotPlugins.
         */
        private final Object lock = new Object();
        private final ArrayList<PluginInfo> plugins = new ArrayList<>();
        /**
         * Source URI of the plugins held in memory. It is set in onOpen, and again whenever a load
         * transaction names a different URI.
         */
        private String currentUri;

        public PluginCache(PluginLoader outer) {
            super(outer.app, outer.getTxTag());
            this.outer = outer;
        }

        /**
         * Takes the snapshot before clearing so that prepareForMenu can still reach every plugin
         * that was dropped. No listener is notified here; they hear of the new list at the next
         * merge that reports a change.
         */
        private void clearPlugins() {
            synchronized (lock) {
                List<PluginInfo> list = snapshotPlugins();

                plugins.clear();

                for (PluginInfo item : list) {
                    item.prepareForMenu();
                }
            }
        }

        /**
         * Each source URI gets its own directory, files/<txTag>/<uri.hashCode()>; for a URI whose
         * hash is -12345, icons go under a directory named "-12345". It returns null when the
         * directory can't be made, and callers then skip the file cache.
         */
        private File getIconDir(String uri) {
            File pluginsDir = new File(outer.app.getFilesDir(), txTag.toString());
            File iconDir = new File(pluginsDir, String.valueOf(uri.hashCode()));

            // isDirectory is tested first because mkdirs returns false for a directory that
            // already exists, which would otherwise be read as a failure.
            if (iconDir.isDirectory() || iconDir.mkdirs()) {
                // Icon sub-directory exists or was successfully
                // created. Return a reference to it.
                return iconDir;
            }

            Logger.debug("Error creating plugin icon sub directory: " + iconDir);
            return null;
        }

        /**
         * Callers iterate over this copy without holding the lock, so a merge running at the same
         * time can't change the list under them.
         */
        private List<PluginInfo> snapshotPlugins() {
            synchronized (lock) {
                return new ArrayList<>(plugins);
            }
        }

        /**
         * Each stored row for the URI is parsed again through parsePlugin, so image PluginItems
         * are rebuilt with the same source URI. A row whose JSON fails to parse, or which
         * parsePlugin turns into null, is logged and skipped. If nothing is restored, the
         * in-memory list is left as it was.
         */
        private void restorePluginsFromCache(Database db, final String uri) {
            synchronized (lock) {
                String where = String.format("%s = ?", sourceUriColumn.getName());
                final ArrayList<PluginInfo> list = new ArrayList<>();

                db.select("plugin", pluginColumns, where, new String[] { uri }, new Database.RowProcessor() {
                    @Override
                    public void processRow(int index, Map<DbColumn, Object> row) {
                        // Both columns are declared NOT NULL, so toString is called on the values
                        // without a null check.
                        String id = row.get(idColumn).toString();
                        String json = row.get(jsonColumn).toString();

                        try {
                            JSONObject object = new JSONObject(json);
                            PluginInfo item = outer.parsePlugin(object, uri);

                            if (item != null) {
                                list.add(item);
                            }
                            else {
                                Logger.warn(String.format("Error restoring cached plugin (%s) from JSON (%s)", id, object));
                            }
                        }
                        catch (JSONException ex) {
                            Logger.warn("Error parsing cached plugin JSON: " + json, ex);
                        }
                    }
                });

                Logger.debug(String.format("Restored %d plugins from cache for uri: %s", list.size(), uri));

                if (!list.isEmpty()) {
                    updatePlugins(list);
                }
            }
        }

        /**
         * Merges a new list into the live list, runs the plugin callbacks, then posts the change
         * to listeners. Collections.sort reorders the caller's list in place, so the ResultList
         * from a response is sorted as a side effect. Plugin callbacks run while the lock is held;
         * the listener runnable runs later on the main executor, after the lock is released.
         */
        private void updatePlugins(List<PluginInfo> newPlugins) {
            synchronized (lock) {
                List<PluginInfo> snapshot = null;
                PluginChangeCallback callback = new PluginChangeCallback();

                // The new list is sorted first (list_index, then label), and merge keeps its order.
                // merge reports whether the list changed. The snapshot is taken under the lock, so
                // listeners get a consistent copy even if later merges alter plugins.
                Collections.sort(newPlugins);
                if (CsvCodec.merge(
                        plugins,
                        newPlugins,
                        callback))
                {
                    snapshot = snapshotPlugins();
                }

                // This runs whatever merge returned, and still inside the lock, so plugin
                // callbacks must not wait on another thread that needs this lock.
                callback.notifyChanges();

                if (snapshot != null) {
                    final List<PluginInfo> fSnapshot = snapshot;

                    ThreadUtils.MAIN_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The event bus is dispatched before the new list is published; both
                            // run on the main executor.
                            outer.app.getEventBus().dispatch();
                            outer.listeners.publish(new PluginList(fSnapshot));
                        }
                    });
                }
            }
        }

        /**
         * The pluginicon index covers exactly the three columns in the where clauses of
         * createReadQuery and bindQuery.
         */
        @Override
        protected void onCreate(Database db) {
            db.createTable("plugin", pluginColumns);
            db.createIndex("idx_plugin_id_source_uri", "plugin", new DbColumn[] {
                idColumn,
                sourceUriColumn });

            db.createTable("pluginicon", pluginIconColumns);
            db.createIndex("idx_pluginicon_plugin_id_source_uri", "pluginicon", new DbColumn[] {
                pluginIdColumn,
                typeColumn,
                iconSourceUriColumn });
        }

        @Override
        protected void onOpen(Database db) {
            // Fills the in-memory list from the database for the app's current plugin URI when the
            // database opens, so the find methods return results before any network load.
            currentUri = outer.app.buildPluginUri();
            restorePluginsFromCache(db, currentUri);
        }

        @Override
        protected int getVersion() {
            // Schema version 1; a change to the table layout needs a version change for the
            // SqlDatabase base to act on it.
            return 1;
        }

        /**
         * Answers a transaction from the local cache. For a plugin load, a new source URI first
         * clears the list. An empty list is then filled from the database, and null is returned
         * when nothing is cached for that URI. For an image, the cached file's bytes are returned
         * only when the stored image URI equals the requested one and the file can be read; in
         * every other case the result is null.
         */
        @Override
        protected Payload createReadQuery(Transaction tx, Database db) {
            if (loadPluginsTag.matches(tx.getGuid())) {
                synchronized (lock) {
                    // The header is required, since equals is called on it directly.
                    String uri = tx.getHeaders().get("mfr.loadplugin.uri");

                    if (!uri.equals(currentUri)) {
                        // Plugin URI has changed since last load. Clear
                        // current plugins.
                        clearPlugins();
                        currentUri = uri;
                    }

                    if (plugins.isEmpty()) {
                        // Load directly from SQL database.
                        restorePluginsFromCache(db, currentUri);

                        if (plugins.isEmpty()) {
                            // No cached plugins.
                            return null;
                        }
                    }

                    return new ResultList<>(snapshotPlugins());
                }
            }
            else
            if (loadPluginIconTag.matches(tx.getGuid())) {
               synchronized (lock) {
                   String pluginId = tx.getHeaders().get("mfr.loadicon.plugin_id");
                   String type = tx.getHeaders().get("mfr.loadicon.type");
                   String imageUri = tx.getHeaders().get("mfr.loadicon.uri");
                   String sourceUri = tx.getHeaders().get("mfr.loadplugin.uri");

                   String where = String.format(
                           "%s = ? AND %s = ? AND %s = ?",
                           pluginIdColumn.getName(),
                           typeColumn.getName(),
                           iconSourceUriColumn.getName());

                   // AtomicReference gives the anonymous RowProcessor a holder it can write to. If
                   // several rows match, the last row processed wins.
                   AtomicReference<String> storedImageUri = new AtomicReference<>();
                   AtomicReference<String> storedImagePath = new AtomicReference<>();

                   db.select("pluginicon", pluginIconColumns, where,
                           new String[] {
                                   pluginId, type, sourceUri 
                           },
                           new Database.RowProcessor() {
                               @Override
                               public void processRow(int index, Map<DbColumn, Object> row) {
                                   storedImageUri.set(row.get(uriColumn).toString());
                                   storedImagePath.set(row.get(pathColumn).toString());
                               }
                           });

                   // With no matching row the stored URI is null, so equals is false and control
                   // falls through to the out-of-date log.
                   if (imageUri.equals(storedImageUri.get())) {
                       // Image URI has not changed since last cache.
                       if (storedImagePath.get() == null) {
                           return null;
                       }

                       // Try to load from file cache.
                       File iconDir = getIconDir(sourceUri);

                       if (iconDir == null) {
                           return null;
                       }

                       File file = new File(iconDir, storedImagePath.get());

                       if (!file.isFile()) {
                           Logger.warn("Plugin icon file not found: " + file);
                           return null;
                       }

                       // The whole file is read into memory and returned as ImageData; a read
                       // error is logged and yields null.
                       try (FileInputStream fis = new FileInputStream(file)) {
                           try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                               CsvCodec.copy(fis, bos, 1024);
                               return new PluginItem.ImageData(bos.toByteArray());
                           }
                       }
                       catch (IOException ex) {
                           Logger.warn("Failed to read plugin icon file: " + file);
                           return null;
                       }
                   }

                   Logger.debug("Cached plugin " + type + " image is out-of-date for plugin: " + pluginId +
                            ". URI has changed from " + storedImageUri + " to " + imageUri);
               }

               return null;
            }
            
            return null;
        }

        /**
         * Writes a server result into the cache. For a plugin list, the URI switch and merge
         * happen as in createReadQuery. Then every row for that URI is replaced with the merged
         * in-memory list, not the raw response. For an image, the file is written and one row is
         * recorded.
         */
        @Override
        protected void bindQuery(Payload response, Transaction tx, Database db) {
            if (loadPluginsTag.matches(tx.getGuid())) {
               synchronized (lock) {
                   ResultList<PluginInfo> list = (ResultList<PluginInfo>) response;
                   String uri = tx.getHeaders().get("mfr.loadplugin.uri");

                   if (!uri.equals(currentUri)) {
                       // Plugin URI has changed since last load. Clear
                       // current plugins.
                       clearPlugins();
                       currentUri = uri;
                   }

                   // This assumes the payload is the ResultList built in createResponse for this
                   // tag.
                   updatePlugins(list.getValue());
    
                   String where = String.format("%s = ?", sourceUriColumn.getName());

                   // Deleting before inserting makes the stored rows for this URI match the
                   // current list exactly, so plugins that were dropped disappear from the cache.
                   db.delete(
                           "plugin",
                           where,
                           new String[] { uri });

                   ArrayList<Map<DbColumn,Object>> values = new ArrayList<>();

                   // The merged objects are stored, so a plugin that was updated in place is saved
                   // with its own getRawJson, which restorePluginsFromCache parses again later.
                   for (PluginInfo item : plugins) {
                       Map<DbColumn,Object> map = new HashMap<>();

                       map.put(idColumn, item.getPluginId());
                       map.put(jsonColumn, item.getRawJson());
                       map.put(sourceUriColumn, uri);

                       values.add(map);
                   }

                   db.insertAll("plugin", values);
                   Logger.debug(String.format("Stored %d plugins to cache for URI: %s",
                           plugins.size(), uri));
               }

               // This runs after the lock is released, once the plugin rows are stored.
               EventRepository.getInstance(outer.app).refresh(null);
            }
            else
            if (loadPluginIconTag.matches(tx.getGuid())) {
               // The old row is deleted first, so a null body or a failed write leaves no row that
               // points at an outdated image URI.
               synchronized (lock) {
                   String pluginId = tx.getHeaders().get("mfr.loadicon.plugin_id");
                   String type = tx.getHeaders().get("mfr.loadicon.type");
                   String imageUri = tx.getHeaders().get("mfr.loadicon.uri");
                   String sourceUri = tx.getHeaders().get("mfr.loadplugin.uri");

                   // Remove any existing cached entries.
                   db.delete(
                           "pluginicon",
                           String.format("%s = ? AND %s = ? AND %s = ?",
                               pluginIdColumn.getName(),
                               typeColumn.getName(),
                               iconSourceUriColumn.getName()),
                           new String[] { pluginId, type, sourceUri });

                   // Cache image to file.
                   byte[] buf = ((PluginItem.ImageData)response).getBytes();

                   if (buf != null) {
                       final File iconDir = getIconDir(sourceUri);

                       if (iconDir == null) {
                           return;
                       }

                       // Files are named <pluginId>_<type>: plugin id "weather" with type "icon"
                       // is saved as "weather_icon" in the source URI's directory.
                       String fileName = String.format("%s_%s", pluginId, type);

                       File file = new File(iconDir, fileName);

                       try (ByteArrayInputStream bais = new ByteArrayInputStream(buf)) {
                           try (FileOutputStream fos = new FileOutputStream(file)) {
                               CsvCodec.copy(bais, fos, Math.min(buf.length, 1024));

                               HashMap<DbColumn,Object> map = new HashMap<>();

                               map.put(pluginIdColumn, pluginId);
                               map.put(typeColumn, type);
                               map.put(uriColumn, imageUri);
                               map.put(pathColumn, fileName);
                               map.put(iconSourceUriColumn, sourceUri);

                               // The row is inserted only after the copy completes without an
                               // IOException, so every stored row refers to a file that was fully
                               // written.
                               db.insert("pluginicon", map);
                           }
                       }
                       catch (IOException ex) {
                           Logger.error(String.format("Error writing plugin icon to file (%s)", file), ex);
                       }
                   }
               }
            }
        }
    }

    /**
     * Search loaded plugins for a plugin with the provided class.
     *
     * @param pluginClass
     *  Class identifying the plugin type.
     *
     * @return
     *  Loaded plugin with provided class, or null if not found.
     */
    public <T extends PluginInfo> T findPluginByClass(Class<T> pluginClass) {
        // Returns the first match in sorted list order. isInstance also matches subclasses of
        // pluginClass.
        for (PluginInfo plugin : cache.snapshotPlugins()) {
            if (plugin == null) {
                continue;
            }

            if (pluginClass.isInstance(plugin)) {
                return pluginClass.cast(plugin);
            }
        }

        return null;
    }

    /**
     * Search loaded plugins for a plugin with the provided GUID.
     *
     * @param guid
     *  GUID for which to search
     *
     * @return
     *  Loaded plugin with provided GUID, or null if not found.
     */
    public PluginInfo findPluginByGuid(String guid) {
        if (guid == null) {
            return null;
        }

        for (PluginInfo plugin :  cache.snapshotPlugins()) {
            if (plugin == null) {
                continue;
            }

            if (guid.equals(plugin.getGuid())) {
                return plugin;
            }
        }

        return null;
    }

    /**
     * Search loaded plugins for a plugin with the provided ID.
     *
     * @param id
     *  ID for which to search
     *
     * @return
     *  Loaded plugin with provided ID, or null if not found.
     */
    public PluginInfo findPluginById(String id) {
        if (id == null) {
            return null;
        }

        for (PluginInfo plugin :  cache.snapshotPlugins()) {
            if (plugin == null) {
                continue;
            }

            if (id.equals(plugin.getPluginId())) {
                return plugin;
            }
        }

        return null;
    }

    /**
     * Resolution order is as follows. The type parameter picks a class, and an unrecognized value
     * returns null at once, even if a guid would have matched. internal_app_id then replaces that
     * class with the manager's result, which may be null. Next, the comma-separated guid tokens
     * are tried in order, and the first plugin matching a token wins. Only after that does the
     * class search run. For example, ?type=web_app&guid=a, b tries "a", then "b", then the first
     * WebAppPlugin.
     */
    public PluginInfo findPluginForUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        Class<? extends PluginInfo> pluginClass = null;
        String typeParam = uri.getQueryParameter("type");

        if (typeParam != null) {
            try {
                // Uppercasing with Locale.US keeps letter mapping fixed whatever the device locale
                // is, so "web_app" becomes WEB_APP.
                AuthType authType = AuthType.valueOf(typeParam.toUpperCase(java.util.Locale.US));

                // An AuthType constant not listed here leaves pluginClass null.
                switch (authType) {
                    case AUTH:
                        pluginClass = AuthPlugin.class;
                        break;
                    case WEB_APP:
                        pluginClass = WebAppPlugin.class;
                        break;
                    case INTERNAL:
                        pluginClass = InternalPlugin.class;
                        break;
                    case EXTERNAL:
                        pluginClass = ExternalPlugin.class;
                        break;
                }

            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        String guid = uri.getQueryParameter("guid");
        String internalAppId = uri.getQueryParameter("internal_app_id");

        if (internalAppId != null) {
            // This overrides any class chosen from the type parameter, including with null when
            // the manager finds no class.
            pluginClass = app.getPluginManager().findInternalClass(internalAppId);
        }

        if (guid != null) {
            for (String token :  guid.split(",")) {
                token = token.trim();

                if (TextUtils.isEmpty(token)) {
                    continue;
                }

                for (PluginInfo plugin :  cache.snapshotPlugins()) {
                    if (token.equals(plugin.getGuid())) {
                        return plugin;
                    }
                }
            }
        }

        if (pluginClass != null) {
            for (PluginInfo plugin :  cache.snapshotPlugins()) {
                if (pluginClass.isInstance(plugin)) {
                    return plugin;
                }
            }
        }

        return null;
    }

    /**
     * Search loaded plugins for an authentication method for a
     * specific plugin and return it. Returns null if no
     * authentication conditions exists for provided pluginInfo.
     *
     * @param pluginInfo
     *  PluginInfo for which to search
     *
     * @return
     *  Authentication PluginInfo required by provided pluginInfo,
     *  or null if not found.
     */
    public <T extends AuthPlugin> T findLaunchConditionPlugin(Class<T> authClass, PluginInfo pluginInfo) {
        // match holds the single matching auth plugin. A second match of the same class is
        // treated as a configuration error.
        T match = null;

        // A plugin with no authorizations list gets null.
        if (pluginInfo.getAuthorizations() != null) {
            for (PluginReference auth :  pluginInfo.getAuthorizations()) {
                // A reference whose id matches no loaded plugin gives null, which isInstance
                // rejects, so it is skipped.
                PluginInfo authInfo = findPluginById(auth.getPluginId());

                if (authClass.isInstance(authInfo)) {
                    // On a second plugin of the requested class, null is returned rather than the
                    // first match.
                    if (match != null) {
                        Logger.error("Illegal " +
                                "configuration for plugin " + pluginInfo + ", multiple launch " +
                                "conditions of the same method!");
                        return null;
                    }

                    match = authClass.cast(authInfo);
                }
            }
        }

        return match;
    }

    /**
     * Iterate through the internal list of menu actions to
     * find one that is flagged as the default menu action.
     * If none is flagged, the plugin grid or else the first
     * menu action is chosen and flagged as the default.
     *
     * @return
     *  MenuAction that is defined as the default menu action
     *  or null if not found.
     */
    public PluginInfo selectDefaultPlugin() {
       // Attempts to find a menu item flagged as home screen.
       // Return it if present.
       List<PluginInfo> menuItems = cache.snapshotPlugins();

       // The first flagged plugin in sorted order wins; the fallback below flags a plugin itself,
       // so repeat calls return the same one.
       for (PluginInfo plugin : menuItems) {
           if (plugin.isHomeScreen()) {
               return plugin;
           }
       }

       // If no menu item is flagged as home screen, then attempt
       // to choose the plugin grid as the default plugin via it's class
       // object.
       PluginInfo result = findPluginByClass(PluginGridPlugin.class);

        // If plugin grid is not configured, then attempt to choose
        // the first menu item as the default menu item.
        if (result == null && !menuItems.isEmpty()) {
            // This is the first plugin in the merge's sort order; with an empty list, result stays
            // null and nothing is flagged.
            result =  menuItems.get(0);
        }

        // If a default menu item has been chosen, then set internal
        // configuration flag for isHomeScreen to true for this menu
        // item so that it will return true when calling isHomeScreen
        // in the future.
        if (result != null) {
            result.setHomeScreen(true);
        }

        // Menu item found, if any.
        return result;
    }

    /**
     * Search loaded plugins for a menu item that is flagged as the first
     * action to launch on startup. If the plugins have not been loaded
     * this method will return null.
     *
     * @return
     *  MenuAction flagged as the main menu action if found. Otherwise
     *  null.
     */
    public PluginInfo findMainPlugin() {
        for (PluginInfo plugin :  cache.snapshotPlugins()) {
            // Unlike selectDefaultPlugin, there is no fallback and no flag is set when no plugin
            // is marked.
            if (plugin.isStartScreen()) {
                // Found plugin that is flagged as the main menu action.
                return plugin;
            }
        }

        // Main menu action not found.
        return null;
    }
    

    public Selectable<PluginList> getListeners() {
        return listeners;
    }

    public Guid getTxTag() {
        return txTag;
    }

    public Guid getLoadPluginsTag() {
        return loadPluginsTag;
    }

    void registerHandlers(TransactionManager txManager) {
        // This one object serves as resolver, request factory and response factory for every guid
        // under txTag.
        txManager.register(getTxTag(), this, this, this);
    }

    @Override
    public SqlDatabase resolve(Guid guid) {
        // Only the base is compared, so both versioned tags resolve to the same cache.
        if (txTag.matches(guid.getBase())) {
            // Top-level tag for plugin cache is selected.
            return cache;
        }

        return null;
    }

    @Override
    public Request createRequest(Transaction tx, Payload oldResponse) {
        // Both branches build the same request and differ only in which header supplies the URI;
        // oldResponse is not used. Other tags get null.
        if (loadPluginsTag.matches(tx.getGuid())) {
            Uri uri = Uri.parse(tx.getHeaders().get("mfr.loadplugin.uri"));
            SimpleRequest request = new SimpleRequest();

            request.setBody(fetcher);
            request.setUri(uri);
            return request;
        }
        else
        if (loadPluginIconTag.matches(tx.getGuid())) {
            Uri uri = Uri.parse(tx.getHeaders().get("mfr.loadicon.uri"));
            SimpleRequest request = new SimpleRequest();

            request.setBody(fetcher);
            request.setUri(uri);
            return request;
        }

        return null;
    }

    /**
     * Builds a SimpleResponse with the status code and extractedData for both known tags, even
     * when parsing fails. For a plugin list, the body is decoded as UTF-8 and must be a JSON
     * object with a "plugins" array; a malformed top level leaves the data null. For an image, the
     * bytes are wrapped unchanged.
     */
    @Override
    public TransactionResult createResponse(
                        Transaction tx,
                        int statusCode,
                        byte[] buf,
                        Payload extractedData)
    {
        Payload result = null;

        if (loadPluginsTag.matches(tx.getGuid())) {
            if (buf != null) {
                try {
                    // "UTF8" is an alias Java accepts for UTF-8.
                    String json = new String(buf, "UTF8");

                    try {
                        String uri = tx.getHeaders().get("mfr.loadplugin.uri");
                        JSONObject response = new JSONObject(json);
                        JSONArray pluginArray = response.getJSONArray("plugins");
                        ArrayList<PluginInfo> items = new ArrayList<>();

                        // Example: {"plugins":[A, B]} where B's parse throws a JSONException gives
                        // a ResultList holding only A. An item that parsePlugin returns as null is
                        // dropped without a log.
                        for (int i = 0;  i < pluginArray.length();  i++) {
                            JSONObject pluginObject = pluginArray.getJSONObject(i);

                            try {
                                PluginInfo plugin = parsePlugin(pluginObject, uri);

                                if (plugin != null) {
                                    items.add(plugin);
                                }
                            }
                            catch (JSONException ex) {
                                Logger.error("Error parsing plugin item from JSON (" + pluginObject + ")", ex);
                            }
                        }

                        result = new ResultList<>(items);
                        Logger.debug(String.format("Received %d plugins from server", items.size()));
                    }
                    catch (JSONException ex) {
                        Logger.error(String.format("Error parsing load plugins " +
                                "response (%s) as JSON", json), ex);
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    Logger.error("Error decoding load plugins response", ex);
                }
            }

            SimpleResponse response = new SimpleResponse();

            response.setRawData(extractedData);
            response.setStatusCode(statusCode);
            response.setData(result);
            return response;
        }
        else
        if (loadPluginIconTag.matches(tx.getGuid())) {
            // A missing body with no extractedData is logged as a failure. In both no-body cases
            // the response's data is null.
            if (buf != null) {
                result = new PluginItem.ImageData(buf);
            }
            else
            if (extractedData == null) {
                Logger.error(String.format("Error loading plugin icon (%s), status: %d",
                        tx.getHeaders().get("mfr.loadicon.uri"), statusCode));
            }

            SimpleResponse response = new SimpleResponse();

            response.setRawData(extractedData);
            response.setStatusCode(statusCode);
            response.setData(result);
            return response;
        }

        return null;
    }
}
