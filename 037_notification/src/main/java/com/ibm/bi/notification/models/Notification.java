/*
 * Models a user notification and runs its lifecycle against the task service through HTS commands:
 * creating it (send), fetching it (initialize), listing it (getNotifications), marking it read,
 * and deleting it. State moves in and out as JSON through fromJSON and toJSON. Every command uses
 * the passport stored on the instance, except send, which takes its own. Instances made without a
 * passport therefore cannot drive those commands. The id and _meta are always set together through
 * setId. Links and parent/data details are loaded by separate follow-up commands (initializeLinks,
 * setExtraInfo).
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.commands.HTSCommand;
import com.ibm.bi.notification.commands.HTSCreateNotificationCommand;
import com.ibm.bi.notification.commands.HTSDeleteCommand;
import com.ibm.bi.notification.commands.HTSLinksCommand;
import com.ibm.bi.notification.commands.HTSQueryCommand;
import com.ibm.bi.notification.commands.HTSTaskDescription;
import com.ibm.bi.notification.commands.HTSTaskInfoCommand;
import com.ibm.bi.notification.utils.Dispatcher;
import com.ibm.bi.notification.utils.MediaTypeText;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.NotificationService;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification to be sent to a user
 */
@ApiModel( value="Notification", description="Notification to be sent to a user.")
public class Notification extends BaseModel {

    /**
     * Each type carries the operation name used when creating it. JSON holds the constant name
     * ("MESSAGE" or "PUSH"), and fromJSON matches it case-insensitively by upper-casing.
     */
    public enum Type {MESSAGE("createNotificationManualTask"), PUSH("createPushNotificationTask");
        private final String operation;

        Type(String operation) {
            this.operation = operation;
        }

        public String getOperation() {
            return operation;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Notification.class);

    private String id;
    private String sender;
    private String[] recipients;
    private String created;
    private String subject;
    private String body;

    private boolean unread;
    private String data;
    private String dataType;
    private Type type;

    private Link[] links;
    

    /**
     * Report id that the links command reports for this notification. getNotifications uses it to
     * drop duplicates.
     */
    private String parentID;

    private _Meta _meta;
    /**
     * Only the passport constructors set this. It is later used by initialize, initializeLinks,
     * setExtraInfo, markAsRead and delete.
     */
    private String passport;

    public Notification(HttpServletRequest request) {
        super(request);
    }

    public Notification(String passport, String identifier, HttpServletRequest request) {
        super(request);
        this.passport = passport;
        setId(identifier);
    }

    public Notification(JsonObject json, HttpServletRequest request) throws NotificationException {
        super(request);
        fromJSON(json);
    }

    public Notification(JsonObject json, HttpServletRequest request, String passport) throws NotificationException {
        super(request);
        fromJSON(json);
        this.passport = passport;
    }

    public Notification(Reader reader, HttpServletRequest request) throws NotificationException{
        super(request);
        try {
            JsonParser parser = new JsonParser();
            this.fromJSON((JsonObject) parser.parse(reader));
        } catch(IOException e) {
            throw new NotificationException(NotificationMessageKeys.notification_json_failed, e);
        }
    }

    /**
     * Needs passport and id to be set. The command's success flag is ignored, and fromJSON then
     * overwrites the fields that the returned entry contains.
     */
    public void initialize() throws NotificationException {
        HTSTaskInfoCommand queryCmd = createTaskInfoCommand(passport, id);
        queryCmd.executeCommand();
        JsonObject entry = queryCmd.getNotification();
        fromJSON(entry);
    }

    @Override
	public void fromJSON(JsonObject json) throws NotificationException {
        // Missing keys only log at debug level and leave the field as it was, so repeated calls
        // merge. dataType and subject are the exceptions.
        if( json.containsKey( "id" ) ) {
	        setId(json.getString("id"));
        }
        else {
        	logger.debug( "id is empty");
        }
        if( json.containsKey( "body" ) ) {
            body = json.getString("body");
        }
        else {
        	logger.debug( "body is empty");
        }
        if( json.containsKey( "created" ) ) {
            created = json.getString("created");
        }
        else {
        	logger.debug( "created is empty");
        }
        // A single "recipient" key wins over a "recipients" array. Either way the result is a
        // fresh array.
        if( json.containsKey( "recipient" ) ) {
            recipients = new String[]{json.getString("recipient")};
        }
        else if( json.containsKey( "recipients" ) ) {
        	JsonArray arr = json.getArray( "recipients" );
        	recipients = new String[ arr.size() ];
        	for( int index=0; index<recipients.length; index++ ) {
        		recipients[ index ] = arr.getString( index );
        	}
        }
        else {
        	logger.debug( "recipient/recipients is empty");
        }
        
        if( json.containsKey( "unread" ) ) {
	        unread = json.getBoolean("unread");
        }
        else {
        	logger.debug( "unread is empty");
        }
        
        if( json.containsKey( "sender" ) ) {
            sender = json.getString("sender");
        }
        else {
        	logger.debug( "sender is empty");
        }
        
        if( json.containsKey("data") ) {
            data = json.getString("data");
            
        }
        else {
        	logger.debug( "data is empty");
        }
        // Without a dataType key, the value is reset to "plain/text" even if one was set earlier.
        if( json.containsKey("dataType") ) {
            dataType = json.getString("dataType");
            
        }
        else {
        	dataType = "plain/text";
        }
        if( json.containsKey("type") ) {
            // An unknown type name makes valueOf throw IllegalArgumentException, which is not
            // wrapped.
            type = Type.valueOf(json.getString("type").toUpperCase());
        }
        else {
        	logger.debug( "type is empty");
        }
        if( json.containsKey( "links" ) ) {
            JsonArray arr = json.getArray( "links" );
            // Each element becomes a Link through ModelFactory, so any element error aborts the
            // parse.
            links = ModelFactory.createModelArray( arr, Link.class, request );
        }
        // subject is read without a containsKey check, unlike every other key above.
        subject = json.getString("subject");
        
    }

    @Override
	public JsonObject toJSON() throws NotificationException {
        JsonObject json = new JsonObject();
        if( id != null ) {
        	json.put("id", id);
        	// setId is the only place id is assigned, and it always builds _meta, so _meta is
        	// non-null here.
        	json.put("_meta",_meta.toJSON());
        }
        else {
        	logger.warn( "id is null" );
        }
        if( body != null ) {
        	json.put("body", body);
        }
        else {
        	logger.debug("body is null");
        }
        if( created != null ) {
        	json.put( "created", created );
        }
        else {
        	logger.warn("created is null");
        }
        if( recipients != null ) {
        	JsonArray arr = new JsonArray();
        	for( String recipient : recipients ) {
        		arr.add( recipient );
        	}
        	json.put("recipients", arr);
        }
        else {
        	logger.debug("recipients is null");
        }
        if( data != null ) {
        	json.put("data", data);
        }
        else {
        	logger.debug("data is null");
        }
        // dataType is written only alongside data. The "plain/text" default therefore never
        // appears without data.
        if( data != null && dataType != null ) {
        	json.put("dataType", dataType);
        }
        else {
        	logger.debug("data or dataType are null");
        }
        // A missing type is sent as MESSAGE.
        json.put("type", (type != null ? type : Type.MESSAGE).toString());
        // A null or empty links array leaves the key out entirely.
        if( links != null && links.length > 0 ) {
            JsonArray arr = new JsonArray();
            for( Link link : links ) {
                arr.add(link.toJSON());
            }
            json.put("links", arr);
        }
        // unread, sender and subject are always written, with null values included.
        json.put("unread", unread);
        json.put("sender", sender);
        json.put("subject", subject);
        return json;
    }

    @ApiModelProperty(required=false, value="unique id for the notification")
    public String getId() {
        return id;
    }

    @ApiModelProperty(required=false, value="report id for notification")
    public String getParentId() {
        return parentID;
    }

    @ApiModelProperty(required=false, value="link to this notification. eg: /v1/notification/{id}")
    public _Meta get_meta() {
        return _meta;
    }

    @ApiModelProperty(required=false, value="sender of the the notification")
    public String getSender() {
        return sender;
    }

    @ApiModelProperty(required=false, value="recipient of the notification")
    public String getRecipient() {
    	// Returns the first recipient, or null when there are none.
    	return recipients != null ? (recipients.length >= 1 ? recipients[0] : null) : null;
    }

    @ApiModelProperty(required=true, value="recipients of the notification")
    public String[] getRecipients() {
        return recipients;
    }

    @ApiModelProperty(required=true, value="subject/title of the notification")
    public String getSubject() {
        return subject;
    }

    @ApiModelProperty(required=false, value="content body of the notification")
    public String getBody() {
        return body;
    }

    @ApiModelProperty(required=false, value="data of the notification")
    public String getData() {
        return data;
    }

    @ApiModelProperty(required=false, value="data type for data")
    public String getDataType() {
        return dataType;
    }

    @ApiModelProperty(required=false, value="type of the notification")
    public String getType() {
        return type != null ? type.toString() : null;
    }

    @ApiModelProperty(required=false, value="Date and time the notification was created in ISO-8601 format")
    public String getCreated() {
        return created;
    }


    @ApiModelProperty(required=false, value="boolean flag indicating whether this notification has been read by the user")
    public boolean getUnread() {
        return unread;
    }

    @ApiModelProperty(required=false, value="Link of contents assigned to the notification")
    public Link[] getLinks() {
        return links;
    }

    /**
     * The send status is only logged. The id is taken from the command and unread is forced to
     * true whatever the outcome.
     */
    public void send( String passport, String xsrfToken ) throws NotificationException {
        HTSCreateNotificationCommand cmd = createSendNotificationCommand(passport);
        cmd.setXsrfToken(xsrfToken);
        boolean status = cmd.executeCommand();
        logger.debug("send status : >{}<", status);
        setId(cmd.getIdentifier());
        unread = true;
        logger.debug("Create: >{}<, Unread: >{}<", id, unread);
    }

    protected HTSCreateNotificationCommand createSendNotificationCommand(String passport) throws NotificationException {
        return new HTSCreateNotificationCommand( Dispatcher.getURI(), passport, 
                recipients, subject, body, data, dataType, type, links);
    }
    
    protected HTSLinksCommand createLinksCommand(String passport, String id) throws NotificationException {
    	return new HTSLinksCommand( Dispatcher.getURI(), passport, id );
    }

    /**
     * Rebuilds _meta on every call, with the link path derived from id, which keeps the two in
     * step.
     */
    protected void setId(String id) {
        this.id = id;
        _meta = new _Meta("application/vnd.ibm.bi.notification+json", NotificationService.getPath("notifications", id),"application/vnd.ibm.bi.notification+json");
    }

    
    protected void setParentId(String id)
    {
    	parentID = id;
    }
    
    /**
     * A null text clears both data and dataType, rather than leaving the old values.
     */
    protected void setData(MediaTypeText text) {
    	if(text != null)
    	{
    		data = text.getText();
    		dataType = text.getContentType();
    	}
    	else
    	{
    		data = null;
    		dataType = null;
    	}
    }

    protected Link[] createLinksArray(JsonArray arr) throws NotificationException {
        return ModelFactory.createModelArray( arr, Link.class, request );
    }
    //parse the output of HTSLinksCommand and updates the Links object accordingly 
    public void initializeLinks(String basePath) throws NotificationException {
    	HTSLinksCommand linksCmd = createLinksCommand(passport, id);
        linksCmd.executeCommand();
        try {
            links = createLinksArray( linksCmd.getLinks() );
            for( Link link : links ) {
                link.resolveLink( passport, basePath );
            }
        } catch( Exception e ) {
            logger.error("initializeLinks(): Failed to instantiate Notification from json", e);
        	throw new NotificationException(NotificationMessageKeys.notification_links_failed, e);
        }
    }
    
    public void setExtraInfo(HTSQueryCommand cmd) throws NotificationException
    {
    	// The links command comes from the supplied query command's factory, not this class's own
    	// createLinksCommand, so a caller can substitute both together.
    	HTSLinksCommand linksCmd = cmd.createLinksCommand(passport, id);
        linksCmd.executeCommand();
        try {
            setParentId(linksCmd.getReportId());
            setData(linksCmd.getData());
        } catch( Exception e ) {
            logger.error("setExtraInfo(): Failed to instantiate Notification from json", e);
        	throw new NotificationException(NotificationMessageKeys.notification_links_failed, e);
        }
    }

    /**
     * Keeps the first notification for each parent report and deletes later ones on the server.
     * For example, entries A(R1), B(R1), C(none), D(none) keep A, C and D and delete B. Entries
     * marked "NO_PARENT_REPORT_ID" are never recorded, so they are never treated as duplicates.
     * Any failure, including a failed delete, discards the whole list and raises
     * notification_list_failed.
     */
    public static Notification[] getNotifications( HttpServletRequest request, String passport, boolean unreadOnly, HTSQueryCommand cmd) throws NotificationException {
        ArrayList<Notification> notifications = new ArrayList<Notification>();
        List<String> existingNotification = new ArrayList<String>();
        
        try {
            JsonArray notificationArray = cmd.getNotifications(unreadOnly);

            for (Object o: notificationArray) {
                JsonObject entry = (JsonObject) o;
                Notification newNotification = new Notification(entry, request, passport);
                // Must run before the duplicate check, because parentID is only set here.
                newNotification.setExtraInfo(cmd);
                //A further notification for an already listed parent report is a duplicate
                if(existingNotification.contains(newNotification.parentID))
                {
                	//delete it 
                	 HTSDeleteCommand deleteCmd = cmd.createDeleteCommand(passport, newNotification.id);
                     deleteCmd.executeCommand();
                }
                else
                {
                	notifications.add(newNotification);
                	if(newNotification.hasParentID())
                		existingNotification.add(newNotification.parentID);
                	
                }
            }
        } catch(Exception e) {
            logger.error("Failed to instantiate Notification[] from json", e);
            throw new NotificationException(NotificationMessageKeys.notification_list_failed, e);
        }
        return notifications.toArray(new Notification[0]);
    }
    
    private boolean hasParentID()
    {
    	// Any value other than the sentinel counts as a parent id.
    	return !("NO_PARENT_REPORT_ID".equals(this.parentID));
    }
    

    /**
     * The command factories are protected so a subclass can supply different commands.
     */
    protected HTSTaskInfoCommand createTaskInfoCommand(String passport, String id) throws NotificationException
    {
        return new HTSTaskInfoCommand( Dispatcher.getURI(),passport, id);
    }
    
    protected HTSCommand createTaskDescriptionCommand(String passport, String id) throws NotificationException
    {
        return new HTSTaskDescription( Dispatcher.getURI(), passport, id);
    }
    
    protected HTSCommand createDeleteCommand(String passport, String id) throws NotificationException
    {
        return new HTSDeleteCommand(Dispatcher.getURI(), passport, id);
    }
    

 
    /*
     * Mark as read using TaskDescription for this notification
     */
    public void markAsRead() throws NotificationException
    {
    	// unread is cleared locally once the command runs, whatever its result.
    	HTSCommand cmd =  createTaskDescriptionCommand(passport, id);
        cmd.executeCommand();
        unread = false;
    }
    
    public void delete() throws NotificationException
    {
    	HTSCommand cmd = createDeleteCommand(passport, id);
    	cmd.executeCommand();
    }
}
