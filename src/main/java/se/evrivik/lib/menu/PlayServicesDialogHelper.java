package se.evrivik.lib.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import app.support.RequestCodeRegistry;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Use this class to manage dialogs for missing or broken Play Services components. Pass in any calls to your
 * activity's {@code onActivityResult()} overrides into this class's {@link #onActivityResult(int, int, Intent)}.
 */
public class PlayServicesDialogHelper
{
    // <editor-fold desc="Members">
    private static final int securityProviderRequestCode;
    /**
     * Request codes come from the registry keyed by the class name, so they stay stable across
     * instances and don't clash with codes other components register.
     */
    private static final int playServicesRequestCode;

    // Key name of the GoogleApi error code to persist
    private static final String KEY_ERROR_CODE;

    // Key name of the boolean if the class should check for the Play Services
    private static final String KEY_SHOULD_REQUEST_PLAY_SERVICES;

    // Key name of the boolean for tracking if Play services have been validated
    private static final String KEY_PLAY_SERVICES_VALIDATED;

    // Key name of the boolean flag if the error dialog is being shown
    private static final String KEY_SHOWING_ERROR_DIALOG;

    // Key name of the tag of the current dialog fragment
    private static final String KEY_DIALOG_TAG;

    // Key name of the flag declaring if a dialog is being shown
    private static final String KEY_SHOWING_DIALOG;

    // Key name of the boolean if the security provider should be installed
    private static final String KEY_SHOULD_REQUEST_SECURITY_PROVIDER;

    /**
     * Both flags are fixed to false; the checkAndResolve parameter and local of the same names
     * shadow them, so these statics never affect the flow.
     */
    private static final boolean forceRetry;

    private static final boolean forceInstall;

    /**
     * Starts true and turns false once Play Services are found working or the user acknowledges
     * the Play Services error dialog.
     */
    private boolean shouldRequestPlayServices;
    /**
     * -1 means no pending Play Services or security provider error; onActivityResult only retries
     * resolution for other values.
     */
    private int errorCode;
    private boolean shouldRequestSecurityProvider;
    private final FragmentActivity activity;
    private String dialogTag;
    /**
     * Package-visible and set while one of this class's dialog fragments is up, so showDialog
     * never stacks a second dialog.
     */
    boolean showingDialog;
    private boolean playServicesValidated;
    /**
     * One callback per dialog tag, reused so a fragment re-found after recreation gets the same
     * behaviour it was shown with.
     */
    private final HashMap<String, ResultCallback> dialogCallbacks = new HashMap<>();
    /**
     * One-shot flag consumed by the next checkAndResolve, so the security provider install runs at
     * most once per construction.
     */
    private boolean pendingSecurityProviderInstall;
    /**
     * True while the library's resolution dialog is up; cleared by its cancel listener or when its
     * activity result arrives.
     */
    private boolean showingErrorDialog;
    // </editor-fold>

    // <editor-fold desc="Constructors">
    static
    {
        String cls = PlayServicesDialogHelper.class.getName();
        securityProviderRequestCode = RequestCodeRegistry.codeFor(String.format(Locale.US, "%s.SecurityProviderInstall", cls));

        // Request code to use when launching the resolution activity
        playServicesRequestCode = RequestCodeRegistry.codeFor(String.format(Locale.US, "%s.GooglePlayServicesError", cls));

        // Key name of the GoogleApi error code to persist
        KEY_ERROR_CODE = String.format(Locale.US, "%s.googleApiErrorCode", cls);

        // Key name of the boolean if the class should check for the Play Services
        KEY_SHOULD_REQUEST_PLAY_SERVICES = String.format(Locale.US, "%s.shouldRequestPlayServices", cls);

        // Key name of the boolean for tracking if Play services have been validated
        KEY_PLAY_SERVICES_VALIDATED = String.format(Locale.US, "%s.playServicesValidated", cls);

        // Key name of the boolean flag if the error dialog is being shown
        KEY_SHOWING_ERROR_DIALOG = String.format(Locale.US, "%s.showingGoogleApiErrorDialog", cls);

        // Key name of the tag of the current dialog fragment
        KEY_DIALOG_TAG = String.format(Locale.US, "%s.currentDialogFragmentTag", cls);

        // Key name of the flag declaring if a dialog is being shown
        KEY_SHOWING_DIALOG = String.format(Locale.US, "%s.showingDialog", cls);

        // Key name of the boolean if the security provider should be installed
        KEY_SHOULD_REQUEST_SECURITY_PROVIDER = String.format(Locale.US, "%s.shouldRequestSecurityProvider", cls);

        forceRetry = false;

        forceInstall = false;
    }

    /**
     * When pendingSecurityProviderInstall is false, nothing is checked until the saved error
     * dialog state forces a retry in onResume.
     */
    public PlayServicesDialogHelper(final FragmentActivity activity, boolean pendingSecurityProviderInstall)
    {
        shouldRequestPlayServices = true;
        shouldRequestSecurityProvider = true;

        this.activity = activity;
        this.pendingSecurityProviderInstall = pendingSecurityProviderInstall;
    }

    // <editor-fold desc="Interfaces">
    public interface ResultCallback
    {
        void onResult(BaseDialogFragment fragment);
    }
    // </editor-fold>

    // </editor-fold>

    // <editor-fold desc="Public methods">

    /**
     * Handles the result of the Play Services or the security provider resolution.
     * @param requestCode Must match {@link #playServicesRequestCode} or {@link #securityProviderRequestCode}
     * @param resultCode RESULT_OK when the resolution succeeded
     * @return True if the request code belonged to this class
    */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Lets the activity forward every result here and act only on the two codes this class
        // registered.
        if (requestCode != playServicesRequestCode && requestCode != securityProviderRequestCode)
        {
            // This wasn't a GooglePlayServices error or security provider resolve
            return false;
        }

        // The resolution dialog has closed either way, so clear the flag before deciding what to
        // show next.
        showingErrorDialog = false;
        // Resolved: check the status again
        if (resultCode == Activity.RESULT_OK)
        {
            checkAndResolve(true);
            return true;
        }
        // A known error gets one more resolution attempt by launching its intent directly instead
        // of showing another dialog.
        if (errorCode != -1)
        {
            try
            {
                Intent resolveIntent = GoogleApiAvailability.getInstance().getErrorResolutionIntent(activity, errorCode, null);
                activity.startActivity(resolveIntent);
                return true;
            }
            catch (Exception e)
            {
                Logger.error("Could not start resolution intent!", e);
            }
        }

        // Couldn't resolve the issue
        showDialogNoArgs(requestCode == playServicesRequestCode ? PlayServicesErrorDialog.TAG : UnresolvableErrorDialog.TAG);
        // Returns true even if the fallback dialog was suppressed, because the request code was
        // still ours.
        return true;
    }



    /**
     * Restores the state saved with {@link #saveState(Bundle)}.
     * @param savedState Bundle containing the saved state from a previous run
     * @see #saveState(Bundle)
     */
    public void restoreState(Bundle savedState)
    {
        // Defaults match a fresh instance: no error, both requests still wanted, nothing validated
        // or showing.
        errorCode = savedState.getInt(KEY_ERROR_CODE, -1);
        shouldRequestPlayServices = savedState.getBoolean(KEY_SHOULD_REQUEST_PLAY_SERVICES, true);
        playServicesValidated = savedState.getBoolean(KEY_PLAY_SERVICES_VALIDATED, false);
        showingErrorDialog = savedState.getBoolean(KEY_SHOWING_ERROR_DIALOG, false);
        dialogTag = savedState.getString(KEY_DIALOG_TAG, null);
        showingDialog = savedState.getBoolean(KEY_SHOWING_DIALOG, false);
        shouldRequestSecurityProvider = savedState.getBoolean(KEY_SHOULD_REQUEST_SECURITY_PROVIDER, true);
    }



    /**
     * Saves the state of this class.
     * @param outState Bundle containing keys and values to restored later on
     * @see #restoreState(Bundle)
     */
    public void saveState(Bundle outState)
    {
        outState.putInt(KEY_ERROR_CODE, errorCode);
        outState.putBoolean(KEY_SHOULD_REQUEST_PLAY_SERVICES, shouldRequestPlayServices);
        outState.putBoolean(KEY_PLAY_SERVICES_VALIDATED, playServicesValidated);
        outState.putBoolean(KEY_SHOWING_ERROR_DIALOG, showingErrorDialog);
        outState.putString(KEY_DIALOG_TAG, dialogTag);
        outState.putBoolean(KEY_SHOWING_DIALOG, showingDialog);
        outState.putBoolean(KEY_SHOULD_REQUEST_SECURITY_PROVIDER, shouldRequestSecurityProvider);
    }



    /**
     * Reattaches the callback of the dialog in progress and continues the checks if the error dialog was showing
     * or a security provider install is pending.
     */
    public void onResume()
    {
        // After recreation the fragment survives but its callback field does not, so it is looked
        // up by the saved tag and rewired.
        if (!TextUtils.isEmpty(dialogTag))
        {
            // If there was a dialog is progress, make sure to reacquaint its listener
            final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
            if (fragment instanceof BaseDialogFragment)
            {
                ((BaseDialogFragment) fragment).setCallback(getCallback(dialogTag));
            }
        }

        // Now see if we should check Play Services
        checkAndResolve(showingErrorDialog);
    }
    // </editor-fold>

    // <editor-fold desc="Private methods">

    /**
     * If a security provider install is pending or forceRetry is set, checks Play Services and then installs the
     * security provider.
     */
    final void checkAndResolve(boolean forceRetry)
    {
        // Local shadows the static of the same name; the pending flag is cleared before the check
        // so a later resume won't repeat it.
        boolean forceInstall = pendingSecurityProviderInstall;
        if (forceInstall)
        {
            pendingSecurityProviderInstall = false;
        }

        if (!forceInstall && !forceRetry)
        {
            // Forcing is disabled, just leave now
            return;
        }
        // Security provider install follows Play Services either when they work or when the user
        // gave up on them.
        if (checkPlayServices())
        {
            installSecurityProvider();
        }
        else if (!shouldRequestPlayServices)
        {
            // Play Services are no longer requested, continue with the security provider
            installSecurityProvider();
        }
    }



    /**
     * Checks if Google Play Services are present, and if an error code is found, tries to resolve it. If the
     * error is not resolvable or the resolution dialog can't be shown, shows a {@link PlayServicesErrorDialog}
     * @return True if Google Play Services are present and properly functioning, false if an error or
     * a wait dialog was displayed
     */
    private boolean checkPlayServices()
    {
        // Once the check is off, report the last known result without querying again.
        if (!shouldRequestPlayServices)
        {
            // Don't request Play services if this is disabled
            return playServicesValidated;
        }

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int status = api.isGooglePlayServicesAvailable(activity);
        // Status 0 means Play Services are available
        if (status != 0)
        {
            // Status 18: wait in a dialog until the status changes
            if (status == 18)
            {
                // Status 18 shows the wait dialog, which polls until the status changes and then
                // calls checkAndResolve again.
                showDialogNoArgs(PlayServicesWaitDialog.TAG);
            }
            else
            {
                final DialogCancelListener oCancelListener = createPlayServicesCancelListener();
                handleUnavailable(api, status, playServicesRequestCode, oCancelListener, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showDialogNoArgs(PlayServicesErrorDialog.TAG);
                    }
                });
            }
            // Callers stop here; the dialogs' callbacks resume the flow later.
            return false;
        }

        // Google play services available, don't request them again
        Logger.debug("Google Play Services are available!");
        // Both flags are persisted, so a recreated activity skips the check after one success.
        shouldRequestPlayServices = false;
        playServicesValidated = true;
        return true;
    }



    /**
     * Builds, or returns the cached, callback for a dialog tag; each callback clears showingDialog
     * first so a follow-up dialog can appear.
     */
    private ResultCallback getCallback(final String tag)
    {
        ResultCallback listener = dialogCallbacks.get(tag);
        if (listener != null)
        {
            // Reuse the callback already created for this tag
            return listener;
        }
        else if (PlayServicesWaitDialog.TAG.equals(tag))
        {
            listener = new ResultCallback()
            {
                @Override
                public void onResult(final BaseDialogFragment fragment)
                {
                    showingDialog = false;
                    checkAndResolve(true);
                }
            };
        }
        else if (PlayServicesErrorDialog.TAG.equals(tag))
        {
            listener = new ResultCallback()
            {
                @Override
                public void onResult(final BaseDialogFragment fragment)
                {
                    showingDialog = false;
                    // Acknowledging the error gives up on Play Services and proceeds with the
                    // security provider anyway.
                    shouldRequestPlayServices = false;
                    installSecurityProvider();
                }
            };
        }
        else if (UnresolvableErrorDialog.TAG.equals(tag))
        {
            listener = new ResultCallback()
            {
                @Override
                public void onResult(final BaseDialogFragment fragment)
                {
                    showingDialog = false;
                    // After an unresolvable error the security provider is not attempted again.
                    shouldRequestSecurityProvider = false;
                }
            };
        }
        else if (SecurityProviderDialog.TAG.equals(tag))
        {
            listener = new ResultCallback()
            {
                @Override
                public void onResult(final BaseDialogFragment fragment)
                {
                    showingDialog = false;
                    if (fragment instanceof SecurityProviderDialog)
                    {
                        SecurityProviderDialog dialog = (SecurityProviderDialog) fragment;
                        // Only an explicit positive choice launches the resolve intent; cancel,
                        // negative or a launch failure fall to the unresolvable dialog.
                        if (dialog.getResultCode() == Activity.RESULT_OK)
                        {
                            Intent intent = dialog.getResolveIntent();
                            try
                            {
                                activity.startActivity(intent);
                                return;
                            }
                            catch (Exception e)
                            {
                                Logger.error("Could not start security provider resolve intent!", e);
                            }
                        }
                        showDialogNoArgs(UnresolvableErrorDialog.TAG);
                    }
                }
            };
        }
        else
        {
            // Unknown tags still get a callback that clears showingDialog, so the helper is not
            // left blocking all dialogs.
            listener = new ResultCallback()
            {
                @Override
                public void onResult(final BaseDialogFragment frag)
                {
                    showingDialog = false;
                }
            };
        }
        dialogCallbacks.put(tag, listener);
        return listener;
    }


    /**
     * Attempts to install the security provider. If the installation failed, shows a dialog nagging
     * the user to install the Security provider, or an error dialog if the repair can't be done
     * automatically by GooglePlayServices
     */
    private void installSecurityProvider()
    {
        // Skips once the provider has installed or the user saw the unresolvable error.
        if (!shouldRequestSecurityProvider)
        {
            return;
        }
        ProviderInstaller.installIfNeededAsync(activity, new ProviderInstaller.ProviderInstallListener()
        {
            @Override
            public void onProviderInstalled()
            {
                Logger.debug("Security provider installation successful.");
                shouldRequestSecurityProvider = false;
            }

            @Override
            public void onProviderInstallFailed(final int errorCode, final Intent intent)
            {
                // With no intent, or Play Services not working, the provider error goes through
                // the library resolution path keyed by the security provider request code.
                if (!checkPlayServices() || intent == null)
                {
                    final DialogCancelListener oCancelListener = createSecurityProviderCancelListener();
                    handleUnavailable(GoogleApiAvailability.getInstance(), errorCode, securityProviderRequestCode,
                        oCancelListener, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialogNoArgs(UnresolvableErrorDialog.TAG);
                            }
                        });
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putParcelable(SecurityProviderDialog.ARG_RESOLVE_INTENT, intent);
                    showDialog(SecurityProviderDialog.TAG, args);
                }
            }
        });
    }



    /**
     * Shows the designated dialog fragment if there's no other dialogs showing and fragment manager
     * doesn't have a fragment with the specified tag
     * @param tag Tag of the fragment to check and to attach
     */
    private void showDialog(final String tag, final Bundle args)
    {
        // Only one dialog at a time, counting the library's resolution dialog.
        if (showingErrorDialog || showingDialog)
        {
            return;
        }

        // Check if there's already a dialog fragment with this tag
        final FragmentManager supportFragManager = activity.getSupportFragmentManager();
        // A fragment with this tag already exists, e.g. restored after recreation, so don't add a
        // duplicate.
        if (supportFragManager.findFragmentByTag(tag) != null)
        {
            return;
        }

        BaseDialogFragment fragment = null;

        // Create the appropriate dialog fragment
        if (PlayServicesWaitDialog.TAG.equals(tag))
        {
            fragment = new PlayServicesWaitDialog();
        }
        else if (PlayServicesErrorDialog.TAG.equals(tag))
        {
            fragment = new PlayServicesErrorDialog();
        }
        else if (UnresolvableErrorDialog.TAG.equals(tag))
        {
            fragment = new UnresolvableErrorDialog();
        }
        else if (SecurityProviderDialog.TAG.equals(tag))
        {
            fragment = new SecurityProviderDialog();
        }
        // Unknown tags create nothing and leave state untouched.
        if (fragment != null)
        {
            showingDialog = true;
            // Tag is saved so onResume can rewire the callback after recreation.
            dialogTag = tag;

            // If there are arguments, pass them to the fragment
            if (args != null)
            {
                fragment.setArguments(args);
            }

            // Show the fragment
            fragment.setCallback(getCallback(tag));
            fragment.show(supportFragManager, tag);
        }
    }



    final void showDialogNoArgs(final String tag)
    {
        showDialog(tag, null);
    }



    /**
     * Called when Play Services are not available. Shows the resolution dialog if the error is
     * user resolvable, otherwise runs errorAction
     * @param status Status code obtained from the availability instance
     * @param requestCode Request code to pass to the resolution methods so it can be identified
     * later on
     * @param oCancelListener Listener called from the dialog when it is cancelled
     */
    private void handleUnavailable(final GoogleApiAvailability api, final int status, final int requestCode,
                                   final DialogCancelListener oCancelListener,
                                   final Runnable errorAction)
    {
        // Kept so onActivityResult can retry resolution for this status.
        errorCode = status;
        final String statusStr = api.getErrorString(status);
        final boolean recoverable = api.isUserResolvableError(status);
        Logger.warn(String.format(Locale.US,
                "Google Play Services are not available! Status=%d: %s, UserResolvable: %s", status,
                statusStr, recoverable));

        if (recoverable)
        {
            // Re-shows the resolution dialog that was up before recreation, without touching the
            // flags.
            if (showingErrorDialog)
            {
                // Show the old dialog fragment
                api.showErrorDialogFragment(activity, status, requestCode, oCancelListener);
            }
            else if (showingDialog)
            {
                // Do nothing
            }
            else
            {
                // Show new dialog fragment
                if (api.showErrorDialogFragment(activity, status, requestCode, oCancelListener))
                {
                    showingErrorDialog = true;
                }
                else
                {
                    // The library could not show a resolution dialog, so fall back to this class's
                    // own error dialog.
                    errorAction.run();
                }
            }
        }
        else
        {
            errorAction.run();
        }
    }



    /**
     * Creates a listener that shows a {@link PlayServicesErrorDialog} when the resolution dialog
     * is cancelled
     */
    private DialogCancelListener createPlayServicesCancelListener()
    {
        return new DialogCancelListener()
        {
            @Override
            public void onDialogCancelled()
            {
                showDialogNoArgs(PlayServicesErrorDialog.TAG);
            }
        };
    }



    /**
     * Creates a listener that shows an {@link UnresolvableErrorDialog} when the resolution dialog
     * is cancelled
     */
    private DialogCancelListener createSecurityProviderCancelListener()
    {
        return new DialogCancelListener()
        {
            @Override
            public void onDialogCancelled()
            {
                showDialogNoArgs(UnresolvableErrorDialog.TAG);
            }
        };
    }
    // </editor-fold>

    // <editor-fold desc="Dialog fragments">

    /**
     * Clears the error dialog flag when the resolution dialog is cancelled
     */
    abstract class DialogCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
            // Clears the flag before the subclass shows a follow-up dialog, which showDialog would
            // otherwise block.
            showingErrorDialog = false;
            onDialogCancelled();
        }

        public abstract void onDialogCancelled();
    }



    /**
     * Base class for all dialogs of this class. Hold a single listener that will be notified when
     * the dialog is dismissed
     */
    public static abstract class BaseDialogFragment extends DialogFragment
    {
        // <editor-fold desc="Members">
        private ResultCallback listener;
        /**
         * Once dismissed, setCallback is ignored, so a late onResume cannot attach a listener that
         * never fires.
         */
        private boolean dismissed;
        // </editor-fold>

        // <editor-fold desc="Public methods">
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            configureBuilder(builder);
            return builder.create();
        }



        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            // Cancelling counts as dismissal so the helper's flow goes on.
            notifyDismissed();
        }



        public final void setCallback(ResultCallback listener)
        {
            if (dismissed)
            {
                return;
            }
            this.listener = listener;
        }
        // </editor-fold>

        // <editor-fold desc="Protected methods">
        protected void configureBuilder(AlertDialog.Builder builder)
        {
            builder.setTitle(getTitle());
            builder.setMessage(getMessage());
            builder.setPositiveButton(getPositiveText(), createPositiveListener());
            // Not cancelable by default; only the positive button closes the dialog unless a
            // subclass overrides this.
            builder.setCancelable(false);
            View contentView = createContentView();
            if (contentView != null)
            {
                builder.setView(contentView);
            }
        }



        protected DialogInterface.OnClickListener createPositiveListener()
        {
            return new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int which)
                {
                    notifyDismissed();
                }
            };
        }



        protected View createContentView()
        {
            return null;
        }



        protected String getPositiveText()
        {
            return getString(StringIds.POSITIVE_BUTTON);
        }

        protected abstract String getTitle();

        protected abstract String getMessage();

        protected void notifyDismissed()
        {
            // Listener is dropped after one call so a dialog reports at most one result.
            dismissed = true;
            if (listener != null)
            {
                listener.onResult(this);
            }
            listener = null;
        }
        // </editor-fold>
    }



    /**
     * Displays an indeterminate progress bar while the Play Services status stays 18. Once the
     * status changes, dismisses itself and notifies its callback
     */
    public static class PlayServicesWaitDialog extends BaseDialogFragment
    {
        // <editor-fold desc="Members">
        /** Tag of this dialog fragment that can be used to identify the dialog */
        public static final String TAG = PlayServicesWaitDialog.class.getName();

        /**
         * A dedicated single thread per dialog runs the polling loop and is shut down when the
         * fragment is destroyed.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Future<?> statusCheckFuture;
        // </editor-fold>

        // <editor-fold desc="Constructors">
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            executor.shutdown();
        }



        // </editor-fold>

        // <editor-fold desc="Public methods">
        @Override
        public void onPause()
        {
            // Interrupt the status check thread if it's active
            statusCheckFuture.cancel(true);
            // Cancelling with interrupt wakes the sleep so the loop exits as soon as the dialog
            // stops.
            super.onPause();
        }



        @Override
        public void onResume()
        {
            // Polling starts each time the dialog starts and is cancelled again when it stops.
            statusCheckFuture = executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                    while (!Thread.currentThread().isInterrupted())
                    {
                        // Check if the activity the dialog is attached to is active
                        final FragmentActivity activity = getActivity();
                        // A detached fragment has no activity to query, so polling ends without
                        // notifying.
                        if (activity == null)
                        {
                            break;
                        }

                        // See if the status has changed
                        final int status = api.isGooglePlayServicesAvailable(activity);
                        if (status == 18)
                        {
                            // Not yet done, wait and check again
                            try
                            {
                                // Polls every 500 ms; an interrupt is logged and restored, so the
                                // loop condition then sees the cancel.
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                Logger.verbose(String.format("Play Services status check thread " +
                                        "interrupted. Canceled: %s",
                                        statusCheckFuture.isCancelled()), e);
                                Thread.currentThread().interrupt();
                            }
                            continue;
                        }

                        // Status changed, notify the enclosing handler and dismiss the dialog
                        notifyReady();
                        break;
                    }
                }
            });
            super.onResume();
        }
        // </editor-fold>

        // <editor-fold desc="Protected methods">
        @Override
        protected View createContentView()
        {
            final ProgressBar progress = new ProgressBar(requireContext());
            progress.setIndeterminate(true);
            return progress;
        }



        @Override
        protected String getMessage()
        {
            return getString(StringIds.PLAY_SERVICES_WAIT_MESSAGE);
        }



        @Override
        protected String getTitle()
        {
            return getString(StringIds.PLAY_SERVICES_WAIT_TITLE);
        }
        // </editor-fold>

        // <editor-fold desc="Private methods">
        private void notifyReady()
        {
            // Dismissing and the callback touch UI and helper state, so they run on the main
            // thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    dismiss();
                    notifyDismissed();
                }
            });
        }
        // </editor-fold>
    }



    /**
     * Error dialog that is shown when Google Play Services can't be used.
     */
    public static class PlayServicesErrorDialog extends BaseDialogFragment
    {
        // <editor-fold desc="Members">
        /** Tag of this dialog fragment that can be used to identify the dialog */
        public static final String TAG = PlayServicesErrorDialog.class.getName();
        // </editor-fold>

        // <editor-fold desc="Protected methods">
        @Override
        protected void configureBuilder(AlertDialog.Builder builder)
        {
            super.configureBuilder(builder);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }



        @Override
        protected String getMessage()
        {
            return getString(StringIds.PLAY_SERVICES_ERROR_MESSAGE);
        }



        @Override
        protected String getTitle()
        {
            return getString(StringIds.PLAY_SERVICES_ERROR_TITLE);
        }
        // </editor-fold>
    }



    /**
     * Security Provider install dialog. Lets the user choose whether the resolve intent passed in
     * the arguments should be started
     */
    public static class SecurityProviderDialog extends BaseDialogFragment
    {
        // <editor-fold desc="Members">
        /** Tag of this dialog fragment that can be used to identify the dialog */
        public static final String TAG = SecurityProviderDialog.class.getName();
        /** Key/tag for the resolve intent parcelable */
        public static final String ARG_RESOLVE_INTENT = String.format(Locale.US, "%s.ArgResolveIntent", TAG);
        private int resultCode;
        // </editor-fold>

        // <editor-fold desc="Constructors">
        {
            // Neither OK nor cancelled until the user chooses
            resultCode = 1;
        }
        // </editor-fold>

        // <editor-fold desc="Public methods">
        public Intent getResolveIntent()
        {
            final Bundle args = getArguments();
            if (args != null)
            {
                return args.getParcelable(ARG_RESOLVE_INTENT);
            }
            return null;
        }



        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Set before super so the callback fired by notifyDismissed already sees the cancel.
            resultCode = Activity.RESULT_CANCELED;
            super.onCancel(dialog);
        }
        // </editor-fold>

        // <editor-fold desc="Protected methods">
        @Override
        protected void configureBuilder(AlertDialog.Builder builder)
        {
            super.configureBuilder(builder);
            // Unlike the other dialogs this one can be cancelled; every path records a result
            // before notifying.
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    resultCode = Activity.RESULT_CANCELED;
                    notifyDismissed();
                }
            });
            builder.setNegativeButton(StringIds.NEGATIVE_BUTTON, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    resultCode = Activity.RESULT_CANCELED;
                    notifyDismissed();
                }
            });
        }



        @Override
        protected String getMessage()
        {
            return getString(StringIds.SECURITY_PROVIDER_MESSAGE);
        }



        @Override
        protected DialogInterface.OnClickListener createPositiveListener()
        {
            return new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    resultCode = Activity.RESULT_OK;
                    notifyDismissed();
                }
            };
        }



        @Override
        protected String getPositiveText()
        {
            return getString(StringIds.SECURITY_PROVIDER_POSITIVE_BUTTON);
        }



        @Override
        protected String getTitle()
        {
            return getString(StringIds.SECURITY_PROVIDER_TITLE);
        }



        // </editor-fold>

        public int getResultCode()
        {
            return resultCode;
        }
    }



    /**
     * Shown if the error can't be resolved. The dialog can only be closed with its positive
     * button
     */
    public static class UnresolvableErrorDialog extends BaseDialogFragment
    {
        /** Tag of this dialog fragment that can be used to identify the dialog */
        public static final String TAG = UnresolvableErrorDialog.class.getName();

        @Override
        protected void configureBuilder(AlertDialog.Builder builder)
        {
            super.configureBuilder(builder);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        @Override
        protected String getMessage()
        {
            return getString(StringIds.UNRESOLVABLE_ERROR_MESSAGE);
        }

        @Override
        protected String getTitle()
        {
            return getString(StringIds.UNRESOLVABLE_ERROR_TITLE);
        }
    }

    // </editor-fold>
}
