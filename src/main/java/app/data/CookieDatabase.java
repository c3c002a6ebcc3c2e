/*
 * Keeps HTTP cookies in one SQLite table, http_cookies. saveCookie writes one row per cookie name
 * with an absolute expiry time. getCookies collects three sets of rows: those saved for the exact
 * URI, those whose domain matches the host, and domain-less rows saved under a URI with the same
 * host. It then drops duplicates and, outside https, drops secure cookies. readCookies rebuilds
 * Cookie objects with their remaining max age and purges expired rows. The schema and its upgrades
 * come from the Column enum and the migrations array.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CookieDatabase extends SQLiteOpenHelper implements CookieStore {

	public static abstract class Migration {

		private final int version;

		protected Migration(int version) {
			this.version = version;
		}

		/**
		 * A migration runs when an upgrade crosses its version, meaning the old version is below
		 * it and the new one is at or above it. For version 2, an upgrade from 1 to 2 applies it
		 * and an upgrade from 2 to 3 does not.
		 */
		public boolean appliesTo(int oldVersion, int newVersion) {
			return oldVersion < version && newVersion >= version;
		}

		public abstract void migrate(SQLiteDatabase database);

	}

	public static class AddUriColumn extends Migration {

		@Override
		public void migrate(SQLiteDatabase database) {
			// Reading one row's column list tells whether URI already exists, so the ALTER TABLE
			// runs only when the column is missing.
			boolean hasColumn = false;
			Cursor cursor = database.rawQuery("SELECT * FROM http_cookies LIMIT 0,1", null);
			try {
				if (cursor != null) {
					hasColumn = cursor.getColumnIndex(Column.URI.name()) != -1;
				}
			} finally {
				cursor.close();
			}
			if (!hasColumn) {
				try {
					database.beginTransaction();
					Column uriColumn = Column.URI;
					StringBuilder alterTable = new StringBuilder("ALTER TABLE http_cookies");
					alterTable.append(" ADD " + uriColumn.name() + " " + uriColumn.getSqlType());
					database.execSQL(alterTable.toString());
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}

		protected AddUriColumn() {
			super(2);
		}

	}

	/**
	 * Declaration order must match the columns projection, because readCookies reads cursor values
	 * by ordinal. NAME is the primary key, so two cookies with the same name cannot both be
	 * stored, whatever their domain or URI.
	 */
	private enum Column {
		NAME("TEXT PRIMARY KEY"),
		VALUE("TEXT"),
		URI("TEXT"),
		DOMAIN("TEXT"),
		PATH("TEXT"),
		EXPIRY_DATE("INTEGER NOT NULL"),
		SECURE("INTEGER NOT NULL"),
		VERSION("INTEGER NOT NULL");

		private String sqlType;

		Column(String sqlType) {
			this.sqlType = sqlType;
		}

		public String getSqlType() {
			return sqlType;
		}

	}

	private static final String[] columns = new String[] {
		Column.NAME.name(),
		Column.VALUE.name(),
		Column.URI.name(),
		Column.DOMAIN.name(),
		Column.PATH.name(),
		Column.EXPIRY_DATE.name(),
		Column.SECURE.name(),
		Column.VERSION.name(),
	};
	/**
	 * Built once from Column, producing a statement such as CREATE TABLE http_cookies (NAME TEXT
	 * PRIMARY KEY,VALUE TEXT,...).
	 */
	private static final String createTableSql;
	private static final Migration[] migrations = new Migration[] {
		new AddUriColumn(),
	};

	static {
		StringBuilder columnsSql = new StringBuilder();
		for (Column column : Column.values()) {
			if (columnsSql.length() > 0) {
				columnsSql.append(",");
			}
			columnsSql.append(column.name()).append(' ').append(column.getSqlType());
		}
		createTableSql = "CREATE TABLE http_cookies (" + columnsSql + ")";
	}

	public CookieDatabase(Context context, String databaseName) {
		super(context, databaseName, null, 2);
	}

	private boolean deleteExpired(long now) {
		return getWritableDatabase().delete(
				"http_cookies",
				Column.EXPIRY_DATE.name() + "<?",
				new String[] { String.valueOf(now) }
		) > 0;
	}

	@Override
	public List<Cookie> getCookies(URI uri) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor;
		// Three queries follow, each ordered by ascending expiry: rows saved for this exact URI,
		// rows carrying a domain (filtered against the host below), and the distinct URIs of
		// domain-less rows.
		cursor = database.query("http_cookies", columns, Column.URI.name() + "=?", new String[] { uri.toString() }, null, null, Column.EXPIRY_DATE.name());
		List<Cookie> exactMatch = readCookies(cursor);
		cursor.close();
		cursor = database.query("http_cookies", columns, Column.DOMAIN.name() + " IS NOT NULL", null, null, null, Column.EXPIRY_DATE.name());
		List<Cookie> domainMatch = readCookies(cursor);
		cursor.close();
		cursor = database.query(
				true,
				"http_cookies",
				new String[] { Column.URI.name() },
				Column.DOMAIN.name() + " IS NULL",
				null,
				null,
				null,
				null,
				null
		);
		List<String> hostUris = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String storedUri = cursor.getString(0);
			if (isSameHost(storedUri, uri.getHost())) {
				hostUris.add(storedUri);
			}
		}
		cursor.close();
		List<Cookie> nullDomain = new ArrayList<Cookie>();
		for (String hostUri : hostUris) {
			cursor = database.query(
					"http_cookies",
					columns,
					Column.DOMAIN.name() + " IS NULL AND " + Column.URI.name() + "=?",
					new String[] { hostUri },
					null,
					null,
					Column.EXPIRY_DATE.name()
			);
			nullDomain.addAll(readCookies(cursor));
			cursor.close();
		}
		cookies.addAll(exactMatch);
		// Duplicates are skipped with contains, so the first occurrence wins. Exact-URI rows come
		// first, then domain matches, then same-host rows.
		for (Cookie cookie : domainMatch) {
			if (!cookies.contains(cookie)) {
				if (Cookie.domainMatches(cookie.getDomain(), uri.getHost())) {
					cookies.add(cookie);
				}
			}
		}
		for (Cookie cookie : nullDomain) {
			if (!cookies.contains(cookie)) {
				cookies.add(cookie);
			}
		}
		// For any scheme other than https, including a null one, secure cookies are removed.
		if (!"https".equalsIgnoreCase(uri.getScheme())) {
			Iterator<Cookie> iterator = cookies.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().isSecure()) {
					iterator.remove();
				}
			}
		}
		return cookies;
	}

	/**
	 * Hosts are compared case-insensitively. A null input, a stored URI without a host, or one
	 * that URI.create rejects counts as no match.
	 */
	private static boolean isSameHost(String storedUri, String host) {
		if (storedUri == null || host == null) {
			return false;
		}
		try {
			String storedHost = URI.create(storedUri).getHost();
			return storedHost != null && storedHost.equalsIgnoreCase(host);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase database) {
		database.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		for (Migration migration : migrations) {
			if (migration.appliesTo(oldVersion, newVersion)) {
				migration.migrate(database);
			}
		}
	}

	/**
	 * Remaining lifetime is the stored expiry minus now, truncated to whole seconds; for example,
	 * an expiry 90,500 ms ahead gives maxAge 90. Rows with no seconds left are skipped and trigger
	 * a delete of rows whose expiry is before now. A row less than one second from expiry is
	 * therefore skipped but stays stored.
	 */
	private List<Cookie> readCookies(Cursor cursor) {
		List<Cookie> cookies = new ArrayList<Cookie>(cursor.getCount());
		long now = System.currentTimeMillis();
		boolean deleteExpired = false;
		if (cursor.moveToFirst()) {
			do {
				long expires = cursor.getLong(Column.EXPIRY_DATE.ordinal());
				long maxAge = (expires - now) / 1000;
				if (maxAge > 0) {
					String name = cursor.getString(Column.NAME.ordinal());
					String value = cursor.getString(Column.VALUE.ordinal());
					Cookie cookie = new Cookie(name, value);
					cookie.setDomain(cursor.getString(Column.DOMAIN.ordinal()));
					cookie.setPath(cursor.getString(Column.PATH.ordinal()));
					cookie.setMaxAge(maxAge);
					cookie.setSecure(cursor.getInt(Column.SECURE.ordinal()) != 0);
					cookie.setVersion(cursor.getInt(Column.VERSION.ordinal()));
					cookies.add(cookie);
				} else {
					deleteExpired = true;
				}
			} while (cursor.moveToNext());
		}
		if (deleteExpired) {
			deleteExpired(now);
		}
		return cookies;
	}

	@Override
	public void saveCookie(URI uri, Cookie cookie) {
		long now = System.currentTimeMillis();
		// Expiry is stored in absolute milliseconds: maxAge 3600 gives now + 3,600,000. A zero or
		// negative maxAge stores a time no later than now, so the next read skips the row.
		long expires = now + (cookie.getMaxAge() * 1000L);
		ContentValues values = new ContentValues();
		values.put(Column.VALUE.name(), cookie.getValue());
		values.put(Column.URI.name(), uri.toString());
		values.put(Column.DOMAIN.name(), cookie.getDomain());
		values.put(Column.PATH.name(), cookie.getPath());
		values.put(Column.EXPIRY_DATE.name(), expires);
		values.put(Column.SECURE.name(), cookie.isSecure() ? 1 : 0);
		values.put(Column.VERSION.name(), cookie.getVersion());
		String whereClause = Column.NAME.name() + "=?";
		String[] whereArgs = new String[] { cookie.getName() };
		SQLiteDatabase database = getWritableDatabase();
		// The row is updated by name first and inserted only when no row matched. The transaction
		// is marked successful only when a row was written, so a failed insert is rolled back and
		// only logged.
		database.beginTransaction();
		try {
			if (database.update("http_cookies", values, whereClause, whereArgs) > 0) {
				database.setTransactionSuccessful();
			} else {
				values.put(Column.NAME.name(), cookie.getName());
				if (database.insert("http_cookies", null, values) == -1) {
					Logger.warn("Could not create cookie: name=" + cookie.getName() + ", value=" + cookie.getValue());
				} else {
					database.setTransactionSuccessful();
				}
			}
		} finally {
			database.endTransaction();
		}
	}

}
