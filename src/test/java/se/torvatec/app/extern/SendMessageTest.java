package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import se.evrivik.lib.geo.PickLocation;
import se.evrivik.lib.menu.SendMessageAttachmentCell;
import se.evrivik.lib.menu.ViewIds;
import stubs.maps.StandInMap;
import stubs.server.MessagingEndpoints;

/** Send a message: text, a photo, a location and the contact step, then the multipart post. */
public class SendMessageTest extends MainTestBase {

	/** The callback that PickLocation handed its MapView, which the map host (the stand-in) answers. */
	static OnMapReadyCallback mapReadyCallback(Object view) throws Exception {
		return find(view, 0);
	}

	private static OnMapReadyCallback find(Object o, int depth) throws Exception {
		if (o instanceof OnMapReadyCallback) {
			return (OnMapReadyCallback) o;
		}
		if (o instanceof Iterable) {
			for (Object e : (Iterable<?>) o) {
				OnMapReadyCallback c = find(e, depth + 1);
				if (c != null) {
					return c;
				}
			}
			return null;
		}
		if (o == null || depth > 4 || o.getClass().getName().startsWith("android.") || o.getClass().getName().startsWith("java.lang")) {
			return null;
		}
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.google"); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!f.getType().isPrimitive()) {
					f.setAccessible(true);
					OnMapReadyCallback found = find(f.get(o), depth + 1);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/** Calls a map listener as the map host does (its one method that takes the value). */
	static void fire(Object listener, Object value) throws Exception {
		for (Method m : listener.getClass().getMethods()) {
			if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(value) && m.getDeclaringClass() != Object.class) {
				m.setAccessible(true);
				m.invoke(listener, value);
				return;
			}
		}
		throw new AssertionError("no listener method for " + value);
	}

	/** The text field in the row labelled so. */
	EditText fieldOf(String label) {
		View row = findText(activity.getWindow().getDecorView(), label);
		for (ViewGroup parent = (ViewGroup) row.getParent(); parent != null; parent = (ViewGroup) parent.getParent()) {
			EditText field = findEdit(parent);
			if (field != null) {
				return field;
			}
		}
		throw new AssertionError("no field for " + label);
	}

	static View findText(View v, String text) {
		if (v instanceof android.widget.TextView && !(v instanceof EditText) && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static EditText findEdit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks Stortorget on the stand-in map and writes its address in the confirmation (the geocoder finds nothing here). */
	void pickLocation() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(ViewIds.locationButton).performClick();
		idle();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		PickLocation picker = Robolectric.buildActivity(PickLocation.class, pick).setup().get();
		StandInMap map = new StandInMap();
		mapReadyCallback(picker.findViewById(geo.IdRes.mapView)).onMapReady(map.map);
		fire(map.listeners.get("setOnMapClickListener"), new LatLng(56.04, 12.69));
		idle();
		assertEquals(1, map.markers.size());
		picker.findViewById(geo.IdRes.confirmButton).performClick();
		idle();
		for (Fragment f : ((FragmentActivity) picker).getSupportFragmentManager().getFragments()) {
			if (f instanceof PickLocation.ConfirmAddressDialog) {
				((PickLocation.ConfirmAddressDialog) f).addressEditText.setText("Stortorget 1, Helsingborg");
			}
		}
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void sendsTextPhotoAndLocationAfterTheContactStep() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.messageInput) != null);
		((EditText) activity.findViewById(ViewIds.titleInput)).setText("Trasig lampa");
		((EditText) activity.findViewById(ViewIds.messageInput)).setText("Lampan vid torget lyser inte.");

		// a photo from the gallery
		activity.findViewById(ViewIds.addButton).performClick();
		idle();
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		ShadowActivity shadow = shadowOf(activity);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = new File(app().getCacheDir(), "lampa.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
		}
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idle();

		// a location picked on the map
		pickLocation();
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Stortorget 1, Helsingborg"));

		// send: the contact step comes first
		tapLabel("Nästa");
		tapLabel("Svar via e-post");
		fieldOf("E-post").setText("anna@kommun.example");
		fieldOf("Område").setText("Centrum");
		tapLabel("Skicka");
		waitFor(() -> !server.received("/mfr/message").isEmpty());
		waitFor(() -> ShadowDialog.getLatestDialog() != null && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("Tack, ditt meddelande har skickats."));

		List<MessagingEndpoints.Part> parts = MessagingEndpoints.of(server).messages.get(0);
		List<String> names = new ArrayList<>();
		for (MessagingEndpoints.Part part : parts) {
			names.add(part.name);
		}
		// the text parts in name order, the plugin's post params among them, then the photo
		assertEquals(Arrays.asList("address", "category", "city", "custom_field_area", "email", "feedback_type", "lat", "loc",
				"long", "map_url", "msg", "name", "phone", "title", "version", "zipcode", "image1"), names);
		assertEquals("Trasig lampa", MessagingEndpoints.find(parts, "title").text());
		assertEquals("Lampan vid torget lyser inte.", MessagingEndpoints.find(parts, "msg").text());
		assertEquals("EMAIL", MessagingEndpoints.find(parts, "feedback_type").text());
		assertEquals("anna@kommun.example", MessagingEndpoints.find(parts, "email").text());
		assertEquals("Centrum", MessagingEndpoints.find(parts, "custom_field_area").text());
		assertEquals("felanmalan", MessagingEndpoints.find(parts, "category").text());
		assertEquals("Stortorget 1, Helsingborg", MessagingEndpoints.find(parts, "loc").text());
		assertEquals("56.04000", MessagingEndpoints.find(parts, "lat").text());
		assertEquals("12.69000", MessagingEndpoints.find(parts, "long").text());
		MessagingEndpoints.Part image = MessagingEndpoints.find(parts, "image1");
		assertEquals("lampa.jpg", image.fileName);
		assertEquals(7, image.saved.length());

		// the confirmation clears the form
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", ((EditText) activity.findViewById(ViewIds.messageInput)).getText().toString());
		assertFalse(visibleTexts().contains("Stortorget 1, Helsingborg"));
	}

	@Test
	public void sendsAPhotoFromTheCamera() throws Exception {
		// a phone with a camera and mounted storage
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.messageInput) != null);
		((EditText) activity.findViewById(ViewIds.messageInput)).setText("Lampan vid torget lyser inte.");

		activity.findViewById(ViewIds.cameraButton).performClick();
		idle();
		ShadowActivity shadow = shadowOf(activity);
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertEquals("se.torvatec.app.extern.fileprovider", output.getAuthority());
		// the camera writes the photo through the provider's URI
		try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
			out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9});
		}
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> ((SendMessageAttachmentCell) activity.findViewById(ViewIds.attachmentCell1)).hasImage());

		pickLocation();
		tapLabel("Nästa");
		tapLabel("Skicka");
		waitFor(() -> !server.received("/mfr/message").isEmpty());
		assertEquals(8, MessagingEndpoints.find(MessagingEndpoints.of(server).messages.get(0), "image1").saved.length());
	}
}
