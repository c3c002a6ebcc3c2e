/*
 * Signs the user out by clearing the ADAL token cache and stored cookies for the plugin's
 * authority, plus any cookie keys containing configured keywords. onCreate copies the authority,
 * keywords and credentials mode from the plugin. The mode decides both whether clearing happens
 * and whether the "remember" choice is shown. In NO_SAVE and CLEAR_ALL modes the option container
 * is hidden and clearing always runs.
 */
package se.evrivik.lib.adal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.CookieStore2;

import com.microsoft.aad.adal.AuthenticationContext;

import java.util.ArrayList;
import java.util.HashSet;

import app.auth.LogoutFragment;
import app.log.Logger;

import res.AuthStrings;
import adal.auth.ViewIds;

/**
 * Logout operation for the ADAL plugin.
 * It clears the locally stored tokens and cookies.
 */
public class AdalLogoutFragment extends LogoutFragment< AdalAuthPlugin >
    {
    /**
     * Substrings matched against cookie store keys; a key containing any of them is removed.
     */
    private ArrayList< String > clearKeywords;

    private AdalAuthPlugin.CredentialsMode saveMode;

    private String authority;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle state)
        {
        View view = super.onCreateView( inflater, container, state );

        // hide the fragment container when the cache is always cleared
        if( shouldSkipCacheClear() )
            {
            // If the layout has no such container, nothing is hidden.
            final View content = view.findViewById( ViewIds.fragmentContainer );

            if( content != null )
                content.setVisibility( View.GONE );
            }
        return view;
        }

    @Override
    protected void onLogoutFinished()
        {
        boolean ok = false;

        try {
            // Clearing is skipped only in MAYBE_CLEAR mode with the remember box unchecked; any
            // other mode always clears.
            if( saveMode != AdalAuthPlugin.CredentialsMode.MAYBE_CLEAR || isRememberChecked() )
                {
                // clear ADAL token cache
                AuthenticationContext authContext = new AuthenticationContext( getActivity(), authority, false );
                authContext.getCache().removeAll();

                // clear user data, i.e. cookies
                CookieStore2.remove( authority );
                if( clearKeywords != null )
                    {
                    // Keys are copied into a new set first, so removals do not change the
                    // collection being looped over.
                    HashSet< String > keySet = new HashSet<>( CookieStore2.keys() );

                    for( String key : keySet )
                        {
                        for( String clearKey : clearKeywords )
                            if( key.contains( clearKey ) )
                                CookieStore2.remove( key );
                        }
                    }
                }

            // Success is reported even when clearing was skipped.
            ok = true;
            }
        catch( Exception e )
            {
            Logger.error( "ADAL - Error in logout", e );
            }

        // Runs on both success and failure, so the logout flow always completes.
        onLogoutDone( ok );
        }

    @Override
    protected boolean isRememberChecked()
        {
        // These modes force clearing regardless of what the user selected.
        if( shouldSkipCacheClear() )
            return true;

        return super.isRememberChecked();
        }

    @Override
    public void onCreate(Bundle state)
        {
        super.onCreate(state);

        AdalAuthPlugin plugin = getPlugin();
        if( plugin != null )
            {
            authority = plugin.getUrl();
            clearKeywords = plugin.getCookieDomains();
            saveMode = plugin.getCredentialsMode();
            }
        }

    private boolean shouldSkipCacheClear()
        {
        // A null saveMode, which happens when no plugin was found, gives false.
        return saveMode == AdalAuthPlugin.CredentialsMode.NO_SAVE || saveMode == AdalAuthPlugin.CredentialsMode.CLEAR_ALL;
        }

    @Override
    protected String getLogoutMessage()
        {
        return getString( AuthStrings.logoutMessage );
        }

    @Override
    protected String getTitleText()
        {
        return getString( AuthStrings.titleLogout );
        }
    }
