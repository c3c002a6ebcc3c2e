/*
 * Maps a GUID to the SQL database that should serve it.
 */
package app.transaction;

public interface GuidResolver {

	public abstract SqlDatabase resolve(Guid guid);

}
