/*
 * Maps the archive delivery option, which saves report output to a file system location, between
 * two JSON shapes. One shape is a keyed object with location, filenameStub and conflictResolution.
 * The other is an array of typed name/value entries led by an "archive" flag. fromJSON and
 * fromJSONArray fill the three string fields, and toJSON and toJSONArray write back only the
 * fields that are not null. Only the object path normalises conflictResolution.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Archive", description = "Saving Report Output to File System Option model")
public class Archive
    extends OptionBase
{
    private String location;

    private String filenameStub;

    /**
     * Holds null, one of "appendDateTime", "appendSequenceNumber" or "fail", or "replace" once the
     * object path has normalised it. The array path stores whatever string it is given.
     */
    private String conflictResolution;

    /**
     * The constructors without a report type pass "report" as the default to OptionBase, along
     * with the input.
     */
    public Archive( JsonObject json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Archive( JsonObject json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public Archive( JsonArray json )
        throws ScheduleException
    {
        super( json, "report" );
    }

    public Archive( JsonArray json, String reportType )
        throws ScheduleException
    {
        super( json, reportType );
    }

    public static boolean isValid( JsonObject json )
    {
        // In object form the option counts as present whenever an "archive" key exists, whatever
        // its value.
        return json != null ? json.containsKey( "archive" ) : false;
    }

    public static boolean isValid( JsonArray arrJson )
    {
        if ( arrJson != null )
        {
            // Each element is cast to JsonObject and must carry a "name". The first "archive"
            // entry decides the result, so a false flag returns false without scanning later
            // entries.
            for (Object artifact : arrJson)
            {
                JsonObject json = (JsonObject) artifact;

                String name = json.getString( "name" );
                if ( name.equals( "archive" ) )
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
        // Keys that are missing leave the current field untouched, so fields keep their earlier
        // values or stay null.
        if ( json.containsKey( "location" ) )
            location = json.getString( "location" );

        if ( json.containsKey( "filenameStub" ) )
            filenameStub = json.getString( "filenameStub" );

        if ( json.containsKey( "conflictResolution" ) )
        {
            conflictResolution = json.getString( "conflictResolution" );
            // Runs right after the assignment, so an unknown value is replaced before any
            // serializer reads it.
            validateConflictResolution();
        }
    }

    private void validateConflictResolution()
    {
        // A null value passes through unchanged, which lets toJSON and toJSONArray skip the field.
        if ( conflictResolution == null ||
            conflictResolution.equals( "appendDateTime" ) ||
            conflictResolution.equals( "appendSequenceNumber" ) ||
            conflictResolution.equals( "fail" ) )
            return;

        // Any other value falls back to "replace". For example, "overwrite" and "Fail" both become
        // "replace", because equals is case-sensitive.
        conflictResolution = "replace";
    }

    @Override
    public JsonObject toJSON()
        throws ScheduleException
    {
        // Null fields are left out, so an archive with no settings becomes an empty object.
        JsonObject json = new JsonObject();

        if ( getLocation() != null )
            json.put( "location", getLocation() );

        if ( getFilenameStub() != null )
            json.put( "filenameStub", getFilenameStub() );

        if ( getConflictResolution() != null )
            json.put( "conflictResolution", getConflictResolution() );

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
            // Entries are matched first by type and then by name. An entry with the right type but
            // another name, or any other type, is ignored.
            if ( type.equals( "archiveOptionSearchPathSingleObject" ) )
            {
                if ( json.getString( "name" ).equals( "archiveLocation" ) )
                    location = json.getString( "value" );
            }
            else if ( type.equals( "archiveOptionString" ) )
            {
                if ( json.getString( "name" ).equals( "filenameStub" ) )
                    filenameStub = json.getString( "value" );
            }
            else if ( type.equals( "archiveOptionConflictResolution" ) )
            {
                if ( json.getString( "name" ).equals( "conflictResolution" ) )
                    conflictResolution = json.getString( "value" );
            }
        }
    }

    @Override
    public JsonArray toJSONArray()
        throws ScheduleException
    {
        JsonArray arr = new JsonArray();

        // The "archive" true flag always comes first, which is the entry isValid(JsonArray) looks
        // for on the way back in.
        arr.add( createRunOptionBoolean( "archive", true ) );

        if ( getLocation() != null )
            arr.add( createArchiveOptionSearchPathSingleObject( "archiveLocation", getLocation() ) );

        if ( getFilenameStub() != null )
            arr.add( createArchiveOptionString( "filenameStub", getFilenameStub() ) );

        if ( getConflictResolution() != null )
            arr.add( createArchiveOptionConflictResolution( "conflictResolution", getConflictResolution() ) );

        return arr;
    }

    @ApiModelProperty(required = true, value = "The file system Location for the archived output.")
    public String getLocation()
    {
        return location;
    }

    @ApiModelProperty(required = false, value = "The filename stub for the archived output.")
    public String getFilenameStub()
    {
        return filenameStub;
    }

    @ApiModelProperty(required = false, value = "Conflict resolution for the archived output.")
    public String getConflictResolution()
    {
        return conflictResolution;
    }
}
