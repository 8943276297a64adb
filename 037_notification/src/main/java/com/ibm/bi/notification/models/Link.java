/*
 * Models one link to viewable content on a notification. A link is built from JSON or a
 * request-supplied reader, can be turned back into JSON, and can be resolved against the content
 * store. The fields from JSON (name, id, optional report id, object class and format) describe the
 * target. href and locale are never read from JSON; only resolveLink fills them in, and only for
 * links whose object class is "output". Until then, toJSON writes them as null.
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.commands.CMCommand;
import com.ibm.bi.notification.commands.CMSimpleQueryCommand;
import com.ibm.bi.notification.utils.Dispatcher;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.StoreID;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

/**
 * Link to a report's view
 */

@ApiModel( value="Link", description="Link to a viewable content.")
public class Link extends BaseModel {

	private String displayName;
	private StoreID reportStoreId;
	private StoreID id;

	private String objectClass;
	protected String href;
	protected String format;
	protected String locale;

	public Link(HttpServletRequest request) {
		super(request);
	}
	
	public Link(HttpServletRequest request, String name, StoreID id) {
		super( request );
		this.displayName = name;
		this.id = id;
	}
	
	/**
	 * Used by ModelFactory through reflection, which looks up exactly this (JsonObject,
	 * HttpServletRequest) constructor.
	 */
	public Link(JsonObject json, HttpServletRequest request) {
		super(request);
		fromJSON(json);
	}
	
	/**
	 * A parse IOException becomes link_json_failed. If the input is JSON but not an object, the
	 * cast throws ClassCastException, which is not wrapped.
	 */
	public Link(Reader reader, HttpServletRequest request) throws NotificationException{
		super(request);
		JsonParser parser = new JsonParser();
		try {
			this.fromJSON((JsonObject) parser.parse (reader));
		} catch (IOException e) {
			throw new NotificationException( NotificationMessageKeys.link_json_failed, e);
		}
		
	}
	
    @Override
	public void fromJSON(JsonObject json) {
        displayName = json.getString("displayName");
        // id is taken unconditionally, unlike the optional keys below, so toJSON and getId rely on
        // it being present.
        id = new StoreID(json.getString("id"));
        // reportId, objectClass and format fall back to null when absent. href and locale are
        // untouched here.
        reportStoreId = json.containsKey("reportId") ? new StoreID(json.getString("reportId")) : null;
        objectClass = json.containsKey("objectClass") ? json.getString("objectClass") : null;
        format= json.containsKey("format") ? json.getString("format") : null;
    }

    @Override
	public JsonObject toJSON() throws NotificationException {
        JsonObject json = new JsonObject();
        json.put("displayName", displayName);
        // Dereferences id, so a Link built without an id cannot be serialized.
        json.put("id", id.getStoreId());
        // The reportId key is left out when there is no report id. The keys after it are written
        // even when null.
        if( reportStoreId != null )
        	json.put("reportId", reportStoreId.getStoreId());
        json.put("href", href);
        json.put("objectClass", objectClass);
		json.put("format", format);
		json.put("locale", locale);        
        return json;
    }

    @ApiModelProperty(required=true, value = "display name of the link")
    public String getDisplayName() {
        return displayName;
    }

    @ApiModelProperty(required=false, value="store Id of the report")
    public String getReportId() {
        return reportStoreId != null ? reportStoreId.getStoreId() : null;
    }

    @ApiModelProperty(required=true, value="id of the output")
    public String getId() {
        return id.getStoreId();
    }

    @ApiModelProperty(required=false, value = "href of the link")
    public String getHref() {
        return href;
    }

    @ApiModelProperty(required=false, value = "object class of the link which determines whether the link id represents an output or a report.")
    public String getObjectClass() {
        return objectClass;
    }
    
    @ApiModelProperty(required=false, value = "format of the link")
    public String getFormat(){
    	return format;
    }
    
    @ApiModelProperty(required=false, value = "locale of the link")
    public String getLocale() {
    	return locale;
    }
    
    /**
     * Asks the content store for dataPathInfo and locale at the id's search path. It is protected
     * so a subclass can supply a different command.
     */
    protected CMCommand createCMQueryCommand(String passport) throws NotificationException {
        return new CMSimpleQueryCommand(Dispatcher.getURI(), passport, id.getSearchPath(), new String[] {"dataPathInfo", "locale"});
    }
    
	public void resolveLink( String passport, String basePath ) throws NotificationException {
		// Links of any other object class, or with no object class, keep a null href.
		if( "output".equals( objectClass ) ) {
			CMCommand cmd = createCMQueryCommand( passport );
			// If the query does not succeed, href and locale keep their previous values.
			if( cmd.executeCommand() ) {
				// Builds the href from Dispatcher's path for basePath followed by the first
				// result's data path info. The locale also comes from that first result.
				this.href = Dispatcher.getPath(basePath) + cmd.getDataPathInfo( 0 ); 
				this.locale = cmd.getLocale( 0 );
			}
		}

	}
	
}
