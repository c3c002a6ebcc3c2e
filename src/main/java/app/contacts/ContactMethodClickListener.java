/*
 * Launches the chosen contact method through the activity of the application's
 * PermissionRetainFragment. Email opens a mailto uri with ACTION_VIEW. Phone first asks for
 * CALL_PHONE and then places the call with ACTION_CALL, or opens the dialer with ACTION_DIAL when
 * the permission is not granted. When the retain fragment is not yet added, the click is deferred
 * until that fragment is created. A device with no matching activity shows a toast instead.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PermissionRetainFragment;
import se.evrivik.lib.menu.StringIds;

import app.log.Logger;
import app.support.RequestCodeRegistry;

/**
 * Click event listener for contact methods (phone/email).
 *
 * Guides the user through the permission flow and starts the activity intent for the contact method.
 *
 */
public class ContactMethodClickListener implements DialogInterface.OnClickListener
{
    /**
     * Request code taken from a registry under a fixed key; it is used to pick this listener's
     * result out of the permission callbacks.
     */
    private static final int callPermissionRequestCode = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.contacts.ContactMethodClickListener.CallPhonePermissions");
    private final String contactName;
    private final Contact.ContactMethod method;
	private final String value;

    public ContactMethodClickListener(String contactName, Contact.ContactMethod method, String value)
    {
        this.contactName = contactName;
        this.method = method;
        this.value = value;
    }

    /**
     * A null activity is only logged, so the click then has no effect.
     */
    private void startIntent(Activity activity, String action, Uri uri)
    {
        if(activity == null)
        {
            Logger.warn("Missing base activity when launching new activity.");
            return;
        }

        Intent intent = new Intent(action, uri);
        try
        {
            activity.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            Logger.info("No activity found to handle " + uri + " for contact (" + contactName + ")");
            int messageFormat = -1;

            switch(method)
            {
                case PHONE:
                    messageFormat = StringIds.no_phone_activity;
                    break;
                case EMAIL:
                    messageFormat = StringIds.no_email_activity;
                    break;
            }

            // The toast shows the uri without its scheme inside the per-method message, e.g.
            // tel:12345 shows 12345.
            Toast.makeText(activity, activity.getString(messageFormat, uri.getEncodedSchemeSpecificPart()), Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// dialog and which are only kept for the deferred repeat; the action itself depends on
		// method and value alone.
		final MfrApplication app = MfrApplication.getInstance();
		final PermissionRetainFragment retainFragment = app.getActiveWebView().getNavigationHelper();
		if (!retainFragment.isAdded()) {
			// The retain fragment isn't ready yet: repeat this click when the
			// fragment manager reports it through the lifecycle callback.
			app.getActiveWebView().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
			{
				@Override
				public void onFragmentCreated(FragmentManager fragmentManager, Fragment fragment, Bundle savedInstanceState)
				{
					if (fragment == retainFragment) {
						// Re-enters onClick with the same arguments once that fragment exists, and
						// the isAdded check runs again then.
						ContactMethodClickListener.this.onClick(dialog, which);
					}
				}
			}, false);
			return;
		}
		final Activity activity = retainFragment.getActivity();
		final Uri uri = method.toUri(value);

		switch(method)
		{
			case EMAIL:
				startIntent(activity, Intent.ACTION_VIEW, uri);
				break;

			case PHONE:
				retainFragment.requestPermission(Manifest.permission.CALL_PHONE, false, false, callPermissionRequestCode, new PermissionRetainFragment.NoOpPermissionCallback()
				{
					@Override
					public void onRequestPermissionsResult(Map<String, Boolean> grants, int requestCode)
					{
						// Results for other request codes go to the no-op base behaviour.
						if(requestCode == callPermissionRequestCode)
						{
							Boolean result = grants.get(Manifest.permission.CALL_PHONE);
							boolean grant = result != null && result;
							if(grant)
							{
								startIntent(activity, Intent.ACTION_CALL, uri);
							}
							else
							{
								// Without the grant, the user still reaches the dialer with the
								// number filled in, but no call is placed.
								startIntent(activity, Intent.ACTION_DIAL, uri);
							}
						}
						else
						{
							super.onRequestPermissionsResult(grants, requestCode);
						}
					}
				});

				break;
		}
	}
}
