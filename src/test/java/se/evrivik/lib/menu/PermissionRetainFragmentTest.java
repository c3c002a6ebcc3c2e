package se.evrivik.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Permission requests: granted ones are reported without asking, a wanted rationale is configured as one. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRetainFragmentTest {

	static class Recorder implements PermissionRetainFragment.PermissionCallback {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onRequestPermissionsResult(Map<String, Boolean> permissions, int requestCode) {
			calls.add("result " + permissions);
		}

		@Override
		public void onPermissionRationale(int requestCode, PermissionDelegate.DialogConfig config) {
			calls.add("rationale");
		}

		@Override
		public void onPermissionError(int requestCode, PermissionDelegate.DialogConfig config) {
			calls.add("error");
		}
	}

	@Test
	public void grantedIsReportedWithoutARequestAndARationaleIsConfiguredAsOne() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PermissionRetainFragment fragment = PermissionRetainFragment.attach(activity.getSupportFragmentManager());
		ShadowLooper.idleMainLooper();

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Recorder granted = new Recorder();
		fragment.requestPermission(Manifest.permission.CAMERA, false, false, 7, granted);
		assertEquals(List.of("result {" + Manifest.permission.CAMERA + "=true}"), granted.calls);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// not granted, the user declined once: with showRationale the rationale dialog is configured through the callback
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		Recorder rationale = new Recorder();
		fragment.requestPermission(Manifest.permission.CALL_PHONE, false, true, 8, rationale);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("rationale"), rationale.calls);
		// ends the request, so the next one is dispatched
		fragment.onPermissionsResult(new HashMap<>(), 8);
	}
}
