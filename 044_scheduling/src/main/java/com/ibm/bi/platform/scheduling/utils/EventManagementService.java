package com.ibm.bi.platform.scheduling.utils;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;

import javax.servlet.http.HttpServletRequest;

/**
 * The event management service of the bus: runs at a later time, and cancels events.
 */
public class EventManagementService extends BusService {

	public EventManagementService(HttpServletRequest request) throws ScheduleException {
		super(request, SchedulingMessageKeys.ems_service_failed);
	}

	/**
	 * Queues a run of the object at the given time.
	 * 
	 * @return the reply, {"eventID": id of the event}
	 */
	public JsonObject run(String objectPath, String time, Options options, Parameter[] parameters) throws ScheduleException {
		try {
			return (JsonObject) biBus.eventMgmtService.runAt(objectPath, time, options(options), parameterValues(parameters));
		} catch (ScheduleException e) {
			throw e;
		} catch (Exception e) {
			throw failed(e);
		}
	}

	public void cancelEvent(String eventID) throws ScheduleException {
		try {
			biBus.eventMgmtService.cancelEvent(eventID);
		} catch (Exception e) {
			throw failed(e);
		}
	}
}
