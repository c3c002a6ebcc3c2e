/*
 * STAND-IN for Google Play services on the device, which these machines don't have: the library's own check
 * (play-services-base) finds no Google-signed Play services and Play Store packages, so every start would end in
 * its "won't run without Google Play services" dialog. These Robolectric shadows answer the two questions the
 * app's start asks (PlayServicesDialogHelper): GoogleApiAvailability.isGooglePlayServicesAvailable(Context)
 * returns {@link #status}, and ProviderInstaller.installIfNeeded has nothing to install while that is SUCCESS (the
 * JVM's own security providers serve TLS) and fails with the status otherwise, as on a device without the
 * services. Everything around them (error strings, resolution dialogs and intents, the async install) is the
 * library's real code. MainTestBase registers the shadows and sets SUCCESS before each start.
 */
package stubs.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.security.ProviderInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServices {

	/** What the device's Play services report: ConnectionResult.SUCCESS, or an error status (SERVICE_MISSING, ...). */
	public static volatile int status = ConnectionResult.SUCCESS;

	private PlayServices() {
	}

	@Implements(GoogleApiAvailability.class)
	public static class Availability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return status;
		}
	}

	@Implements(ProviderInstaller.class)
	public static class Installer {
		@Implementation
		protected static void installIfNeeded(Context context) throws GooglePlayServicesNotAvailableException {
			if (status != ConnectionResult.SUCCESS) {
				throw new GooglePlayServicesNotAvailableException(status);
			}
		}
	}
}
