package se.evrivik.lib.menu;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

/**
 * Base fragment that routes permission requests and their results through a permission delegate.
 */
public abstract class BasePermissionFragment extends Fragment implements PermissionDelegate.PermissionCallback
{
    /**
     * Permission delegate.
     */
    private PermissionDelegate permissionHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results the delegate does not take are passed on to the fragment's default handling.
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        permissionHelper.saveState(outState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (!permissionHelper.onActivityResult(requestCode, resultCode, data, this))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and restored here, so all the other methods assume that onCreate has already run.
        permissionHelper = new PermissionDelegate(requireContext());
        permissionHelper.restoreState(savedInstanceState);
    }

    /**
     * Request the permissions with both options of the delegate (rationale and settings dialogs) turned off.
     */
    public final void requestPermissionsWithoutRationaleOrSettings(final String[] permissions, final int requestCode) {
        requestPermissionsWithOptions(
                permissions,
                false,
                false,
                requestCode
        );
    }

    /**
     * Request the permissions through the permission delegate.
     */
    public final void requestPermissionsWithOptions(final String[] permissions,
                                              boolean showRationale,
                                              boolean showSettings,
                                              int requestCode) {
        // The fragment passes itself as the callback, so results come back through
        // onPermissionsResult; permissions already granted are reported without a request.
        permissionHelper.requestPermissions(
                permissions,
                showRationale,
                showSettings,
                requestCode,
                this
        );
    }

    /**
     * Checks whether the given permissions are granted.
     */
    public final boolean hasPermissions(final String... permissions) {
        // Passes requireContext() as the context, so this should only be called while the fragment is attached.
        return permissionHelper.isGranted(requireContext(), permissions);
    }

    /**
     * Checks with the permission delegate whether the given permissions are declared in the manifest.
     */
    public final boolean arePermissionsDeclared(String... permissions) {
        return permissionHelper.isDeclared(permissions);
    }

    @Override
    public void onPermissionsResult(Map<String, Boolean> permissions, int requestCode){}
    @Override
    public void configureSettingsDialog(int requestCode, PermissionDelegate.DialogConfig configuration){}
    @Override
    public void configureRationaleDialog(int requestCode, PermissionDelegate.DialogConfig configuration){}

    @NonNull
    @Override
    public FragmentManager getFragmentManagerCompat() {
        return getParentFragmentManager();
    }
}
