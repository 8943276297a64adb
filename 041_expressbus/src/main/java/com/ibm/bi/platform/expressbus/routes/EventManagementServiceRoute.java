/*
 * Passes an HTTP request through to an event management service, taken either from the BiBus that
 * the BusRoute constructor builds or from a service handed in. runAt turns an id into a store-ID
 * search path, requires a startTime from the JSON body, casts its options and parameters to arrays
 * and returns the service reply as a JsonObject. getEventId reads the eventID string from a
 * JsonObject such as the one runAt returns and turns its absence into an Exception.
 */
package com.ibm.bi.platform.expressbus.routes;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.expressbus.ExpressBus;
import com.ibm.bi.soap.services.EventMgmtService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Event Management Service route.
 * 
 */

public class EventManagementServiceRoute extends BusRoute {
	
	// Setup logging
	private static final Logger logger = LoggerFactory.getLogger(EventManagementServiceRoute.class);
	
	/**
	 * Set once in a constructor, from the BiBus or from the caller, and used for every service
	 * call made here.
	 */
	private EventMgmtService eventMgmtService;

	public EventManagementServiceRoute(HttpServletRequest httpServletRequest) throws Exception {
		super(httpServletRequest);
		this.eventMgmtService = biBus.eventMgmtService;
	}

	/**
	 * super still builds a BiBus from the request, but calls made here go to the given service
	 * instead of biBus.eventMgmtService.
	 */
	public EventManagementServiceRoute(HttpServletRequest httpServletRequest, EventMgmtService eventMgmtService) throws Exception {
		super(httpServletRequest);
		this.eventMgmtService = eventMgmtService;
	}

	public JsonObject cancelEvent(String eventID) {

		return null;

	}

	public JsonObject cancelEvents(JsonArray eventIDs) {
		
		return null;
		
	}
	
	public JsonObject firstPage(JsonObject primaryRequest, JsonObject options) {
		
		return null;
		
	}

	
	public void holdEvent(String eventID) {
		

	}

	
	public void holdEvents(JsonArray eventIDs) {
		

	}

	public JsonObject lastPage(JsonObject primaryRequest, JsonObject options) {
		
		return null;
		
	}

	public JsonObject nextPage(JsonObject primaryRequest, JsonObject options) {
		
		return null;
		
	}

	public JsonObject previousPage(JsonObject primaryRequest, JsonObject options) {
		
		return null;
		
	}

	public void release(JsonObject primaryRequest) {
		

	}

	
	public void releaseEvent(String eventID) {
		

	}

	
	public void releaseEvents(JsonArray eventIDs) {
		

	}

	
	/**
	 * Calls EventMgmtService runAt with the object's store id and the start
	 * time, options and parameters taken from the request.
	 * 
	 * @param id
	 * @param json
	 * @return
	 * @throws Exception
	 *             If startTime is missing from the request
	 */
	public JsonObject runAt(final String id, final JsonObject json) throws Exception {
		
		String searchPath = ExpressBus.formatStoreID(id);
		// A null startTime stops the call before the service is reached; options and parameters
		// below get no null check.
		String startTime = json.getString("startTime");
		if (startTime == null) {
			throw new Exception("Required property startTime is missing from JSON request");
		}
		// Both casts throw ClassCastException when the value is present but is not a JsonArray.
		JsonArray options = (JsonArray)json.get("options");
		JsonArray parameters = (JsonArray)json.get("parameters");
		
		logger.debug("EventManagementServiceRoute#runAt: startTime={} , options={} , parameters={}", startTime, options, parameters);
		
		return (JsonObject)this.eventMgmtService.runAt(searchPath, startTime, options, parameters);
		
	}

	
	public JsonObject runSpecification(String specification, JsonObject options) {
		
		return null;
		
	}

	
	public void updateEvents(JsonArray eventRecords) {
		

	}
	
	public String getEventId(JsonObject jsonResponse) throws Exception {

        // Only a null is rejected here; the message names the missing key, for example "No
        // 'eventID' object in execute response".
        String eventId = jsonResponse.getString("eventID");
        if (eventId == null) {
            throw new Exception(String.format("No '%s' object in execute response", "eventID"));
        }
        return eventId;
    }

}
