package com.ibm.bi.platform.scheduling.utils;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;

import javax.servlet.http.HttpServletRequest;

/**
 * The monitor service of the bus: runs now, and reports the state of an event.
 */
public class MonitorService extends BusService {

	/**
	 * The monitor specification that selects one event.
	 */
	private static final String EVENT_SPEC_FORMAT = "<monitorServiceSpecification xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:async=\"http://developer.norbevia.com/schemas/xts/cogadmin/iAsyncRequest/1/\"><scope><eventID>%s</eventID></scope><filters></filters></monitorServiceSpecification>";

	public MonitorService(HttpServletRequest request) throws ScheduleException {
		super(request, SchedulingMessageKeys.monitor_service_failed);
	}

	/**
	 * Runs the object now.
	 * 
	 * @return the asynchronous reply of the run (status, details)
	 */
	public JsonObject run(String objectPath, Options options, Parameter[] parameters) throws ScheduleException {
		try {
			return (JsonObject) biBus.monitorService.run(objectPath, options(options), parameterValues(parameters));
		} catch (ScheduleException e) {
			throw e;
		} catch (Exception e) {
			throw failed(e);
		}
	}

	/**
	 * @return the asynchronous reply about the event (status, details)
	 */
	public JsonObject checkStatus(String eventID) throws ScheduleException {
		try {
			return (JsonObject) biBus.monitorService.runSpecification(String.format(EVENT_SPEC_FORMAT, eventID), new JsonObject());
		} catch (Exception e) {
			throw failed(e);
		}
	}
}
