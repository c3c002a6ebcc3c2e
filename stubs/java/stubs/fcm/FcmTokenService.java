/*
 * STAND-IN for Firebase Cloud Messaging's token service, which can't be had on these machines: it hands the
 * app's messaging service a new token, as FCM does after installation or a token refresh, so that the
 * registration with the company server runs. Tokens are "standin-" plus a counter.
 */
package stubs.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

public final class FcmTokenService {
	private static final AtomicInteger counter = new AtomicInteger();

	private FcmTokenService() {
	}

	/** Creates the service as the system would and hands it a new token; returns the token. */
	public static <T extends FirebaseMessagingService> String newToken(Class<T> serviceClass) {
		String token = "standin-" + counter.incrementAndGet();
		Robolectric.setupService(serviceClass).onNewToken(token);
		return token;
	}
}
