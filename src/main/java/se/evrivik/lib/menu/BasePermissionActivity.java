/*
 * Activity base that passes activity results and runtime permission results to a
 * PermissionDelegate first, and passes them on to the AppCompatActivity handling only when the
 * delegate returns false. The delegate is created in onCreate, and its state is saved and restored
 * with the activity's instance state bundle. The three callback methods do nothing, and the
 * support fragment manager is exposed through getFragmentManagerCompat.
 */
package se.evrivik.lib.menu;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

/**
 * Base activity that routes permission requests and their results through a permission delegate.
 */
public class BasePermissionActivity extends AppCompatActivity implements PermissionDelegate.PermissionCallback
{

    /**
     * Handles permission requests and their results.
     */
    private PermissionDelegate permissionHelper;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This activity is passed as the callback, and the superclass runs only when the delegate
        // returns false.
        if (!permissionHelper.onActivityResult(requestCode, resultCode, data, this))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the result and restore callbacks, which use permissionHelper without a
        // null check.
        permissionHelper = new PermissionDelegate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so permissionHelper is already set here.
        permissionHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        permissionHelper.saveState(outState);
    }

    /**
     * Empty defaults that subclasses override to receive results or to adjust the dialogs.
     */
    @Override
    public void onPermissionsResult(Map<String, Boolean> permissions, int requestCode) {}
    @Override
    public void configureSettingsDialog(int requestCode, PermissionDelegate.DialogConfig configuration) {}
    @Override
    public void configureRationaleDialog(int requestCode, PermissionDelegate.DialogConfig configuration) {}

    @NonNull
    @Override
    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

}
