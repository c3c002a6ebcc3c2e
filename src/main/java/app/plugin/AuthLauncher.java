/*
 * Launches plugins onto a host activity's fragment manager, sending the user through an
 * authorization plugin first when the auth client reports unmet requirements. Every public entry
 * point posts to the main executor, which then calls startPlugin. If no host activity is active,
 * the request is queued in pendingTasks and replayed when the application reports a web view
 * change. launchAuth registers an AuthCallback and opens the auth plugin, or a chooser list, and
 * on completion that callback relaunches the original request. Otherwise the plugin is shown as
 * header, main and footer fragments, as a standalone fragment, or through a shortcut intent.
 */
package app.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.StatsEvents;
import app.auth.AuthManager;
import app.auth.PluginReference;
import app.auth.DownloadTask;
import app.log.Logger;
import app.support.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

import se.evrivik.lib.menu.BaseLayoutFragment;
import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.DefaultPluginFragment;
import se.evrivik.lib.menu.HeaderFragment;
import se.evrivik.lib.menu.HomeScreenHeaderFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.NewsDetailsContract;
import se.evrivik.lib.menu.NullViewFragment;
import se.evrivik.lib.menu.NullViewPluginFragment;
import se.evrivik.lib.menu.PluginHostActivity;
import se.evrivik.lib.menu.SavableFragment;
import se.evrivik.lib.menu.SettingsListFragment;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.TitledPluginFragment;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthListPlugin;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.widget.WidgetHeaderFragment;

/**
 * Class responsible for launching plugins while managing required authorization.
 */
public class AuthLauncher implements Launcher, MfrApplication.WebViewListener {

  /**
   * Holds launch requests made while no host activity is active, drained in FIFO order by
   * onWebViewChanged. Each task calls launchWithFragment, so it is posted to the main executor
   * again rather than run inline.
   */
  private final Queue<Runnable> pendingTasks = new LinkedList<>();

  public AuthLauncher() {
    // Registering in the constructor means that requests queued from the very first launch can be
    // replayed once a host activity appears.
    MfrApplication.getInstance().addListener(this);
  }

  /**
   * Runs on the main executor and checks in this order: with no host activity it queues the
   * request; with unmet auth it starts the auth flow; with saved state it defers until a fragment
   * resumes; otherwise it removes a trailing auth entry and shows the plugin.
   */
  private void startPlugin(final PluginInfo pluginInfo,
      final Bundle args,
      final Fragment targetFragment,
      final FragmentManager fragmentManager) {
    final MfrApplication app = MfrApplication.getInstance();
    final PluginHostActivity webView = app.getActiveWebView();
    if (webView == null) {
      // no active host activity yet, queue the request
      pendingTasks.add(new Runnable() {
        @Override
        public void run() {
          // The replay repeats every check, including auth, against whichever host activity is
          // active at that time.
          launchWithFragment(pluginInfo, args, targetFragment, fragmentManager);
        }
      });
    } else if (launchAuth(pluginInfo, args, targetFragment, app, fragmentManager)) {
      // authorization is handled first
    } else {
      // Reached only when launchAuth returned false, meaning no requirement is unmet. A null
      // manager falls back to the host activity's support fragment manager.
      final FragmentManager fragmentManager2 =
          (fragmentManager == null) ? webView.getSupportFragmentManager() : fragmentManager;

      // state already saved, wait until the fragment manager can commit again
      if (fragmentManager2.isStateSaved()) {
        final Bundle finalArgs = args;
        // A commit after state is saved throws IllegalStateException, so the launch waits until a
        // fragment on this manager resumes. Passing false limits the callback to this manager's
        // own fragments, not to nested child managers.
        fragmentManager2.registerFragmentLifecycleCallbacks(
            new FragmentManager.FragmentLifecycleCallbacks() {
          private boolean handled;

          @Override
          public void onFragmentResumed(final FragmentManager fragmentManager, final Fragment f) {
            if (!fragmentManager.isStateSaved()) {
              // The flag stops a second resume from launching the plugin twice.
              if (!handled) {
                handled = true;

                // this will unregister this callback
                fragmentManager.unregisterFragmentLifecycleCallbacks(this);

                launchWithFragment(pluginInfo, finalArgs, targetFragment, fragmentManager);
              }
            }
          }
        }, false);
      } else {
        // pop an auth entry from the top of the back stack
        int entries = fragmentManager2.getBackStackEntryCount();
        if (entries > 0) {
          String entryName = fragmentManager2.getBackStackEntryAt(entries - 1).getName();
          // Only AuthPlugin and AuthListPlugin screens get tags that start with "auth", so a
          // finished auth screen on top is removed before the requested plugin appears. Only the
          // top entry is checked, and a null name is skipped.
          if ((entryName != null) && entryName.startsWith("auth")) {
            fragmentManager2.popBackStack();
          }
        }

        // A null fragment means the plugin has no screen for these args, so shortcut intents are
        // tried instead.
        BasePluginFragment pluginFragment = pluginInfo.fragmentForState(args);
        if (pluginFragment == null) {
          // Stays true unless some shortcut intent starts; the toast then covers both the
          // no-intent case and every intent failing. A Config plugin has no screen by design: its
          // work is the config change, so it is no failure.
          boolean launchError = !(pluginInfo instanceof se.evrivik.lib.mfr.plugin.ConfigPlugin);

          final List<Intent> shortcuts = pluginInfo.createShortcuts(webView);
          if ((shortcuts != null) && !shortcuts.isEmpty()) {
            // Each intent gets the plugin id extra. The first intent that an activity accepts ends
            // the loop, and any later intents are not tried.
            for (Intent shortcut : shortcuts) {
              shortcut.putExtra("se.evrivik.lib.mfr.PluginId", pluginInfo.getPluginId());
              try {
                webView.startActivity(shortcut);
                launchError = false;
                break;
              } catch (ActivityNotFoundException e) {
                Logger.warn(String.format(
                    Locale.US, "Could not find activity to handle intent for plugin: %s",
                    pluginInfo.getPluginId()));
              }
            }
          } else {
            Logger.warn(String.format(
                Locale.US, "No fragment and no activity intents for plugin: %s",
                pluginInfo.getPluginId()));
          }

          if (launchError) {
            Toast.makeText(app, StringIds.plugin_launch_failed, Toast.LENGTH_LONG).show();
          }
        } else {
          // When args is non-null, p is the caller's own Bundle, so the keys written below are
          // added to it as well. The same Bundle is then shared by the header, main and footer
          // fragments.
          Bundle p = (args == null) ? new Bundle() : args;

          // Example: args with the widget flag set to true select widget_header_container,
          // widget_main_container and widget_footer_container; a missing or false flag selects the
          // normal containers.
          final boolean isWidget = p.getBoolean("se.evrivik.lib.mfr.Widget", false);
          final int headerId = isWidget ? ViewIds.widget_header_container : ViewIds.header_container;
          final int mainId = isWidget ? ViewIds.widget_main_container : ViewIds.main_container;
          final int footerId = isWidget ? ViewIds.widget_footer_container : ViewIds.footer_container;

          p.putString("se.evrivik.lib.mfr.PluginId", pluginInfo.getPluginId());
          p.putInt("se.evrivik.lib.mfr.MainFragmentId", mainId);
          p.putInt("se.evrivik.lib.mfr.HeaderFragmentId", headerId);
          p.putInt("se.evrivik.lib.mfr.FooterFragmentId", footerId);

          pluginFragment.setArguments(p);

          final Fragment headerFragment;
          // The first matching case picks the header: retained state, home screen, widget,
          // SavableFragment, NewsDetailsContract, and otherwise a plain HeaderFragment. Without
          // back navigation, no header or footer is created.
          if (pluginFragment.allowsBackNavigation()) {
            if (pluginFragment.shouldRetainState()) {
              headerFragment = new NullViewPluginFragment();
            } else if (pluginInfo.isHomeScreen()) {
              headerFragment = new HomeScreenHeaderFragment();
            } else if (pluginFragment.isWidget()) {
              headerFragment = new WidgetHeaderFragment();
            } else if (pluginFragment instanceof SavableFragment) {
              headerFragment = new TitledPluginFragment();
            } else if (pluginFragment instanceof NewsDetailsContract) {
              headerFragment = new DefaultPluginFragment();
            } else {
              headerFragment = new HeaderFragment();
            }
            headerFragment.setArguments(p);
          } else {
            headerFragment = null;
          }

          final Fragment footerFragment;
          if (pluginFragment.allowsBackNavigation()) {
            if (pluginFragment.shouldRetainState()) {
              footerFragment = new NullViewFragment();
            } else if (pluginInfo.isHomeScreen()) {
              footerFragment = new SettingsListFragment();
            } else {
              footerFragment = new BaseLayoutFragment();
            }
            footerFragment.setArguments(p);
          } else {
            footerFragment = null;
          }

          // The request code is read only when the key exists. targetFragment may be null, because
          // launch passes null.
          if (p.containsKey("se.evrivik.lib.mfr.TargetRequest")) {
            pluginFragment.setTargetFragment(
                targetFragment, p.getInt("se.evrivik.lib.mfr.TargetRequest"));
          }

          final FragmentTransaction fragmentTransaction = fragmentManager2.beginTransaction();
          // With back navigation, all three containers are replaced in one transaction. Otherwise
          // the plugin fragment is added with container id 0, so it gets no view container and no
          // header or footer.
          if (pluginFragment.allowsBackNavigation()) {
            fragmentTransaction.replace(headerId, headerFragment);
            fragmentTransaction.replace(mainId, pluginFragment);
            fragmentTransaction.replace(footerId, footerFragment);
          } else {
            fragmentTransaction.add(0, pluginFragment, null);
          }

          // Home screen plugins are never put on the back stack. Example: an AuthPlugin launched
          // with 2 entries already on the stack gets the tag "auth" + "2" + the fragment's
          // canonical class name, which the top-entry check above later matches.
          if (!pluginInfo.isHomeScreen()) {
            String fragmentTag = (((pluginInfo instanceof AuthPlugin)
                || (pluginInfo instanceof AuthListPlugin))
                ? "auth"
                : "")
                + fragmentManager2.getBackStackEntryCount()
                + pluginFragment.getClass().getCanonicalName();
            pluginFragment.setBackStackTag(fragmentTag);
            fragmentTransaction.addToBackStack(fragmentTag);
          }
          fragmentTransaction.commit();
        }
      }
    }
  }

  /**
   * Returns true as soon as any requirement is unmet, even when no auth plugin can be resolved or
   * launched. In that case startPlugin stops, and the requested plugin waits for AuthCallback.
   */
  private boolean launchAuth(PluginInfo requested, Bundle args, Fragment targetFragment,
      MfrApplication app,
      FragmentManager fragmentManager) {
    boolean result = false;

    final AuthManager client = app.getNetworkClient();
    final List<PluginReference> requirements = client.getUnmetRequirements(requested);
    if (!requirements.isEmpty()) {
      result = true;

      final Set<String> authPlugins = new HashSet<>();

      PluginReference authRequirement = null;
      // Collects the distinct ids of auth plugins that can be resolved and skips requirements
      // whose plugin is unknown. authRequirement ends up as the last resolvable requirement, which
      // the single-plugin branch uses.
      for (PluginReference requirement : requirements) {
        final String pluginId = requirement.getPluginId();
        final PluginInfo pluginInfo = app.getResourceByName(pluginId);
        if (pluginInfo != null) {
          authPlugins.add(pluginId);
          authRequirement = requirement;
        }
      }

      if (authPlugins.isEmpty()) {
        Logger.error("Auth plugin not found! Failed launching: " + requested);
      } else {
        // The callback is registered before any auth screen launches and covers every collected
        // id, so completing any of those plugins relaunches the original request.
        client.registerHandler(
            new AuthCallback(requested, args, targetFragment, fragmentManager), authPlugins);

        boolean widget = (args != null) && args.getBoolean("se.evrivik.lib.mfr.Widget", false);

        Bundle p = new Bundle();
        if (widget) {
          p.putBoolean("se.evrivik.lib.mfr.Widget", true);
        }

        // Two or more distinct auth plugins open the auth list plugin in chooser mode, filtered to
        // those ids, while a single plugin opens directly. Because ids are collected in a set, two
        // requirements on the same plugin take the single path.
        if (authPlugins.size() > 1) {
          PluginInfo pluginInfo = app.getResourceOfType(AuthListPlugin.class);
          if (pluginInfo == null) {
            Logger.error("Auth list plugin not found! Failed launching: " + requested);
          } else {
            String[] exten = new String[requirements.size()];
            for (int i = 0; i < exten.length; i++) {
              exten[i] = requirements.get(i).getExternalIdentifier();
            }
            StatsEvents.reportStartPluginAuthorized(pluginInfo.getPluginId(), "auth", exten);

            p.putBoolean("se.evrivik.lib.mfr.auth.FragmentArgChooserMode", true);
            p.putStringArrayList("se.evrivik.lib.mfr.auth.FragmentArgFilterIds",
                new ArrayList<>(authPlugins));
            // The auth screen gets a fresh Bundle and no target fragment; the original target and
            // args stay in AuthCallback for the relaunch.
            launchWithFragment(pluginInfo, p, null, fragmentManager);
          }
        } else {
          PluginInfo authPlugin = app.getResourceByName(authRequirement.getPluginId());
          if (authPlugin != null) {
            StatsEvents.reportStartPluginAuthorized(authPlugin.getPluginId(), "auth",
                authRequirement.getExternalIdentifier());
            p.putInt("view_type", 2);
            launchWithFragment(authPlugin, p, null, fragmentManager);
          } else {
            Logger.error(
                "Auth plugin (" + authRequirement.getPluginId() + ") not found! Failed launching: "
                    + requested);
          }
        }
      }
    }

    return result;
  }

  @Override
  public boolean onWebViewChanged(PluginHostActivity newWebView) {
    // Runs every queued launch whichever activity became active, and always returns true.
    while (!pendingTasks.isEmpty()) {
      Runnable task = pendingTasks.remove();
      task.run();
    }
    return true;
  }

  @Override
  public void launch(final PluginInfo pluginInfo, Bundle args) {
    launchFromFragment(pluginInfo, args, null);
  }

  public void launchFromFragment(final PluginInfo pluginInfo,
      Bundle args,
      Fragment targetFragment) {
    launchWithFragment(pluginInfo, args, targetFragment, null);
  }

  @Override
  public void launchWithFragment(final PluginInfo pluginInfo, final Bundle args,
      final Fragment targetFragment, final FragmentManager fragmentManager) {
    // Every launch path ends here, so startPlugin always runs as a task on the main executor and
    // never directly on the caller's stack.
    ThreadUtils.MAIN_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        startPlugin(pluginInfo, args, targetFragment, fragmentManager);
      }
    });
  }

  /**
   * Keeps the original launch request until the auth client reports completion. Cancellation drops
   * it, since onCancelled does nothing.
   */
  private static class AuthCallback implements DownloadTask {

    private final PluginInfo plugin;
    private final Bundle bundle;
    private final Fragment fragment;
    private final FragmentManager fragmentManager;

    AuthCallback(PluginInfo plugin, Bundle bundle, Fragment fragment,
        FragmentManager fragmentManager) {
      this.plugin = plugin;
      this.bundle = bundle;
      this.fragment = fragment;
      this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onCompleted() {
      StatsEvents.reportStartPlugin(plugin.getPluginId(), "auth_success");

      final Launcher launcher = MfrApplication.getInstance().getSessionStore();
      // Relaunches with the original args, target and manager through the launcher that the
      // application returns from getSessionStore.
      launcher.launchWithFragment(plugin, bundle, fragment, fragmentManager);
    }
  }
}
