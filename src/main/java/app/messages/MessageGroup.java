/*
 * Holds the id, name and label of one message group read from JSON, and lets one group take over
 * another's fields through copyFrom.
 */
package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.Identifiable;
import app.parse.ComponentFactory;
import app.parse.JobParser;
import app.support.JsonUtils;

/**
 * A message can belong to zero or more message groups.
 */
public class MessageGroup
    implements Identifiable<MessageGroup>
{
    private static JobParser<MessageGroup> factory = null;

    private String groupId;
    private String groupName;
    private String groupLabel;

    public MessageGroup( JSONObject data) throws JSONException {
        // The data must contain a nested "Messagegroup" object, or getJSONObject throws
        // JSONException. Inside it, missing fields are stored as null.
        JSONObject c = data.getJSONObject( "Messagegroup");
        this.groupId = JsonUtils.getStringOrNull( c, "id");
        this.groupName = JsonUtils.getStringOrNull( c, "name");
        this.groupLabel = JsonUtils.getStringOrNull( c, "label");
    }

    /**
     * Built on first call and reused afterwards. It parses the "messagegroups" components into
     * MessageGroup instances through this class's JSON constructor.
     */
    public static JobParser<MessageGroup> getFactory() {
        if ( factory == null) {
            factory = new ComponentFactory<MessageGroup>( "messagegroups") {
                @Override
                public MessageGroup parseItem( JSONObject component) throws JSONException {
                    return new MessageGroup( component);
                }
            };
        }
        return factory;
    }

    @Override
    public void copyFrom( MessageGroup other) {
        // Overwrites every field, id included, so two groups end up equal in content.
        setId( other.getId());
        setName( other.getName());
        setLabel( other.getLabel());
    }

    public String getLabel() {
        return this.groupLabel;
    }

    public String getName() {
        return this.groupName;
    }

    public void setId( String groupId) {
        this.groupId = groupId;
    }

    public void setLabel( String groupLabel) {
        this.groupLabel = groupLabel;
    }

    public void setName( String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getId() {
        return this.groupId;
    }
}
