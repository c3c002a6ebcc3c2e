/*
 * Holds one answer alternative of a survey question. The constructor fills it once from a JSON
 * object, and plain getters and setters expose the values. Id, name, active state and sort order
 * come from top-level keys. Page-switch targets and display flags come from an optional Settings
 * object and its optional FreeTextItem, and any value whose object is absent keeps its Java
 * default of null or false.
 */
package survey;

import app.support.JsonUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Alternative
{
    private String alternativeId;
    private String name;
    private String pageSwitchGoTo;
    private String pageSwitchThenTo;
    private boolean active;
    private boolean required;
    private boolean freeText;
    private boolean horizontalAlternative;
    private boolean hpsExtraAlternative;
    private boolean comment;
    private int sortOrder;

    /**
     * Every field is assigned through its setter, so logic added to a setter also runs during
     * parsing. Active defaults to true when its key is missing, and SortOrder defaults to 0; for
     * example, an object holding only an Id yields an active alternative with sort order 0.
     */
    public Alternative( final JSONObject json_obj ) throws JSONException
    {
        setAlternativeId( JsonUtils.getStringOrNull( json_obj, "Id" ) );
        // The raw name read from JSON passes through Question.cleanText before it is stored, so
        // getName returns that processed text rather than the JSON value.
        setName( Question.cleanText( JsonUtils.getStringOrNull( json_obj, "Name" ) ) );
        setActive( json_obj.optBoolean( "Active", true ) );
        setSortOrder( json_obj.optInt( "SortOrder", 0 ) );

        // Without a Settings object, both page-switch targets stay null and all five settings
        // flags stay false.
        JSONObject settings = json_obj.optJSONObject( "Settings" );
        if ( settings != null )
        {
            setPageSwitchGoTo( JsonUtils.getStringOrNull( settings, "PageSwitchGoTo" ) );
            setPageSwitchThenTo( JsonUtils.getStringOrNull( settings, "PageSwitchThenTo" ) );

            JSONObject freetext = settings.optJSONObject( "FreeTextItem" );
            // Free text and required are read only from this nested object, so both stay false
            // when FreeTextItem is missing, even if Settings is present.
            if ( freetext != null )
            {
                setFreeText( freetext.optBoolean( "Freetext", false ) );
                setRequired( freetext.optBoolean( "Required", false ) );
            }
            setComment( settings.optBoolean( "IsComment", false ) );
            setHpsExtraAlternative( settings.optBoolean( "HpsExtraAlternative", false ) );
            // The JSON key is matched exactly as written, IsHorisontalAlternative, so changing its
            // spelling here would leave the flag false for existing data.
            setHorizontalAlternative( settings.optBoolean( "IsHorisontalAlternative", false ) );
        }
    }

    public String getPageSwitchGoTo()
    {
        return pageSwitchGoTo;
    }

    public String getAlternativeId()
    {
        return alternativeId;
    }

    public String getPageSwitchThenTo()
    {
        return pageSwitchThenTo;
    }

    public String getName()
    {
        return name;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isComment()
    {
        return comment;
    }

    public boolean isFreeText()
    {
        return freeText;
    }

    public boolean isHorizontalAlternative()
    {
        return horizontalAlternative;
    }

    public boolean isHpsExtraAlternative()
    {
        return hpsExtraAlternative;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setActive( final boolean active )
    {
        this.active = active;
    }

    public void setComment( final boolean comment )
    {
        this.comment = comment;
    }

    public void setFreeText( final boolean freeText )
    {
        this.freeText = freeText;
    }

    public void setPageSwitchGoTo( final String pageSwitchGoTo )
    {
        this.pageSwitchGoTo = pageSwitchGoTo;
    }

    public void setHorizontalAlternative( final boolean horizontalAlternative )
    {
        this.horizontalAlternative = horizontalAlternative;
    }

    public void setHpsExtraAlternative( final boolean hpsExtraAlternative )
    {
        this.hpsExtraAlternative = hpsExtraAlternative;
    }

    public void setAlternativeId( final String alternativeId )
    {
        this.alternativeId = alternativeId;
    }

    public void setRequired( final boolean required )
    {
        this.required = required;
    }

    public void setSortOrder( final int sortOrder )
    {
        this.sortOrder = sortOrder;
    }

    public void setPageSwitchThenTo( final String pageSwitchThenTo )
    {
        this.pageSwitchThenTo = pageSwitchThenTo;
    }

    public void setName( final String name )
    {
        this.name = name;
    }
}
