/*
 * Maps plugin type names to plugin classes through one lazily created shared resolver. Only two
 * names resolve, and any other name yields null.
 */
package content;

import se.evrivik.lib.egerup.food.EgerupSchoolPlugin;
import se.evrivik.lib.egerup.food.care.EgerupCarePlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

/**
 * Resolves internal plugin type names to their plugin classes.
 */
public class ContentPluginProvider implements se.evrivik.lib.mfr.plugin.PluginFactory.InternalClassResolver {

	private static ContentPluginProvider instance;

	public static ContentPluginProvider getInstance() {
		if (instance == null) {
			instance = new ContentPluginProvider();
		}
		return instance;
	}

	@Override
	public Class<? extends InternalPlugin> resolveInternalClass(final String javaClass) {
		// The comparison is exact and case-sensitive. Because equals is called on the literal, a
		// null name matches neither branch and falls through to null.
		if ("Omsorgsmat".equals(javaClass)) {
			return EgerupCarePlugin.class;

		} else if ("Skolmat".equals(javaClass)) {
			return EgerupSchoolPlugin.class;
		}

		return null;
	}

}
