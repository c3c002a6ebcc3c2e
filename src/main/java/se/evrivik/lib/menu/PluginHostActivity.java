package se.evrivik.lib.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.analytics.EventRepository;
import app.analytics.StatsEvents;
import app.analytics.StopWatchHelper;
import app.auth.AuthManager;
import se.evrivik.lib.menu.BasePermissionActivity;
import androidx.core.content.ContextCompat;
import app.data.LoadCallback;
import androidx.core.graphics.ColorUtils;
import app.log.Logger;
import androidx.core.app.NotificationManagerCompat;
import app.plugin.PluginInfo;
import util.Selectable;
import app.support.ConnectivityMonitor;
import app.support.RequestCodeRegistry;
import app.support.ViewIdGenerator;
import tasks.DependentTask;
import tasks.TaskQueue;
import app.transaction.Guid;
import app.transaction.Payload;
import app.transaction.ResultList;
import app.transaction.Transaction;
import app.transaction.TransactionFilter;
import app.transaction.TransactionResult;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * The application main Activity class, hosting the plugin fragments.
 */
public class PluginHostActivity extends BasePermissionActivity
    implements Selectable.SelectionListener<MfrConfigManager.ServerConfig>, FragmentManager.OnBackStackChangedListener, ConnectivityMonitor.ConnectivityListener
    {
    /**
     * Enables debug logging of the back navigation.
     */
    private final static boolean DEBUG = false;
    /**
     * A save instance state key used to store if the initial view has been opened.
     */
    private static final String SAVESTATE_OPENEDINITIALVIEW = "se.evrivik.lib.mfr.Main.initialViewOpened";

    /**
     * A save instance state key used to store if the launch intent has been handled.
     */
    private static final String SAVESTATE_INTENTOPENED = "se.evrivik.lib.mfr.Main.intentOpened";

    /**
     * A save instance state key used to store the active plugin ids of the back stack.
     */
    private static final String SAVESTATE_BACKNAV_LIST = "se.evrivik.lib.mfr.Main.activePluginIds";

    /**
     * Shared by all instances. Once the declared services have been listed without error, the scan
     * is not repeated.
     */
    private static boolean servicesChecked;

    /**
     * True once a declared service extends FcmMessagingService. It only has meaning after
     * servicesChecked is set.
     */
    private static boolean pushServiceFound;

    /**
     * Push counts as enabled only when notifications are allowed and the app declares a service
     * that subclasses FcmMessagingService. The notification check runs on every call, while the
     * service scan result is cached.
     */
    public static boolean isPushEnabled(final Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }

        if (!servicesChecked) {
            final PackageManager packageManager = context.getApplicationContext().getPackageManager();
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);

                if (packageInfo != null) {
                    final ServiceInfo[] services = packageInfo.services;

                    if (services != null) {
                        for (final ServiceInfo service : services) {
                            try {
                                // Each declared service class is loaded by name. A class that
                                // cannot be found is logged and skipped, never counted as a push
                                // service.
                                if (FcmMessagingService.class.isAssignableFrom(Class.forName(service.name))) {
                                    Logger.debug("Push is enabled via service: " + service.name);
                                    pushServiceFound = true;
                                    break;
                                }
                            } catch (final ClassNotFoundException e) {
                                Logger.error("Error looking up Class of declared service: " + service.name, e);
                            }
                        }
                    }
                }
                // Set only after the package lookup succeeded, so a NameNotFoundException leaves
                // the scan to run again on the next call.
                servicesChecked = true;
            } catch (final PackageManager.NameNotFoundException e) {
                Logger.error("Error listing declared services!", e);
            }
            return pushServiceFound;
        } else {
            return pushServiceFound;
        }

    }

    /**
     * Request code of the notification permission request.
     */
    private static final int permissionRequestCode = RequestCodeRegistry.codeFor(
        "se.evrivik.lib.mfr.Main.RequestNotificationsPermission");

    /**
     * Request code used to deliver the result of the notification permission rationale dialog.
     */
    private static final int rationaleRequestCode = RequestCodeRegistry.codeFor(
        "se.evrivik.lib.mfr.Main.RequestNotificationsRationale");

    protected MfrApplication app;

    /**
     * Attached lazily by getProgressFragment, so read it through that getter rather than the
     * field.
     */
    protected TaskHelperFragment progressFragmentHolder;

    /**
     * Attached lazily by getNavigationHelper, so read it through that getter rather than the
     * field.
     */
    protected PermissionRetainFragment navigationHelper;
    /**
     * Taken from the application in onCreate and may be null, so every use is null-checked.
     */
    protected SideMenuController backNavigator;
    /**
     * A flag used to determine if the main view was opened.
     */
    private boolean             initialViewOpened;

    /**
     * A flag used to determine if the launch intent was handled.
     */
    private boolean             intentOpened;

    /**
     * A TextView used to show status while initializing the app.
     */
    private TextView     statusText;

    /**
     * The currently selected {@link Navigation}
     */
    private Navigation activeFragment;

    /**
     * A flag used to determine if this is a fresh launch of the app.
     */
    private boolean freshLaunch;

    /**
     * The overlay view shown while offline.
     */
    private View         overlayView;

    /**
     * Created in onCreate with the fresh launch flag. It gets the first chance to consume every
     * activity result.
     */
    private PlayServicesDialogHelper pluginCoordinator;
    /**
     *
     * The active plugin ids if the back stack depth is equal to the indexes here, current ID @ index depth-1.
     */
    private final ArrayList<String> activePluginIds = new ArrayList<>();

    /**
     * Report the app start. The start can come from a notification, a view uri, the main launcher action or an
     * unknown source; a non-fresh start is reported as a resume.
     */
    private void handleLaunchIntent() {
        // The session stopwatch lives in the application's secondary cache. Nothing is reported
        // when restore returns false.
        final StopWatchHelper cache = getPluginSession();
        final boolean before = cache.restore(freshLaunch);

        if (before) {
            if (freshLaunch) {
                // Cleared only after restore accepted the session, so later resumes of this
                // instance report a resume instead of a start.
                freshLaunch = false;

                final Intent intent = getIntent();
                if (intent != null ) {
                    if(intent.getData() != null ) {
                        // A data uri with a sourceType extra came from a notification. Its extras
                        // supply both the source type and the source id.
                        if( intent.hasExtra("sourceType")){
                            StatsEvents
                                .reportStartAppNotification(FcmMessagingService.DefaultMessageHandler.getSourceType(intent.getExtras()), FcmMessagingService.DefaultMessageHandler.getSourceId(intent.getExtras()));
                        } else {
                            StatsEvents.reportStartAppUri(intent.getData());
                        }
                    } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                        StatsEvents.reportStartAppNormal();
                    } else{
                        StatsEvents.reportStartAppUnknown();
                    }
                }
            } else {
                StatsEvents.reportStartAppResume();
            }
        }
    }

    /**
     * Request the notification permission if it is not granted, showing the rationale first when required.
     */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions request
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
            "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is required, the dialog is shown first. Its Proceed result arrives
            // in onActivityResult under rationaleRequestCode and only then triggers the actual
            // request.
            if (shouldShowRequestPermissionRationale(
                "android.permission.POST_NOTIFICATIONS")) {
                showNotificationRationale(NotificationRationaleDialog.TAG);
            } else {
                requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, permissionRequestCode);
            }
        }
    }

    /**
     * Check if the passed plugin may release its helper when it leaves the back stack.
     * @param plugin The plugin to test.
     * @return FALSE for message plugins in test or multi process builds, TRUE otherwise.
     */
    private boolean isPluginAllowed(final PluginInfo plugin) {
        // Only MsgPlugin instances in test or multi process builds are excluded.
        // onBackStackChanged then skips the request cancellation for them.
        if (plugin instanceof MsgPlugin) {
            final MfrApplication app = MfrApplication.getInstance();
            if (app.isTestBuild() || app.isMultiProcess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Show (if it is not already shown ), the rationale for the passed permission.
     *
     * @param tag The TAG of the Fragment/Permission rationale to show.
     */
    private void showNotificationRationale(final String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(tag);
        // Looking up by tag keeps a second rationale dialog from stacking on one already shown or
        // restored.
        if (fragment == null) {
            DialogFragment dialog = null;
             // Only the notification rationale tag is known. Any other tag shows nothing.
             if (NotificationRationaleDialog.TAG.equals(tag)) {
                dialog = new NotificationRationaleDialog();
            }
            if (dialog != null) {
                dialog.show(fm, tag);
            }
        }
    }

    /**
     * Apply the requested orientation of the plugin fragment shown in the main content.
     *
     */
    private void applyPluginOrientation() {
        final Fragment input = getSupportFragmentManager().findFragmentById(
            ViewIds.mainContent);
        // Only BasePluginFragment content sets the orientation. Other content leaves the current
        // request unchanged.
        if (input instanceof BasePluginFragment) {
            final BasePluginFragment fragment = (BasePluginFragment)input;
            setRequestedOrientation(fragment.getRequestCode());
            Logger.info("Set requested orientation: " + fragment.getRequestCode()
                + ", for current plugin fragment: " + fragment);
        }
    }

    /**
     * Get the {@link PermissionRetainFragment}, attaching it if needed.
     * @return The active {@link PermissionRetainFragment}
     */
    public PermissionRetainFragment getNavigationHelper() {
        // Attached on first use and cached in the field afterwards.
        if (this.navigationHelper == null) {
            this.navigationHelper = PermissionRetainFragment.attach(getSupportFragmentManager());
        }

        return this.navigationHelper;
    }

    /**
     * Get the {@link TaskHelperFragment}, attaching it if needed.
     * @return The active {@link TaskHelperFragment}
     */
    public TaskHelperFragment getProgressFragment() {
        if (this.progressFragmentHolder == null) {
            this.progressFragmentHolder = TaskHelperFragment.getInstance(getSupportFragmentManager());
        }

        return this.progressFragmentHolder;
    }

    /**
     * Open the initial screen of the application if that screen has not yet been opened.
     */
    protected void openInitialView() {
        // On later calls, such as after a plugin list reload, only the current launch intent is
        // retried. openIntentTarget returns at once if that intent was already handled.
        if (this.initialViewOpened) {
            // This may be a new intent, attempt to handle as navigation.
            openIntentTarget(getIntent());
        } else {
            // Stays false when no home plugin exists, so a later call tries the launch screen
            // again.
            this.initialViewOpened = openLaunchScreen();
        }
    }

    /**
     * Clear the active fragment if it is the passed fragment.
     * @param fragment A {@link Navigation} to remove as active.
     */
    public void clearActiveFragment(final Fragment fragment) {
        // Identity comparison: only the tracked instance is cleared, not another navigation
        // fragment.
        if (fragment == this.activeFragment) {
            this.activeFragment = null;
        }
    }

    @Override
    public boolean onSelectionChanged(final MfrConfigManager.ServerConfig source) {
        // The server change toast is skipped only when both the current and the new build type are
        // Release.
        if (source.getNewBuildType() != MfrConfigManager.BuildType.Release
            || source.getCurrentBuildType() != MfrConfigManager.BuildType.Release) {
            Toast.makeText(getApplicationContext(), getString(StringIds.serverChanged,
                source.getNewServerUrl(), source.getNewCompany()), Toast.LENGTH_LONG).show();
        }
        // Reset so the status text can show again and a later openInitialView reopens the launch
        // screen.
        this.initialViewOpened = false;
        final FragmentManager fm = getSupportFragmentManager();
        // Each pop runs synchronously and fires onBackStackChanged, which trims activePluginIds
        // before the base fragments are removed.
        popAllBackStackEntries(fm);
        final Fragment fragment = fm.findFragmentById(ViewIds.navigationContent);
        if (fragment != null) {
            final Fragment main = fm.findFragmentById(ViewIds.mainContent);
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.remove(main);
            ft.commit();
            // Runs the removal now, so the old content is gone before the caches are cleared and
            // the list reloads.
            fm.executePendingTransactions();
        }
        this.app.getPrimaryCache().clear();
        FeedbackConfig.getInstance().loadAll(getApplicationContext());

        // Forces a reload and opens the launch screen once it arrives, whatever the loaded list
        // holds.
        this.app.fetchList(true, new LoadCallback<PluginInfo>() {
            @Override
            public void onLoaded(final List<PluginInfo> result) {
                PluginHostActivity.this.openLaunchScreen();
            }
        });
        return false;
    }

    /**
     * Check the passed Intent to see if it contains a plugin uri or an application intent, if it does, open that
     * plugin or intent in this context.
     *
     * @param intent An {@link Intent}
     * @return True if an active plugin was opened by the intent, False if no intent action was found.
     */
    protected boolean openIntentTarget(final Intent intent) {
        // Each intent is handled at most once. onNewIntent resets the flag, and it is saved with
        // the instance state so recreation does not replay it.
        if (this.intentOpened) {
            return false;
        }
        // Set before any checks, so an intent from history or with no usable target still counts
        // as handled.
        this.intentOpened = true;
        // A relaunch from recents would carry the old intent and replay its deep link, so it is
        // ignored.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

            // Intents relaunched from history are ignored.
            return false;
        }

        // A view intent starts a plugin with the passed Uri
        final Uri uri = intent.getData();

        if (uri != null) {
            final PluginInfo plugin = this.app.getResourceLoader().findPluginForUri(uri);
            if (plugin != null) {
                if (intent.hasExtra("sourceType")) {
                    StatsEvents.reportStartPluginNotification(
                        plugin.getPluginId(), FcmMessagingService.DefaultMessageHandler.getSourceType(intent.getExtras()), FcmMessagingService.DefaultMessageHandler.getSourceId(intent.getExtras()));
                } else {
                    StatsEvents.reportStartPluginUri(plugin.getPluginId(), "uri", uri);
                }

                final Bundle extras = new Bundle();
                // The query parameters of the uri become the plugin's launch extras.
                PluginLoader.copyQueryToBundle(uri, extras);
                this.app.getSessionStore().launch(plugin, extras);
                return true;
            }
        }

        // An action intent starts a plugin with the action Intent extra.
        final Intent action = intent.getParcelableExtra("se.evrivik.lib.mfr.Main.ExtraPluginIntent");

        if (action != null) {
            // Uri grant flags are stripped before forwarding, so the nested intent cannot pass
            // this app's uri permissions on to its target.
            action.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            final ActivityInfo target = action.resolveActivityInfo(getPackageManager(), 0);
            // Only an intent that resolves to an exported activity is started. Otherwise the
            // method falls through and returns false.
            if (target != null && target.exported) {
                startActivity(action);
                return true;
            }
        }

        return false;
    }

    /**
     * Open the home plugin, if one is configured.
     *
     * @return True if the home plugin was opened.
     */
    protected boolean openHomeScreen() {
        final PluginInfo plugin = this.app.getResourceLoader().selectDefaultPlugin();
        if (plugin != null) {
            StatsEvents.reportStartPlugin(plugin.getPluginId(), "home_screen");

            this.app.getSessionStore().launch(plugin, new Bundle());
            // Applied after the launch so the orientation follows the plugin that was just opened.
            applyPluginOrientation();
            return true;
        }
        return false;
    }

    /**
     * Open the launch screen of this application.
     * @return False if the launch screen could not be opened
     */
    protected boolean openLaunchScreen() {
        // Without a home plugin nothing opens and the status text is left as it is. The caller
        // then keeps initialViewOpened false.
        if (!openHomeScreen()) {
            return false;
        }
        // The home plugin is always launched first. The intent target, or else the start screen,
        // is launched after it.
        if (!openIntentTarget(getIntent())) {

            openStartScreen();
        }
        // Hidden only after a successful open, so loading or error text stays visible otherwise.
        this.statusText.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Open the start screen plugin of this application. It is opened if the launch intent did not open a plugin.
     * @return TRUE if the start screen was opened.
     */
    protected boolean openStartScreen() {
        final PluginInfo plugin = this.app.getResourceLoader().findMainPlugin();
        if (plugin != null) {
            StatsEvents.reportStartPlugin(plugin.getPluginId(), "start_screen");
            this.app.getSessionStore().launch(plugin, new Bundle());
            return true;
        }
        return false;
    }

    /**
     * Pop the back stack from the entry of the first active plugin that is not fully authorized.
     *
     * @param fm The fragment manager used to get the back stack. If NULL the current fragment manager is used.
     */
    public void popUnauthorizedFragments(final FragmentManager fm) {
        if (DEBUG) {
            Logger.debug("Pop unauthorized fragments from back stack, active plugins: " + this.activePluginIds);
        }
        final FragmentManager manager = fm == null ? getSupportFragmentManager() : fm;
        int unauthorizedIndex = -1;

        // Find the first plugin that is not fully authorized
        for (int i = 0; i < this.activePluginIds.size(); i++) {
            final String id = this.activePluginIds.get(i);
            final PluginInfo plugin = this.app.getResourceLoader().findPluginById(id);
            // A plugin id that no longer resolves counts as unauthorized, so its entry is popped
            // as well.
            if (plugin != null) {
                if (AuthManager.isFullyAuthorized(plugin)) {
                    continue;
                }
            }
            unauthorizedIndex = i;
            break;
        }

        // Back stack entries are indexed like activePluginIds, so the entry at the same index
        // belongs to that plugin.
        if (unauthorizedIndex > -1) {
            String pluginId = null;
            PluginInfo plugin = null;
            // Looked up only for the debug log.
            if (DEBUG) {
                 pluginId = this.activePluginIds.get(unauthorizedIndex);
                 plugin = this.app.getResourceLoader().findPluginById(pluginId);
            }
            // An inclusive pop removes this entry and every entry above it. onBackStackChanged
            // then trims the tracked ids.
            final FragmentManager.BackStackEntry record = manager.getBackStackEntryAt(unauthorizedIndex);
            if (manager.popBackStackImmediate(record.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                if (DEBUG) {
                    Logger.debug("Popped back stack entry for plugin [" + pluginId + "]: " + plugin
                        + ", active plugins: " + this.activePluginIds);
                }
            } else if (DEBUG) {
                Logger.debug(
                    "Failed to pop unauthorized fragment for plugin [" + pluginId + "]: " + plugin);
            }
        }
    }

    @Override
    public void onConnectivityChanged(final boolean online) {
        // Null when no overlay was bound, in which case connectivity changes are ignored.
        if( this.overlayView != null ) {
            this.overlayView.setVisibility(online ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Add the device registration task to the work queue. After the registration is done, start loading the
     * plugin list.
     */
    protected void registerDeviceForPlugins() {
        final TaskQueue queue = TaskQueue.getInstance();
        final DependentTask task = new StartupTask(getApplicationContext());
        // Plugins load after registration whether it succeeds or fails. A failure only adds the
        // status message.
        task.setCallback(new DependentTask.Callback() {
            @Override
            public void onSuccess() {
                doLoadPlugins();
            }

            @Override
            public void onFailure() {
                doLoadPlugins();
                PluginHostActivity.this.statusText.setText(StringIds.registrationFailed);
                // The status text is shown only while the initial view is not yet open, so it
                // never covers plugin content.
                if (isInitialViewHidden()) {

                    PluginHostActivity.this.statusText.setVisibility(View.VISIBLE);
                }
                Logger.debug("Device registration failed!");
            }

            /**
             * Try to load plugins once registration is done. Show the initial view once a plugin is returned.
             */
            private void doLoadPlugins() {
                // With cache and server mode, cached data arrives through acceptData and the
                // server reply through acceptResponse. The loaded flag records whether cached data
                // already opened the view.
                final TransactionFilter filter = new TransactionFilter() {
                    boolean loaded = false;

                    @Override
                    public boolean acceptData(final Transaction transaction, final Payload rawData) {
                        final List<PluginInfo> result = (List<PluginInfo>) ((ResultList)rawData).getValue();
                        // A null or empty cached list leaves the view closed until the server
                        // responds.
                        if (result != null && !result.isEmpty()) {
                            loaded = true;
                            PluginHostActivity.this.openInitialView();

                            if( !isInitialViewHidden() ) {
                                PluginHostActivity.this.statusText.setVisibility(View.INVISIBLE);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean acceptRequest(final Transaction transaction) {
                        return true;
                    }

                    @Override
                    public boolean acceptResponse(final Transaction transaction, final TransactionResult result) {
                        List<PluginInfo> data = null;
                        // A null result after cached data was shown keeps those plugins and leaves
                        // the status text alone.
                        if (result != null) {
                            if (result.getData() != null) {
                                data = (List<PluginInfo>) ((ResultList) (result.getData())).getValue();
                            }
                        } else if (loaded) {
                            // All is well..
                            return false;
                        }
                        // A null result with no cached data also ends up here and shows the no
                        // plugins message.
                        if (data == null || data.isEmpty()) {
                            PluginHostActivity.this.statusText.setText(StringIds.noPluginsLoaded);
                            if (isInitialViewHidden()) {
                                PluginHostActivity.this.statusText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            PluginHostActivity.this.statusText.setVisibility(View.INVISIBLE);
                            // If cached data already opened the view, this second call only
                            // retries the intent, which openIntentTarget ignores once it has been
                            // handled.
                            PluginHostActivity.this.openInitialView();
                        }
                        return false;
                    }

                    @Override
                    public boolean acceptTransaction(final Transaction transaction) {
                        return true;
                    }
                };
                // Load the list of available plugins.
                PluginHostActivity.this.statusText.setText(StringIds.loadingPlugins);
                if (isInitialViewHidden()) {
                    PluginHostActivity.this.statusText.setVisibility(View.VISIBLE);
                }
                final HashMap<String, String> arguments = new HashMap<>();
                arguments.put("mfr.loadplugin.uri", PluginHostActivity.this.app.buildPluginUri());
                final Transaction transaction = new Transaction(
                    PluginHostActivity.this.app.getResourceLoader().getLoadPluginsTag(), arguments,
                    Arrays.asList(filter), Transaction.CacheMode.TX_CACHE_AND_SERVER);
                PluginHostActivity.this.app.getRequestQueue().enqueue(transaction);
            }
        });
        queue.add(task);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The play services helper consumes its own request codes first.
        if (this.pluginCoordinator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Rationale dialog results arrive here by a direct call, not from a started activity.
        if (requestCode == rationaleRequestCode) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Only Proceed requests the permission. Cancel or a dismissal leaves it
                    // unrequested.
                    requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, permissionRequestCode);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Use the back button to close the open side menu, or go back up the application stack..
     */
    @Override
    public void onBackPressed() {
       // An open side menu is closed first and the press goes no further.
       if( this.backNavigator != null && this.backNavigator.isMenuVisible() ) {
           this.backNavigator.toggle();
       } else {
           final Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.mainContent);
           // Back is swallowed while the content is immersive.
           if (fragment instanceof Immersible && ((Immersible) fragment).isImmersive()) {
               return;
           }
           // The plugin's own back handling first (a sign-in screen cancels its sign-in)
           if (fragment instanceof BasePluginFragment && ((BasePluginFragment<?>) fragment).onBackPressed()) {
               return;
           }

           super.onBackPressed();
       }
    }

    @Override
    public void onBackStackChanged() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(ViewIds.navigationContent);
        final Fragment main = fm.findFragmentById(ViewIds.mainContent);
        // A Navigation in the navigation content becomes the active fragment.
        if (fragment instanceof Navigation) {
            this.activeFragment = (Navigation) fragment;
        }
        final int backStackCount = fm.getBackStackEntryCount();
        // Requires a fragment in the navigation content whose arguments carry a plugin id. That id
        // is recorded for the top entry.
        final String pluginId = fragment.getArguments().getString("se.evrivik.lib.mfr.PluginId");

        // Compare the depth of the back stack with the tracked plugin ids, the plugin id can be the same for
        // back and forward movement.
        if (backStackCount > this.activePluginIds.size()) {
            // A new entry was added, track its plugin.
            this.activePluginIds.add(pluginId);
        } else if (backStackCount == this.activePluginIds.size()) {
            // Same depth, the top entry may belong to another plugin now.
            final int position = this.activePluginIds.size() - 1;
            // position is -1 only when both the back stack and the id list are empty.
            if (position != -1 && !pluginId.equals(this.activePluginIds.get(position))) {
                this.activePluginIds.set(position, pluginId);
            }
        } else {
            // For example, 3 tracked ids and a back stack of 1 remove indexes 2 and 1, newest
            // first.
            for (int i = this.activePluginIds.size()-1; i >= backStackCount; i--) {
                final String oldId = this.activePluginIds.remove(i);
                // A plugin that still appears deeper in the stack keeps its stopwatch and its
                // queued requests.
                if( !this.activePluginIds.contains(oldId)) {
                    getPluginSession().stopWatch(oldId);
                    final PluginInfo plugin = this.app.getResourceByName(oldId);
                    if( plugin != null) {
                        if (isPluginAllowed(plugin)) {
                            // The Guid from createHelper identifies the requests cancelled for
                            // that plugin.
                            final Guid guid = plugin.createHelper();
                            if (guid != null) {
                                this.app.getRequestQueue().cancel(guid);
                            }
                        }
                    }
                }
            }
        }
        // The orientation follows whatever plugin is now on top.
        applyPluginOrientation();
        if (EventRepository.debugEnabled) {
            Logger.debug("Statistics: active plugins: " + this.activePluginIds);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.app = (MfrApplication) this.getApplication();
        // Restored before super.onCreate, which recreates saved fragments, so the generated codes
        // and ids match the saved ones again.
        RequestCodeRegistry.restoreState(savedInstanceState);
        ViewIdGenerator.restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Only a null bundle is a fresh launch. Recreation from saved state is not.
        this.freshLaunch = savedInstanceState == null;

        setContentView(LayoutIds.mainActivity);
        // Server config selections arrive in onSelectionChanged. Removed again in onDestroy.
        this.app.addConfigListener(this);
        // Removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // May be null, so every use of backNavigator is null-checked.
        this.backNavigator = this.app.getConnectionProvider(this);

        this.statusText = findViewById(ViewIds.statusText);
        bindOverlayView();

        initPluginBridge();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.app.isLoggingEnabled()) {
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            final int customStatusBarColor = ContextCompat.getColor(this, ColorIds.statusBarColor);
            window.setStatusBarColor(customStatusBarColor);

            final View decorView = window.getDecorView();

            // Below 0.5 luminance the bar counts as dark and light icons are kept. For example,
            // black (0.0) clears the light status bar flag and white (1.0) sets it.
            if (ColorUtils.calculateLuminance(customStatusBarColor) < 0.5) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Needs freshLaunch, so it is created only after that flag is set.
        this.pluginCoordinator = new PlayServicesDialogHelper(this, freshLaunch);
        requestNotificationPermission();
        this.app.setActiveWebView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.app.removeConfigListener(this);
        // Unset only if this instance is still the registered one, so a newer instance stays
        // registered.
        if (this.app.getActiveWebView() == this) {
            this.app.setActiveWebView(null);
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets openInitialView and openLaunchScreen see the new intent. The flag reset
        // lets it be handled once.
        setIntent(intent);
        this.intentOpened = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        final ConnectivityMonitor stateInfo = this.app.getConnectivity();
        if (stateInfo != null) {
            stateInfo.removeListener(this);
            stateInfo.stopListening();
        }
        if( this.backNavigator != null ) {
            this.backNavigator.unregisterListener();
        }
        // Session state is saved on every pause.
        getPluginSession().saveState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.pluginCoordinator.onResume();
    }

    /**
     * Consume the result of the notification permission request.
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either {@link
     *     PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
        @NonNull final int[] grantResults) {

        if (requestCode == permissionRequestCode) {
            // Nothing...
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored from the keys written in onSaveInstanceState.
        this.initialViewOpened = savedInstanceState.getBoolean(SAVESTATE_OPENEDINITIALVIEW, false);
        this.intentOpened = savedInstanceState.getBoolean(SAVESTATE_INTENTOPENED, false);
        // The restored ids line up with the back stack that the fragment manager restores, which
        // keeps the depth comparison in onBackStackChanged valid.
        this.activePluginIds.addAll(savedInstanceState.getStringArrayList(SAVESTATE_BACKNAV_LIST));

        // Created in onCreate, which always runs before this method.
        this.pluginCoordinator.restoreState(savedInstanceState);
        if( this.backNavigator != null ) {
            this.backNavigator.restoreState(savedInstanceState);
        }
    }

    /**
     * Resume connectivity monitoring and report the app start. A resumed activity reloads the plugin list, a fresh
     * launch registers the device first unless a configuration change is applied.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final ConnectivityMonitor stateInfo = this.app.getConnectivity();
        if (stateInfo != null) {
            stateInfo.addListener(this, true);
            stateInfo.startListening();
        }
        if( this.backNavigator != null ) {
            this.backNavigator.registerListener();
        }
        // Read before handleLaunchIntent, which may clear freshLaunch.
        final boolean needsRevisionCheck = !this.freshLaunch;
        handleLaunchIntent();
        if (needsRevisionCheck) {
            // The current online state decides whether the reload is forced.
            final boolean needsMajor = ConnectivityMonitor.getInstance().computeOnlineState();
            this.app.fetchList(needsMajor, new LoadCallback<PluginInfo>() {

                @Override
                public void onLoaded(final List<PluginInfo> response) {
                    openInitialView();
                }
            });
        } else if (!this.app.getConfigManager().checkAndApply(this)) {
            registerDeviceForPlugins();
        }
    }

    /**
     * Save the state of the activity to the passed bundle.
     *
     * @param outState A Bundle that will contain the state of this activity
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVESTATE_OPENEDINITIALVIEW, initialViewOpened);
        outState.putBoolean(SAVESTATE_INTENTOPENED, intentOpened);
        // Saved so the ids stay aligned with the back stack the fragment manager restores.
        outState.putStringArrayList(SAVESTATE_BACKNAV_LIST, this.activePluginIds);

        this.pluginCoordinator.saveState(outState);

        if( this.backNavigator != null ) {
            this.backNavigator.saveState(outState);
        }
        // Saved here to match the restore at the start of onCreate.
        RequestCodeRegistry.saveState(outState);
        ViewIdGenerator.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.app.onStartup();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.mainContent);
        // The plugin is told when the window gains or loses focus.
        if (fragment instanceof BasePluginFragment) {
            ((BasePluginFragment) fragment).onVisibilityChanged(hasFocus);
        }
    }

    /**
     * Connect an attached {@link Navigation} with the {@link ResultListener} in the main content, or an attached
     * {@link ResultListener} with the added {@link Navigation}.
     * @param source The attached fragment.
     */
    @Override
    public void onAttachFragment(final Fragment source) {
        // Whichever fragment of the pair attaches second links them, and only to a partner that is
        // already added.
        if (source instanceof Navigation) {
            this.activeFragment = (Navigation) source;
            final Fragment main = getSupportFragmentManager().findFragmentById(ViewIds.mainContent);
            if (main instanceof ResultListener && main.isAdded()) {
                ((ResultListener) main).onResult(this.activeFragment);
            }
        } else if (source instanceof ResultListener) {
            final Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.navigationContent);
            if( fragment instanceof Navigation && fragment.isAdded()) {
                this.activeFragment = (Navigation) fragment;
                ((ResultListener) source).onResult(this.activeFragment);
            }
        }
    }

    /**
     * Check if the initial view needs to be opened.
     *
     * @return True if the initial view has yet to be displayed.
     */
    private boolean isInitialViewHidden() {
        return !this.initialViewOpened;
    }

    public Navigation getActiveFragment() {
        return activeFragment;
    }

    /**
     * Get the helper tracking the plugin session statistics.
     *
     * @return The current {@link StopWatchHelper}
     */
    public StopWatchHelper getPluginSession() {
        // Session statistics live in the application's secondary cache, not in this activity.
        return this.app.getSecondaryCache();
    }

    public void popAllBackStackEntries(final FragmentManager fm) {
        // Each immediate pop runs synchronously and fires onBackStackChanged. The loop ends once
        // the stack is empty.
        while(fm.popBackStackImmediate()) {
            // Pop every back stack entry.
        }
    }

    /**
     * Set up the push notification channel.
     */
    protected void initPluginBridge() {
        FcmMessagingService.createNotificationChannel(this);
    }

    /**
     * Bind the offline overlay view.
     */
    protected void bindOverlayView() {
        // The offline overlay must be a TextView, or this cast throws.
        this.overlayView = (TextView) findViewById(ViewIds.offlineOverlay);
    }

    /**
     * Delivers its outcome by calling the host's onActivityResult with rationaleRequestCode.
     */
    public static class NotificationRationaleDialog extends DialogFragment {
        public static final String TAG = NotificationRationaleDialog.class.getName();

        private void deliverResult(final int resultCode) {
            final FragmentActivity activity = getActivity();

            // Only a PluginHostActivity host receives the result. Any other host only logs a
            // warning.
            if (activity instanceof PluginHostActivity) {
                ((PluginHostActivity) activity).onActivityResult(PluginHostActivity.rationaleRequestCode, resultCode,
                    null);
            } else {
                Logger.warn("Wrong activity type for notifications rationale dialog?! (Activity: " + activity + ")");
            }
        }

        @NonNull @Override public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                .setTitle(StringIds.notificationRationaleTitle)
                .setMessage(StringIds.notificationRationaleMessage)
                .setPositiveButton(StringIds.proceed, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        deliverResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        deliverResult(Activity.RESULT_CANCELED);
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(final DialogInterface dialog) {
                        deliverResult(Activity.RESULT_CANCELED);
                    }
                })
                .create();
        }

        @Override public void onCancel(@NonNull final DialogInterface dialog) {
            super.onCancel(dialog);
            deliverResult(Activity.RESULT_CANCELED);
        }
    }
}
