/*
 * Collects a title, message text, up to four image attachments and an optional picked location,
 * then posts them as multipart form data to a URL from the plugin, or to a default string
 * resource. Buttons lead through permission requests handled by the base class to the camera, the
 * gallery or the location picker, and their results return through onActivityResult. The nested
 * dialog fragment reports choices back the same way, through target-fragment request codes.
 * Sending moves sendState from IDLE through SETTINGS (when feedback methods exist) to SENDING, and
 * the plugin's boolean notifier carries both the settings outcome and the background post result.
 * onResume resubscribes to that notifier according to the saved state.
 */
package se.evrivik.lib.menu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.FilePart;
import app.data.HttpClient;
import app.data.HttpResult;
import app.data.MultipartBody;
import app.data.TextPart;
import app.location.LocationValue;
import app.log.Logger;
import app.support.MediaStoreUtils;
import app.support.RequestCodeRegistry;
import se.evrivik.lib.geo.PickLocation;
import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/**
 * Show dialog with an edit text to send a message to any specified url
 * using multi-part form data POST.
 */
public class SendMessageFragment extends BasePluginFragment<SendMessagePlugin>
{
	/**
	 * Used to delegate behavior when dynamic plugin messages are received from the activity.
	 */
	private SendMessagePlugin.BooleanNotifier sender;

	/**
	 * Location permissions
	 */
	private static final String[] LOCATION_PERMISSIONS =
	{
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Unique request identifiers.
	 */
	private static final int REQUEST_PICK_LOCATION = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.SendMessageFragment.PickLocation");
	/**
	 * Each request site and the result branch that handles it share one of these constants, so a
	 * result is routed only to the branch that tests the matching code.
	 */
	private static final int REQUEST_MODIFY_LOCATION = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.SendMessageFragment.ModifyLocation");
	private static final int REQUEST_FEEDBACK = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.SendMessageFragment.Feedback");
	private static final int REQUEST_ATTACHMENT_TYPE = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.SendMessageFragment.AttachmentType");

	// Permission and activity request codes
	private static final int REQUEST_CAMERA_PERMISSIONS = RequestCodeRegistry.codeFor("se.evrivik.lib.SendMessageFragment.RequestCameraPermissions");
	/**
	 * These codes reach onPermissionsResult through the base class's permission helpers, and the
	 * photo and gallery codes reach onActivityResult.
	 */
	private static final int REQUEST_LOCATION_PERMISSION =RequestCodeRegistry.codeFor("se.evrivik.lib.SendMessageFragment.RequestLocationPermission");
	private static final int REQUEST_NEW_PHOTO = RequestCodeRegistry.codeFor("se.evrivik.lib.SendMessageFragment.RequestNewPhoto");
	private static final int REQUEST_GALLERY_PHOTO = RequestCodeRegistry.codeFor("se.evrivik.lib.SendMessageFragment.RequestGalleryPhoto");
	private static final int REQUEST_GALLERY_PERMISSION = RequestCodeRegistry.codeFor("se.evrivik.lib.SendMessageFragment.RequestGalleryPermission");

	// The UI elements
	private EditText titleInput;
	/**
	 * Its length counts toward hasContent, and its text is posted as the "msg" part.
	 */
	private EditText messageInput;
	/**
	 * Shows the picked address or formatted coordinates; sendMessage posts this text as "loc" and
	 * also uses it to build "map_url".
	 */
	private TextView locationText;

	// Buttons
	private ImageButton addButton;
	private ImageButton cameraButton;
	private ImageButton locationButton;
	/**
	 * Typed as View because one of two different layout buttons is chosen in bindViews, depending
	 * on hasMultipleTypes.
	 */
	private View sendButton;

	// The photos
	private final ArrayList<SendMessageAttachmentCell> attachmentCells = new ArrayList<>();

	// Camera temporary file
	private File photoFile;

	// Whether to show the title field or not
	private boolean showTitle;

	// Keep track of whether we are sending and connecting to the send destination or not
	private SendState sendState = SendState.IDLE;

	// Click listeners for attachment buttons
	private View.OnClickListener addClickListener;
	/**
	 * Created lazily and shared by every attachment cell; the listener clears whichever cell was
	 * clicked.
	 */
	private View.OnClickListener deleteClickListener;

	// Widget help
	private String helpMessage;
	/**
	 * Set when the inline help is closed, and saved in the instance state so the help stays hidden
	 * after the fragment is recreated.
	 */
	private boolean helpDismissed;

	// Track help condition based on scope of condition
	private String usageKey;
	/**
	 * Static, so it lasts as long as the class stays loaded; EACH_LAUNCH_PER_INSTANCE uses it to
	 * show a plugin's prompt once per process for each usageKey.
	 */
	private static HashSet<String> sessionKeys = new HashSet<>();
	/**
	 * Static flag that lets EACH_LAUNCH_PER_TYPE show the prompt only once per process across all
	 * plugin instances.
	 */
	private static boolean launchUsageShown;

	// Settings from plugin
	private Map<String, String> locationExtras;
	private ArrayList<CustomField> customFields;
	/**
	 * Decides both which send button is bound and whether sending first opens the settings plugin.
	 */
	private boolean hasMultipleTypes;

	// Current state corresponding to UI
	private LocationValue currentLocation;

	/* Lifecycle functions */

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		// onCreate has already run at this point, so showTitle, hasMultipleTypes and helpMessage
		// are set before the views read them.
		View view = inflater.inflate(LayoutIds.sendMessage, container, false);

		/* Populate the layout */
		bindWidgetHelp(view);
		// Must come before setClickListeners, which attaches listeners to the buttons bound here.
		bindViews(view);
		setClickListeners();
		initAttachmentCells(view);

		/* Update widget UI to reflect current values */
		if (savedInstanceState != null)
		{
			// Saved URIs hold only the filled cells, in order; cells are kept compacted, so saved
			// index i maps back to cell i.
			ArrayList<String> photoUris = savedInstanceState.getStringArrayList(CAMERA_IMAGE_URI_LIST);
			if (photoUris != null)
			{
				for (int i = 0; i < photoUris.size(); ++i)
				{
					attachmentCells.get(i).setAttachment(Uri.parse(photoUris.get(i)), null);
				}
			}
			// Stays null when no location was saved.
			currentLocation = savedInstanceState.getParcelable(CURRENT_LOCATION);
			// Restored here so that onResume can subscribe the listener that matches the
			// interrupted step.
			sendState = SendState.valueOf(savedInstanceState.getString(SEND_STATE));
		}

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Hide the soft keyboard
		Window window = getActivity().getWindow();
		// Applies a hidden soft-input state with resize mode, then hides the keyboard explicitly
		// when the message field is still attached to a window.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (messageInput != null && messageInput.getWindowToken() != null)
		{
			InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Keep the soft keyboard hidden and pan the window for input
		Window window = getActivity().getWindow();
		// Pan mode is used while visible; onPause switches back to resize mode.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Update state of buttons
		updateButtonIcons();
		// Refreshes the icon tints and compacts the cells, since attachments or the location may
		// have changed while paused.
		updateCellVisibility();

		// Re-create callback
		updateSendState();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Save attachment uris if any
		if (hasAttachments())
		{
			// Only cells holding an image are stored, so an empty form saves no list at all.
			ArrayList<String> photoUris = new ArrayList<>();
			for (SendMessageAttachmentCell cell : attachmentCells)
			{
				if (cell.hasImage())
				{
					photoUris.add(cell.getImageUri().toString());
				}
			}
			bundle.putStringArrayList(CAMERA_IMAGE_URI_LIST, photoUris);
		}

		// Save location if any
		if (currentLocation != null)
		{
			bundle.putParcelable(CURRENT_LOCATION, currentLocation);
		}

		// Save current state
		bundle.putString(SEND_STATE, sendState.name());

		// Save temporary photo
		if (photoFile != null)
		{
			// Kept so that the camera result can still find the file if the fragment is recreated
			// while the camera app is open.
			bundle.putString(PHOTO_PATH, photoFile.getPath());
		}

		// Save help state
		if (helpMessage != null)
		{
			bundle.putString(WIDGET_USAGE_HELP_MESSAGE, helpMessage);
		}
		// Always saved, unlike the help message, which is written only when one exists.
		bundle.putBoolean(WIDGET_USAGE_HELP_DISMISSED, helpDismissed);
	}

	@Override
	public void onPermissionsResult(Map<String, Boolean> grants, int requestCode)
	{
		// grants can be null when requestCameraPermissions calls this directly; that path is
		// Tiramisu or later without a declared CAMERA permission, which never reads grants and
		// leaves granted true.
		if (requestCode == REQUEST_CAMERA_PERMISSIONS)
		{
			boolean granted = true;
			// A declared CAMERA permission must be granted; below Tiramisu, WRITE_EXTERNAL_STORAGE
			// must also be granted because the photo goes to shared storage.
			if (arePermissionsDeclared(Manifest.permission.CAMERA))
			{
				Boolean cameraGranted = grants.get(Manifest.permission.CAMERA);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					// A missing entry counts as denied; the null checks guard the unboxing.
					granted = (cameraGranted != null && cameraGranted);
				}
				else
				{
					Boolean writeGranted = grants.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					granted = (cameraGranted != null && cameraGranted &&
							writeGranted != null && writeGranted);
				}
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			{
				Boolean writeGranted = grants.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				granted = (writeGranted != null && writeGranted);
			}

			if (granted)
			{
				capturePhoto();
			}
			else
			{
				Toast.makeText(getContext(), StringIds.cameraPermissionDenied, Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQUEST_LOCATION_PERMISSION)
		{
			// The location picker opens whatever the grant result, so the picker itself must cope
			// with missing location permission.
			pickLocation();
		}
		else if (requestCode == REQUEST_GALLERY_PERMISSION)
		{
			boolean granted = true;

			// Below Tiramisu no gallery permission is requested and grants may be null, so granted
			// stays true and the gallery opens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				Boolean galleryGranted = grants.get(Manifest.permission.READ_MEDIA_IMAGES);
				granted = (galleryGranted != null && galleryGranted);
			}

			if (granted)
			{
				openGallery();
			}
			else
			{
				Toast.makeText(getContext(), StringIds.galleryPermissionDenied, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			// Unrecognised codes go to the base class, which may own other permission requests.
			super.onPermissionsResult(grants, requestCode);
		}
	}

	@Override
	public void configureSettingsDialog(int requestCode, PermissionDelegate.DialogConfig dialogConfig)
	{
		// Only the camera request gets a custom settings dialog; the rest use the base
		// configuration.
		if (requestCode == REQUEST_CAMERA_PERMISSIONS)
		{
			dialogConfig.setTitleRes(StringIds.cameraSettingsTitle);
			dialogConfig.setMessageRes(StringIds.cameraSettingsMessage);
		}
		else
		{
			super.configureSettingsDialog(requestCode, dialogConfig);
		}
	}

	@Override
	public void configureRationaleDialog(int requestCode, PermissionDelegate.DialogConfig dialogConfig)
	{
		// Location and gallery requests get their own rationale text; the gallery reuses the
		// settings title and message strings.
		if (requestCode == REQUEST_LOCATION_PERMISSION)
		{
			dialogConfig.setTitleRes(StringIds.locationRationaleTitle);
			dialogConfig.setMessageRes(StringIds.locationRationaleMessage);
		}
		else if (requestCode == REQUEST_GALLERY_PERMISSION)
		{
			dialogConfig.setTitleRes(StringIds.gallerySettingsTitle);
			dialogConfig.setMessageRes(StringIds.gallerySettingsMessage);
		}
		else
		{
			super.configureRationaleDialog(requestCode, dialogConfig);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each branch matches a request code started by this fragment or by one of its dialogs
		// through the target-fragment link.
		if (requestCode == REQUEST_NEW_PHOTO)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// photoFile is copied because it is cleared below, possibly before the
				// asynchronous scan callback runs.
				final File file = photoFile;
				final Context context = getContext();

				if (context != null)
				{
					// Scan the new photo so it can be used through the media store
					MediaStoreUtils.scanFile(context, file, null, new MediaStoreUtils.SaveCallback() {
						@Override
						public void onSaved(MediaStoreUtils.SaveResult result)
						{
							if (result.success)
							{
								addImage(result.uri);
							}
							else
							{
								// If the media scan fails, a file URI for the saved photo is
								// attached instead of a media store URI.
								addImage(Uri.fromFile(file));
							}
						}
					});
				}
				else
				{
					// Without a context no scan can run, so the raw file URI is attached.
					addImage(Uri.fromFile(photoFile));
				}
			}
			// Cleared whether the capture succeeded or was cancelled, so a stale path is never
			// saved.
			photoFile = null;
		}
		else if (requestCode == REQUEST_GALLERY_PHOTO)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				ClipData clip = data.getClipData();
				// With multiple selections only the first item is used; otherwise the single data
				// URI is used.
				Uri uri = (clip == null ? data.getData() : clip.getItemAt(0).getUri());
				if (uri != null)
				{
					addImage(uri);
				}
			}
		}
		else if (requestCode == REQUEST_PICK_LOCATION)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// The picker returns the coordinates as the data URI.
				currentLocation = new LocationValue(data.getData());
				String address = data.getStringExtra("Address");
				if (TextUtils.isEmpty(address))
				{
					// When the picker sends no address, the coordinates are formatted with the
					// coordinatesFormat resource and shown instead.
					address = getString(StringIds.coordinatesFormat,
						currentLocation.getLatitude(), currentLocation.getLongitude());
				}
				locationText.setText(address);
				updateButtonIcons();
			}
		}
		else if (requestCode == REQUEST_MODIFY_LOCATION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// RESULT_OK here comes from the first entry of the location dialog, which reopens
				// the picker at the current location with the current address text.
				Uri uri = currentLocation.toUri();
				Intent intent = new Intent(Intent.ACTION_PICK, uri, getActivity(), PickLocation.class);
				intent.putExtra("Address", locationText.getText().toString());
				startActivityForResult(intent, REQUEST_PICK_LOCATION);
			}
			else
			{
				// Any other result from that dialog clears the location; its negative button has
				// no listener, so dismissing it leaves the location unchanged.
				currentLocation = null;
				locationText.setText(null);
				updateButtonIcons();
			}
		}
		else if (requestCode == REQUEST_FEEDBACK)
		{
			// Reached when OK is pressed on the success dialog, so the form is cleared only after
			// a confirmed send.
			resetForm();
		}
		else if (requestCode == REQUEST_ATTACHMENT_TYPE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The extra is false for the camera (first entry) and true for the gallery; when
				// it is missing, the default of true opens the gallery path.
				if (data.getBooleanExtra(RESULT_ATTACHMENT_TYPE, true))
				{
					requestGalleryPermission();
				}
				else
				{
					requestCameraPermissions();
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get current plugin
		SendMessagePlugin plugin = getPlugin();
		if (plugin == null)
		{
			// Without a plugin the fragment exits; sender and the other settings stay null, so
			// nothing else may run.
			exitFragment();
			return;
		}

		// Show help dialog
		sender = plugin.booleanNotifier;
		// A per-instance preference key, for example the prefix followed by ".abc" for a plugin
		// whose id is "abc".
		usageKey = KEY_WIDGET_INITIAL_USAGE_SHOWN_PREFIX + "." + plugin.getPluginId();
		// Runs before any view exists; in widget mode it only sets helpMessage, which
		// bindWidgetHelp reads later in onCreateView.
		showMessage(true, plugin.getHelpText(), plugin.getShowCondition());

		// See if we need to display feedback type button at all
		Set<FeedbackConfig.FeedbackMethod> feedbackTypes = plugin.getFeedbackMethods().keySet();
		// For example, an empty set or a set holding only NONE gives false, while any set with a
		// method other than NONE gives true.
		hasMultipleTypes = (feedbackTypes.size() > 1 || (feedbackTypes.size() > 0 && !feedbackTypes.contains(FeedbackConfig.FeedbackMethod.NONE)));

		// Custom fields, validation extras and title setting
		customFields = plugin.getCustomFields();
		locationExtras = plugin.getValidations();
		showTitle = plugin.isWithTitle();

		// Restore UI state
		if (savedInstanceState != null)
		{
			String photoPath = savedInstanceState.getString(PHOTO_PATH);
			if (photoPath != null)
			{
				photoFile = new File(photoPath);
			}
			// Applied after showMessage, so a saved help message replaces the one just set; when
			// none was saved, this becomes null.
			helpMessage = savedInstanceState.getString(WIDGET_USAGE_HELP_MESSAGE);
			helpDismissed = savedInstanceState.getBoolean(WIDGET_USAGE_HELP_DISMISSED);
		}
	}

	/**
	 * Simple post task class that performs async request to send a multi-part message
	 */
	private static class PostMessageTask extends AsyncTask<MultipartBody, Void, Boolean>
	{
		// Client settings
		private final String url;
		/**
		 * The task is a static nested class, so it holds no reference to the fragment; its result
		 * reaches the fragment only through this notifier.
		 */
		private final SendMessagePlugin.BooleanNotifier sender;

		/**
		 * Simple initialization routine
		 *
		 * @param sender The call back results sender
		 * @param url The target url
		 */
		PostMessageTask(SendMessagePlugin.BooleanNotifier sender, String url)
		{
			this.sender = sender;
			this.url = url;
		}

		@Override
		protected void onPreExecute()
		{
			// Don't need to do anything here, no UI
		}

		@Override
		protected Boolean doInBackground(MultipartBody... parameters)
		{
			boolean result = false;
			try
			{
				HttpClient client = new HttpClient();
				// parameters[0] is the single multipart body that sendMessage passes to execute.
				HttpResult.HttpResponse response = client.post(Uri.parse(this.url), null, parameters[0]);
				String body = response.getBody();
				int code = response.getStatusCode();
				// Any status from 200 to 299 is accepted; anything else is only logged and counts
				// as failure.
				if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE)
				{
					// Even a 2xx response counts as a success only when its JSON body has a
					// "success" key; a body with neither "success" nor "error" also yields false.
					JSONObject json = new JSONObject(body);
					if (json.has("success"))
					{
						Logger.info("Message POST succeeded");
						result = true;
					}
					else if (json.has("error"))
					{
						Logger.info("Message POST error: " + json.get("error"));
					}
				}
				else
				{
					Logger.error("Received error (" + code + ") when posting message.");
				}
			}
			catch (IOException e)
			{
				Logger.error("Could not send POST request", e);
			}
			catch (JSONException e)
			{
				Logger.error("Could not parse POST response", e);
			}
			catch (Exception e)
			{
				// Any other exception, for example from building the request or a non-JSON body
				// type, also leaves result false.
				Logger.error("Could not send POST request", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean results)
		{
			// Runs on the main thread; the send callback subscribed in sendMessage turns the value
			// into a feedback or error dialog.
			sender.setValue(results);
		}
	}

	// State
	private enum SendState
	{
		IDLE, // Not sending
		/**
		 * The settings plugin has been started and the fragment waits for a change notification
		 * from the notifier.
		 */
		SETTINGS, // Waiting for settings dialog
		SENDING // Currently sending to url
	}

	// Return options
	private static final String RESULT_ATTACHMENT_TYPE = "se.evrivik.lib.mfr.SendMessageFragment.ResultAttachmentType";

	// Keys used inside this class
	private static final String WIDGET_USAGE_HELP_MESSAGE = "se.evrivik.lib.mfr.SendMessageFragment.WidgetUsageHelpMessage";
	private static final String WIDGET_USAGE_HELP_DISMISSED = "se.evrivik.lib.mfr.SendMessageFragment.WidgetUsageHelpDismissed";
	private static final String KEY_MESSAGE = "se.evrivik.lib.mfr.SendMessageFragment.Message";
	private static final String CAMERA_IMAGE_URI_LIST = "se.evrivik.lib.mfr.SendMessageFragment.AttachmentUris";
	private static final String CURRENT_LOCATION = "se.evrivik.lib.mfr.SendMessageFragment.CurrentLocation";
	private static final String SEND_STATE = "se.evrivik.lib.mfr.SendMessageFragment.SendState";
	private static final String PHOTO_PATH ="se.evrivik.lib.mfr.SendMessageFragment.PhotoPath";
	/**
	 * Argument key through which showDialog tells the dialog fragment which DIALOG_* constant to
	 * build.
	 */
	private static final String KEY_DIALOG_ID = "se.evrivik.lib.mfr.SendMessageFragment.DialogId";
	/**
	 * Used alone as the per-type "shown once" preference, and with the plugin id appended as
	 * usageKey.
	 */
	private static final String KEY_WIDGET_INITIAL_USAGE_SHOWN_PREFIX = "se.evrivik.lib.mfr.SendMessageFragment.InitialUsageShown";

	/* Helper functions */

	private void addImage(Uri uri)
	{
		// Fills the first empty cell; when all cells are full, the URI is dropped without notice.
		for (SendMessageAttachmentCell cell : attachmentCells)
		{
			if (!cell.hasImage())
			{
				cell.setAttachment(uri, null);
				updateButtonIcons();
				updateCellVisibility();
				return;
			}
		}
	}

	// Check if we can add image or show dialog instead
	private boolean hasFreeSlot()
	{
		// Has a side effect: when it returns false, the attachment limit dialog has already been
		// shown.
		for (SendMessageAttachmentCell cell : attachmentCells)
		{
			if (!cell.hasImage())
			{
				return true;
			}
		}

		showDialogNoRequest(SendMessageDialogFragment.DIALOG_ATTACHMENT_LIMIT);
		return false;
	}

	private void requestCameraPermissions()
	{
		String[] permissions;
		// The permissions requested depend on whether CAMERA is declared and on the SDK level,
		// matching the checks in onPermissionsResult.
		if (arePermissionsDeclared(Manifest.permission.CAMERA))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				permissions = new String[]{ Manifest.permission.CAMERA };
			}
			else
			{
				permissions = new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// Nothing to request
			onPermissionsResult(null, REQUEST_CAMERA_PERMISSIONS);
			// Returns after faking a result with null grants, so the photo is captured without a
			// permission prompt.
			return;
		}
		else
		{
			permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
		// Any permissions requested here come back through onPermissionsResult with
		// REQUEST_CAMERA_PERMISSIONS.
		requestPermissionsWithOptions(permissions, false, true, REQUEST_CAMERA_PERMISSIONS);
	}

	private void dismissDialog(int dialogId)
	{
		// Finds the dialog by the same tag that showDialog used, so only dialogs shown through
		// showDialog can be dismissed here.
		Fragment dialog = getFragmentManager().findFragmentByTag(SendMessageDialogFragment.dialogTag(dialogId));
		if (dialog instanceof SendMessageDialogFragment)
		{
			((SendMessageDialogFragment)dialog).dismiss();
		}
	}

	private SendMessageAttachmentCell findFilledCellFrom(int startIndex)
	{
		// Returns the first cell at or after startIndex that holds an image, or null if none does.
		for (int i = startIndex; i < attachmentCells.size(); ++i)
		{
			SendMessageAttachmentCell cell = attachmentCells.get(i);
			if (cell.hasImage())
			{
				return cell;
			}
		}
		return null;
	}

	private View.OnClickListener getAddClickListener()
	{
		// Created once and shared by the add button and every cell, so both paths check
		// hasFreeSlot before showing the type dialog.
		if (addClickListener == null)
		{
			addClickListener = new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (hasFreeSlot())
					{
						showDialogWithRequest(SendMessageDialogFragment.DIALOG_ATTACHMENT_TYPE, REQUEST_ATTACHMENT_TYPE);
					}
				}
			};
		}
		return addClickListener;
	}

	private boolean shouldShowPrompt(SendMessagePlugin.ShowCondition showCondition)
	{
		// Combines three kinds of markers: persistent preferences (per type and per instance), a
		// static per-type launch flag and the static per-instance session set.
		PrefixedPreferences preferences = ((MfrApplication)getActivity().getApplicationContext()).getPreferences();
		// This key has no plugin id, so it records whether any instance of this type has ever
		// shown its prompt.
		boolean hasInitialUsageBeenShown = preferences.getBoolean(KEY_WIDGET_INITIAL_USAGE_SHOWN_PREFIX, false);
		boolean hasInstanceUsageBeenShown = preferences.getBoolean(usageKey, false);
		boolean hasLaunchUsageBeenShown = launchUsageShown;
		boolean inSession = sessionKeys.contains(usageKey);

		boolean showPrompt = true;
		switch (showCondition)
		{
			case NEVER:
				showPrompt = false;
				break;

			case ALWAYS:
				break;

			case EACH_LAUNCH_PER_INSTANCE:
				showPrompt = !inSession;
				break;

			case EACH_LAUNCH_PER_TYPE:
				showPrompt = !hasLaunchUsageBeenShown;
				break;

			case ONCE_PER_TYPE:
				showPrompt = !hasInitialUsageBeenShown;
				break;

			// Any other condition shows the prompt once per plugin instance, across launches.
			default:
				showPrompt = !hasInstanceUsageBeenShown;
				break;
		}

		// A shown prompt sets all four markers, so it also counts under the other conditions.
		if (showPrompt)
		{
			if (!hasInitialUsageBeenShown)
			{
				preferences.putBoolean(KEY_WIDGET_INITIAL_USAGE_SHOWN_PREFIX, true);
			}

			if (!hasInstanceUsageBeenShown)
			{
				preferences.putBoolean(usageKey, true);
			}

			if (!hasLaunchUsageBeenShown)
			{
				launchUsageShown = true;
			}

			if (!inSession)
			{
				sessionKeys.add(usageKey);
			}
		}

		// Returns the inverse of showPrompt, and showMessage shows the message when this returns
		// false; for example, ALWAYS gives showPrompt true, this returns false and the message is
		// shown.
		return !showPrompt;
	}

	private File createPhotoDirectory()
	{
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Logger.info("External storage not ready: " + state);
			Toast.makeText(getContext(), StringIds.storageUnavailable, Toast.LENGTH_LONG).show();
			return null;
		}

		final File dir;
		// Above Android P, the app-specific external pictures directory is used; older versions
		// use the public pictures directory, which is why WRITE_EXTERNAL_STORAGE is requested
		// there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
		{
			dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), getString(StringIds.attachmentDirName));
		}
		else
		{
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(StringIds.attachmentDirName));
		}
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				Logger.warn("Failed creating attachment dir in external storage");
				Toast.makeText(getContext(), StringIds.storageUnavailable, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		// Returns null after a toast when storage is not mounted or the directory cannot be
		// created, and capturePhoto then does nothing.
		return dir;
	}

	private String getMessageHint()
	{
		// A null plugin hint falls back to the default resource; an empty hint is kept as is.
		String hint = getPlugin().getHint();
		return (hint == null ? getString(StringIds.defaultMessageHint) : hint);
	}

	private View.OnClickListener getDeleteClickListener()
	{
		if (deleteClickListener == null)
		{
			deleteClickListener = new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The clicked view is cast to a cell, so this listener must only be installed
					// on cells; after clearing, updateCellVisibility moves later images forward.
					SendMessageAttachmentCell cell = (SendMessageAttachmentCell)view;
					cell.setAttachment(null, null);
					updateButtonIcons();
					updateCellVisibility();
				}
			};
		}
		return deleteClickListener;
	}

	private String getTitleHint()
	{
		String hint = getPlugin().getTitleHint();
		return (hint == null ? getString(StringIds.defaultTitleHint) : hint);
	}

	private void updateSendState()
	{
		SendMessagePlugin.BooleanNotifier.ChangeListener changeListener;
		SendMessagePlugin.BooleanNotifier.ValueListener valueListener;

		// Only this method subscribes the settings change listener, so after startPlugin the
		// listener is attached when this fragment resumes.
		switch (sendState)
		{
			case SETTINGS:
				changeListener = createSettingsCallback();
				sender.subscribeChange(changeListener);
				break;

			case SENDING:
				valueListener = createSendCallback();
				sender.subscribeValue(valueListener);
				break;

			case IDLE:
			default:
				break;
		}
	}

	private boolean hasAttachments()
	{
		boolean hasAttach = false;
		// Stops at the first filled cell.
		for (SendMessageAttachmentCell cell : attachmentCells)
		{
			if (cell.hasImage())
			{
				hasAttach = true;
				break;
			}
		}
		return hasAttach;
	}

	private void requestGalleryPermission()
	{
		String[] permissions = null;
		// Below Tiramisu, permissions stays null and the result handler is called directly with
		// null grants.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
		}

		// Check for permissions
		if (permissions == null)
		{
			onPermissionsResult(null, REQUEST_GALLERY_PERMISSION);
		}
		else
		{
			requestPermissionsWithOptions(permissions, true, false, REQUEST_GALLERY_PERMISSION);
		}
	}

	/* Event listener callbacks */

	private void onSendClicked()
	{
		// Any text in the message or title, or any attachment, counts as content.
		if (hasContent())
		{
			// Check if location required and provided (if any extra)
			if (locationExtras != null)
			{
				// The value of "location_required" is both the flag and the warning text shown
				// when no location is set.
				String message = locationExtras.get("location_required");
				if (message != null && !hasLocation())
				{
					Bundle args = new Bundle();
					args.putString(KEY_MESSAGE, message);
					showDialogWithBundle(SendMessageDialogFragment.DIALOG_WARNING, args);
					return;
				}
			}

			// When no feedback method applies, the settings step is skipped and the settings
			// callback is called with true, which sends at once.
			if (hasMultipleTypes)
			{
				// The state is set before startPlugin so that onResume subscribes the settings
				// listener; the notifier's earlier change and value are cleared first.
				sendState = SendState.SETTINGS;
				sender.clearChange();
				sender.clearValue();
				Bundle args = new Bundle();
				args.putInt("view_type", 2);
				args.putString("se.evrivik.lib.mfr.HeaderFragment.Title", getString(StringIds.headerTitle));
				startPlugin(args);
			}
			else
			{
				// No other options than the default one exist, send message
				createSettingsCallback().onChange(true);
			}
		}
		else
		{
			// Empty message
			Bundle args = new Bundle();
			args.putString(KEY_MESSAGE, getString(StringIds.emptyContentMessage));
			showDialogWithBundle(SendMessageDialogFragment.DIALOG_WARNING, args);
		}
	}

	private void pickLocation()
	{
		// With a location already set, a dialog offers to pick again or clear it instead of
		// opening the picker.
		if (currentLocation != null)
		{
			showDialogWithRequest(SendMessageDialogFragment.DIALOG_LOCATION, REQUEST_MODIFY_LOCATION);
		}
		else
		{
			Intent intent = new Intent(getActivity(), PickLocation.class);
			startActivityForResult(intent, REQUEST_PICK_LOCATION);
		}
	}

	private void openGallery()
	{
		// Show standard gallery picker
		final Intent pickIntent =
			new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Tries the media store pick intent first and falls back to a generic image content
		// picker; if neither exists, this only logs.
		try
		{
			startActivityForResult(pickIntent, REQUEST_GALLERY_PHOTO);
		}
		catch (ActivityNotFoundException ignore)
		{
			// Fall-back to ACTION_GET_CONTENT
			final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
			getIntent.setType("image/*");

			try
			{
				startActivityForResult(getIntent, REQUEST_GALLERY_PHOTO);
			}
			catch (ActivityNotFoundException anf)
			{
				Logger.debug("No activity found for gallery");
			}
		}
	}

	private void resetForm()
	{
		// Reset settings to default
		currentLocation = null;
		locationText.setText(null);
		titleInput.setText(null);
		messageInput.setText(null);
		// Clearing every cell leaves them all empty, and updateCellVisibility then shows only the
		// first cell.
		for (SendMessageAttachmentCell cell : attachmentCells)
		{
			cell.setAttachment(null, null);
		}
		updateCellVisibility();
		updateButtonIcons();
	}

	private void sendMessage()
	{
		// Set parameters for sending
		TreeMap<String, String> params = new TreeMap<>();
		// The title part is always sent, even when the title field is hidden and empty.
		params.put("title", titleInput.getText().toString());
		params.put("msg", messageInput.getText().toString());
		if (hasLocation())
		{
			params.put("loc", locationText.getText().toString());
			// Locale.US keeps a dot as the decimal separator, and the value is rounded to five
			// decimals; for example 59.3293235 becomes "59.32932".
			params.put("lat", String.format(Locale.US, "%.5f", currentLocation.getLatitude()));
			params.put("long", String.format(Locale.US, "%.5f", currentLocation.getLongitude()));
			params.put("map_url", currentLocation.buildMapUrl(locationText.getText().toString()).toString());
		}

		// Get feedback type (email, phone, etc)  and use to adjust number of extra params sent
		FeedbackConfig config = FeedbackConfig.getInstance();
		String feedbackType = config.feedbackType.getValue();
		params.put("feedback_type", feedbackType);
		// With the feedback type NONE, the contact details and custom fields are left out and only
		// "feedback_type" says so.
		if (FeedbackConfig.FeedbackMethod.parse(feedbackType) != FeedbackConfig.FeedbackMethod.NONE)
		{
			// Add feedback info and custom fields
			params.put("name", config.contactName.getValue());
			params.put("email", config.contactEmail.getValue());
			params.put("phone", config.contactPhone.getValue());
			params.put("address", config.contactAddress.getValue());
			params.put("zipcode", config.contactZipCode.getValue());
			params.put("city", config.contactCity.getValue());
			for (CustomField field : customFields)
			{
				// Each custom field is sent as "custom_field_" plus its key; for key "x" the part
				// name is "custom_field_x".
				params.put("custom_field_" + field.getKey(), field.getSetting().getValue());
			}
		}

		// Add client version and device, brand and version
		String device = String.format(Locale.US, "%s %s %s (%s %s)",
			android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.BRAND,
			Build.VERSION.CODENAME, Build.VERSION.RELEASE);
		String app = getString(StringIds.appName);
		try
		{
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			// For example, app name "App" with version name "1.2" and code 12 gives "App 1.2
			// (12)"; if the package lookup fails, only the app name is kept.
			app = String.format(Locale.US, "%s %s (%s)", app, info.versionName, info.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.error("Error getting package info", e);
		}
		// Combines the device text (manufacturer, model, brand, codename and release) and the app
		// text into one "version" part.
		params.put("version", String.format(Locale.US, "%s, %s", device, app));

		// Gets plugin to check for dynamic data
		SendMessagePlugin plugin;
		String url = null;
		if ((plugin = getPlugin()) != null)
		{
			url = plugin.getPostUrl();
			Map<String, String> pluginParams = plugin.getPostParams();
			if (pluginParams != null)
			{
				// Added last, so a plugin parameter with the same name as a built-in one replaces
				// it in the TreeMap.
				params.putAll(pluginParams);
			}
		}

		if (url == null)
		{
			// Used when there is no plugin or the plugin gives no post URL.
			url = getString(StringIds.defaultPostUrl);
		}

		MultipartBody body = new MultipartBody();
		try
		{
			Charset charset = Charset.forName("UTF-8");

			// Add parameters
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				body.addPart(new TextPart(entry.getKey(), entry.getValue(), charset));
			}

			// Add any and all non-empty files
			for (int i = 0, index = 1; i < attachmentCells.size(); ++i)
			{
				SendMessageAttachmentCell cell = attachmentCells.get(i);
				if (cell.hasImage())
				{
					String name = "image" + index;
					String mimeType = MediaStoreUtils.getTypeOrDefault(getActivity(), cell.getImageUri(), "image/jpeg");
					String fileName = MediaStoreUtils.getDisplayName(getActivity(), cell.getImageUri());
					if (fileName == null)
					{
						// Falls back to the part name, for example "image1.jpg", when the media
						// store gives no display name.
						fileName = name + ".jpg";
					}
					body.addPart(new FilePart(name, MediaStoreUtils.openInputStream(getActivity(), cell.getImageUri()), fileName, mimeType));
					index++;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// On this exception the parts added so far stay in the body, and the code below still
			// posts it.
			Logger.error("Could not create multipart entity", e);
		}

		// Create callback and delegate message sending task and handle connection errors
		SendMessagePlugin.BooleanNotifier.ValueListener callback = createSendCallback();
		// Subscribed before the task starts, so the value it posts has a listener to reach.
		sender.subscribeValue(callback);
		new PostMessageTask(sender, url).execute(body);
	}

	/**
	 * Helper Methods
	 */
	private void initAttachmentCells(View view)
	{
		// Four layout cells set the attachment limit that hasFreeSlot enforces.
		ArrayList<SendMessageAttachmentCell> cells = new ArrayList<>();
		int[] cellIds = new int[]
		{
			ViewIds.attachmentCell1,
			ViewIds.attachmentCell2,
			ViewIds.attachmentCell3,
			ViewIds.attachmentCell4
		};

		for (int i = 0; i < cellIds.length; ++i)
		{
			SendMessageAttachmentCell cell = view.findViewById(cellIds[i]);
			cell.setAddClickListener(getAddClickListener());
			cell.setDeleteClickListener(getDeleteClickListener());
			// When the list already holds cells from an earlier view of this instance, each old
			// cell's URI is copied into the new cell at the same index before the list is
			// replaced.
			if (!attachmentCells.isEmpty())
			{
				cell.setAttachment(attachmentCells.get(i).getImageUri(), null);
			}
			cells.add(cell);
		}
		attachmentCells.clear();
		attachmentCells.addAll(cells);
	}

	private void bindViews(View view)
	{
		titleInput = view.findViewById(ViewIds.titleInput);
		// The title field is made visible only here, and only when the plugin asks for a title.
		if (showTitle)
		{
			titleInput.setVisibility(View.VISIBLE);
			titleInput.setHint(getTitleHint());
		}
		messageInput = view.findViewById(ViewIds.messageInput);
		messageInput.setHint(getMessageHint());
		locationText =  view.findViewById(ViewIds.locationText);
		addButton = view.findViewById(ViewIds.addButton);
		cameraButton = view.findViewById(ViewIds.cameraButton);
		// The camera button is disabled on devices without a camera.
		cameraButton.setEnabled(MediaStoreUtils.hasCamera(getActivity()));
		locationButton = view.findViewById(ViewIds.locationButton);

		// Pick send button based on whether we have any extra options in addition to the default settings
		if (hasMultipleTypes)
		{
			sendButton = view.findViewById(ViewIds.sendButtonMulti);
		}
		else
		{
			sendButton = view.findViewById(ViewIds.sendButton);
		}
		sendButton.setVisibility(View.VISIBLE);
	}

	private void setClickListeners()
	{
		addButton.setOnClickListener(getAddClickListener());
		// The camera path checks for a free slot first, then asks for permissions, and
		// onPermissionsResult starts the capture.
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (hasFreeSlot())
				{
					requestCameraPermissions();
				}
			}
		});
		locationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Whatever the outcome, the result handler opens the location picker.
				requestPermissionsWithOptions(LOCATION_PERMISSIONS, true, false, REQUEST_LOCATION_PERMISSION);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onSendClicked();
			}
		});
	}

	private void bindWidgetHelp(View view)
	{
		View help = view.findViewById(ViewIds.widgetHelp);
		// Layouts without a help view skip inline help completely.
		if (help == null)
		{
			return;
		}

		// Show or hide help
		if (helpMessage == null || helpDismissed)
		{
			help.setVisibility(View.GONE);
			return;
		}
		help.setVisibility(View.VISIBLE);

		// Set text and listener for button
		TextView textView = help.findViewById(ViewIds.helpText);
		if (textView != null)
		{
			textView.setText(helpMessage);
		}
		View button = help.findViewById(ViewIds.helpDismissButton);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only hides the view; the flag is kept in the saved state so the help stays
					// hidden after recreation.
					helpDismissed = true;
					help.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Shows the specified dialog
	 *
	 * @param dialogId The dialog ID (one of the DIALOG_* constants)
	 * @param requestId The dialog request ID (one of the REQUEST_* constants)
	 * @param bundle The arguments bundle to add dialog ID to and send to dialog
	 */
	private void showDialog(int dialogId, int requestId, Bundle bundle)
	{
		// The dialog reads this id in onCreateDialog to choose what to build.
		bundle.putInt(KEY_DIALOG_ID, dialogId);
		DialogFragment dialog = new SendMessageDialogFragment();
		dialog.setArguments(bundle);
		// Only dialogs that report back get a target fragment; their handlers call
		// onActivityResult on it with requestId.
		if (requestId != SendMessageDialogFragment.NO_REQUEST)
		{
			dialog.setTargetFragment(this, requestId);
		}
		// The tag comes from dialogTag, so dismissDialog can find the dialog again by its id.
		dialog.show(getFragmentManager(), SendMessageDialogFragment.dialogTag(dialogId));
	}

	private void showMessage(boolean firstTime, String message, SendMessagePlugin.ShowCondition showCondition)
	{
		// A null message falls back to the default string, while an empty message shows nothing.
		message = (message == null) ? getString(StringIds.defaultMessage) : message;
		if (!TextUtils.isEmpty(message))
		{
			// With firstTime false the message is always shown; otherwise shouldShowPrompt
			// decides.
			if (!firstTime || !shouldShowPrompt(showCondition))
			{
				// Widgets show the message inline through helpMessage instead of in a dialog.
				if (isWidget())
				{
					helpMessage = message;
					helpDismissed = false;
				}
				else
				{
					Bundle args = new Bundle();
					args.putString(KEY_MESSAGE, message);
					showDialogWithBundle(SendMessageDialogFragment.DIALOG_MESSAGE, args);
				}
			}
		}
	}

	private void capturePhoto()
	{
		File dir = createPhotoDirectory();
		if (dir == null)
		{
			return;
		}

		// Format photo name and create a FileProvider uri for it
		// Use one common dir for all photos taken from inside the app
		String fileName = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US)
				.format(new Date());
		photoFile = new File(dir, fileName);
		// The camera app receives a FileProvider URI, while photoFile keeps the path for the
		// result handler.
		Uri photoUri = MfrFileProvider.getUriForFile(getContext(), photoFile);

		// Launch camera app to take new photo
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, REQUEST_NEW_PHOTO);
	}

	// Hides all cells after the first empty one and moves images forward so the
	// filled cells are always the first ones
	private void updateCellVisibility()
	{
		// First cell always visible
		boolean showNext = true;
		// Example: [empty, A, empty, B] becomes [A, B, empty, empty]; cells 0 to 2 are visible,
		// with cell 2 as the add slot, and cell 3 is invisible.
		for (int i = 0; i < attachmentCells.size(); ++i)
		{
			SendMessageAttachmentCell cell = attachmentCells.get(i);
			cell.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);

			if (showNext)
			{
				// If this cell is empty, lift the next image forward from a later cell
				if (!cell.hasImage())
				{
					SendMessageAttachmentCell filledCell = findFilledCellFrom(i + 1);
					if (filledCell != null)
					{
						// Remove it from its old cell to prevent it from showing up twice
						cell.setAttachment(filledCell.getImageUri(), filledCell.getImageLoader());
						filledCell.setAttachment(null, null);
					}
				}

				// Show next only if this cell has an image
				showNext = cell.hasImage();
			}
		}
	}

	private void updateButtonIcons()
	{
		// Fresh drawables are loaded and tinted each time, from hasAttachments and hasLocation,
		// then set on the two buttons.
		Resources res = getResources();
		Drawable attachIcon = ResourcesCompat.getDrawable(res, DrawableIds.attachIcon, null);
		if (attachIcon != null)
		{
			// Update tint based on whether we have attachments or not
			if (hasAttachments())
			{
				DrawableCompat.setTint(attachIcon, ResourcesCompat.getColor(getResources(), ColorIds.attachedTint, null));
			}
			else
			{
				DrawableCompat.setTint(attachIcon, ResourcesCompat.getColor(getResources(), ColorIds.unattachedTint, null));
			}
		}
		Drawable locationIcon = ResourcesCompat.getDrawable(res, DrawableIds.locationIcon, null);
		if (locationIcon != null)
		{
			// Update tint based on whether or not we have set an actual location
			if (hasLocation())
			{
				DrawableCompat.setTint(locationIcon, ResourcesCompat.getColor(getResources(), ColorIds.locationTint, null));
			}
			else
			{
				DrawableCompat.setTint(locationIcon, ResourcesCompat.getColor(getResources(), ColorIds.noLocationTint, null));
			}
		}
		addButton.setImageDrawable(attachIcon);
		locationButton.setImageDrawable(locationIcon);
	}

	private boolean hasContent()
	{
		// length counts any characters, so whitespace-only text counts as content.
		return (messageInput.length() > 0 || titleInput.length() > 0 || hasAttachments());
	}

	private SendMessagePlugin.BooleanNotifier.ValueListener createSendCallback()
	{
		return new SendMessagePlugin.BooleanNotifier.ValueListener()
		{
			// Runs when the post result arrives: it closes the progress dialog and shows the
			// feedback dialog, whose OK resets the form, or the error dialog, then returns to
			// IDLE.
			@Override
			public void onValue(boolean success)
			{
				// Dismiss progress dialog
				dismissDialog(SendMessageDialogFragment.DIALOG_PROGRESS);

				// Show feedback on success, error otherwise
				if (success)
				{
					showDialogWithRequest(SendMessageDialogFragment.DIALOG_FEEDBACK, REQUEST_FEEDBACK);
				}
				else
				{
					showDialogNoRequest(SendMessageDialogFragment.DIALOG_ERROR);
				}

				// Reset state
				sendState = SendState.IDLE;
			}
		};
	}

	private SendMessagePlugin.BooleanNotifier.ChangeListener createSettingsCallback()
	{
		return new SendMessagePlugin.BooleanNotifier.ChangeListener()
		{
			// true moves to SENDING, shows the progress dialog and starts the post; false
			// (settings cancelled) returns to IDLE without sending.
			@Override
			public void onChange(boolean success)
			{
				// If not successful, the settings dialog was cancelled
				if (success)
				{
					sendState = SendState.SENDING;
					showDialogNoRequest(SendMessageDialogFragment.DIALOG_PROGRESS);
					sendMessage();
				}
				else
				{
					sendState = SendState.IDLE;
				}
			}
		};
	}

	private boolean hasLocation()
	{
		return (currentLocation != null);
	}

	private void showDialogNoRequest(int dialogId)
	{
		// Dialogs shown this way get no target fragment, so they cannot report back.
		showDialogWithRequest(dialogId, SendMessageDialogFragment.NO_REQUEST);
	}

	private void showDialogWithRequest(int dialogId, int requestId)
	{
		showDialog(dialogId, requestId, new Bundle());
	}

	private void showDialogWithBundle(int dialogId, Bundle args)
	{
		showDialog(dialogId, SendMessageDialogFragment.NO_REQUEST, args);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Simple fragment that creates modal dialogs
	 */
	public static class SendMessageDialogFragment extends DialogFragment
	{
		/* Constants */
		private static final int DIALOG_PROGRESS = 1;
		private static final int DIALOG_FEEDBACK = 2;
		private static final int DIALOG_ERROR = 3;
		private static final int DIALOG_WARNING = 4;
		private static final int DIALOG_MESSAGE = 5;
		private static final int DIALOG_ATTACHMENT_LIMIT = 6;
		private static final int DIALOG_LOCATION = 7;
		private static final int DIALOG_ATTACHMENT_TYPE = 8;

		// Request code meaning that no target fragment is set
		private static final int NO_REQUEST = -1;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// A missing id gives -1, which matches no case, so createDialog returns null.
			return createDialog(getDialogId(), savedInstanceState);
		}

		private static boolean isFeedbackTypeSet()
		{
			// Compares the stored text with "NONE" instead of parsing it into the enum.
			return !"NONE".equals(FeedbackConfig.getInstance().feedbackType.getValue());
		}

		private int getDialogId()
		{
			return getArguments().getInt(KEY_DIALOG_ID, -1);
		}

		/**
		 * Create the dialog
		 *
		 * @param dialogId The dialog ID (one of the DIALOG_* constants)
		 * @param savedInstanceState The saved bundle if present
		 *
		 * @return The dialog instance
		 */
		private Dialog createDialog(int dialogId, Bundle savedInstanceState)
		{
			Dialog dialog = null;
			AlertDialog.Builder builder;

			switch (dialogId)
			{
				case DIALOG_PROGRESS:
					// Not cancellable by the user; only dismissDialog from the send callback
					// closes it.
					dialog = new ProgressDialog(getActivity());
					dialog.setTitle(StringIds.sendingMessage);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					break;

				case DIALOG_FEEDBACK:
					builder = new AlertDialog.Builder(getActivity())
							.setTitle(StringIds.feedbackTitle)
							.setCancelable(false)
							.setPositiveButton(StringIds.okButton,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Reports RESULT_OK with REQUEST_FEEDBACK, which
											// resets the form in the host fragment.
											getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
										}
									});

					// Only add the follow-up message when a feedback type is set
					if (isFeedbackTypeSet())
					{
						builder.setMessage(StringIds.feedbackMessage);
					}

					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					break;

				case DIALOG_ERROR:
					dialog = new AlertDialog.Builder(getActivity())
							.setTitle(StringIds.sendFailedTitle)
							.setCancelable(true)
							.setMessage(StringIds.sendFailedMessage)
							.setPositiveButton(StringIds.okButton, null)
							.create();
					break;

				case DIALOG_WARNING:
					dialog = new AlertDialog.Builder(getActivity())
							.setTitle(StringIds.warningTitle)
							.setCancelable(true)
							.setMessage(getArguments().getString(KEY_MESSAGE))
							.setPositiveButton(StringIds.okButton, null)
							.create();
					break;

				case DIALOG_ATTACHMENT_TYPE:
					dialog = createAttachmentTypeDialog();
					break;

				case DIALOG_LOCATION:
					dialog = createLocationDialog();
					break;

				case DIALOG_MESSAGE:
					dialog = new AlertDialog.Builder(getActivity())
							.setMessage(getArguments().getString(KEY_MESSAGE))
							.setCancelable(true)
							.setPositiveButton(StringIds.okButton, null)
							.create();
					break;

				case DIALOG_ATTACHMENT_LIMIT:
					dialog = new AlertDialog.Builder(getActivity())
							.setTitle(StringIds.attachmentLimitTitle)
							.setCancelable(true)
							.setMessage(getString(StringIds.attachmentLimitMessage))
							.setPositiveButton(StringIds.okButton, null)
							.create();
					break;

				default:
					Logger.warn("Unhandled dialog ID: " + dialogId);
					break;
			}

			return dialog;
		}

		// Do any modifications and display of the attachment type menu
		private Dialog createAttachmentTypeDialog()
		{
			Resources res = getResources();
			int tint = ResourcesCompat.getColor(res, ColorIds.attachmentDialogTint, null);

			// Create icon items
			IconEntry[] entries =
					{
							new IconEntryAdapter.DrawableEntry(
									res.getString(StringIds.attachmentCameraLabel),
									DrawableIds.cameraIcon, res, tint),
							new IconEntryAdapter.DrawableEntry(
									res.getString(StringIds.attachmentGalleryLabel),
									DrawableIds.galleryIcon, res, tint)
					};

			// Entry order matters: the click handler below treats position 0 as the camera and
			// position 1 as the gallery.
			IconEntryAdapter adapter = new IconEntryAdapter<>(getContext(),
					android.R.layout.simple_list_item_1, android.R.id.text1, DimenIds.iconPadding, entries);
			return new AlertDialog.Builder(getActivity())
					.setTitle(StringIds.attachmentTypeTitle)
					.setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The cancel result reaches REQUEST_ATTACHMENT_TYPE, whose branch
							// ignores anything but RESULT_OK.
							dismiss();
							Fragment target = getTargetFragment();
							target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
						}
					})
					.setCancelable(true)
					.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent resultData = new Intent();
							// false selects the camera and true the gallery, matching the check in
							// the host's onActivityResult.
							if (which == 0)
							{
								resultData.putExtra(RESULT_ATTACHMENT_TYPE, false);
							}
							else
							{
								resultData.putExtra(RESULT_ATTACHMENT_TYPE, true);
							}
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultData);
						}
					})
					.create();
		}

		private Dialog createLocationDialog()
		{
			Resources res = getResources();
			int tint = ResourcesCompat.getColor(res, ColorIds.locationDialogTint, null);

			// Create icon items
			IconEntry[] entries =
					{
							new IconEntryAdapter.DrawableEntry(
									res.getString(StringIds.pickLocationLabel),
									DrawableIds.pickIcon, res, tint),
							new IconEntryAdapter.DrawableEntry(
									res.getString(StringIds.modifyLocationLabel),
									DrawableIds.modifyIcon, res, tint)
					};

			IconEntryAdapter adapter = new IconEntryAdapter<>(getContext(),
					android.R.layout.simple_list_item_1, android.R.id.text1, DimenIds.iconPadding, entries);
			return new AlertDialog.Builder(getActivity())
					.setTitle(StringIds.locationDialogTitle)
					.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The first entry gives RESULT_OK, which reopens the picker; the
							// second gives RESULT_CANCELED, which clears the location in the host.
							int resultCode = Activity.RESULT_CANCELED;
							if (which == 0)
							{
								resultCode = Activity.RESULT_OK;
							}
							getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
						}
					})
					.setNegativeButton(getString(StringIds.dismissButton), null)
					.setCancelable(true)
					.create();
		}

		// Dialogs ID
		static String dialogTag(int id)
		{
			// For example, DIALOG_PROGRESS (1) gets the tag "MyDialogFragment.1".
			return "MyDialogFragment." + id;
		}
	}
}
