/*
 * Holds whether notification is switched on for one report. The state is read from and written to
 * the delivery service by report store id. initialize skips the service for report classes that
 * the object-class check rejects, and leaves state unchanged in that case. save sends the current
 * state back, adding the notification when the state is true and deleting it when false.
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.commands.CMCommand;
import com.ibm.bi.notification.commands.CMSimpleQueryCommand;
import com.ibm.bi.notification.utils.DeliveryService;
import com.ibm.bi.notification.utils.Dispatcher;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.StoreID;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.servlet.http.HttpServletRequest;

/**
 * Notification State
 */
@ApiModel( value="NotificationState", description="Notification State" )
public class NotificationState extends BaseModel {

	private boolean state;

	public NotificationState(HttpServletRequest request) {
		super( request );
	}
	
	public NotificationState(JsonObject json, HttpServletRequest request) throws NotificationException {
		super( request );
		fromJSON(json);
	}
	@Override
    public void fromJSON(JsonObject json) throws NotificationException {
	    // Any JSON given here sets the state, which save then applies.
	    this.state = json.getBoolean("state");
	}
	
	@Override
    public JsonObject toJSON() throws NotificationException {
		JsonObject json = new JsonObject();
		json.put( "state", getState());
		return json;
	}

    @ApiModelProperty(required=true, value="state of the notification")
	public boolean getState() {
		return state;
	}
	
    /* PowerPlay8 reports don't support notification. 
     * Therefore, we need to check type of report. */
    public boolean doesNotsupportNotification(String reportId, String passport) throws NotificationException
    {
    	// Looks up only the objectClass of the report at its search path.
    	CMCommand cmd = new CMSimpleQueryCommand( Dispatcher.getURI(), passport, new StoreID(reportId).getSearchPath(), "objectClass");
    	cmd.executeCommand();
    	// Uses the first query result. If the object class comes back null, the equals call below
    	// throws NullPointerException.
    	String reportType = cmd.getObjectClass(0);
    	return (reportType.equals("powerPlay8Report") || reportType.equals("powerPlay8ReportView"));
    }
    
    public void initialize (String reportId, String passport) throws NotificationException{
        //Check for PowerPlay8 report
    	if (doesNotsupportNotification(reportId,passport))
        {
    		return; //state is false, by default
        }
    	DeliveryService service;
    	try {
			service = createDeliveryService(request);
		} catch (Exception e) {
			throw new NotificationException( NotificationMessageKeys.notification_query_failed, e, reportId);
		}
    	
        // Any exception from creating the service is wrapped with notification_query_failed and
        // the report id. queryNotification's own exceptions propagate as they are.
        state = service.queryNotification(new StoreID(reportId).getSearchPath());
    }
    
    public void save(String reportId) throws NotificationException{
    	DeliveryService service;
    	try {
			service = createDeliveryService(request);
		} catch (Exception e) {
			// The error key reflects the operation that was about to run: add when state is true,
			// delete otherwise.
			throw new NotificationException( state ? NotificationMessageKeys.notification_add_failed : NotificationMessageKeys.notification_delete_failed, e, reportId);
		}
    	if( getState() )
    		service.addNotification(new StoreID(reportId).getSearchPath());
    	else
    		service.deleteNotification(new StoreID(reportId).getSearchPath());

    }

	/**
	 * Protected so a subclass can supply a different delivery service. Callers wrap any exception
	 * it throws.
	 */
	protected DeliveryService createDeliveryService(HttpServletRequest request) throws Exception {
		return new DeliveryService(request);
	}

}
