package jobs;

/**
 * Exposes the plugin id resource and the position-count plural.
 */
public final class ResourceIds
{
	
	public final static int positionCount = R.plurals.jobs_position_count;
	public final static int resourceId =  R.xml.pluginid;
}
