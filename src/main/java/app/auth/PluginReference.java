/*
 * Holds a plugin id with an optional label, description and external identifier, built either from
 * an id alone or from a JSON object. Equality compares all four fields with CsvCodec.equal, and
 * the hash code combines the same four fields.
 */
package app.auth;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.JsonUtils;
import util.CsvCodec;

public class PluginReference
{
    private String pluginId;

    private String label;

    private String description;

    private String externalIdentifier;


    public PluginReference( String pluginId )
    {
        this.pluginId = pluginId;
    }

    public PluginReference( JSONObject jResource ) throws JSONException
    {
        setPluginId( JsonUtils.getStringOrNull( jResource, "plugin_id" ) );
        setLabel( JsonUtils.getStringOrNull( jResource, "label" ) );
        setDescription( JsonUtils.getStringOrNull( jResource, "description" ) );
        // Only the external identifier is read with getTrimmedString; the other three use
        // getStringOrNull.
        setExternalIdentifier( JsonUtils.getTrimmedString( jResource, "external_identifier" ) );
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public String getExternalIdentifier()
    {
        return externalIdentifier;
    }

    @SuppressWarnings( { "BooleanMethodIsAlwaysInverted", "SimplifiableIfStatement" } )
    @Override
    public boolean equals( Object rhs )
    {
        // Any object that is not a PluginReference, including null, is unequal.
        if( !( rhs instanceof PluginReference ) )
            return false;

        final PluginReference other = (PluginReference)rhs;
        // Fields are compared in a fixed order, and the first difference returns false.
        if( !CsvCodec.equal( pluginId, other.pluginId ) )
            return false;
        else if( !CsvCodec.equal( label, other.label ) )
            return false;
        else if( !CsvCodec.equal( description, other.description ) )
            return false;
        else if( !CsvCodec.equal( externalIdentifier, other.externalIdentifier ) )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes of non-null fields are ORed together and null fields add nothing. For example,
        // 0b0101 and 0b0011 give 0b0111, and with only the id set the result is the id's own hash.
        int hashCode = 0;
        if( pluginId != null )
            hashCode |= pluginId.hashCode();
        if( label != null )
            hashCode |= label.hashCode();
        if( description != null )
            hashCode |= description.hashCode();
        if( externalIdentifier != null )
            hashCode |= externalIdentifier.hashCode();
        return hashCode;
    }

    public void setPluginId( String pluginId )
    {
        this.pluginId = pluginId;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setExternalIdentifier( String externalIdentifier )
    {
        this.externalIdentifier = externalIdentifier;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }
}
