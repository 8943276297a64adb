/*
 * Groups the per-channel delivery options (save, email, mobile, print, archive) and converts them
 * between a keyed JSON object and a flat array of typed entries. On input, each create method
 * checks its channel's isValid and either builds the channel with the same report type or leaves
 * it null. For email and mobile, the object path first copies this object's burst flag into the
 * nested JSON. On output, toJSON writes only the channels that are present, while toJSONArray
 * writes either each channel's own entries or a false flag for it. resolveRecipients gives the
 * email and mobile channels a ContentManagerService built from the servlet request.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.ContentManagerService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.servlet.http.HttpServletRequest;

@ApiModel(value = "Delivery", description = "Delivery Option model")
public class Delivery
    extends OptionBase
{

    /**
     * Read only from the object form. It is passed on to Email and Mobile through forwardOptions
     * and is not written back by toJSON or toJSONArray.
     */
    private boolean burst;

    private Save save;

    private Email email;

    private Mobile mobile;

    private Print print;

    private Archive archive;

    public Delivery( JsonObject json )
        throws ScheduleException
    {
        // Without a report type, "report" is used. createSave, createEmail, createMobile,
        // createPrint and createArchive use the inherited reportType when they build channels from
        // an object.
        super( json, "report" );
    }

    public Delivery( JsonObject json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public Delivery( JsonArray arrJson )
        throws ScheduleException
    {
        super( arrJson, "report" );
    }

    public Delivery( JsonArray arrJson, String reportType )
        throws ScheduleException
    {
        super( arrJson, reportType );
    }

    public static boolean isValid( JsonObject json )
    {
        return json != null ? json.containsKey( "delivery" ) : false;
    }

    public static boolean isValid( JsonArray arrJson )
    {
        if ( arrJson != null )
        {
            // True as soon as any channel's own flag entry is true. For example, an array with
            // "email" true and all the others false is valid.
            if ( Save.isValid( arrJson ) )
                return true;
            if ( Email.isValid( arrJson ) )
                return true;
            if ( Mobile.isValid( arrJson ) )
                return true;
            if ( Print.isValid( arrJson ) )
                return true;
            if ( Archive.isValid( arrJson ) )
                return true;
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
        // burst must be read before createEmail and createMobile run, because forwardOptions
        // copies the field's current value into their JSON.
        if ( json.containsKey( "burst" ) )
            burst = json.getBoolean( "burst" );

        if ( json.containsKey( "save" ) )
            save = createSave( json );

        if ( json.containsKey( "email" ) )
            email = createEmail( json );

        if ( json.containsKey( "mobile" ) )
            mobile = createMobile( json );

        if ( json.containsKey( "print" ) )
            print = createPrint( json );

        if ( json.containsKey( "archive" ) )
            archive = createArchive( json );
    }

    @Override
    public void fromJSONArray( JsonArray arrJson )
        throws ScheduleException
    {
        // Every channel is reassigned, so a channel that is absent or flagged false in the array
        // becomes null even if it was set before.
        save = createSave( arrJson );

        email = createEmail( arrJson );

        mobile = createMobile( arrJson );

        print = createPrint( arrJson );

        archive = createArchive( arrJson );
    }

    @Override
    public JsonObject toJSON()
        throws ScheduleException
    {
        JsonObject json = new JsonObject();

        // The keys match the ones read by fromJSON and the static isValid methods of each channel,
        // so the output can be parsed again.
        if ( getSave() != null )
        {
            json.put( "save", getSave().toJSON() );
        }

        if ( getEmail() != null )
        {
            json.put( "email", getEmail().toJSON() );
        }

        if ( getMobile() != null )
        {
            json.put( "mobile", getMobile().toJSON() );
        }

        if ( getPrint() != null )
        {
            json.put( "print", getPrint().toJSON() );
        }

        if ( getArchive() != null )
        {
            json.put( "archive", getArchive().toJSON() );
        }

        return json;
    }

    @Override
    public JsonArray toJSONArray()
        throws ScheduleException
    {
        JsonArray arr = new JsonArray();

        // Each channel always adds something: its own entries, or a single false flag. Save uses
        // the flag name "saveOutput", while the other four use their channel name.
        if ( getSave() != null )
            arr.addAll( getSave().toJSONArray() );
        else
            arr.add( createRunOptionBoolean( "saveOutput", false ) );

        if ( getEmail() != null )
            arr.addAll( getEmail().toJSONArray() );
        else
            arr.add( createRunOptionBoolean( "email", false ) );

        if ( getMobile() != null )
            arr.addAll( getMobile().toJSONArray() );
        else
            arr.add( createRunOptionBoolean( "mobile", false ) );

        if ( getPrint() != null )
            arr.addAll( getPrint().toJSONArray() );
        else
            arr.add( createRunOptionBoolean( "print", false ) );

        if ( getArchive() != null )
            arr.addAll( getArchive().toJSONArray() );
        else
            arr.add( createRunOptionBoolean( "archive", false ) );

        return arr;
    }

    @ApiModelProperty(required = false, value = "Boolean flag indicating system delivery method")
    public Save getSave()
    {
        return save;
    }

    @ApiModelProperty(required = false, value = "Email delivery options")
    public Email getEmail()
    {
        return email;
    }

    @ApiModelProperty(required = false, value = "Mobile delivery options")
    public Mobile getMobile()
    {
        return mobile;
    }

    @ApiModelProperty(required = false, value = "Print delivery options")
    public Print getPrint()
    {
        return print;
    }

    @ApiModelProperty(required = false, value = "Archive delivery options")
    public Archive getArchive()
    {
        return archive;
    }

    /**
     * Resolves the recipients of the email and mobile options through the CM service.
     * 
     * @param request for CM service
     * 
     * @throws ScheduleException 
     */
    public void resolveRecipients( HttpServletRequest request )
        throws ScheduleException
    {
        ContentManagerService cm = createContentManagerService( request );

        // Only email and mobile are resolved. These are the two channels that override
        // getRecipientsList, and a null channel is skipped.
        OptionBase[] options = new OptionBase[] { getEmail(), getMobile() };
        for (OptionBase option : options)
        {
            if ( option != null )
            {
                option.resolveRecipients( cm );
            }
        }
    }

    protected ContentManagerService createContentManagerService( HttpServletRequest request )
        throws ScheduleException
    {
        try
        {
            // Any failure while building the service becomes a ScheduleException with the
            // cm_service_failed key and the cause attached. The method is protected, so a subclass
            // can supply its own service.
            return new ContentManagerService( request );
        }
        catch (Exception e)
        {
            throw new ScheduleException( SchedulingMessageKeys.cm_service_failed, e );
        }
    }

    /**
     * Copies the burst flag into the given option json.
     */
    protected JsonObject forwardOptions( JsonObject json )
    {
        // Writes into the nested object it is given and returns that same object, so the call can
        // sit inside a constructor argument.
        json.put( "burst", burst );
        return json;
    }

    protected Save createSave( JsonObject json )
        throws ScheduleException
    {
        // The nested "save" object is passed on, not the whole delivery object. The array
        // overloads pass the full array, because each channel picks its own entries out of it.
        return Save.isValid( json ) ? new Save( json.getObject( "save" ), reportType ) : null;
    }

    protected Save createSave( JsonArray arrJson )
        throws ScheduleException
    {
        return Save.isValid( arrJson ) ? new Save( arrJson ) : null;
    }

    protected Email createEmail( JsonObject json )
        throws ScheduleException
    {
        // burst is put into the nested "email" object before Email parses it, which lets
        // Email.toJSONArray accept an email with no recipients when bursting.
        return Email.isValid( json ) ? new Email( forwardOptions( json.getObject( "email" ) ), reportType ) : null;
    }

    protected Email createEmail( JsonArray arrJson )
        throws ScheduleException
    {
        return Email.isValid( arrJson ) ? new Email( arrJson ) : null;
    }

    protected Mobile createMobile( JsonObject json )
        throws ScheduleException
    {
        return Mobile.isValid( json ) ? new Mobile( forwardOptions( json.getObject( "mobile" ) ), reportType ) : null;
    }

    protected Mobile createMobile( JsonArray arrJson )
        throws ScheduleException
    {
        return Mobile.isValid( arrJson ) ? new Mobile( arrJson ) : null;
    }

    protected Print createPrint( JsonObject json )
        throws ScheduleException
    {
        return Print.isValid( json ) ? new Print( json.getObject( "print" ), reportType ) : null;
    }

    protected Print createPrint( JsonArray arrJson )
        throws ScheduleException
    {
        return Print.isValid( arrJson ) ? new Print( arrJson ) : null;
    }

    protected Archive createArchive( JsonObject json )
        throws ScheduleException
    {
        return Archive.isValid( json ) ? new Archive( json.getObject( "archive" ), reportType ) : null;
    }

    protected Archive createArchive( JsonArray arrJson )
        throws ScheduleException
    {
        return Archive.isValid( arrJson ) ? new Archive( arrJson ) : null;
    }
}
