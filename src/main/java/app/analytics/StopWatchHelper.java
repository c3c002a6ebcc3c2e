package app.analytics;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PrefixedPreferences;

/**
 * Helper class for starting, pausing and getting values from stop watches used
 * by the statistics events to track time spent in different modules.
 */
public class StopWatchHelper {

   private static StopWatchHelper instance;

   /**
    * Watches keyed by plugin ID, plus the app-wide watch under "AppStatsId".
    */
   private final HashMap<String, StopWatch> watches = new HashMap<String, StopWatch>();

   private PrefixedPreferences storage;

   /**
    * A gap longer than this many whole seconds between saveState and restore counts as an idle
    * timeout.
    */
   private int idleTimeoutSeconds = 15;

   private StopWatchHelper(Context context) {
      // Uses the preferences of the application behind the first context passed to getInstance.
      this.storage = ((MfrApplication) context.getApplicationContext()).getPreferences();
   }

   private void clearSavedState() {
      storage.remove("StatisticsHelperStoppedTime");
      storage.remove("StatisticsHelperStopWatches");
   }


   private void reportAppWatch() {
      StopWatch w = watches.get("AppStatsId");
      if (w != null) {
         w.pause();
         StatsEvents.reportCloseApp(w.getAccSeconds());
      }
   }

   /**
    * Plugin watches are reported first and the app watch last. Every watch is paused before being
    * reported, and the map is emptied afterwards.
    */
   private void reportAllWatches() {
      for (String key : watches.keySet()) {
         if ("AppStatsId".equals(key)) {
            /* Skip this one, will be reported below. */
            continue;
         }
         reportWatch(key);
      }
      reportAppWatch();
      watches.clear();
   }

   private void reportWatch(String key) {
      StopWatch w = watches.get(key);
      if (w != null) {
         w.pause();
         StatsEvents.reportClosePlugin(key, w.getAccSeconds());
      }
   }

   /**
    * Later calls ignore their context and return the first instance.
    */
   public static StopWatchHelper getInstance(Context context) {
      if (instance == null) {
         instance = new StopWatchHelper(context);
      }
      return instance;
   }

   /**
    * Restore stop watches from settings and handle the idle timeout.
    * Clears stored statistics if the app should be considered closed (meaning that a close_app
    * event will be generated).
    *
    * @param closeApp If true the app will be closed and statistics reported, else only
    *                 small idle timeouts will be investigated and reported.
    * @return true if the app will be closed or no state was stored, else false.
    */
   private boolean restoreState(boolean closeApp) {
      // A stored stop time of 0 means no state was saved, and the method then returns true.
      long now = System.currentTimeMillis();

      long stoppedTime = storage.getLong("StatisticsHelperStoppedTime", 0L);
      if (stoppedTime != 0) {
         // Any watches in memory are replaced by the saved ones. If the JSON fails partway, the
         // watches parsed before the error are kept.
         watches.clear();

         String storedJson = storage.getString("StatisticsHelperStopWatches", null);
         if (storedJson != null) {
            try {
               JSONArray array = new JSONArray(storedJson);
               for (int i = 0; i < array.length(); i++) {
                  StopWatch sw = new StopWatch(array.getJSONObject(i));
                  watches.put(sw.getWatchId(), sw);
               }
            } catch (JSONException e) {
               Logger.error("Error restoring stop watches from JSON", e);
            }
         }

         // Watches saved while running keep their stored start time, so the time between save and
         // restore counts toward them.
         boolean clearAll = (closeApp || isIdleTimeout(now, stoppedTime));
         if (clearAll) {
            if (closeApp) {
               /* App closed, all statistics reported. */
               reportAllWatches();
            } else {
               /* Idle timeout, but app still running. */
               reportAppWatch();
               watches.remove("AppStatsId");
            }
            // Saved state is removed only when watches were reported. Otherwise it stays in
            // storage and is read again on the next restore.
            clearSavedState();
         }

         return clearAll;
      }

      return true;
   }

   public void clearExceptAppWatch() {
      StopWatch swa = watches.get("AppStatsId");
      // The app watch is kept as the same object, so its accumulated time and running state
      // survive.
      watches.clear();
      if (swa != null) {
         watches.put("AppStatsId", swa);
      }
   }

   /**
    * Stop the watch with the give key. The results will be automatically reported.
    * @param key Watch key.
    */
   public void stopWatch(String key) {
      // Reports the accumulated time before removal. An unknown key does nothing.
      reportWatch(key);
      watches.remove(key);
   }

   public void pauseWatch(String key) {
      StopWatch w = watches.get(key);
      if (w != null) {
         w.pause();
         if (EventRepository.debug) Logger.debug(
                 "StopWatch pausing, id=" + key + ", accSeconds=" + w.getAccSeconds());
      }
   }

   public void saveState() {
      // The app watch is paused so that time spent in the background is not counted. Other watches
      // are saved as they are.
      pauseWatch("AppStatsId");
      storage.putLong("StatisticsHelperStoppedTime", System.currentTimeMillis());

      // If serialisation fails, an empty array is stored, so no watches are restored.
      JSONArray array = new JSONArray();
      try {
         array = StopWatch.toJsonArray(watches.values());
      } catch (JSONException e) {
         Logger.error("Error storing stop watches to JSON", e);
      }
      storage.putString("StatisticsHelperStopWatches", array.toString());
   }

   public void startWatch(String key) {
      StopWatch w = watches.get(key);
      // An existing watch resumes from its accumulated total. A new one starts at zero.
      if (w == null) {
         w = new StopWatch(key);
         watches.put(key, w);
      }

      if (EventRepository.debug) Logger.debug(
              "StopWatch resuming, id=" + key + ", accSeconds=" + w.getAccSeconds());
      // start overwrites the start time, so time since an earlier start without a pause is lost.
      w.start();
   }

   public boolean restore(boolean closeApp) {
      boolean closed = restoreState(closeApp);
      // The app watch is always started after restoring, whether or not the app was considered
      // closed.
      startWatch("AppStatsId");
      return closed;
   }

   private boolean isIdleTimeout(long now, long stoppedTime) {
      // The conversion truncates. A 15,900 ms gap becomes 15 s, which is not a timeout, while
      // 16,000 ms becomes 16 s, which is.
      return (TimeUnit.SECONDS.convert(now - stoppedTime, TimeUnit.MILLISECONDS) >
              idleTimeoutSeconds);
   }


   /**
    * Accumulates whole seconds across start/pause cycles. startedTime is Long.MIN_VALUE while
    * paused.
    */
   private static class StopWatch {

      private int accSeconds;

      private String watchId;

      private long startedTime;

      public StopWatch(String watchId) {
         this.watchId = watchId;
      }

      /**
       * All three keys are required. A missing one throws JSONException.
       */
      public StopWatch(JSONObject json) throws JSONException {
         watchId = json.getString("id");
         accSeconds = json.getInt("accSeconds");
         startedTime = json.getLong("startedTime");
      }

      public static JSONArray toJsonArray(Collection<StopWatch> watches)
              throws JSONException {
         JSONArray array = new JSONArray();

         for (StopWatch w : watches) {
            array.put(w.toJson());
         }

         return array;
      }

      public int getAccSeconds() {
         return this.accSeconds;
      }

      public String getWatchId() {
         return this.watchId;
      }

      /* Long.MIN_VALUE marks a paused watch. */
      public void pause() {
         // Pausing an already paused watch adds nothing.
         if (startedTime != Long.MIN_VALUE) {
            long now = System.currentTimeMillis();
            // Each pause adds whole seconds and drops the remainder, so 2,999 ms adds 2 s.
            accSeconds += TimeUnit.SECONDS.convert(
                    now - startedTime, TimeUnit.MILLISECONDS);
            startedTime = Long.MIN_VALUE;
         }
      }

      public void start() {
         startedTime = System.currentTimeMillis();
      }

      public JSONObject toJson() throws JSONException {
         JSONObject json = new JSONObject();
         json.put("id", watchId);
         json.put("accSeconds", accSeconds);
         // The pause marker is stored too, so a watch restored from JSON keeps its paused state.
         json.put("startedTime", startedTime);
         return json;
      }

   }
}
