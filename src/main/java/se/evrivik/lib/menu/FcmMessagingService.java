package se.evrivik.lib.menu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.plugin.AuthType;
import app.log.Logger;
import tasks.DependentTask;
import tasks.TaskInput;
import tasks.TaskQueue;

/**
 * Service for receiving FCM messages.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * Filled once by addHandlers() from the constructor. Order matters: onMessageReceived stops at
     * the first handler whose handle() returns true.
     */
    private final ArrayList<MessageHandler> handlers = new ArrayList<>();

    /**
     * Shared interface for handling received FCM messages.
     */
    public interface MessageHandler {
        /**
         * Process received bundle and display a notification to the user or
         * start other processing.
         *
         * @param context The service context.
         * @param messageData Bundle sent with the message.
         * @return <code>true</code> if the message was handled by the receiver.
         */
        boolean handle(final Context context, final Bundle messageData);
    }

    /**
     * The default message handler for showing a notification that sends the user to the
     * launch activity.
     *
     * <p>This class can be subclassed to override individual methods for notification customization.</p>
     */
    public static class DefaultMessageHandler implements MessageHandler {

        @Override
        public boolean handle(final Context context, final Bundle messageData) {
            // Each value is read straight from the message data. A key that was not sent yields
            // null here, and that null is passed on into the intent extras.
            final String sourceType = getSourceType(messageData);
            final String sourceId = getSourceId(messageData);
            final String payload = getPayload(messageData);
            final Integer badge = getBadge(messageData);

            final String[] pluginGuids = getPluginGuids(messageData);

            final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            final String title = getTitle(context, messageData);
            final String message = getMessage(context, messageData);
            final Uri uri = getUri(context, messageData);
            final Intent extraIntent = getExtraIntent(context, messageData);

            // These extras let the launched activity tell which message opened it. "pluginGuid"
            // holds the split String[], or null when the message has none.
            launchIntent.putExtra("sourceType", sourceType);
            launchIntent.putExtra("sourceId", sourceId);
            launchIntent.putExtra("payload", payload);
            launchIntent.putExtra("pluginGuid", pluginGuids);

            if (extraIntent != null) {
                // Nested under this key only when a subclass supplies an extra intent. The default
                // implementation never adds it.
                launchIntent.putExtra("se.evrivik.lib.mfr.Main.ExtraPluginIntent", extraIntent);
            }

            // The data Uri includes a millisecond timestamp. Intents from successive messages
            // therefore differ in data, not only in extras.
            launchIntent.setData(uri);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            showNotification(context, sourceType, title, message, launchIntent, badge);

            // Always returns true, so handlers added to the list after this one never see a
            // message.
            return true;
        }

        /**
         * Get a custom title for the notification.
         *
         * @param context Context for getting string resources
         * @param bundle Bundle sent with the message
         */
        protected String getTitle(final Context context, final Bundle bundle) {
            // The title comes only from resources with the app name filled in. The bundle is
            // ignored here.
            return context.getString(R.string.mfr_default_notification_title, context.getString(R.string.mfr_app_name));
        }

        /**
         * Get a custom message for the notification.
         *
         * @param context Context for getting string resources
         * @param bundle Bundle sent with the message
         */
        protected String getMessage(final Context context, final Bundle bundle) {
            // The payload doubles as the message body. Both a missing and an empty payload fall
            // back to the resource text.
            final String payload = bundle.getString("payload");
            if (!TextUtils.isEmpty(payload)) {
                return payload;
            }
            return context.getString(R.string.mfr_default_notification_message);
        }

        /**
         * Get a custom Uri for the notification.
         *
         * @param context Context for getting string resources
         * @param bundle Bundle sent with the message
         */
        protected Uri getUri(final Context context, final Bundle bundle) {
            // Only the plugin GUIDs are passed. Type and internal app id stay null, so they are
            // left out of the query.
            return buildStartUri(context, null, null, getPluginGuids(bundle));
        }

        /**
         * Get an extra intent to start with the main intent.
         *
         * @param context Context for getting string resources
         * @param bundle Bundle sent with the message
         */
        protected Intent getExtraIntent(final Context context, final Bundle bundle) {
            // Default is no extra intent. Subclasses override this to attach one.
            return null;
        }

        /**
         * Get plugin GUIDs from the bundle.
         *
         * @param bundle Bundle sent with the message
         * @return Array of GUIDs or <code>null</code>.
         */
        public static String[] getPluginGuids(final Bundle bundle) {
            // Comma-separated list, e.g. "a,b" gives {"a","b"}. A missing or empty value gives
            // null rather than an empty array.
            final String pluginGuids = bundle.getString("pluginGuid");
            if (!TextUtils.isEmpty(pluginGuids)) {
                return pluginGuids.split(",");
            }
            return null;
        }

        /**
         * Get badge count from the bundle.
         *
         * @param bundle Bundle sent with the message
         */
        public static Integer getBadge(final Bundle bundle) {
            // A numeric string such as "3" gives 3. Non-numeric text is logged and treated like a
            // missing badge (null).
            final String badge = bundle.getString("badge");
            if (!TextUtils.isEmpty(badge)) {
                try {
                    return Integer.valueOf(badge);
                } catch (NumberFormatException e) {
                    Logger.warn("Unable to parse badge value '" + badge + "'");
                }
            }
            return null;
        }

        /**
         * Get notification source type from the bundle.
         *
         * @param bundle Bundle sent with the message
         */
        public static String getSourceType(final Bundle bundle) {
            return bundle.getString("sourceType");
        }

        /**
         * Get notification source ID from the bundle.
         *
         * @param bundle Bundle sent with the message
         */
        public static String getSourceId(final Bundle bundle) {
            return bundle.getString("sourceId");
        }

        /**
         * Get notification payload from the bundle.
         *
         * @param bundle Bundle sent with the message
         */
        public static String getPayload(final Bundle bundle) {
            return bundle.getString("payload");
        }

        /**
         * Build an URI used to start the application.
         *
         * @param context App context.
         * @param type Verification type to pass to the application.
         * @param internalAppId Application ID to pass to the application.
         * @param pluginGuids Plugin GUIDs requested to open.
         * @param extraArgs Any extra arguments added to the URI. Should be passed in KEY=VALUE
         * format.
         * @return Start URI.
         */
        public static Uri buildStartUri(final Context context, final AuthType type, final String internalAppId, final String[] pluginGuids, final String... extraArgs) {
            final String scheme = context.getString(R.string.mfr_uri_scheme);

            final StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(scheme);
            uriBuilder.append("://start/");
            // Current timestamp as the path segment after "start/".
            uriBuilder.append(System.currentTimeMillis());

            // Decides whether the next field starts with '?' or '&'. It must be cleared after
            // every field that is appended.
            boolean firstQueryField = true;

            if (type != null) {
                appendQuery(uriBuilder, firstQueryField ? '?' : '&', "type", type.name());
                firstQueryField = false;
            }

            if (internalAppId != null) {
                appendQuery(uriBuilder, firstQueryField ? '?' : '&', "internal_app_id", internalAppId);
                firstQueryField = false;
            }

            if (pluginGuids != null) {
                appendQuery(uriBuilder, firstQueryField ? '?' : '&', "guid", TextUtils.join(",", pluginGuids));
                firstQueryField = false;
            }

            // Extra arguments are appended verbatim and must already be in KEY=VALUE form.
            for (final String extraArg : extraArgs) {
                uriBuilder.append(firstQueryField ? '?' : '&');
                uriBuilder.append(extraArg);
                firstQueryField = false;
            }

            return Uri.parse(uriBuilder.toString());
        }

        /**
         * Append a query parameter to the builder.
         *
         * @param builder URI builder to modify.
         * @param delimiter Delimiter before the query field.
         * @param name Query field name.
         * @param value Query field value.
         */
        private static void appendQuery(final StringBuilder builder, final char delimiter, final String name, final String value) {
            // Neither the name nor the value is URL-encoded. Callers must pass text that is valid
            // in a query.
            builder.append(delimiter);
            builder.append(name);
            builder.append('=');
            builder.append(value);
        }

    }

    /**
     * Create constructor and populate {@link #handlers} list.
     */
    public FcmMessagingService() {
        // Runs inside the constructor, so overrides of addHandlers cannot rely on fields of a
        // subclass, which are not yet initialised.
        addHandlers(handlers);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        final Bundle bundle = new Bundle();

        // The message data map is copied key by key into a Bundle of strings, which is what the
        // handler interface takes.
        for (final Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        // Handlers are tried in list order until one reports the message as handled. If none does,
        // the message is dropped.
        for (final MessageHandler handler : handlers) {
            if (handler.handle(this, bundle)) {
                break;
            }
        }
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        Logger.debug("Received new FCM token: " + token);
        // Send token to server

        startTokenRegistration(token);
    }

    /**
     * Post to the main thread's handler to start the token registration task.
     *
     * @param token Token received from
     * {@link FcmMessagingService#onNewToken(String)}
     */
    private void startTokenRegistration(final String token) {
        // onNewToken may run off the main thread. The task is therefore built on the main looper,
        // where it enqueues itself.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The constructor enqueues the task, so no reference needs to be kept.
                new TokenRegistrationTask(token);
            }
        });
    }

    /**
     * Save registration ID to persistent store.
     *
     * @param registrationId Registration ID to store.
     */
    private void saveRegistrationId(final String registrationId) {
        // commit() writes synchronously, so the ID is stored before the registration task that
        // follows reads it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("FCM_REGISTRATION_ID", registrationId).commit();
    }

    /**
     * Get the notification channel ID.
     *
     * @param context App context.
     * @return Channel ID, or {@code null} for APIs without channels.
     */
    private static String getChannelId(final Context context) {
        // Channels exist only from API 26. Below that, null tells callers to skip setting a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return "default_channel";
    }

    /**
     * Show a notification in the status bar.
     *
     * @param context App context.
     * @param sourceType Notification sourceType, used as an identifier.
     * @param title Notification title.
     * @param message Notification message body.
     * @param intent Intent to start.
     * @param badge Optional badge number.
     */
    public static void showNotification(final Context context, final String sourceType, final String title, final String message, final Intent intent, Integer badge) {

        PendingIntent pendingIntent = null;
        if (intent != null) {
            // FLAG_IMMUTABLE is available only from API 23. Older versions get no flags.
            int flags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // The same sourceType hash is used as both request code and notification id. A new
            // message of the same source type replaces the previous notification.
            pendingIntent = PendingIntent.getActivity(context, String.valueOf(sourceType).hashCode(), intent, flags);
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = String.valueOf(sourceType).hashCode(); // Use object hash code as a local unique identifier.

        final FeedbackConfig prefs = FeedbackConfig.getInstance();
        prefs.loadAll(context);

        final String notificationSound = prefs.notificationRingtone.getValue();
        // Lights are always on. Vibration is added only when the feedback setting enables it.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (prefs.notificationVibrate.getValue()) {
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        }

        // If no badge is set and the current Android version supports badge display, check for
        // active notifications with this ID. If found, reuse its number.
        if (badge == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without a badge in the message, the number of the notification being replaced is
            // kept. That kept number may be 0.
            for (final StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                if (statusBarNotification.getId() == notificationId) {
                    badge = statusBarNotification.getNotification().number;
                }
            }
        }

        final Bitmap notificationIcon;

        // Only a positive badge gets the drawn badge icon. Zero, negative and absent badges use
        // the plain app icon.
        if (badge != null && badge > 0) {
            notificationIcon = createBadgeBitmap(context, badge);
        } else {
            notificationIcon = getIconBitmap(context);
        }

        final String channelId = getChannelId(context);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.mfr_app_name))
                .setTicker(message)
                .setSmallIcon(R.drawable.mfr_notification_icon)
                .setLargeIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSubText(context.getString(R.string.mfr_app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(!TextUtils.isEmpty(notificationSound) ?
                        Uri.parse(notificationSound) :
                        null /* Use default sound */)
                .setDefaults(defaults);

        // The number is set whenever a badge is present, even when no badge was drawn.
        if (badge != null) {
            builder.setNumber(badge);
        }

        // Set only on API 26 and later, where getChannelId returns a value.
        if (channelId != null) {
            builder.setChannelId(channelId);
        }

        // A missing notification manager means the notification is not shown, and no error is
        // raised.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Create a new notification channel for the current app. New channels should be associated with
     * a new channel id.
     * @param context App context.
     */
    public static void createNotificationChannel(final Context context) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // Channels were introduced in API 26
        }

        // The channel id is constant. Calling this again with the same id reuses the existing
        // channel.
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        final String name = context.getString(R.string.mfr_notification_channel_name);
        final String description = context.getString(R.string.mfr_notification_channel_description);
        final String channelId = getChannelId(context);

        final NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Generate a notification bitmap with the provided badge.
     *
     * @param context App context.
     * @param badge Number to display in the badge.
     * @return Bitmap to use in the notification view.
     */
    private static Bitmap createBadgeBitmap(final Context context, final int badge) {

        // The canvas is widened and heightened by these offsets so that the badge circle in the
        // top-left corner does not cover the icon completely.
        final int iconLeft = context.getResources().getDimensionPixelSize(R.dimen.mfr_notification_badge_icon_left);
        final int iconTop = context.getResources().getDimensionPixelSize(R.dimen.mfr_notification_badge_icon_top);

        final Bitmap src = getIconBitmap(context);
        final Bitmap bitmap = Bitmap.createBitmap(src.getWidth() + iconLeft, src.getHeight() + iconTop, src.getConfig());
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(src, iconLeft, iconTop, paint);

        // Draw circle background
        final int badgeSize = context.getResources().getDimensionPixelSize(R.dimen.mfr_notification_badge_size);
        paint.setColor(context.getResources().getColor(R.color.mfr_notification_badge_circle));
        // The circle is centred at (badgeSize, badgeSize) with radius badgeSize. It fills the
        // square from 0 to 2*badgeSize.
        canvas.drawCircle(badgeSize, badgeSize, badgeSize, paint);

        // Limit badge to "99+".
        final String text;
        // Keeps the text short, e.g. 150 shows "99+" and 7 shows "7".
        if (badge > 99) {
            text = "99+";
        } else {
            text = String.valueOf(badge);
        }

        // Draw badge text
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.mfr_notification_badge_text_size));
        paint.setTextAlign(Paint.Align.CENTER);
        final Rect textBounts = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounts);

        paint.setColor(context.getResources().getColor(R.color.mfr_notification_badge_text));
        // Moving the baseline down by half the text height centres the text vertically in the
        // circle.
        canvas.drawText(text, badgeSize, badgeSize + (textBounts.height() / 2), paint);
        return bitmap;
    }

    /**
     * Get the app icon as a bitmap.
     *
     * @return App icon as a {@link Bitmap}.
     */
    private static Bitmap getIconBitmap(final Context context) {
        final Drawable sourceIcon = context.getResources().getDrawable(R.drawable.mfr_app_icon);
        final Bitmap iconBitmap;
        // A BitmapDrawable gives its bitmap directly. Any other drawable is drawn at its intrinsic
        // size into a new ARGB_8888 bitmap.
        if (sourceIcon instanceof BitmapDrawable) {
            iconBitmap = ((BitmapDrawable) sourceIcon).getBitmap();
        } else {
            iconBitmap = Bitmap.createBitmap(sourceIcon.getIntrinsicWidth(), sourceIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(iconBitmap);
            sourceIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            sourceIcon.draw(canvas);
        }
        return iconBitmap;
    }

    /**
     * Set the registration state of the current installation relative to the MFR server.
     *
     * @param context App context.
     * @param isRegisteredOnServer {@code true} if the device has been successfully registered for push notifications,
     * {@code false} if the registration has been removed.
     */
    public static void setRegisteredOnServer(final Context context, final boolean isRegisteredOnServer) {
        // Stored synchronously under its own key, next to FCM_REGISTRATION_ID.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FCM_IS_REGISTERED_ON_SERVER", isRegisteredOnServer).commit();
    }

    /**
     * Get the registration ID the current installation relative to the MFR server.
     *
     * @param context App context.
     * @return Registration ID.
     */
    public static String getRegistrationId(final Context context) {
        // Returns the empty string when no ID has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("FCM_REGISTRATION_ID", "");
    }

    /**
     * Add message handlers to the list.
     *
     * @param handlerList List of {@link MessageHandler} to populate.
     */
    protected void addHandlers(final List<MessageHandler> handlerList) {
        // Subclasses override this to add handlers, or to put their own handlers before the
        // default one.
        handlerList.add(new DefaultMessageHandler());
    }

    /**
     * Internal task for submitting a FCM registration to the MFR server.
     */
    private class TokenRegistrationTask extends DependentTask {

        private final TaskInput stepOne = PluginListCache.getInstance();

        private final TaskInput stepTwo = PluginMenuCache.getInstance();

        private final TaskQueue coordinator;

        private final String token;

        /**
         * Create a registration task for the provided registration ID.
         *
         * @param token Registration ID.
         */
        private TokenRegistrationTask(final String token) {
            this.token = token;
            // The menu cache is reset so that it runs again before this task, which depends on it.
            stepTwo.clear();
            setInputs(new TaskInput[]{stepTwo});
            coordinator = TaskQueue.getInstance();
            // The unregistration task is queued first, so it sends the old token before this task
            // saves the new one.
            coordinator.add(FcmUnregistrationTask.getInstance(FcmMessagingService.this.getApplicationContext()));

            coordinator.add(this);
        }

        @Override
        protected void execute() {
            // Save the token, then reset the plugin list cache, then queue the registration, so
            // the registration runs with the new token and a refreshed list.
            saveRegistrationId(token);
            stepOne.clear();
            coordinator.add(FcmRegistrationTask.getInstance(FcmMessagingService.this.getApplicationContext()));
        }

    }

}
