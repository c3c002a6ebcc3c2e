/*
 * Wraps Android runtime permission requests for a host that implements PermissionCallback, and
 * reports a map of permission to granted flag. requestPermissions reports at once when nothing is
 * missing. Otherwise requestWithRationale stores the permissions, request code and settings flag,
 * then either shows a rationale dialog or asks the callback to request them. The dialogs send
 * result codes back through onActivityResult, which turns them into a repeat request, a jump to
 * the app's settings page or a final report. onRequestPermissionsResult may show the settings
 * dialog, and saveState/restoreState carry the stored request across recreation.
 */
package se.evrivik.lib.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import app.support.RequestCodeRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionDelegate {

    /**
     * One request code, shared by all instances, marks returns from the app settings screen. This
     * lets onActivityResult tell them apart from dialog results, which arrive under the caller's
     * own request code.
     */
    private static final int settingsRequestCode = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.PermissionDelegate.AppSettings");

    /**
     * Holds the permissions the app's manifest requests, read once when the class loads. If the
     * package lookup fails the list stays empty, and isDeclared then rejects any non-null array
     * that has an entry.
     */
    private final static List<String> declaredPermissions = loadDeclaredPermissions();

    private final Context context;

    /**
     * State of the request in flight, set by requestWithRationale or restoreState and read back
     * when dialog, settings and system results arrive; requestCode is -1 after restoring without
     * saved data.
     */
    private String[] permissions;
    private int requestCode;
    private boolean showSettingsDialog;

    public PermissionDelegate(Context context) {
        this.context = context;
    }

    /**
     * Queries PackageManager with GET_PERMISSIONS for this package through the application
     * singleton's context; a null PackageInfo or null requestedPermissions yields an empty list
     * rather than null.
     */
    private static List<String> loadDeclaredPermissions() {
        List<String> permissions = new ArrayList<>();
        Context context = MfrApplication.getInstance().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null && packageInfo.requestedPermissions != null)
                Collections.addAll(permissions, packageInfo.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Error listing declared permissions!", e);
        }
        return permissions;
    }

    /**
     * True only when there is at least one result and each one equals PERMISSION_GRANTED; an empty
     * array counts as not granted. For example, a single PERMISSION_DENIED (-1) gives false.
     */
    private static boolean allGranted(int... results) {
        if (results.length < 1)
            return false;
        for (int result : results)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Opens the system details page for this package through a package: URI; the result comes back
     * under settingsRequestCode.
     */
    private void openAppSettings(PermissionCallback callback) {
        Uri uri = Uri.parse("package:" + context.getApplicationContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        callback.startActivityForResult(intent, settingsRequestCode);
    }

    /**
     * A rationale is shown only when the caller asked for one and the callback reports that at
     * least one permission warrants an explanation.
     */
    private boolean needsRationale(String[] permissions, boolean showRationale,
                                   PermissionCallback callback) {
        return showRationale && shouldShowRationale(permissions, callback);
    }

    /**
     * The settings dialog is offered only when enabled and needsSettingsRedirect finds an
     * ungranted permission with no rationale.
     */
    private boolean needsSettingsDialog(String[] permissions, boolean showDialog,
                                        PermissionCallback callback) {
        return showDialog && needsSettingsRedirect(permissions, callback);
    }

    private boolean shouldShowRationale(String[] permissions, PermissionCallback callback) {
        if (permissions != null && permissions.length >= 1) {
            for (String permission : permissions) {
                if (callback.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true on the first permission that is still not granted and for which the callback
     * reports no rationale; null or empty input gives false.
     */
    private boolean needsSettingsRedirect(String[] permissions, PermissionCallback callback) {
        if (permissions != null && permissions.length >= 1) {
            for (String permission : permissions) {
                if (!isGranted(context, permission)) {
                    if (!callback.shouldShowRequestPermissionRationale(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Display a dialog to the user explaining why the permission(s) is needed.
     */
    private void showRationaleDialog(final int requestCode, PermissionCallback callback) {
        // The callback fills a DialogConfig whose bundle becomes the dialog's arguments. A
        // Fragment callback becomes the target fragment so the button result reaches it; otherwise
        // the dialog falls back to the hosting BasePermissionActivity.
        RationaleDialog dialog = new RationaleDialog();
        DialogConfig dialogConfig = new DialogConfig(context);
        callback.configureRationaleDialog(requestCode, dialogConfig);
        dialog.setArguments(dialogConfig.getArgs());
        dialog.setTargetFragment((callback instanceof Fragment) ?
                (Fragment) callback : null, requestCode);
        dialog.show(callback.getFragmentManagerCompat(), "RationaleDialog");
    }

    private void showSettingsDialog(final int requestCode, PermissionCallback callback) {
        // Same wiring as the rationale dialog; its buttons report result code 1 for the settings
        // page and 2 for giving up.
        SettingsDialog dialog = new SettingsDialog();
        DialogConfig dialogConfig = new DialogConfig(context);
        callback.configureSettingsDialog(requestCode, dialogConfig);
        dialog.setArguments(dialogConfig.getArgs());
        dialog.setTargetFragment((callback instanceof Fragment) ?
                (Fragment) callback : null, requestCode);

        dialog.show(callback.getFragmentManagerCompat(), "SettingsDialog");
    }

    /**
     * Hands off to requestWithRationale when anything is missing. Below API 23 it never requests
     * and reports isGranted per permission, which is true for declared permissions and false for
     * undeclared ones.
     */
    public void requestPermissions(String[] permissions, boolean showRationale, boolean showSettingsDialog,
                                   int requestCode, PermissionCallback callback) {
        Map<String, Boolean> results = new HashMap<>();

        // Previous to API 23, manifest/load time permissions are always granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (String permission : permissions)
                results.put(permission, isGranted(context, permission));
            callback.onPermissionsResult(results, requestCode);
            return;
        }

        // This map is only delivered when every permission is granted; on the other path
        // requestWithRationale builds its own results.
        boolean allGranted = true;
        for (String permission : permissions) {
            boolean granted = isGranted(context, permission);
            if (!granted)
                allGranted = false;
            results.put(permission, granted);
        }

        if (allGranted)
            callback.onPermissionsResult(results, requestCode);
        else
            requestWithRationale(permissions, showRationale, showSettingsDialog, requestCode,
                    callback);
    }

    /**
     * Null or empty input counts as granted. Otherwise every permission must be in the manifest.
     * On API 23 and up, with a non-null context, each permission must then pass
     * checkSelfPermission, and the first failure returns false. The context argument is used here,
     * not the field.
     */
    public boolean isGranted(Context context, String... permissions) {
        if (permissions == null || permissions.length < 1) {
            return true;
        }
        if (!isDeclared(permissions)) return false;

        // Permission is always granted prior to Build.VERSION_CODES.M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (context == null) {
            Logger.warn("No context found!");
            return false;
        }

        for (String permission : permissions) {
            if (permission == null || TextUtils.isEmpty(permission))
                continue;
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * A null array counts as declared, and an empty array gives true; otherwise each entry must
     * appear in the manifest list.
     */
    public boolean isDeclared(String... permissions) {
        if (permissions == null)
            return true;

        for (String permission : permissions) {
            if (!declaredPermissions.contains(permission))
                return false;
        }
        return true;
    }

    /**
     * Handle result from the settings & rationale dialogs.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                    PermissionCallback callback) {
        // Returns true when the code belongs to this delegate. A return from the settings screen
        // re-checks the stored permissions and reports them under the original request code, not
        // settingsRequestCode. This needs permissions to have been set by requestWithRationale or
        // restoreState.
        if (requestCode == settingsRequestCode) {
            Map<String, Boolean> results = new HashMap<String, Boolean>();
            for (String permission : permissions)
                results.put(permission, isGranted(context, permission));
            callback.onPermissionsResult(results, this.requestCode);
            return true;
        }

        // RESULT_CANCELED comes from the rationale dialog's button and triggers the actual
        // request. Code 1 is the settings dialog's positive button. Code 2 is its negative button
        // or a cancel, and reports the current state as final.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) { // Ask the user again.
                callback.requestPermissions(permissions, this.requestCode);
            } else if (resultCode == 1) {   // Request settings page.
                openAppSettings(callback);
            } else if (resultCode == 2) {   // Permission not granted.
                Map<String, Boolean> results = new HashMap<String, Boolean>();
                for (String permission : permissions)
                    results.put(permission, isGranted(context, permission));
                callback.onPermissionsResult(results, this.requestCode);
            } else {
                Logger.warn("Unhandled result for current request: " + resultCode);
            }
            return true;
        }

        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results,
                                              PermissionCallback callback) {
        // Pairs each returned permission with the result at the same index, so results must be at
        // least as long as permissions. The settings dialog is shown before the results are
        // reported, so a later choice in it yields a second report through onActivityResult.
        if (requestCode == this.requestCode) {
            Map<String, Boolean> permissionResults = new HashMap<String, Boolean>();
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = allGranted(results[i]);
                permissionResults.put(permissions[i], granted);
            }
            // Uses the flag stored by requestWithRationale, not one passed with this result.
            if (needsSettingsDialog(permissions, showSettingsDialog, callback))
                showSettingsDialog(requestCode, callback);
            callback.onPermissionsResult(permissionResults, requestCode);
            return true;
        }

        return false;
    }

    /**
     * Request permissions.
     */
    public void requestWithRationale(String[] permissions, final boolean showRationale,
                                     boolean showSettingsDialog,
                                     final int requestCode, PermissionCallback callback) {
        // Undeclared permissions are reported as results at once; they are not requested.
        if (!isDeclared(permissions)) {
            Map<String, Boolean> results = new HashMap<>();
            // Each entry gets its own isGranted check, so declared permissions in a mixed array
            // still report their real state.
            for (String permission : permissions)
                results.put(permission, isGranted(context, permission));
            callback.onPermissionsResult(results, requestCode);
            return;
        }

        // The request is stored before anything is shown so that later dialog, settings and system
        // results can be matched to it; saveState persists these three fields.
        this.showSettingsDialog = showSettingsDialog;
        this.requestCode = requestCode;
        this.permissions = permissions;

        if (needsRationale(permissions, showRationale, callback)) {
            showRationaleDialog(this.requestCode, callback);
        } else {
            callback.requestPermissions(this.permissions, this.requestCode);
        }
    }

    /**
     * Resets requestCode to -1 first so a null bundle leaves no matching request code; in that
     * case permissions and the settings flag keep their values. Missing keys give -1 and false.
     */
    public void restoreState(Bundle savedState) {
        requestCode = -1;
        if (savedState != null) {
            requestCode = savedState.getInt("se.evrivik.lib.mfr.PermissionDelegate.RequestCode", -1);
            permissions = savedState.getStringArray("se.evrivik.lib.mfr.PermissionDelegate.Permissions");
            showSettingsDialog = savedState.getBoolean("se.evrivik.lib.mfr.PermissionDelegate.ShowSettingsDialog");
        }
    }

    /**
     * Stores the current request under fixed keys that restoreState reads back.
     */
    public void saveState(Bundle args) {
        args.putInt("se.evrivik.lib.mfr.PermissionDelegate.RequestCode", requestCode);
        args.putStringArray("se.evrivik.lib.mfr.PermissionDelegate.Permissions", permissions);
        args.putBoolean("se.evrivik.lib.mfr.PermissionDelegate.ShowSettingsDialog", showSettingsDialog);
    }

    /**
     * Implemented by the activity or fragment hosting the request; it performs the platform calls
     * (requesting, rationale checks, starting activities), receives the results and supplies the
     * dialog text.
     */
    interface PermissionCallback {
        FragmentManager getFragmentManagerCompat();

        boolean shouldShowRequestPermissionRationale(String permission);

        void requestPermissions(String[] permissions, int requestCode);

        void onPermissionsResult(Map<String, Boolean> results, int requestCode);

        void startActivityForResult(Intent intent, int requestCode);

        void configureRationaleDialog(int requestCode, DialogConfig config);

        void configureSettingsDialog(int requestCode, DialogConfig config);
    }

    /**
     * Dialog text comes from the DialogConfig arguments when a title or message was set, and from
     * the given default string resource otherwise. Results go to the hosting
     * BasePermissionActivity when no target fragment is set.
     */
    private static abstract class BaseDialogFragment extends DialogFragment {

        /**
         * Returns null with a warning when the fragment is detached or the host is not a
         * BasePermissionActivity; callers then drop the result.
         */
        protected BasePermissionActivity getPermissionActivity() {
            FragmentActivity activity = getActivity();
            if (activity == null || !(activity instanceof BasePermissionActivity)) {
                Logger.warn("Could not resolve BasePermissionActivity.");
                return null;
            }
            return (BasePermissionActivity) activity;
        }

        protected String getTitle(int defaultTitleRes) {
            return resolveString(defaultTitleRes, "se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Title");
        }

        protected String getMessage(int defaultMessageRes) {
            return resolveString(defaultMessageRes, "se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Message");
        }

        private String resolveString(int resourceId, String argumentKey) {
            String argString = null;
            Bundle args = getArguments();
            if (args != null)
                argString = args.getString(argumentKey);
            return argString == null ? getString(resourceId) : argString;
        }
    }

    public static class RationaleDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog can't be cancelled, not even by an outside touch, so the only way out is
            // the button. It sends RESULT_CANCELED under the target request code, which
            // onActivityResult takes as the signal to request the permissions.
            String title = getTitle(StringIds.rationaleDialogTitle);
            String message = getMessage(StringIds.rationaleDialogMessage);
            Dialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(StringIds.rationaleDialogButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getTargetFragment() != null) {
                                getTargetFragment()
                                        .onActivityResult(getTargetRequestCode(),
                                                Activity.RESULT_CANCELED, null);
                            } else {
                                BasePermissionActivity activity = getPermissionActivity();
                                if (activity == null)
                                    return;
                                activity
                                        .onActivityResult(getTargetRequestCode(),
                                                Activity.RESULT_CANCELED, null);
                            }
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }

    }

    public static class SettingsDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back presses and outside touches go through onCancel and report 2 like the negative
            // button, so leaving without the settings button still reports a result.
            String title = getTitle(StringIds.settingsDialogTitle);
            String message = getMessage(StringIds.settingsDialogMessage);
            return new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(StringIds.settingsDialogButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendResult(1);
                        }
                    })
                    .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog, notify of cancels.
                            sendResult(2);
                        }
                    }).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            // User cancelled the dialog, notify of cancels.
            sendResult(2);
        }

        /**
         * Sends the code to the target fragment's onActivityResult if one is set, otherwise to the
         * host BasePermissionActivity; with neither, the result is dropped.
         */
        private void sendResult(int resultCode) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
            } else {
                BasePermissionActivity activity = getPermissionActivity();
                if (activity == null)
                    return;
                activity.onActivityResult(getTargetRequestCode(), resultCode, null);
            }
        }
    }

    /**
     * Collects optional title and message overrides in a bundle that becomes the dialog's
     * arguments; only the delegate can create one and read the bundle.
     */
    public static class DialogConfig {

        private final Context context;
        private final Bundle args;

        private DialogConfig(Context context) {
            this.context = context;
            args = new Bundle();
        }

        private Bundle getArgs() {
            return args;
        }

        public void setTitleRes(int titleRes) {
            String title = resolveResString(titleRes);
            setTitle(title);
        }

        /**
         * Ids of zero or below, and ids that fail to resolve, give null. The setters ignore null,
         * so the dialog keeps its default text.
         */
        private String resolveResString(int titleRes) {
            if (titleRes > 0) {
                try {
                    return context.getString(titleRes);
                } catch (Exception e) {
                    Logger.debug("Permission dialog config string resource not found", e);
                }
            }
            return null;
        }

        /**
         * A null title leaves any earlier value in place; setMessage follows the same rule.
         */
        public void setTitle(String title) {
            if (title != null)
                args.putString("se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Title", title);
        }

        public void setMessageRes(int messageRes) {
            String message = resolveResString(messageRes);
            setMessage(message);
        }

        public void setMessage(String message) {
            if (message != null)
                args.putString("se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Message", message);
        }

    }
}
