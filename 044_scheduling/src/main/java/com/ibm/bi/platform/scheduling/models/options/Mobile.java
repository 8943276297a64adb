/*
 * Models mobile delivery of a report to a single to recipient list. It converts between a keyed
 * JSON object and typed array entries led by a "mobile" flag. burst comes only from the object
 * form and is injected by Delivery. toJSONArray requires a to list unless burst is set.
 * getRecipientsList exposes the to list for recipient resolution.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Mobile", description = "Mobile Delivery Option model")
public class Mobile
    extends OptionBase
{
    /**
     * Stays false after array parsing, because only fromJSON reads it.
     */
    private boolean burst;

    private User[] to;

    public Mobile( JsonObject json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Mobile( JsonObject json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public Mobile( JsonArray json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Mobile( JsonArray json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public static boolean isValid( JsonObject json )
    {
        return json != null ? json.containsKey( "mobile" ) : false;
    }

    public static boolean isValid( JsonArray arrJson )
    {
        if ( arrJson != null )
        {
            for (Object artifact : arrJson)
            {
                JsonObject json = (JsonObject) artifact;

                String name = json.getString( "name" );
                // The first entry named "mobile" decides the result through its boolean value.
                if ( name.equals( "mobile" ) )
                    return json.getBoolean( "value" );
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.platform.scheduling.models.options.OptionBase#getOptionNameTypes()
     */
    @Override
    protected NameTypePair[] getOptionNameTypes()
    {
        //NOT_IMPLEMENTED
        return null;
    }

    @SuppressWarnings("unused" )
    @Override
    public void fromJSON( JsonObject json )
        throws ScheduleException
    {
        if ( json.containsKey( "burst" ) )
            burst = json.getBoolean( "burst" );
        
        // The to list is replaced only when the key is present. Otherwise any earlier list is
        // kept.
        if ( json.containsKey( "to" ) )
        {
            JsonArray arrTo = json.getArray( "to" );
            to = User.getUsers( arrTo );
        }
    }

    @Override
    public JsonObject toJSON()
        throws ScheduleException
    {
        JsonObject json = new JsonObject();

        if ( getTo() != null )
            json.put( "to", User.getUsers( getTo() ) );

        return json;
    }

    @SuppressWarnings("unused" )
    @Override
    public void fromJSONArray( JsonArray arrJson )
        throws ScheduleException
    {
        for (Object artifact : arrJson)
        {
            JsonObject json = (JsonObject) artifact;

            String type = json.getString( "type" );

            if ( type.equals( "mobileOptionSearchPathMultipleObjectArray" ) )
            {
                if ( json.getString( "name" ).equals( "to" ) )
                {
                    JsonArray value = json.getArray( "value" );
                    // Unlike Email, the array path replaces to rather than passing the current
                    // list in, so a later matching entry overrides an earlier one.
                    to = User.getUsers( value.toArray( new String[value.size()] ) );
                }
            }
        }
    }

    @Override
    public JsonArray toJSONArray()
        throws ScheduleException
    {
        JsonArray arr = new JsonArray();

        arr.add( createRunOptionBoolean( "mobile", true ) );

        // Only the paths selected with true are written under "to"; no address form is emitted.
        // With no to list and burst false, it throws recipient_not_defined with "mobile".
        if ( getTo() != null )
            arr.add( createObjectArray( "to", "mobileOptionSearchPathMultipleObjectArray", User.getSearchPaths( to, true ) ) );
        else if ( !burst )
            throw new ScheduleException( SchedulingMessageKeys.recipient_not_defined, "mobile" );

        return arr;
    }

    @ApiModelProperty(required = false, value = "Recipients on the 'to' the list")
    public User[] getTo()
    {
        return to;
    }

    public void setTo( String[] to )
    {
        this.to = User.getUsers( to );
    }

    @Override
    protected User[][] getRecipientsList()
    {
        // A one-slot array holding the to list, which may be null.
        return new User[][] { getTo() };
    }
}
