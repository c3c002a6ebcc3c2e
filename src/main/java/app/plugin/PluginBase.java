/*
 * Keeps the PluginInfo each plugin is built from and defines plugin identity as runtime class plus
 * plugin id. Hash codes use only the plugin id.
 */
package app.plugin;

import app.data.BitmapLoader;

/**
 * Base class for plugins.
 */
public abstract class PluginBase implements BitmapLoader.BitmapCallback {

  protected final PluginInfo pluginInfo;

  /**
   * Constructs a new plugin instance.
   */
  public PluginBase(PluginInfo pluginInfo) {
    this.pluginInfo = pluginInfo;
  }

  @Override
  public boolean equals(Object o) {
    // Instances of different subclasses are never equal, even when they share a plugin id.
    return (o != null)
        && o.getClass().equals(this.getClass())
        && pluginInfo.getPluginId().equals(((PluginBase) o).pluginInfo.getPluginId());
  }

  @Override
  public int hashCode() {
    return pluginInfo.getPluginId().hashCode();
  }
}
