package app.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import se.evrivik.lib.menu.MfrApplication;

/**
 * Methods for storing statistics events into the EventRepository.
 */
public class StatsEvents {

   private static MfrApplication application;

   private static EventRepository repository;

   private static Display display;

   /**
    * Resolves the repository lazily on first use and caches it, so every later event reuses the
    * same primary cache. The orientation and timestamp are taken at the moment of storing, not
    * when the reported action began.
    */
   private static boolean sendEvent(
           String pluginId, String type, String subtype, EventRepository.EventParams params) {
      if (repository == null) {
         if (application == null) {
            application = MfrApplication.getInstance();
         }
         repository = application.getPrimaryCache();
      }
      return repository.storeEvent(pluginId, type, subtype, screenOrientation(),
              System.currentTimeMillis(), params);
   }

   /**
    * @param accSeconds accumulated seconds the app was used (without idle timers).
    * @return true if the event was successfully stored.
    */
   public static boolean reportCloseApp(int accSeconds) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      params.putInt("spent_seconds", accSeconds);
      return sendEvent(null, "close_app", null, params);
   }

   /**
    * Report statistics for a plugin closing. The accSeconds should only contain the time
    * the user actually got to use the plugin, not the time required to start up the plugin
    * and not any idle timeouts.
    *
    * @param pluginId   ID of the plugin closed.
    * @param accSeconds duration the plugin was active and in use (without start-up and timeouts).
    * @return true if the event was successfully stored.
    */
   public static boolean reportClosePlugin(String pluginId, int accSeconds) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      params.putInt("spent_seconds", accSeconds);
      return sendEvent(pluginId, "close_plugin", null, params);
   }

   /**
    * Report start of app due to a notification.
    *
    * @param notificationType the type of notification.
    * @param notificationId the ID of the notification.
    * @return true if the event was successfully stored.
    */
   public static boolean reportStartAppNotification(String notificationType, String notificationId) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      params.putString("source_type", notificationType);
      params.putString("source_id", notificationId);
      return sendEvent(null, "start_app", "notification", params);
   }

   /**
    * Report start of app due to a URI being used to start the application.
    *
    * @param uri Application start URI.
    * @return true if the event was successfully stored.
    */
   public static boolean reportStartAppUri(Uri uri) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      // The uri must be non-null, since its string form is stored.
      params.putString("uri", uri.toString());
      return sendEvent(null, "start_app", "uri", params);
   }


   /**
    * Report statistics start of plugin (authorized), including the plugin authorization chain.
    *
    * @param pluginId       the ID of the plugin started.
    * @param startType      the type of start.
    * @param authChain      the plugin authorization chain.
    * @return true if the event was successfully stored.
    */
   public static boolean reportStartPluginAuthorized(
           String pluginId, String startType, String... authChain) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      // With no authorizations passed, varargs yields an empty array, not null.
      params.putStringArray("authorizations", authChain);
      return sendEvent(pluginId, "start_plugin", startType, params);
   }

   /**
    * Report statistics for plugin start by notification.
    *
    * @param pluginId         the ID of the plugin started.
    * @param notificationType the type of notification.
    * @param notificationId   the ID of the notification.
    * @return true if the event was successfully stored.
    */
   public static boolean reportStartPluginNotification(
           String pluginId, String notificationType, String notificationId) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      params.putString("source_type", notificationType);
      params.putString("source_id", notificationId);
      return sendEvent(pluginId, "start_plugin", "notification", params);
   }

   /**
    * Report statistics for plugin start by URI.
    *
    * @param pluginId         the ID of the plugin started.
    * @param uriType          the type of URI.
    * @param uri              the URI.
    * @return true if the event was successfully stored.
    */
   public static boolean reportStartPluginUri(String pluginId, String uriType, Uri uri) {
      EventRepository.EventParams params = new EventRepository.EventParams();
      params.putString("uri", uri.toString());
      return sendEvent(pluginId, "start_plugin", uriType, params);
   }


   /**
    * Lazily caches the default display, then classifies it by comparing the current width and
    * height. For example, 1080x1920 gives "portrait", 1920x1080 gives "landscape" and 1200x1200
    * gives "square".
    */
   public static String screenOrientation() {
      if (display == null) {
         if (application == null) {
            application = MfrApplication.getInstance();
         }
         display = ((WindowManager) application.getSystemService(
                 Context.WINDOW_SERVICE)).getDefaultDisplay();
      }

      // The orientation is derived from the display size rather than read from the configuration.
      // The switch below then maps that constant to the stored string.
      int orientation = 0;
      if (display.getWidth() == display.getHeight()) {
         orientation = Configuration.ORIENTATION_SQUARE;
      } else if (display.getWidth() < display.getHeight()) {
         orientation = Configuration.ORIENTATION_PORTRAIT;
      } else {
         orientation = Configuration.ORIENTATION_LANDSCAPE;
      }

      switch (orientation) {
         case Configuration.ORIENTATION_PORTRAIT:
            return "portrait";
         case Configuration.ORIENTATION_LANDSCAPE:
            return "landscape";
         case Configuration.ORIENTATION_SQUARE:
            return "square";
         case Configuration.ORIENTATION_UNDEFINED:
         default:
            return "undefined";
      }
   }

   public static boolean reportCloseMenuClickOutside() {
      // Events without extra data pass null params.
      return sendEvent(null, "close_menu", "click_outside", null);
   }

   public static boolean reportCloseMenuLaunchPlugin() {
      return sendEvent(null, "close_menu", "launch_plugin", null);
   }

   public static boolean reportCloseMenuButton() {
      return sendEvent(null, "close_menu", "button", null);
   }

   public static boolean reportOpenMenuButton() {
      return sendEvent(null, "open_menu", "button", null);
   }

   public static boolean reportStartAppUnknown() {
      return sendEvent(null, "start_app", "unknown", null);
   }

   public static boolean reportStartAppNormal() {
      return sendEvent(null, "start_app", "normal", null);
   }

   public static boolean reportStartAppResume() {
      return sendEvent(null, "start_app", "resume", null);
   }

   /**
    * The type is stored as the event subtype.
    */
   public static boolean reportStartPlugin(String pluginId, String type) {
      return sendEvent(pluginId, "start_plugin", type, null);
   }
}
