package jobs;

/**
 * Exposes the plugin id resource.
 */
public final class ResourceIds
{
	
	public final static int resourceId =  R.xml.pluginid;
}
