/*
 * Turns JSON requests about scheduled activity into calls on the event management service reached
 * through the shared BiBus, and turns the replies back into JSON. A first query (summary or
 * result) parses the request into an EventMgmtQuery, sends it as XML, and formats the reply
 * through the inherited jsonBridge after adding a formatter to its pipeline. Later page moves and
 * release parse a SecondRequest instead, restore the tracking context from it, and reuse its
 * primary request to navigate the same result. The remaining methods pull event IDs out of JSON
 * arrays and send them in one batch to cancel, hold, release or reprioritize events.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.json.ActivitiesFormatter;
import com.ibm.bi.admin.resources.status.json.ActivitySumFormatter;
import com.ibm.bi.admin.resources.status.json.JsonBridgeException;
import com.ibm.bi.admin.resources.status.model.EventMgmtQuery;
import com.ibm.bi.admin.resources.status.model.Filters;
import com.ibm.bi.admin.resources.status.model.SecondRequest;
import com.ibm.bi.admin.resources.status.model.Summary;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpcomingActivityProvider extends EmsBaseProvider {

	private static final Logger logger = LoggerFactory.getLogger(UpcomingActivityProvider.class);

	public UpcomingActivityProvider(BiBus biBus) {
		super(biBus);
	}
	
	@Override
	public JsonObject querySummary(JsonObject specJson) {
		EventMgmtQuery eventMgmtQuery =  jsonEngine.fromJson(specJson.toString(),  EventMgmtQuery.class);
		String querySpecXml = Utils.convertToXml(eventMgmtQuery);
		// The summary formatter must be in the pipeline before transform runs, or the reply would
		// not be reshaped into summary form.
		jsonBridge.addPipeline(new ActivitySumFormatter());
		logger.debug("querySpecXml : " + querySpecXml);
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.runSpecification(querySpecXml, getOption(15));
			logger.debug("retData : " + retData);
			JsonObject output = jsonBridge.transform(retData);
			SoapContext context = biBus.getContext();
			// Tracking exists only for async contexts; with a plain context the output goes back
			// without a "tracking" key.
			if (context instanceof AsyncSoapContext) {
				AsyncSoapContext asyncContext = (AsyncSoapContext) context;
				JsonObject tracking = asyncContext.getTracking();
				output.put("tracking", tracking.toString());
			} 
			return output;
		} catch (JsonBridgeException e) {
			throw new HttpException(500, e, new Message(MessageKeys.FAILED_TO_PROCESS, e.getOriginalJson()));
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
	
 
	@Override
	public JsonObject queryResult(JsonObject specJson) {
		EventMgmtQuery eventMgmtQuery =  jsonEngine.fromJson(specJson.toString(),  EventMgmtQuery.class);
		Summary summary = eventMgmtQuery.getSummary();
		// Without a summary, one is built from the filter start and end times. This assumes
		// filters are present in that case, and because it runs outside the try block, a failure
		// here is not wrapped in AdminException.
		if (summary == null) {
		    Filters filters = eventMgmtQuery.getFilters();
		    summary = new Summary();
		    summary.setStartTime(filters.getStartTime());
		    summary.setEndTime(filters.getEndTime());
		    eventMgmtQuery.setSummary(summary);
		}
		
		// A page size of 0 or -1 falls back to 15, while 50 is used as given.
		int pageSize = eventMgmtQuery.getPageSize() > 0 ? eventMgmtQuery.getPageSize() : 15;
		
		String querySpecXml = Utils.convertToXml(eventMgmtQuery);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		logger.debug("querySpecXml : " + querySpecXml);
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.runSpecification(querySpecXml, getOption(pageSize));
			logger.debug("retData : " + retData);
			SoapContext context = biBus.getContext();
			JsonObject output = jsonBridge.transform(retData);
			if (context instanceof AsyncSoapContext) {
				AsyncSoapContext asyncContext = (AsyncSoapContext) context;
				JsonObject tracking = asyncContext.getTracking();
				output.put("tracking", tracking.toString());
			} 
			return output;
		} catch (JsonBridgeException e) {
			throw new HttpException(500, e, new Message(MessageKeys.FAILED_TO_PROCESS, e.getOriginalJson()));
		} catch (Exception e) {
			throw new AdminException(e);
		} 
	}
	

	@Override
	public JsonObject queryNextPage(JsonObject specJson) {
		SecondRequest query =  jsonEngine.fromJson(specJson.toString(),  SecondRequest.class);
		// The guard avoids building the request string when debug logging is off.
		if (logger.isDebugEnabled()) {
		    logger.debug("primary request : " + query.getPrimaryRequest().toString());
		}
		// The tracking context has to be restored before the service call so the call joins the
		// existing conversation.
		handlerTrackingCtx(query);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.nextPage(query.getPrimaryRequest(), getOption(15));
			logger.debug("retData : " + retData);
			return jsonBridge.transform(retData);
		} catch (Exception e) {
			throw new AdminException(e);
		} 
		
	}

	
	@Override
	public JsonObject queryPreviousPage(JsonObject specJson) {
		SecondRequest query =  jsonEngine.fromJson(specJson.toString(),  SecondRequest.class);
		if (logger.isDebugEnabled()) {
		    logger.debug("primary request : " + query.getPrimaryRequest().toString());
		}
		
		handlerTrackingCtx(query);
		
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.previousePage(query.getPrimaryRequest(), getOption(15));
			logger.debug("retData : " + retData);
			return jsonBridge.transform(retData);
		} catch (Exception e) {
			throw new AdminException(e);
		} 
	}

	@Override
	public JsonObject queryLastPage(JsonObject specJson) {
		SecondRequest query =  jsonEngine.fromJson(specJson.toString(),  SecondRequest.class);
		if (logger.isDebugEnabled()) {
		    logger.debug("primary request : " + query.getPrimaryRequest().toString());
		}
		handlerTrackingCtx(query);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.lastPage(query.getPrimaryRequest(), getOption(15));
			logger.debug("retData : " + retData);
			return jsonBridge.transform(retData);
		} catch (Exception e) {
			throw new AdminException(e);
		} 
	}

	@Override
	public JsonObject queryFirstPage(JsonObject specJson) {
		SecondRequest query =  jsonEngine.fromJson(specJson.toString(),  SecondRequest.class);
		if (logger.isDebugEnabled()) {
		    logger.debug("primary request : " + query.getPrimaryRequest().toString());
		}
		handlerTrackingCtx(query);
		
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {
			JsonObject retData = (JsonObject)biBus.eventMgmtService.firstPage(query.getPrimaryRequest(), getOption(15));
			logger.debug("retData : " + retData);
			return jsonBridge.transform(retData);
		} catch (Exception e) {
			throw new AdminException(e);
		} 
	}

	@Override
	public void release(JsonObject specJson) { 
		SecondRequest query =  jsonEngine.fromJson(specJson.toString(),  SecondRequest.class);
		if (logger.isDebugEnabled()) {
		    logger.debug("primary request : " + query.getPrimaryRequest().toString());
		}
		
		handlerTrackingCtx(query);
		
		try {
			biBus.eventMgmtService.release( query.getPrimaryRequest());
		} catch (Exception e) {
			logger.error("Exception occurred when release conversation, exception : " + e.getMessage());
		} 
	}

	public void cancelEvent(String eventId) {
		logger.debug("cancelEvent : "+eventId);
		try {
			biBus.eventMgmtService.cancelEvent(eventId);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	public void cancelEvents(JsonArray eventIdArray) {
		// Objects without an "eventID" key are skipped silently; an empty or all-skipped input
		// still sends an empty list to the service.
		logger.debug("cancelEvents : "+eventIdArray);
		JsonArray  eventIds = new JsonArray();
		try {
			for (int i=0;i<eventIdArray.size();i++) {
				JsonObject event = eventIdArray.getObject(i);
				if (event.containsKey("eventID")) {
					eventIds.add(event.getString("eventID"));
				}
			}
			biBus.eventMgmtService.cancelEvents(eventIds);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
	public void holdEvent(String eventId) {
		logger.debug("holdEvent : "+eventId);
		try {
			biBus.eventMgmtService.holdEvent(eventId);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	} 

	public void holdEvents(JsonArray eventIdArray) {
		// IDs are gathered in the same way as in cancelEvents, but into a list created by the
		// bus's JSON factory.
		logger.debug("holdEvents : "+eventIdArray);
		JsonFactory json = biBus.getJsonFactory();
		List eventIds = json.createArray();
		try {
			for (int i=0;i<eventIdArray.size();i++) {
				JsonObject event = eventIdArray.getObject(i);
				if (event.containsKey("eventID")) {
					eventIds.add(event.getString("eventID"));
				}
			}
			biBus.eventMgmtService.holdEvents(eventIds);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}  

	public void releaseEvent(String eventId) {
		logger.debug("releaseEvent : "+eventId);
		try {
			biBus.eventMgmtService.releaseEvent(eventId);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
	
	public void releaseEvents(JsonArray eventIdArray) {
		logger.debug("releaseEvents : "+eventIdArray);
		JsonFactory json = biBus.getJsonFactory();
		List eventIds = json.createArray();
		try {
			for (int i=0;i<eventIdArray.size();i++) {
				JsonObject event = eventIdArray.getObject(i);
				if (event.containsKey("eventID")) {
					eventIds.add(event.getString("eventID"));
				}
			}
			biBus.eventMgmtService.releaseEvents(eventIds);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
	
	/**
	 * Keeps only records that have both "eventID" and "priority". It writes them back as a string
	 * and a long so the types are consistent, changes the caller's objects in place, and sends
	 * them all in one call.
	 */
	public void updateEvents(JsonArray eventRecordsArray) {
		logger.debug("updateEvents : "+eventRecordsArray);
		JsonFactory json = biBus.getJsonFactory();
		List eventRecords = json.createArray();
		try {
			for (int i=0;i<eventRecordsArray.size();i++) {
				JsonObject event = eventRecordsArray.getObject(i);
				if (event.containsKey("eventID") && event.containsKey("priority")) {
					event.put("eventID", event.getString("eventID"));
					event.put("priority", event.getLong("priority"));
					eventRecords.add(event);
				}
			}
			biBus.eventMgmtService.updateEvents(eventRecords);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
}
