/*
 * Drives a logout form built on AuthFragment. Pressing logout shows progress, stores a logged-out
 * result with fresh AuthData for the plugin with the last flag false, then sends the auth report.
 * When the report comes back as reported, saved credentials are cleared according to the checkbox,
 * the result is stored again with the flag true, and onLogoutFinished runs. A failed report skips
 * all three steps.
 */
package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.log.Logger;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

public class LogoutFragment<T extends AuthPlugin> extends AuthFragment<T>
{
    private View logoutButton;

    private View cancelButton;

    private CheckBox rememberCheckBox;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Setup default view
        final View view = super.onCreateView( inflater, container, savedInstanceState );

        // Setup user interfaces
        logoutButton = view.findViewById( ViewIds.logout_button );
        cancelButton = view.findViewById( ViewIds.cancel );
        // The checkbox starts from CredentialStore.isEnabled, which returns false, so it starts
        // unchecked.
        rememberCheckBox = view.findViewById( ViewIds.clear_credentials );
        if( rememberCheckBox != null )
            rememberCheckBox.setChecked( CredentialStore.isEnabled( getActivity(), pluginId ) );

        // Setup listeners
        setupListeners();
        return view;
    }

    private void setupListeners()
    {
        logoutButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                startLogout();
            }
        } );
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                onCancelPressed();
            }
        } );
    }

    @Override
    protected void setFieldsEnabled( boolean enable )
    {
        super.setFieldsEnabled( enable );
        // These views are used without null checks, so the logout layout must provide all three.
        logoutButton.setEnabled( enable );
        cancelButton.setEnabled( enable );
        rememberCheckBox.setEnabled( enable );
    }

    protected void clearSavedCredentials()
    {
        // One checkbox value both records the clear-credentials preference and decides whether
        // stored credentials are deleted or only dropped from memory.
        final boolean isChecked = isRememberChecked();
        CredentialStore.setClearCredentials( getActivity(), pluginId, isChecked );
        CredentialStore.forgetCredentials( getActivity(), pluginId, isChecked );
    }

    protected void onLogoutFinished()
    {
        throw null;
    }

    protected void onLogoutDone( boolean success )
    {
        if( ConnectivityTester.ENABLED )
            Logger.debug( "Logout done, successful: " + success );

        // Reloads the plugins whether or not the logout succeeded.
        reloadPlugins();
    }

    protected final void startLogout()
    {
        if( ConnectivityTester.ENABLED )
            Logger.debug( "Logout start" );

        showLogoutProgress();

        // Store the logged out state and report it
        storeResult( AuthResult.LOGGED_OUT, new AuthData( pluginId ), false );
        sendAuthReport();
    }

    protected void showLogoutProgress()
    {
        showBusy( getLogoutMessage() );
    }

    protected boolean isRememberChecked()
    {
        return rememberCheckBox != null && rememberCheckBox.isChecked();
    }

    protected @SuppressWarnings( "SameReturnValue" ) String getLogoutMessage()
    {
        return getString( StringIds.logging_out );
    }

    @Override
    protected void handleReportFailure( AuthResult result, AuthData authData, boolean reported, int errorCode )
    {
        if( ConnectivityTester.ENABLED )
        {
            Logger.debug( "Auth report done (logout) - " + result + ", data: " + authData +
                                  ", successful: " + reported + ", errorCode: " + errorCode );
        }

        super.handleReportFailure( result, authData, reported, errorCode );
        // When the report fails, credentials are kept and onLogoutFinished is not called.
        if( reported )
        {
            clearSavedCredentials();
            storeResult( result, authData, true );

            onLogoutFinished();
        }
    }

    protected String getTitleText()
    {
        throw new AbstractMethodError();
    }

    @Override
    protected int getErrorColorId()
    {
        return ColorIds.logout_title;
    }

    @Override
    protected int getDefaultColorId()
    {
        return ColorIds.logout_default;
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.logout;
    }
}
