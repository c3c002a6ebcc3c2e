package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.ContactsFragment;

import app.log.Logger;

/**
 * Category plugin for the contact list, with a flag for confirming calls.
 */
public class ContactsPlugin extends CategoryActionPlugin {

    /**
     * Whether a call must be confirmed; true unless the parameters say otherwise.
     */
    private boolean confirmCall;

    /**
     * Create a new instance.
     */
    public ContactsPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public ContactsPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Must a call be confirmed?
     *
     * @return The confirm flag.
     */
    public boolean isConfirmCall() {

        return confirmCall;
    }

    /**
     * Create a new instance of the contact list fragment.
     *
     * @return A new fragment instance.
     */
    @Override
    public ContactsFragment createListFragment() {

        return new ContactsFragment();
    }

    /**
     * The flag is reset to true on every call, so only an explicit "confirm_call" of zero turns
     * confirmation off; a value that is not an int is logged and leaves it true.
     */
    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        confirmCall = true;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                if ( json.has( "confirm_call" ) ) {

                    confirmCall = json.getInt( "confirm_call" ) != 0;
                }

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }
}
