/*
 * Runs a start screen that reads a login plugin id, an optional register plugin id and a popup
 * flag from its LoginStartScreenPlugin, exiting at once if there is no plugin. The login button
 * either reveals an embedded popup holding the login plugin's fragment or launches the login
 * plugin through the session store. The register link launches the register plugin, and the close
 * link exits. Popup visibility is saved from the view itself in onSaveInstanceState, read back in
 * onCreate and applied when onViewCreated builds the popup.
 */
package app.auth;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.plugin.PluginInfo;

import se.evrivik.lib.menu.ImmersiveFragment;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.LoginStartScreenPlugin;

/**
 * Start screen with a login button, a register link and an optional login popup.
 */
public class LoginStartFragment extends ImmersiveFragment<LoginStartScreenPlugin>
{
    private String loginPluginId;

    private String registerPluginId;

    /**
     * Starts from the plugin and is turned off when the popup view, the plugin or its fragment
     * cannot be found, so the login button falls back to launching the plugin.
     */
    private boolean showLoginPopup;

    /**
     * Last applied popup visibility, restored from saved state and applied at the end of
     * setupLoginPopup.
     */
    private boolean loginPopupVisible;

    private View loginPopupView;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( LayoutIds.login_start_screen, container, false );
    }

    /**
     * State is kept so the plugin ids and popup flags read in onCreate remain after recreation.
     */
    @Override
    public boolean shouldRetainState()
    {
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        LoginStartScreenPlugin plugin = getPlugin();
        if( plugin == null )
        {
            // Exits early, so the plugin ids and flags keep their defaults.
            exitFragment();
            return;
        }

        loginPluginId = plugin.getLoginPlugin();
        registerPluginId = plugin.getRegisterPlugin();
        showLoginPopup = plugin.isLoginPopup();
        loginPopupVisible = false;

        // Only a saved state overrides the default of hidden.
        if( savedInstanceState != null )
            loginPopupVisible = savedInstanceState.getBoolean( "se.evrivik.lib.mfr.auth.LoginStartScreen.LoginPopupVisible", false );
    }

    @Override
    public void onSaveInstanceState( Bundle bundle )
    {
        super.onSaveInstanceState( bundle );
        // Nothing is saved when the popup was never set up, so a restore then starts hidden.
        if( loginPopupView != null )
        {
            final boolean visible = loginPopupView.getVisibility() == View.VISIBLE;
            bundle.putBoolean( "se.evrivik.lib.mfr.auth.LoginStartScreen.LoginPopupVisible", visible );
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        // Call up the chain
        super.onViewCreated( view, savedInstanceState );

        // Setup
        setupLoginButton( view );
        setupCloseLink( view );
        setupRegisterLink( view );

        // Set up the login popup if it is enabled
        if( showLoginPopup )
            setupLoginPopup( view );
    }

    private void setupLoginPopup( View view )
    {
        // Get the popup view
        loginPopupView = view.findViewById( ViewIds.login_popup );
        if( loginPopupView == null )
        {
            Logger.warn( "Missing view for login popup!" );
            showLoginPopup = false;
            return;
        }

        // Lookup the plugin info in catalogue
        MfrApplication app = MfrApplication.getInstance();
        PluginInfo pluginInfo = app.getResourceByName( loginPluginId );
        if( pluginInfo == null )
        {
            Logger.error( "The configured login plugin could not be found: " + loginPluginId );
            showLoginPopup = false;
            return;
        }

        // If the popup fragment has not already been created then do so.
        FragmentManager fm = getChildFragmentManager();
        int viewId = ViewIds.login_popup_container;
        // After recreation the child fragment manager already holds the popup fragment, so a
        // second one is not added on top.
        if( fm.findFragmentById( viewId ) == null )
        {
            Bundle args = new Bundle();
            args.putString( "se.evrivik.lib.mfr.PluginId", loginPluginId );
            args.putInt( "view_type", 0 );
            args.putBoolean( "se.evrivik.lib.mfr.auth.Popup", true );

            // The same args are used both to choose the fragment and as its arguments.
            Fragment fragment = pluginInfo.fragmentForState( args );
            if( fragment == null )
            {
                Logger.warn( "No popup fragment for plugin: " + loginPluginId );
                showLoginPopup = false;
                return;
            }

            fragment.setArguments( args );

            FragmentTransaction ft = fm.beginTransaction();
            ft.add( viewId, fragment, null );
            ft.commit();
        }

        // Setup the close button
        View closeView = view.findViewById( ViewIds.login_popup_close );
        if( closeView != null )
            closeView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Hides the view directly without updating loginPopupVisible; onSaveInstanceState saves the
                    // state from the view's visibility.
                    loginPopupView.setVisibility( View.GONE );
                }
            } );

        // Show/hide the popup
        setLoginPopupVisible( loginPopupVisible );
    }

    private void setLoginPopupVisible( boolean visible )
    {
        if( loginPopupView != null )
        {
            // Nothing changes unless the popup exists, so calls made without a popup view do
            // nothing.
            loginPopupVisible = visible;
            loginPopupView.setVisibility( visible ? View.VISIBLE : View.GONE );
        }
    }

    private void setupCloseLink( View view )
    {
        final TextView closeView = view.findViewById( ViewIds.cancel );
        if( closeView != null )
        {
            // Underlines the whole close text by adding the flag to the existing paint flags.
            closeView.setPaintFlags( closeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
            closeView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    exitFragment();
                }
            } );
        }
    }

    private void setupRegisterLink( View view )
    {
        final TextView registerLink = view.findViewById( ViewIds.register_link );
        // Without a register plugin, the link is made invisible but keeps its space in the layout,
        // and it gets no listener.
        if( registerPluginId == null )
        {
            if( registerLink != null )
                registerLink.setVisibility( View.INVISIBLE );
            return;
        }

        if( registerLink != null )
        {
            // Launch the register plugin on click
            registerLink.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The plugin is looked up at click time, so a missing plugin shows a toast
                    // instead of failing during setup.
                    PluginInfo pluginInfo = MfrApplication.getInstance().getResourceByName( registerPluginId );
                    if( pluginInfo == null )
                    {
                        Logger.error( "The configured register plugin could not be found: " + registerPluginId );
                        Toast.makeText( getContext(), StringIds.register_plugin_missing, Toast.LENGTH_LONG ).show();
                    }
                    else
                        launchPlugin( pluginInfo );
                }
            } );

            // Apply 'underline' to first occurrence of the register word
            String s1 = getString( StringIds.register_text );
            String s2 = getString( StringIds.register_word );
            SpannableString spannableString = new SpannableString( s1 );
            // If the register word is not in the text, indexOf gives -1 and no span is set;
            // otherwise the span covers just the word. For example, a word of length 8 at index 10
            // covers 10 to 18, end excluded.
            int idx1 = s1.indexOf( s2 );
            int idx2 = idx1 + s2.length();
            if( idx1 != -1 )
                spannableString.setSpan( new UnderlineSpan(), idx1, idx2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            registerLink.setText( spannableString );
        }
    }

    private void setupLoginButton( View view )
    {
        // There is no null check here, so the layout must contain the login button.
        Button button = view.findViewById( ViewIds.login_button );
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The login plugin must exist even when only the popup is shown.
                PluginInfo pluginInfo = MfrApplication.getInstance().getResourceByName( loginPluginId );
                if( pluginInfo == null )
                {
                    Logger.error( "The configured login plugin could not be found: " + loginPluginId );
                    Toast.makeText( getContext(), StringIds.login_plugin_missing, Toast.LENGTH_LONG ).show();
                    return;
                }

                // Show the login popup if it's enabled for this start screen, else launch the login plugin.
                if( showLoginPopup )
                    setLoginPopupVisible( true );
                else
                    launchPlugin( pluginInfo );
            }
        } );
    }

    private void launchPlugin( PluginInfo pluginInfo )
    {
        // Passes no extra arguments to the session store's launch.
        MfrApplication.getInstance().getSessionStore().launch( pluginInfo, null );
    }
}
