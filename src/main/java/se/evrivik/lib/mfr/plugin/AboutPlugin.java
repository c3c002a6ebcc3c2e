package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.menu.AboutFragment;

/**
 * Plugin for the about screen; its parameters are a JSON object whose "items" array is parsed into
 * AboutItem entries.
 */
public class AboutPlugin extends InternalPlugin {

    /**
     * The list of about items.
     */
    private List<AboutItem> items;

    /**
     * Create a new instance.
     */
    public AboutPlugin() {
    }

    /**
     * Rebuilds the item list from the new parameters; any earlier list is replaced, never merged.
     */
    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        // Stays null when the parameters are empty, unparsable or have no "items" array, so
        // getItems() returns null rather than an empty list in those cases.
        List<AboutItem> newItems = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                JSONArray array = json.optJSONArray( "items" );

                if ( array != null ) {

                    newItems = new ArrayList<AboutItem>();

                    for ( int i = 0; i < array.length(); i++ ) {

                        // An entry that is not a JSON object is skipped on its own, so one bad
                        // entry does not drop the rest of the list.
                        try {

                            AboutItem item = new AboutItem( array.getJSONObject( i ) );

                            newItems.add( item );

                        } catch ( JSONException e ) {

                            Logger.warn( "Error parsing about item from JSON", e );
                        }
                    }
                }

            } catch ( Exception e ) {

                // A parse failure of the whole parameter string leaves the items null; the call
                // does not throw.
                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }

        // Assigned last, so the field holds only a fully built list or null.
        this.items = newItems;
    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public AboutPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the list of about items.
     *
     * @return The list; null if no items were parsed.
     */
    public List<AboutItem> getItems() {

        return items;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AboutFragment createListFragment() {

        return new AboutFragment();
    }

    /**
     * An item on the about screen.
     */
    public static class AboutItem {

        /**
         * The heading for this information.
         */
        private String header;

        /**
         * Optional link URL.
         */
        private String uri;

        /**
         * The data.
         */
        private String data;

        /**
         * The label for the link URL.
         */
        private String uriTitle;

        /**
         * The footer for this information.
         */
        private String footer;

        /**
         * Create a new instance.
         *
         * @param header The heading for this information.
         * @param footer The footer for this information.
         * @param data The data.
         * @param uri Optional link URL.
         * @param uriTitle The label for the link URL.
         */
        public AboutItem( final String header, final String footer, final String data,
                final String uri, final String uriTitle ) {

            this.header = header;
            this.footer = footer;
            this.uri = uri;
            this.data = data;
            this.uriTitle = uriTitle;
        }

        /**
         * Create a new instance.
         *
         * @param json The item as a JSON object.
         */
        public AboutItem( final JSONObject json ) {

            // A missing key gives null rather than an empty string, so callers can test each field
            // for null.
            this.header = json.optString( "header", null );
            this.footer = json.optString( "footer", null );
            this.uri = json.optString( "uri", null );
            this.uriTitle = json.optString( "uri_title", null );
            this.data = json.optString( "data", null );
        }

        /**
         * Get the data.
         *
         * @return The data.
         */
        public String getData() {

            return data;
        }

        /**
         * Get the footer.
         *
         * @return The footer.
         */
        public String getFooter() {

            return footer;
        }

        /**
         * Get the heading for this information.
         *
         * @return The heading for this information.
         */
        public String getHeader() {

            return header;
        }

        /**
         * Get optional link URL.
         *
         * @return The link URL.
         */
        public String getUri() {

            return uri;
        }

        /**
         * Get The label for the link URL.
         *
         * @return The label for the link URL.
         */
        public String getUriTitle() {

            return uriTitle;
        }
    }
}
