/*
 * Models email delivery of a report: to/cc/bcc recipient lists, subject, memo body, and whether to
 * attach the report or send its URL. fromJSON reads a keyed object, and fromJSONArray reads typed
 * entries that keep recipients in two forms, search paths and SMTP addresses. toJSONArray writes
 * those forms back by splitting each list with User.getSearchPaths. When burst is false,
 * toJSONArray requires at least one recipient list. getRecipientsList exposes the three lists for
 * recipient resolution.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;

@ApiModel(value = "Email", description = "Email Delivery Option model")
public class Email
    extends OptionBase
{
    /**
     * Set only from the object form, where Delivery.forwardOptions injects it. After array parsing
     * it stays false.
     */
    private boolean burst;

    /**
     * These stay null until a source supplies them, and the serializers treat null as "no such
     * list".
     */
    private User[] to;

    private User[] cc;

    private User[] bcc;

    private String subject;

    private String memoPart;

    private boolean emailAsAttachment;

    private boolean emailAsURL;

    public Email( JsonObject json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Email( JsonObject json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public Email( JsonArray json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Email( JsonArray json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public static boolean isValid( JsonObject json )
    {
        // Presence of an "email" key is enough. Its value is not inspected here.
        return json != null ? json.containsKey( "email" ) : false;
    }

    public static boolean isValid( JsonArray arrJson )
    {
        if ( arrJson != null )
        {
            // Returns the value of the first entry named "email", so a false flag makes the
            // channel absent. Each element must be a JsonObject with a name.
            for (Object artifact : arrJson)
            {
                JsonObject json = (JsonObject) artifact;

                String name = json.getString( "name" );
                if ( name.equals( "email" ) )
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

    @SuppressWarnings("unused")
    @Override
    public void fromJSON( JsonObject json )
        throws ScheduleException
    {
        // Each key is optional. Booleans keep their default of false when their keys are missing.
        if ( json.containsKey( "burst" ) )
            burst = json.getBoolean( "burst" );
        
        if ( json.containsKey( "to" ) )
        {
            JsonArray arrTo = json.getArray( "to" );
            to = User.getUsers( arrTo );
        }

        if ( json.containsKey( "cc" ) )
        {
            JsonArray arrCc = json.getArray( "cc" );
            cc = User.getUsers( arrCc );
        }

        if ( json.containsKey( "bcc" ) )
        {
            JsonArray arrBcc = json.getArray( "bcc" );
            bcc = User.getUsers( arrBcc );
        }

        if ( json.containsKey( "subject" ) )
            subject = json.getString( "subject" );

        if ( json.containsKey( "memoPart" ) )
            memoPart = json.getString( "memoPart" );

        if ( json.containsKey( "emailAsAttachment" ) )
            emailAsAttachment = json.getBoolean( "emailAsAttachment" );

        if ( json.containsKey( "emailAsURL" ) )
            emailAsURL = json.getBoolean( "emailAsURL" );
    }

    @Override
    public JsonObject toJSON()
        throws ScheduleException
    {
        JsonObject json = new JsonObject();

        // Both booleans are always written, unlike the other fields, which are skipped when null.
        json.put( "emailAsAttachment", getEmailAsAttachment() );
        json.put( "emailAsURL", getEmailAsURL() );

        if ( getTo() != null )
            json.put( "to", User.getUsers( getTo() ) );

        if ( getCc() != null )
            json.put( "cc", User.getUsers( getCc() ) );

        if ( getBcc() != null )
            json.put( "bcc", User.getUsers( getBcc() ) );

        if ( getSubject() != null )
            json.put( "subject", getSubject() );

        if ( getMemoPart() != null )
            json.put( "memoPart", getMemoPart() );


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

            // Search-path entries and address entries both go into the same to/cc/bcc fields. The
            // current array is passed to User.getUsers together with the new strings, so a list
            // can gather both kinds.
            if ( type.equals( "deliveryOptionSearchPathMultipleObjectArray" ) )
            {
                String name = json.getString( "name" );
                JsonArray value = json.getArray( "value" );

                switch (name) {
                    case "to":
                        // value.toArray copies the JSON array into a String array of the same
                        // size, which User.getUsers then takes.
                        to = User.getUsers( to, value.toArray( new String[value.size()] ) );
                        break;
                    case "cc":
                        cc = User.getUsers( cc, value.toArray( new String[value.size()] ) );
                        break;
                    case "bcc":
                        bcc = User.getUsers( bcc, value.toArray( new String[value.size()] ) );
                        break;
                }
            }
            else if ( type.equals( "deliveryOptionAddressSMTPArray" ) )
            {
                // The address entries use the names "toAddress", "ccAddress" and "bccAddress",
                // which are the names toJSONArray writes for the external paths.
                String name = json.getString( "name" );
                JsonArray value = json.getArray( "value" );

                switch (name) {
                    case "toAddress":
                        to = User.getUsers( to, value.toArray( new String[value.size()] ) );
                        break;
                    case "ccAddress":
                        cc = User.getUsers( cc, value.toArray( new String[value.size()] ) );
                        break;
                    case "bccAddress":
                        bcc = User.getUsers( bcc, value.toArray( new String[value.size()] ) );
                        break;
                }
            }
            else if ( type.equals( "deliveryOptionString" ) )
            {
                if ( json.getString( "name" ).equals( "subject" ) )
                    subject = json.getString( "value" );
            }
            else if ( type.equals( "deliveryOptionMemoPart" ) )
            {
                if ( json.getString( "name" ).equals( "memoPart" ) )
                {
                    // Only the first part with a "data" key is used. It is Base64-decoded and read
                    // as UTF-8, and any later parts are skipped by the break.
                    JsonObject value = json.getObject( "value" );
                    if ( value.containsKey( "parts" ) )
                    {
                        for (Object obj : value.getArray( "parts" ))
                        {
                            JsonObject part = (JsonObject) obj;
                            if ( part.containsKey( "data" ) )
                            {
                                memoPart = new String( Base64.decodeBase64( part.getString( "data" ) ), Charsets.UTF_8 );
                                break;
                            }
                        }
                    }
                }
            }
            else if ( type.equals( "runOptionBoolean" ) || type.equals( "powerPlay8OptionBoolean" ) )
            {
                // Both option types are treated the same. Names other than emailAsAttachment and
                // emailAsURL, including the "email" flag itself, fall to default and are ignored.
                String name = json.getString( "name" );
                boolean value = json.getBoolean( "value" );

                switch (name) {
                    case "emailAsAttachment":
                        emailAsAttachment = value;
                        break;
                    case "emailAsURL":
                        emailAsURL = value;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public JsonArray toJSONArray()
        throws ScheduleException
    {
        JsonArray arr = new JsonArray();

        // The "email" true flag is what Delivery.isValid and Email.isValid look for when the array
        // is read back.
        arr.add( createRunOptionBoolean( "email", true ) );

        arr.add( createRunOptionBoolean( "emailAsAttachment", getEmailAsAttachment() ) );

        arr.add( createRunOptionBoolean( "emailAsURL", getEmailAsURL() ) );

        // Recipients are required only when not bursting. For example, burst false with to, cc and
        // bcc all null throws recipient_not_defined with "email"; burst true lets it through.
        if ( !burst && getTo() == null && getCc() == null && getBcc() == null )
            throw new ScheduleException( SchedulingMessageKeys.recipient_not_defined, "email" );

        if ( getTo() != null )
        {
            // Each list is split in two: the entries selected with true go out as a search-path
            // array under the plain name, and those selected with false go out as an SMTP address
            // array under the "Address" name. An empty half adds no entry.
            String[] internalPaths = User.getSearchPaths( getTo(), true );
            if ( internalPaths != null && internalPaths.length > 0 )
                arr.add( createObjectArray( "to", "deliveryOptionSearchPathMultipleObjectArray", internalPaths ) );

            String[] externalPaths = User.getSearchPaths( getTo(), false );
            if ( externalPaths != null && externalPaths.length > 0 )
                arr.add( createObjectArray( "toAddress", "deliveryOptionAddressSMTPArray", externalPaths ) );
        }

        if ( getCc() != null )
        {
            String[] internalPaths = User.getSearchPaths( getCc(), true );
            if ( internalPaths != null && internalPaths.length > 0 )
                arr.add( createObjectArray( "cc", "deliveryOptionSearchPathMultipleObjectArray", internalPaths ) );

            String[] externalPaths = User.getSearchPaths( getCc(), false );
            if ( externalPaths != null && externalPaths.length > 0 )
                arr.add( createObjectArray( "ccAddress", "deliveryOptionAddressSMTPArray", externalPaths ) );
        }

        if ( getBcc() != null )
        {
            String[] internalPaths = User.getSearchPaths( getBcc(), true );
            if ( internalPaths != null && internalPaths.length > 0 )
                arr.add( createObjectArray( "bcc", "deliveryOptionSearchPathMultipleObjectArray", internalPaths ) );
            String[] externalPaths = User.getSearchPaths( getBcc(), false );
            if ( externalPaths != null && externalPaths.length > 0 )
                arr.add( createObjectArray( "bccAddress", "deliveryOptionAddressSMTPArray", externalPaths ) );
        }

        if ( getSubject() != null )
            arr.add( createDeliveryOptionString( "subject", getSubject() ) );

        if ( getMemoPart() != null )
            arr.add( createDeliveryOptionMemoPart( "memoPart", getMemoPart() ) );


        return arr;
    }

    @ApiModelProperty(required = false, value = "Recipients on the 'to' the list")
    public User[] getTo()
    {
        return to;
    }

    /**
     * Replaces the to list with users built from the given strings. There is no matching setter
     * for cc or bcc.
     */
    public void setTo( String[] to )
    {
        this.to = User.getUsers( to );
    }

    @ApiModelProperty(required = false, value = "Recipients on the 'cc' the list")
    public User[] getCc()
    {
        return cc;
    }

    @ApiModelProperty(required = false, value = "Recipients on the 'bcc' the list")
    public User[] getBcc()
    {
        return bcc;
    }

    @ApiModelProperty(required = false, value = "Subject of the email")
    public String getSubject()
    {
        return subject;
    }

    @ApiModelProperty(required = false, value = "Message body of the email")
    public String getMemoPart()
    {
        return memoPart;
    }

    @ApiModelProperty(required = false, value = "Boolean flag indicating to attach the report to the email")
    public boolean getEmailAsAttachment()
    {
        return emailAsAttachment;
    }

    @ApiModelProperty(required = false, value = "Boolean flag indicating to add the report URL to the email")
    public boolean getEmailAsURL()
    {
        return emailAsURL;
    }

    @Override
    protected User[][] getRecipientsList()
    {
        // The array always has three slots in to, cc, bcc order, and any of them may be null.
        return new User[][] { getTo(), getCc(), getBcc() };
    }
}
