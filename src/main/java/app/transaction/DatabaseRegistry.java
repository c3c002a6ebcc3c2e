/*
 * Resolves a Guid to a database by its base, through whichever resolver is registered for that
 * base.
 */
package app.transaction;

import app.log.Logger;

public class DatabaseRegistry extends Registry<GuidResolver> implements GuidResolver {
	@Override
	public SqlDatabase resolve(Guid guid) {
		GuidResolver resolver = this.find(guid.getBase());

		if (resolver == null) {
			// No resolver is registered for this base, so null is returned after the warning.
			Logger.warn(String.format("No DB handler factory (of %d) to handle guid: %s", this.entries.size(), guid));
		} else {
			SqlDatabase database = resolver.resolve(guid);

			if (database != null)
				return database;
		}

		return null;
	}

	public void registerAndOpen(GuidResolver t, Guid guid) {
		super.register(t, guid.getBase());

		// Resolves the base guid rather than the full one; the database opens asynchronously when
		// found.
		SqlDatabase database = t.resolve(guid.getBase());

    	if (database != null)
    		database.openDatabase();
	}
}
