/*
 * Drives a login form built on AuthFragment. It wires the username, password, remember-credentials
 * and info views. On login it shows progress, hides the keyboard and runs a connectivity check
 * against the auth provider before calling onLoginAuthorized. handleLoginResult turns the outcome
 * into either saved credentials plus a stored, unverified login and an auth report, or an error
 * message. When the report comes back, handleReportFailure marks a reported login as verified,
 * stores it again and reloads plugins. The protected label and text getters supply every string
 * shown and can be overridden.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.log.Logger;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/**
 * Launched to present the login form to the user.
 */
public class LoginFragment<T extends AuthPlugin> extends AuthFragment<T> implements View.OnFocusChangeListener
{
    /**
     * Protected, so reachable from subclasses; null when the layout has no such view, which is
     * checked before each use here.
     */
    protected EditText usernameField;

    protected EditText passwordField;

    private View loginButton;

    private View cancelButton;

    private TextView infoView;

    private CheckBox rememberCheckBox;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Setup default view
        final View view = super.onCreateView( inflater, container, savedInstanceState );

        // Setup user interfaces
        usernameField = view.findViewById( ViewIds.username );
        passwordField = view.findViewById( ViewIds.password );
        // Both text fields share this fragment as focus listener, which brings up the keyboard
        // when either gains focus.
        if( passwordField != null )
            passwordField.setOnFocusChangeListener( this );
        loginButton = view.findViewById( ViewIds.login_button );
        cancelButton = view.findViewById( ViewIds.cancel );
        infoView = view.findViewById( ViewIds.info_text );
        if( infoView != null )
        {
            infoView.setVisibility( isInfoVisible() ? View.VISIBLE : View.GONE );
            infoView.setText( getInfoText() );
        }
        rememberCheckBox = view.findViewById( ViewIds.remember_credentials );

        // Restore the 'remember credentials' state
        final boolean saveCredentials = CredentialStore.shouldSaveCredentials( getActivity(), pluginId );
        // The stored setting, which defaults to true, sets the checkbox and also decides whether
        // onLoginFormShown runs; the checkbox is read back only when credentials are persisted
        // after a successful login.
        if( rememberCheckBox != null )
            rememberCheckBox.setChecked( saveCredentials );

        if( saveCredentials )
            onLoginFormShown();

        // Setup titles on login plugin
        TextView textView = view.findViewById( ViewIds.username_label );
        if( textView != null )
            textView.setText( getLoginLabel() );
        textView = view.findViewById( ViewIds.password_label );
        if( textView != null )
            textView.setText( getPasswordLabel() );
        // This is the remember checkbox looked up above; a CheckBox is a TextView, so this sets
        // its label.
        textView = view.findViewById( ViewIds.remember_credentials );
        if( textView != null )
            textView.setText( getRememberLabel() );

        // Setup listeners
        if( usernameField != null )
        {
            usernameField.setOnFocusChangeListener( this );
            usernameField.setHint( getUsernameHint() );
            usernameField.setInputType( getInputType() );
        }
        // setupListeners uses loginButton and cancelButton without null checks, so the layout must
        // contain both.
        setupListeners();

        // Show an error if the user has been logged out automatically
        if( authData != null && authData.isAutoLoggedOut() )
            showError( getString( StringIds.auto_logged_out ) );
        return view;
    }

    private void setupListeners()
    {
        loginButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                startLogin();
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
        // The info link, when present, opens the plugin's registration view instead of logging in.
        if( infoView != null )
            infoView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    openRegistration();
                }
            } );
    }

    protected @SuppressWarnings( "SameReturnValue" ) boolean isInfoVisible()
    {
        // By default the info link is shown if the plugin supports custom auth
        final T plugin = getPlugin();
        // Without a plugin the info link is hidden.
        if( plugin != null )
            return plugin.hasCustomAuth();

        return false;
    }

    protected void openRegistration()
    {
        final Bundle args = new Bundle();
        // View type 4 asks the plugin for its registration view.
        args.putInt( "view_type", 4 );
        startPlugin( args );
    }

    @Override
    protected void setFieldsEnabled( boolean enable )
    {
        // The base state is changed first, then every view this class found is toggled; absent
        // views are skipped.
        super.setFieldsEnabled( enable );
        if( usernameField != null )
            usernameField.setEnabled( enable );
        if( passwordField != null )
            passwordField.setEnabled( enable );
        if( loginButton != null )
            loginButton.setEnabled( enable );
        if( cancelButton != null )
            cancelButton.setEnabled( enable );
        if( infoView != null )
            infoView.setEnabled( enable );
        if( rememberCheckBox != null )
            rememberCheckBox.setEnabled( enable );
    }

    protected void handleLoginResult( AuthResult result, AuthData authData, String errorCode )
    {
        // Debug logging runs only when ConnectivityTester.ENABLED is set.
        if( ConnectivityTester.ENABLED )
            Logger.debug( "Login done - " + result + ", data: " + authData + ", errorCode: " + errorCode );

        switch( result )
        {
        case LOGGED_IN:
            // Credentials are persisted before the result is stored and reported, so the remember
            // choice is saved even if the report later fails.
            persistCredentials();

            // Store the login and report it to the MFR server
            authData.setMfrVerified( false );
            // Stored as not yet confirmed by the MFR server; handleReportFailure sets it verified
            // and stores it again once the report goes through.
            storeResult( result, authData, true );
            sendAuthReport();
            break;

        case LOGGED_OUT:
            // A logged-out result is not expected from a login, so it is only logged and the form
            // is left as it is.
            Logger.warn( "Unexpected login result: " + result );
            break;

        case CANCELLED:
            failWithMessage( getString( StringIds.login_cancelled ) );
            break;

        case INVALID_CREDENTIALS:
            // Common error. ie. wrong user name / password
            failWithMessage( getString( StringIds.invalid_credentials ) );
            break;

        case SERVER_ERROR:
            // The server error message is formatted with the errorCode string.
            failWithMessage( getString( StringIds.server_error, errorCode ) );
            break;

        // Any other result leaves the form unchanged.
        default:
            break;
        }
    }

    protected void persistCredentials()
    {
        // If user is marked as 'remember credentials' store them for later use.
        final boolean enabled = isRememberChecked();
        // The checkbox value is saved as the plugin's preference first; it then decides whether
        // the exported credentials go to preferences or stay only in the in-memory cache.
        CredentialStore.setSaveCredentials( getActivity(), pluginId, enabled );
        CredentialSource credSource = createCredentialSource();
        // A null source skips saving, leaving any earlier credentials in place.
        if( credSource != null )
            CredentialStore.saveCredentials( getActivity(), pluginId, credSource, enabled );
    }

    protected CredentialSource createCredentialSource()
    {
        throw null;
    }

    protected final void startLogin()
    {
        if( ConnectivityTester.ENABLED )
            Logger.debug( "Login start" );

        // Progress shows before the asynchronous connectivity check; its callback then either
        // continues to onLoginAuthorized or shows the no-connection message.
        showLoginProgress();
        hideKeyboard();

        runAuthFlow( ConnectivityTester.ServerType.AUTH_PROVIDER,
                          new ConnectivityTester.ConnectivityCallback()
                          {
                              @Override
                              public void onConnectivity( boolean success )
                              {
                                  if( success )
                                      onLoginAuthorized();
                                  else
                                      failWithMessage( getString( StringIds.no_connection ) );
                              }
                          } );
    }

    protected void onLoginAuthorized()
    {
        throw null;
    }

    protected void showLoginProgress()
    {
        showBusy( getLoginProgressMessage() );
    }

    @Override
    public void onFocusChange( final View field, boolean hasFocus )
    {
        // If this text field got focus then show the keyboard.
        if( hasFocus )
        {
            // The work is posted with a 100 ms delay on the field's own queue; it requests focus
            // again before asking the input method manager to show the keyboard. Losing focus does
            // nothing.
            final InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
            field.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    field.requestFocus();
                    imm.showSoftInput( field, 0 );
                }
            }, 100 );
        }
    }

    @Override
    protected void handleReportFailure( AuthResult result, AuthData authData, boolean reported, int errorCode )
    {
        if( ConnectivityTester.ENABLED )
            Logger.debug( "Auth report done (login) - " + result + ", data: " + authData +
                                  ", successful: " + reported + ", errorCode: " + errorCode );

        // After an automatic logout, both the base handling and the verified store below are
        // skipped.
        if( authData.isAutoLoggedOut() )
        {
            // After an automatic logout just reload the plugins
            reloadPlugins();
            return;
        }

        // Do the standard handling of the result
        super.handleReportFailure( result, authData, reported, errorCode );

        // A successful report: mark the login as verified, store it and reload the plugins.
        if( reported )
        {
            // Runs only after the base handling; when reported is false, the stored login stays
            // unverified.
            authData.setMfrVerified( true );
            storeResult( result, authData, true );
            reloadPlugins();
        }
    }

    @Override
    protected void cancelAuth()
    {
        // During an auto logout, cancelling never shows a failure: it stores a logged-out result
        // with the flag cleared, then checks the MFR server. Only if that check succeeds is a
        // CANCELLED report sent.
        if( authData != null && authData.isAutoLoggedOut() )
        {
            // Never fail, just log the user out
            if( ConnectivityTester.ENABLED )
                Logger.debug( "Login cancelled (auto-logged-out), data: " + authData );

            authData.setAutoLoggedOut( false );
            storeResult( AuthResult.LOGGED_OUT, authData, true );
            runMfrServerAuth( new ConnectivityTester.ConnectivityCallback()
            {
                @Override
                public void onConnectivity( boolean success )
                {
                    if( success )
                    {
                        authResult = AuthResult.CANCELLED;
                        sendAuthReport();
                    }

                    // The base cancellation runs whether or not the check succeeded.
                    LoginFragment.super.cancelAuth();
                }
            } );
        }
        else
            super.cancelAuth();
    }

    protected void onLoginFormShown()
    {
        // Does nothing by default. Called when the stored 'remember credentials' setting is on.
    }

    protected boolean isRememberChecked()
    {
        // False when the layout has no checkbox, so credentials are then kept only in memory after
        // a login.
        return rememberCheckBox != null && rememberCheckBox.isChecked();
    }

    protected String getLoginProgressMessage()
    {
        return getString( StringIds.logging_in );
    }

    protected CharSequence getInfoText()
    {
        return getText( StringIds.login_info );
    }

    protected CharSequence getRememberLabel()
    {
        return getString( StringIds.remember_credentials );
    }

    protected CharSequence getPasswordLabel()
    {
        return getString( StringIds.password_label );
    }

    protected CharSequence getLoginLabel()
    {
        return getString( StringIds.login_label );
    }

    protected int getInputType()
    {
        // Applied to the username field in onCreateView.
        return InputType.TYPE_CLASS_TEXT;
    }

    protected CharSequence getUsernameHint()
    {
        // Null leaves the username field without a hint.
        return null;
    }

    protected String getTitleText()
    {
        throw new AbstractMethodError();
    }

    @Override
    protected int getErrorColorId()
    {
        return ColorIds.login_title;
    }

    @Override
    protected int getDefaultColorId()
    {
        return ColorIds.login_default;
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.login;
    }
}
