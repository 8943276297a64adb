/*
 * Passes an HTTP request through to a monitor service, taken either from the BiBus that the
 * BusRoute constructor builds or from a service handed in. run casts the body's options and
 * parameters to arrays, formats the id as a store ID and returns the reply as a JsonObject.
 * getEventId then looks for an event ID in that reply's details array: it checks that the array
 * exists and is not empty, and getEventIdFromDetailsArray scans its entries in order. Each failure
 * raises an Exception whose message names the missing or empty part.
 */
package com.ibm.bi.platform.expressbus.routes;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.expressbus.ExpressBus;
import com.ibm.bi.soap.services.MonitorService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServiceRoute extends BusRoute {

	private static final Logger logger = LoggerFactory.getLogger(MonitorServiceRoute.class);
	private MonitorService monitorService;

	public MonitorServiceRoute(HttpServletRequest httpServletRequest) throws Exception {
		super(httpServletRequest);
		this.monitorService = biBus.monitorService;
	}

	/**
	 * super still builds a BiBus from the request, but calls made here go to the given service.
	 */
	public MonitorServiceRoute(HttpServletRequest httpServletRequest, MonitorService monitorService) throws Exception {
		super(httpServletRequest);
		this.monitorService = monitorService;
	}

	public JsonObject add(String eventID, JsonArray objects, JsonObject options) {
		return null;
	}

	public JsonObject firstPage(JsonObject primaryRequest, JsonObject options) {
		return null;
	}

	public JsonObject lastPage(JsonObject primaryRequest, JsonObject options) {
		return null;
	}

	public JsonObject nextPage(JsonObject primaryRequest, JsonObject options) {
		return null;
	}

	public JsonObject notify(JsonObject eventId, String status) {
		return null;
	}

	public JsonObject previousPage(JsonObject primaryRequest, JsonObject options) {
		return null;
	}

	public void release(JsonObject primaryRequest, JsonObject options) {
	}

	public JsonObject run(final String id, final JsonObject requestBody) throws Exception {
		// Neither value is checked for null, and a value that is present but is not an array
		// throws ClassCastException.
		JsonArray options = (JsonArray) requestBody.get("options");
		JsonArray parameters = (JsonArray) requestBody.get("parameters");

		logger.debug("MonitorService#run: options={} , parameters={}", options, parameters);

		return (JsonObject) this.monitorService.run(ExpressBus.formatStoreID(id), options, parameters);
	}

	public String getEventId(JsonObject jsonResponse) throws Exception {
		// The checks run in order, so a missing array and an empty array give different messages;
		// for example, details = [] gives "'details' object in execute response is empty".
		JsonArray detailsArray = (JsonArray) jsonResponse.get("details");
		if (detailsArray == null) {
			throw new Exception(String.format("No '%s' object in execute response", "details"));
		} else if (detailsArray.size() < 1) {
			throw new Exception(
					String.format("'%s' object in execute response is empty", "details"));
		}
		
		String eventId = getEventIdFromDetailsArray(detailsArray);
		
		if (eventId == null) {
			throw new Exception(String.format("No '%s' object in execute response", "eventID"));
		}
		return eventId;
	}

	/**
	 * Returns the first string eventID found among the details entries, or null.
	 * 
	 * @param detailsArray
	 * @return
	 */
	private String getEventIdFromDetailsArray(JsonArray detailsArray) {
		// Example: for ["x", {"eventID": 5}, {"eventID": "e1"}], the first entry fails the
		// JsonObject cast, the second fails the String cast, and the third returns "e1".
		for (Object detail : detailsArray) {

			JsonObject detailJsonObject;
			String eventId;

			try {

				detailJsonObject = (JsonObject) detail;
				eventId = (String) detailJsonObject.get("eventID");

			} catch (ClassCastException e) {

				// skip entries that are not objects or whose eventID is not a string

				continue;
			}

			if (eventId != null) {
				return eventId;
			}
		}

		// null here makes getEventId report the eventID as missing even though details was present
		// and not empty.
		return null;
	}

	public JsonObject runSpecification(String specification, JsonObject options) {
		return null;
	}
}
