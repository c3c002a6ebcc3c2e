package feature;

import se.evrivik.lib.egomfr.EgoPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

/**
 * Resolves the internal app id "Ego" (the 360° video player) to its plugin class.
 */
public class FeaturePluginProvider implements PluginFactory.InternalClassResolver {

	private static FeaturePluginProvider instance;

	public static FeaturePluginProvider getInstance() {
		if (instance == null) {
			instance = new FeaturePluginProvider();
		}
		return instance;
	}

	@Override
	public Class<? extends InternalPlugin> resolveInternalClass(final String javaClass) {
		return "Ego".equals(javaClass) ? EgoPlugin.class : null;
	}
}
