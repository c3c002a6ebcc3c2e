package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.evrivik.lib.geo.PickLocation;
import se.evrivik.lib.menu.PlayServicesDialogHelper;
import se.evrivik.lib.menu.ViewIds;
import stubs.gms.PlayServices;

/** The offline overlay and connectivity dialog, a permission's rationale, the Play services check. */
public class ConnectivityTest extends MainTestBase {

	@Rule
	public final TestName name = new TestName();

	@Override
	protected void beforeLaunch() {
		if (name.getMethodName().startsWith("withoutPlayServices")) {
			PlayServices.status = ConnectionResult.SERVICE_MISSING;
		}
	}

	/** The Wi-Fi network connects or drops (still there, not connected); the system calls the callbacks. */
	void network(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			if (online) {
				callback.onAvailable(network);
			} else {
				callback.onLost(network);
			}
		}
		idle();
	}

	static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? List.of() : visibleTexts(dialog.getWindow().getDecorView());
	}

	FragmentManager fragments() {
		return ((FragmentActivity) activity).getSupportFragmentManager();
	}

	@Test
	public void offlineOverlayAndConnectivityDialogFollowTheNetwork() {
		// Play services (the stand-in) are found: no dialog at the start
		assertNull(fragments().findFragmentByTag("GooglePlayServicesErrorDialog"));
		assertNull(fragments().findFragmentByTag(PlayServicesDialogHelper.PlayServicesErrorDialog.TAG));
		TextView overlay = activity.findViewById(ViewIds.offlineOverlay);
		assertEquals(View.GONE, overlay.getVisibility());

		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.locationButton) != null);
		network(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Ingen anslutning", overlay.getText().toString());

		// the location picker, opened offline with a network at hand, offers the network settings
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		activity.findViewById(ViewIds.locationButton).performClick();
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		PickLocation picker = Robolectric.buildActivity(PickLocation.class, pick).setup().get();
		idle();
		assertEquals(Arrays.asList("Ingen anslutning", "Appen är inte ansluten till internet.", "Avbryt", "Inställningar"), dialogTexts());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(picker).getNextStartedActivity().getAction());
		// asked once: the next picker does not ask again
		Robolectric.buildActivity(PickLocation.class, pick).setup();
		idle();
		assertTrue(dialogTexts().toString(), !dialogTexts().contains("Appen är inte ansluten till internet."));

		network(true);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void withoutPlayServicesTheResolutionThenTheAppsOwnErrorDialog() {
		// the library offers to get them; cancelled, the app's own error dialog follows
		assertNotNull(fragments().findFragmentByTag("GooglePlayServicesErrorDialog"));
		((DialogFragment) fragments().findFragmentByTag("GooglePlayServicesErrorDialog")).getDialog().cancel();
		idle();
		assertNotNull(fragments().findFragmentByTag(PlayServicesDialogHelper.PlayServicesErrorDialog.TAG));
		assertEquals(Arrays.asList("Google Play-tjänster", "Appen behöver Google Play-tjänster.", "OK"), dialogTexts());
		// acknowledged: the security provider's install is tried, fails too, and the library offers them again
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(fragments().findFragmentByTag("GooglePlayServicesErrorDialog"));
	}

	@Test
	public void withoutPlayServicesAResolutionThatSucceedsChecksThemAgain() {
		// the library's dialog starts the resolution; the services are installed and it returns OK
		DialogFragment offer = (DialogFragment) fragments().findFragmentByTag("GooglePlayServicesErrorDialog");
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(resolution);
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		PlayServices.status = ConnectionResult.SUCCESS;
		shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
		idle();
		// checked again and found: no second resolution and no error dialog
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(fragments().findFragmentByTag(PlayServicesDialogHelper.PlayServicesErrorDialog.TAG));
	}

	@Test
	public void locationPermissionIsExplainedAskedAndTheAnswerReported() {
		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.locationButton) != null);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		activity.findViewById(ViewIds.locationButton).performClick();
		idle();
		// explained first, in the message screen's words
		assertEquals("Plats", dialogTexts().get(0));
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Kartan visar var du befinner dig om du tillåter platsåtkomst."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// then asked; denied, the answer is reported and the picker opens without a location
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(asked.requestedPermissions));
		deny(asked);
		assertEquals(PickLocation.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void deniedForGoodTheAppSettingsAreOfferedAndTheirAnswerReported() {
		FoodMenuTest.placeTheDeviceInByn();
		tapLabel("Skolmat");
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			// the start's notification request is answered first (one request at a time)
			deny(shadowOf(activity).getLastRequestedPermission());
		}
		tapLabel("Välj skola");
		tapLabel("Skolor i närheten");
		deny(shadowOf(activity).getLastRequestedPermission());

		// denied with no rationale left to show: reported, and the app's settings offered in the picker's words
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Positionen är inte tillåten"));
		assertEquals("Position", dialogTexts().get(0));
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Appen behöver din position för att hitta skolor i närheten"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + app().getPackageName()), settings.getData());

		// allowed there: back in the app the grant is reported and the school close by opens
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		controller.pause();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		controller.resume();
		waitFor(() -> visibleTexts().contains("Kålpudding"));
	}

	/** The system's permission dialog: the user denies the app's request. */
	private void deny(ShadowActivity.PermissionsRequest asked) {
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		controller.pause();
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
		controller.resume();
		idle();
	}
}
