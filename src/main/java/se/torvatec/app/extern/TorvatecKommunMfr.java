/*
 * Extends MfrApplication's plugin setup: after the superclass entries it adds the auth plugin
 * registry as an auth class resolver, then the same registry plus four other singletons as
 * internal class resolvers. It also reports itself as a test build, as multi-process and as having
 * the custom provider enabled.
 */
package se.torvatec.app.extern;

import java.util.List;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.mfr.plugin.PluginFactory;

import adal.auth.AuthPluginRegistry;

import content.ContentPluginProvider;

import feature.FeaturePluginProvider;

import jobs.JobsPluginFactory;

import survey.EsMakerPluginFactory;

public class TorvatecKommunMfr extends MfrApplication {

    @Override
    protected void addPluginHandlers(List<PluginFactory.AuthClassResolver> handlers) {
        // Calling super first keeps the superclass handlers ahead of the registry in the list.
        super.addPluginHandlers(handlers);
        handlers.add(AuthPluginRegistry.getInstance());
    }

    @Override
    protected void addPluginProviders(List<PluginFactory.InternalClassResolver> providers) {
        super.addPluginProviders(providers);

        // Add all new plugin factories here
        providers.add(AuthPluginRegistry.getInstance());
        providers.add(FeaturePluginProvider.getInstance());
        providers.add(ContentPluginProvider.getInstance());
        providers.add(EsMakerPluginFactory.getInstance());
        providers.add(JobsPluginFactory.getInstance());
    }

    @Override
    public boolean isTestBuild() {
        return true;
    }

    @Override
    public boolean isMultiProcess() {
        return true;
    }

    @Override
    public boolean isCustomProviderEnabled() {
        return true;
    }
}
