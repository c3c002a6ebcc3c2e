package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.fcm.FcmTokenService;
import stubs.server.StandInServer;

/** Push: the token is registered with the company server; a pushed message is notified and its tap opens it in Main. */
public class PushTest extends MainTestBase {

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static void push(String... keyValues) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm");
		for (int i = 0; i < keyValues.length; i += 2) {
			message.addData(keyValues[i], keyValues[i + 1]);
		}
		Robolectric.setupService(FCMIntentService.class).onMessageReceived(message.build());
		idle();
	}

	@Test
	public void registersTheTokenAndATappedNotificationOpensTheMessage() {
		String token = FcmTokenService.newToken(FCMIntentService.class);
		waitFor(() -> !server.received("/mfr/fcm/register").isEmpty());
		StandInServer.Received register = server.received("/mfr/fcm/register").get(0);
		assertEquals("POST", register.method);
		Uri form = Uri.parse("?" + new String(register.body));
		assertEquals(token, form.getQueryParameter("identifier"));
		assertEquals("FCM", form.getQueryParameter("type"));
		assertEquals(StandInServer.COMPANY, form.getQueryParameter("company_name"));

		push("sourceType", "message", "sourceId", "42", "payload", "Julmarknad på torget", "badge", "2");
		Notification shown = notifications().get(0);
		assertEquals("Nytt meddelande", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Julmarknad på torget", shown.extras.getString(Notification.EXTRA_TEXT));

		// the tap starts Main with the notification's intent (its data differs from the task's root intent)
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("42", tap.getData().getQueryParameter("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId"));
		controller.pause().stop();
		controller = Robolectric.buildActivity(Main.class, tap).setup();
		activity = controller.get();
		waitFor(() -> visibleTexts().contains("Välkommen till julmarknaden på torget."));
	}

	@Test
	public void aTokenRefreshUnregistersTheOldTokenAndRegistersTheNew() {
		String first = FcmTokenService.newToken(FCMIntentService.class);
		waitFor(() -> server.received("/mfr/fcm/register").size() == 1);
		String second = FcmTokenService.newToken(FCMIntentService.class);
		waitFor(() -> server.received("/mfr/fcm/register").size() == 2);
		List<StandInServer.Received> unregister = server.received("/mfr/fcm/unregister");
		assertEquals(1, unregister.size());
		assertEquals(first, Uri.parse("?" + new String(unregister.get(0).body)).getQueryParameter("identifier"));
		assertEquals(second, Uri.parse("?" + new String(server.received("/mfr/fcm/register").get(1).body)).getQueryParameter("identifier"));
	}

	@Test
	public void aPushWithoutSourceTypeIsNotifiedUnderTheDefaultTitleAndOpensStart() {
		push("payload", "Hej", "pluginGuid", "contacts");
		Notification shown = notifications().get(0);
		assertEquals("Kommun", shown.extras.getString(Notification.EXTRA_TITLE));
		Uri link = shadowOf(shown.contentIntent).getSavedIntent().getData();
		assertEquals("start", link.getHost());
		assertEquals("contacts", link.getQueryParameter("guid"));
	}
}
