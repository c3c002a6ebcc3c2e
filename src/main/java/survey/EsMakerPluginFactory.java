/*
 * Resolves internal plugin class names through one lazily created shared instance. Only one exact
 * name maps to EsMakerPlugin; any other name, or null, gives null.
 */
package survey;

import se.evrivik.lib.esmaker.EsMakerPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

public class EsMakerPluginFactory implements PluginFactory.InternalClassResolver {

  private static EsMakerPluginFactory instance;

  public static EsMakerPluginFactory getInstance() {
    if (instance == null) {
      instance = new EsMakerPluginFactory();
    }
    return instance;
  }

  @Override
  public Class<? extends InternalPlugin> resolveInternalClass(String className) {
    if ("EsMaker".equals(className)) {
      return EsMakerPlugin.class;
    } else {
      return null;
    }
  }
}
