package adal.auth;

import se.evrivik.lib.adal.AdalAuthPlugin;
import se.evrivik.lib.adal.AdalWebPlugin;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

/**
 * Resolves the Azure AD plugins: auth_method "Adal" to AdalAuthPlugin, internal app id "AdalWeb" to AdalWebPlugin.
 */
public class AuthPluginRegistry implements PluginFactory.AuthClassResolver, PluginFactory.InternalClassResolver {

	private static AuthPluginRegistry instance;

	public static AuthPluginRegistry getInstance() {
		if (instance == null) {
			instance = new AuthPluginRegistry();
		}
		return instance;
	}

	@Override
	public Class<? extends AuthPlugin> resolveAuthClass(final String normalizedName) {
		return "Adal".equals(normalizedName) ? AdalAuthPlugin.class : null;
	}

	@Override
	public Class<? extends InternalPlugin> resolveInternalClass(final String normalizedName) {
		return "AdalWeb".equals(normalizedName) ? AdalWebPlugin.class : null;
	}
}
