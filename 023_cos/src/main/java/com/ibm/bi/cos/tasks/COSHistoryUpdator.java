/*
 * Records an upload's progress in an event history through the monitor service and closes that
 * event when the upload's future completes. The public constructor writes a start message as a
 * dependent step and keeps the step id from the response. onSuccess and onFailure later close the
 * event with that event and step id, and the failure path first adds an error detail. Monitor call
 * errors go only to the log, so neither the constructor nor a callback throws because the history
 * could not be written.
 */
package com.ibm.bi.cos.tasks;

import com.google.common.util.concurrent.FutureCallback;
import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.MonitorService;
import com.ibm.bi.soap.services.SoapException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COSHistoryUpdator implements FutureCallback<COSUploadResult> {
	private static final Logger LOGGER = LoggerFactory.getLogger(COSHistoryUpdator.class);
	
	private static final String DEPENDENTSTEP = "dependentStep";
	private static final String SEVERITY = "severity";
	private static final String DETAILS = "details";
	private static final String EVENTID = "eventID";
	private static final String STEPID = "stepID";

	private static final String SUCCEEDED = "succeeded";
	private static final String FAILED = "failed";
	
	private final COSUploadTask task;
	private final BiBus bus;
	private final String eventId;
	/**
	 * Stays -1 until a dependent history step returns a readable id, and is sent with every close.
	 */
	private int stepId = -1;

	public COSHistoryUpdator(COSUploadTask task, BiBus bus) {
		this.task = task;
		this.bus = bus;
		this.eventId = task.getEventId();
		
		if (eventId == null)
			throw new IllegalArgumentException("task's eventId MUST not be null");
		
		JsonArray msgs = new JsonArray();
		msgs.add(COSMessageKeys.START_UPLOAD.buildMessage(task.getKey()).getLocalizedMessage());
		addHistoryDetailAndStartEvent(buildHistoryDetail(HistorySeverity.info, /*result*/ null, msgs));
	}
	
	/**
	 * Takes the event id as given and makes no monitor call, so no start step is recorded and
	 * stepId stays -1.
	 */
	COSHistoryUpdator(COSUploadTask task, String eventId) {
		this.task = task;
		this.bus = null;
		this.eventId = eventId;
	}
	
	@Override
	public void onSuccess(COSUploadResult result) {
		if (eventId != null)
			closeEvent(HistorySeverity.info);
	}

	@Override
	public void onFailure(Throwable t) {
		JsonArray msgs = new JsonArray();
		msgs.add(COSMessageKeys.ERROR_UPLOAD.buildMessage(task.getKey()).getLocalizedMessage());
		// Messages come from the cause chain starting at t.getCause(), one entry per level.
		getErrorMessages(msgs, t.getCause());
		LOGGER.error("Upload failed: {}", msgs);
		addHistoryDetailAndCloseEvent(buildHistoryDetail(HistorySeverity.error, 
				/*result*/ null, msgs));
	}
	
	enum HistorySeverity {
		debug, error, fatal, info, warn;
	};	

	void addHistoryDetailAndStartEvent(JsonObject historyDetail) {
		updateHistory(historyDetail, /*dependentStep*/ true);
	}
	
	void addHistoryDetailAndCloseEvent(JsonObject historyDetail) {
		updateHistory(historyDetail, /*dependentStep*/ false);
		// The severity is read back from the detail, where buildHistoryDetail stored the enum
		// name, so valueOf maps it back; an error detail closes the event as failed.
		closeEvent(HistorySeverity.valueOf(historyDetail.getString(SEVERITY)));
	}
	
	void closeEvent(HistorySeverity sev) {
		JsonObject eventIDObject = new JsonObject().set(EVENTID, eventId).set(STEPID, stepId);
		try {
			LOGGER.debug("closing event {} with {}", eventId, sev);
			// Only info closes the event as succeeded; debug, warn, error and fatal all report
			// failed.
			monitorService().notify(eventIDObject,
					HistorySeverity.info.equals(sev) ? SUCCEEDED : FAILED);
		} catch (Exception e) {
			if (e instanceof SoapException) {
				LOGGER.error("SOAP error closing event for {}: {}", eventIDObject, 
						((SoapException) e).getErrorDetails().toString());
			} else {
				LOGGER.error("error closing event for {}", eventIDObject, e);
			}
		}
	}

	void getErrorMessages(JsonArray msgs, Throwable t) {
		if (t != null) {
			msgs.add(t.getLocalizedMessage());
			getErrorMessages(msgs, t.getCause());
		}
	}

	void updateHistory(JsonObject historyDetail, boolean dependent) {
		JsonArray objects = new JsonArray();
		objects.add(historyDetail);
		try {
			LOGGER.debug("updating history {}", historyDetail);
			JsonObject response = (JsonObject) monitorService().add(eventId, objects,
					dependent ? new JsonObject().set(DEPENDENTSTEP, dependent) : null);
			if (dependent) {
				stepId = getStepId(response);
			}
		} catch (Exception e) {
			if (e instanceof SoapException) {
				LOGGER.error("SOAP error updating history for eventID '{}': {}", eventId, 
						((SoapException) e).getErrorDetails().toString());
			} else {
				LOGGER.error("error updating history for eventID '{}'", eventId, e);
			}
		}
	}

	private int getStepId(JsonObject response) {
		if (response.containsKey(DETAILS)) {
			try {
				// Expects the step id at details[0].eventID.stepID, e.g.
				// {"details":[{"eventID":{"stepID":7}}]} gives 7.
				return response.getArray(DETAILS).getObject(0).getObject(EVENTID).getLong(STEPID).intValue();
			} catch (Exception e) {
				// if any portion of the above JSON query fails, return -1;
				return -1;
			}
		} else {
			return -1;
		}
	}

	MonitorService monitorService() {
		return bus.monitorService;
	}

	/**
	 * With a result, the detail carries the result JSON under info.uploaded as a one-element array
	 * and ignores messages; without one, it is a plain detail whose text is the messages joined by
	 * spaces.
	 */
	JsonObject buildHistoryDetail(HistorySeverity severity, COSUploadResult result, JsonArray messages) {
		if (result != null) {
			JsonObject hd = new JsonObject()
				.set("type", "genericHistoryDetail")
				.set("detailType", "saveToCloudLocationDetail")
				.set(SEVERITY, severity.name());
			JsonObject uploaded = new JsonObject(); 
			JsonArray array = new JsonArray(); 
			array.add(result.asJson());
			uploaded.put("uploaded", array); 
			hd.put("info", uploaded);
			return hd;
		} else {
			JsonObject hd = new JsonObject()
				.set("type", "historyDetail")
				.set(SEVERITY, severity.name());
	        hd.put("detail", makeString(messages));
			return hd;
		}
	}

	/**
	 * Joins with single spaces and no trailing space, e.g. ["Upload failed","Timeout"] gives
	 * "Upload failed Timeout"; an empty array gives an empty string.
	 */
	private String makeString(JsonArray messages) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<messages.size(); i++) {
			if (i > 0) sb.append(" ");
			sb.append(messages.getString(i));
		}
		return sb.toString();
	}
}
