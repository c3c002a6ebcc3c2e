package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.data.HttpClient;
import app.log.Logger;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.MfrApplication;
import se.torvatec.app.extern.R;

/**
 * The statistics events waiting to be reported, in SQLite. An event is reported to the server
 * once the stored events reach the maximum count or the oldest reaches the maximum age; the
 * events that the server accepted are then removed.
 */
public class EventRepository {

	public static boolean debug;
	public static boolean debugEnabled;

	private static EventRepository instance;

	/**
	 * The extra values of one event, stored as a JSON object.
	 */
	public static class EventParams {

		private final JSONObject json = new JSONObject();

		public void putInt(String name, int value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				Logger.error("Could not store event value " + name, e);
			}
		}

		public void putString(String name, String value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				Logger.error("Could not store event value " + name, e);
			}
		}

		public void putStringArray(String name, String[] values) {
			JSONArray array = new JSONArray();
			if (values != null) {
				for (String value : values) {
					array.put(value);
				}
			}
			try {
				json.put(name, array);
			} catch (JSONException e) {
				Logger.error("Could not store event value " + name, e);
			}
		}

	}

	/**
	 * One stored event: name is the plugin id, category the screen orientation, type the event
	 * type, source its subtype (what started it), details the extra values as JSON.
	 */
	public static class EventRecord {

		public final String name;
		public final String category;
		public final String type;
		public final String source;
		public final long timestamp;
		public final String details;

		EventRecord(String name, String category, String type, String source, long timestamp, String details) {
			this.name = name;
			this.category = category;
			this.type = type;
			this.source = source;
			this.timestamp = timestamp;
			this.details = details;
		}

	}

	public interface SyncListener {

		enum SyncResult { Success, Failed }

		void onSynced(SyncResult result);

	}

	public interface Listener {

		/** Synced: a report was due and sent; NotDue: no report was due; Failed: the report failed. */
		enum Result { Synced, NotDue, Failed }

		void onComplete(Result result);

	}

	private static final String TABLE = "events";

	private final Context context;
	private final SQLiteOpenHelper helper;
	private boolean enabled = true;
	private int maxEventCount = 100;
	private long maxEventAge = 86400000L;
	private boolean syncing;

	private EventRepository(Context context) {
		this.context = context.getApplicationContext();
		helper = new SQLiteOpenHelper(this.context, "mfr_events", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, plugin_id TEXT,"
						+ " type TEXT NOT NULL, subtype TEXT, orientation TEXT, timestamp INTEGER NOT NULL, params TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized EventRepository open(Context context) {
		if (instance == null) {
			instance = new EventRepository(context);
		}
		return instance;
	}

	public static EventRepository getInstance(Context context) {
		return open(context);
	}

	/**
	 * Stores one event while recording is enabled.
	 */
	public boolean storeEvent(String pluginId, String type, String subtype, String orientation, long timestamp, EventParams params) {
		if (!enabled) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("plugin_id", pluginId);
		values.put("type", type);
		values.put("subtype", subtype);
		values.put("orientation", orientation);
		values.put("timestamp", timestamp);
		values.put("params", params == null ? null : params.json.toString());
		boolean stored = helper.getWritableDatabase().insert(TABLE, null, values) != -1;
		if (debug) Logger.debug("Statistics event " + type + "/" + subtype + " for " + pluginId + ", stored: " + stored);
		return stored;
	}

	public synchronized boolean hasPendingEvents() {
		return count() > 0;
	}

	private long count() {
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Discards the events that were not reported.
	 */
	public void clearPending() {
		clearEvents();
	}

	public void clear() {
		clearEvents();
	}

	public synchronized void clearEvents() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	public synchronized List<EventRecord> getEvents() {
		List<EventRecord> events = new ArrayList<EventRecord>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE,
				new String[] { "plugin_id", "orientation", "type", "subtype", "timestamp", "params" },
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				events.add(new EventRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getLong(4), cursor.getString(5)));
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/**
	 * Reports the stored events when they have reached the maximum count, or the oldest one the
	 * maximum age; otherwise completes with NotDue.
	 */
	public void refresh(final Listener listener) {
		if (!isReportDue()) {
			if (listener != null) {
				listener.onComplete(Listener.Result.NotDue);
			}
			return;
		}
		syncEvents(new SyncListener() {
			@Override
			public void onSynced(SyncResult result) {
				if (listener != null) {
					listener.onComplete(result == SyncResult.Success ? Listener.Result.Synced : Listener.Result.Failed);
				}
			}
		});
	}

	private synchronized boolean isReportDue() {
		long count = count();
		if (count == 0) {
			return false;
		}
		if (count >= maxEventCount) {
			return true;
		}
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT MIN(timestamp) FROM " + TABLE, null);
		try {
			return cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(0) >= maxEventAge;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Posts the stored events as JSON to the server's statistics address; the events that were
	 * sent are removed when the server answers with a 2xx status. The listener is called on the
	 * main thread.
	 */
	public void syncEvents(final SyncListener listener) {
		final long lastId;
		JSONArray events = new JSONArray();
		synchronized (this) {
			if (syncing) {
				listener.onSynced(SyncListener.SyncResult.Failed);
				return;
			}
			Cursor cursor = helper.getReadableDatabase().query(TABLE,
					new String[] { "_id", "plugin_id", "type", "subtype", "orientation", "timestamp", "params" },
					null, null, null, null, "_id");
			long id = -1;
			try {
				while (cursor.moveToNext()) {
					id = cursor.getLong(0);
					JSONObject event = new JSONObject();
					event.put("plugin_id", cursor.isNull(1) ? JSONObject.NULL : cursor.getString(1));
					event.put("type", cursor.getString(2));
					event.put("subtype", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3));
					event.put("orientation", cursor.getString(4));
					event.put("timestamp", cursor.getLong(5));
					event.put("params", cursor.isNull(6) ? new JSONObject() : new JSONObject(cursor.getString(6)));
					events.put(event);
				}
			} catch (JSONException e) {
				Logger.error("Could not encode statistics events", e);
			} finally {
				cursor.close();
			}
			lastId = id;
			if (lastId == -1) {
				listener.onSynced(SyncListener.SyncResult.Success);
				return;
			}
			syncing = true;
		}
		MfrApplication app = (MfrApplication) context;
		Uri uri = Uri.parse(context.getString(R.string.statistics_url, app.getServerBaseUrl()));
		HttpClient client = new HttpClient(CompanyHttpClient.getInstance(context));
		String body = "{\"events\":" + events + "}";
		client.execute(client.createRequest(uri, body), response -> {
			boolean sent = response != null;
			synchronized (EventRepository.this) {
				if (sent) {
					helper.getWritableDatabase().delete(TABLE, "_id<=?", new String[] { String.valueOf(lastId) });
				}
				syncing = false;
			}
			if (debug) Logger.debug("Statistics report of " + events.length() + " events sent: " + sent);
			listener.onSynced(sent ? SyncListener.SyncResult.Success : SyncListener.SyncResult.Failed);
		});
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	public void setMaxEventAge(long maxEventAge) {
		this.maxEventAge = maxEventAge;
	}

}
