/*
 * Maps the internal plugin name "Jobs" to JobsPlugin for the plugin factory, and any other name to
 * null. The single instance is created on the first getInstance call.
 */
package jobs;

import se.evrivik.lib.afjob.JobsPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

public class JobsPluginFactory implements PluginFactory.InternalClassResolver
{
	private static JobsPluginFactory instance;

	public static JobsPluginFactory getInstance()
	{
		if (JobsPluginFactory.instance == null)
		{
			JobsPluginFactory.instance = new JobsPluginFactory();
		}

		return JobsPluginFactory.instance;
	}

	@Override
	public Class<? extends InternalPlugin> resolveInternalClass(String name)
	{
		if ("Jobs".equals(name))
		{
			return JobsPlugin.class;
		}

		return null;
	}
}
