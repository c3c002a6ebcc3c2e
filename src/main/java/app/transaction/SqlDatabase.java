/*
 * Abstract base for one SQLite database per Guid. Subclasses supply the schema version and the
 * create, open, upgrade and downgrade hooks. They receive a Database view backed by an inner
 * SQLiteOpenHelper. Every table name gets the guid base as a prefix, and the database file is
 * named after that base too. During each lifecycle callback the helper keeps the callback's
 * connection in activeDb, so Database calls made from a hook reuse it. openDatabase opens the file
 * on a shared executor, which fires those callbacks off the caller's thread.
 */
package app.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class SqlDatabase {
	private class HelperImpl extends SQLiteOpenHelper implements Database {
		/**
		 * Non-null only while a lifecycle callback runs. A hook's reads and writes then use the
		 * connection being opened instead of re-entering the helper mid-open.
		 */
		private SQLiteDatabase activeDb;
		private final String prefix;

		private HelperImpl(final Context context, final String database, final Guid guid) {
			// getVersion is called during SqlDatabase's constructor, before subclass fields are
			// set, so it must not depend on them.
			super(context, database, null, SqlDatabase.this.getVersion());

			this.prefix = guid.getBase().toString();
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			return (this.activeDb == null) ? super.getReadableDatabase() : this.activeDb;
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			return (this.activeDb == null) ? super.getWritableDatabase() : this.activeDb;
		}

		public String tableName(final String name) {
			// With prefix "P", "items" becomes "P_items".
			return String.format("%s_%s", this.prefix, name);
		}

		@Override
		public boolean select(String tableName, DbColumn[] columns, String whereClause, String[] where, RowProcessor processor) {
			if (tableName == null) {
				Logger.error("Missing table name for DB select!");
				return false;
			}

			if (columns == null) {
				Logger.error("Missing column list for DB select!");
				return false;
			}

			if (processor == null) {
				Logger.error("Missing row processor for DB select!");
				return false;
			}

			// Names in the same order as columns, so cursor index i matches columns[i].
			String[] cols = new String[columns.length];
			for (int i = 0; i < cols.length; ++i) {
				cols[i] = columns[i].getName();
			}

			try {
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor cur = db.query(tableName(tableName), cols, whereClause, where, null, null, null);

				// An empty result skips the loop and still returns true without calling the
				// processor.
				if (cur.moveToFirst()) {
					// One map is reused and cleared after each row, so a processor must copy any
					// row it keeps.
					HashMap<DbColumn, Object> map = new HashMap<>();
					do {
						int i = 0;

						for (DbColumn col : columns) {
							Object obj = null;

							// A SQL NULL leaves the column out of the map rather than mapping it
							// to null.
							if (!cur.isNull(i)) {
								switch (col.getType()) {
									case Boolean:
										// Booleans are stored as integers; any non-zero value
										// reads as true.
										obj = cur.getInt(i) != 0;
										break;
									case Date:
										// Dates are stored as epoch milliseconds, matching what
										// putValues writes.
										obj = new Date(cur.getLong(i));
										break;
									case Double:
										obj = cur.getDouble(i);
										break;
									case Float:
										obj = cur.getFloat(i);
										break;
									case Integer:
										obj = cur.getInt(i);
										break;
									case Long:
										obj = cur.getLong(i);
										break;
									case Text:
										obj = cur.getString(i);
										break;
									default:
										break;
								}
								map.put(col, obj);
							}

							++i;
						}

						// Position is zero-based. Only SQLException is caught, so anything the
						// processor throws propagates.
						processor.processRow(cur.getPosition(), map);
						map.clear();
					} while (cur.moveToNext());
				}

				cur.close();

				return true;
			} catch (SQLException e) {
				Logger.error("Error selecting rows from " + tableName, e);
			}

			return false;
		}

		@Override
		public boolean delete(String tableName, String whereClause, String[] where) {
			if (tableName == null) {
				Logger.error("Missing table name for DB delete!");
				return false;
			}

			try {
				SQLiteDatabase db = this.getWritableDatabase();

				// The deleted-row count is ignored, so success does not mean any row matched.
				db.delete(tableName(tableName), whereClause, where);

				return true;
			} catch (SQLException e) {
				Logger.error("Error deleting rows from " + tableName, e);
			}

			return false;
		}

		/**
		 * Converts each value by its column's declared type; a Date goes in as epoch milliseconds.
		 * A value of another class fails its cast, and a null Date throws.
		 */
		private void putValues(Map<DbColumn, Object> values, ContentValues cv) {
			for (Map.Entry<DbColumn, Object> e : values.entrySet()) {
				switch (e.getKey().getType()) {
					case Boolean:
						cv.put(e.getKey().getName(), (Boolean) e.getValue());
						break;
					case Date:
						cv.put(e.getKey().getName(), ((Date) e.getValue()).getTime());
						break;
					case Double:
						cv.put(e.getKey().getName(), (Double) e.getValue());
						break;
					case Float:
						cv.put(e.getKey().getName(), (Float) e.getValue());
						break;
					case Integer:
						cv.put(e.getKey().getName(), (Integer) e.getValue());
						break;
					case Long:
						cv.put(e.getKey().getName(), (Long) e.getValue());
						break;
					case Text:
						cv.put(e.getKey().getName(), (String) e.getValue());
						break;
					default:
						break;
				}
			}
		}

		@Override
		public boolean insertAll(String tableName, ArrayList<Map<DbColumn, Object>> valueList) {
			if (tableName == null) {
				Logger.error("Missing table name for DB insert!");
				return false;
			}

			if (valueList == null) {
				Logger.error("Missing values for DB insert!");
				return false;
			}

			// An SQLException from opening or ending the transaction is logged and makes success
			// false.
			boolean success = true;

			try {
				// One ContentValues is cleared and refilled for each row.
				ContentValues cv=new ContentValues();
				SQLiteDatabase db = this.getWritableDatabase();

				// All rows share one transaction: either every row commits or none does.
				db.beginTransaction();
				try {
					for (Map<DbColumn, Object> values : valueList) {
						cv.clear();

						this.putValues(values, cv);

						try {
							db.insert(tableName(tableName), null, cv);
						} catch (SQLException e) {
							Logger.error("Error inserting row into " + tableName, e);
							success = false;
							// Stops at the first failed row; ending the transaction without
							// marking it successful rolls back the earlier rows.
							break;
						}
					}

					if (success)
						db.setTransactionSuccessful();
					else
						Logger.error("Unsuccessful inserts; Rolling back db transaction...");
				} finally {
					// Always ends the transaction, even when a non-SQL exception escapes the loop.
					db.endTransaction();
				}
			} catch (SQLException e) {
				Logger.error("Error inserting rows to db", e);
				success = false;
			}

			return success;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Lets the subclass's schema calls use this connection; finally clears it even if
				// the hook throws.
				this.activeDb = db;
				
				SqlDatabase.this.onCreate(this);
			} finally {
				this.activeDb = null;
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				this.activeDb = db;
				
				// Overriding this replaces SQLiteOpenHelper's default, which rejects a downgrade,
				// with the subclass hook.
				SqlDatabase.this.onDowngrade(this, oldVersion, newVersion);
			} finally {
				this.activeDb = null;
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				this.activeDb = db;
				
				SqlDatabase.this.onOpen(this);
			} finally {
				this.activeDb = null;
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				this.activeDb = db;
				
				// Set and cleared the same way as in onCreate.
				SqlDatabase.this.onUpgrade(this, oldVersion, newVersion);
			} finally {
				this.activeDb = null;
			}
		}

		@Override
		public boolean insert(String tableName, Map<DbColumn, Object> values) {
			if (tableName == null) {
				Logger.error("Missing table name for DB insert!");
				return false;
			}

			if (values == null) {
				Logger.error("Missing values for DB insert!");
				return false;
			}

			// putValues runs outside the try, so a bad value type propagates instead of returning
			// false.
			ContentValues cv=new ContentValues();
			this.putValues(values, cv);

			try {
				SQLiteDatabase db = this.getWritableDatabase();

				// A single row, not wrapped in a transaction.
				db.insert(tableName(tableName), null, cv);

				return true;
			} catch (SQLException e) {
				Logger.error("Error inserting row into " + tableName, e);
			}

			return false;
		}

		@Override
		public boolean createIndex(String indexTableName, String tableName, DbColumn[] columnSet) {
			if (tableName == null) {
				Logger.error("Missing table name for DB create index!");
				return false;
			}

			if (columnSet == null) {
				Logger.error("Missing columns for DB create index!");
				return false;
			}

			// Comma-joined names, for example "a,b".
			StringBuilder pkeys = new StringBuilder();

			for (DbColumn col : columnSet) {
                if (pkeys.length() > 0)
                    pkeys.append(',');
    			
                pkeys.append(col.getName());
			}

			// The index name is used unprefixed, while the table is prefixed. "ix", "items", [a,b]
			// gives CREATE UNIQUE INDEX IF NOT EXISTS ix ON P_items (a,b); repeat calls do
			// nothing.
			String sql = String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)",
					indexTableName,
					tableName(tableName),
					pkeys
					);

			try {
				SQLiteDatabase db = this.getWritableDatabase();

				db.execSQL(sql);

				return true;
			} catch (SQLException e) {
				Logger.error("Error creating index with " + sql, e);
			}

			return false;
		}

		@Override
		public boolean createTable(String tableName, DbColumn[] dbColumns) {
			if (tableName == null) {
				Logger.error("Missing table name for DB create!");
				return false;
			}

			if (dbColumns == null) {
				Logger.error("Missing columns for DB create!");
				return false;
			}

			StringBuilder cols = new StringBuilder();

			for (DbColumn col : dbColumns) {
                if (cols.length() > 0)
                    cols.append(',');

                cols.append(col.getName());
                cols.append(' ');
                cols.append(col.getSqlType());
			}

			// For example CREATE TABLE IF NOT EXISTS P_items (id INTEGER,name TEXT); an existing
			// table is left unchanged.
			String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
					tableName(tableName),
					cols
					);

			try {
				SQLiteDatabase db = this.getWritableDatabase();

				db.execSQL(sql);

				return true;
			} catch (SQLException e) {
				Logger.error("Error creating table with " + sql, e);
			}

			return false;
		}
	}

	private final HelperImpl helper;

	protected SqlDatabase(Context context, Guid guid) {
		// The file name and the table prefix both come from the guid base.
		this.helper = new HelperImpl(context, guid.getBase().toString(), guid);
	}

	Database getHelper() {
		return this.helper;
	}

	protected Payload createReadQuery(Transaction transaction, Database helper) {
		return null;
	}

	protected Payload createWriteQuery(Transaction transaction, Database helper) {
		return null;
	}

	protected abstract int getVersion();

	void openDatabase() {
		// Forces the helper to open and run its lifecycle callbacks on the executor; the returned
		// connection is not used here.
		DbExecutors.executor.execute(this.helper::getWritableDatabase);
	}

	protected abstract void onCreate(Database helper);

	protected void onDowngrade(Database helper, int oldVersion, int newVersion) {
		// base class; no action...
	}

	protected abstract void onOpen(Database helper);

	protected void onUpgrade(Database helper, int oldVersion, int newVersion) {
		// base class; no action...
	}

	protected void bindQuery(Payload payload, Transaction transaction, Database helper) {
		// base class; no action...
	}
}
