/*
 * Declares two ways to launch a plugin: with info and arguments only, or also with a target
 * fragment and a fragment manager.
 */
package app.plugin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface Launcher {

  public void launch(final PluginInfo pluginInfo, Bundle args);

  void launchWithFragment(final PluginInfo pluginInfo, final Bundle args,
      final Fragment targetFragment, final FragmentManager fragmentManager);
}
