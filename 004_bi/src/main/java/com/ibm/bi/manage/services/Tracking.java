/*
 * Holds the eight tracking values of an asynchronous SOAP exchange as immutable strings: session
 * context, process ID, affinity strength, ID, node ID, status, request context and hop count. One
 * constructor reads them from the tracking JSON of an AsyncSoapContext, where five of them sit
 * inside a nested conversationContext object. The other rebuilds them from a single '|'-separated
 * string. compress passes the values, in that same positional order, to
 * BiServiceUtils.encodeQueryParam. toJson rebuilds the nested JSON shape, so the keys below serve
 * both reading and writing.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracking {
	private static final Logger logger = LoggerFactory.getLogger(Tracking.class);

	private static final String SESSION_CONTEXT = "sessionContext";
	private static final String CONVERSATION_CONTEXT = "conversationContext";
		/**
		 * The five indented keys are looked up in, and written back to, the nested
		 * conversationContext object, not the top-level tracking object.
		 */
		private static final String PROCESS_ID = "processID";
		private static final String AFFINITY_STRENGTH = "affinityStrength";
		private static final String ID = "id";
		private static final String NODEID = "nodeID";
		private static final String STATUS = "status";
	private static final String REQUEST_CONTEXT = "requestContext";
	private static final String HOP_COUNT = "hopCount";

	/**
	 * Every field is final and is set exactly once, by whichever constructor runs; there are no
	 * setters.
	 */
	private final String trackingSessionContext;
	private final String trackingProcessId;
	private final String trackingAffinityStrength;
	private final String trackingId;
	private final String trackingNodeId;
	private final String trackingStatus;
	private final String trackingRequestContext;
	private final String trackingHopCount;

	public Tracking (AsyncSoapContext asyncContext){
		JsonObject trackingObject = asyncContext.getTracking();
		// Without a tracking object nothing can be filled, so construction fails with a generic
		// internal error instead of producing a half-empty instance.
		if (trackingObject == null) {
			logger.error("\n#Tracking(AsyncSoapContext): Unable to retrieve tracking info from async SOAP context");
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		} else if (logger.isDebugEnabled()) {
			logger.debug("\n#Tracking(AsyncSoapContext):\ntrackingObject={}", trackingObject);
		}

		trackingSessionContext = JsonUtils.getValidString(trackingObject, SESSION_CONTEXT, true);
		// The conversation context is fetched as a JSON object, so its five fields come from that
		// inner object. Request context and hop count are read from the outer tracking object.
		JsonObject conversationContext = JsonUtils.getValidJsonObject(trackingObject, CONVERSATION_CONTEXT, true);
		trackingProcessId = JsonUtils.getObjectAsString(conversationContext, PROCESS_ID, true);
		trackingAffinityStrength = JsonUtils.getObjectAsString(conversationContext, AFFINITY_STRENGTH, true);
		trackingId = JsonUtils.getObjectAsString(conversationContext, ID, true);
		trackingNodeId = JsonUtils.getObjectAsString(conversationContext, NODEID, true);
		trackingStatus = JsonUtils.getObjectAsString(conversationContext, STATUS, true);
		trackingRequestContext = JsonUtils.getObjectAsString(trackingObject, REQUEST_CONTEXT, true);
		trackingHopCount = JsonUtils.getObjectAsString(trackingObject, HOP_COUNT, true);
	}

	public Tracking(String compressed){
		if(logger.isDebugEnabled()) {
			logger.debug("\n#Tracking(String):\ncompressed={}", BiServiceUtils.sanitize(compressed));
		}
		// These names are used only to check the element count and to label the error log. Their
		// order matches the index assignments below and the order compress adds values.
		String[] expectedFormat = {SESSION_CONTEXT, PROCESS_ID, AFFINITY_STRENGTH, ID, NODEID, STATUS, REQUEST_CONTEXT, HOP_COUNT};
		// The limit of -1 keeps trailing empty strings. For example, "s|p|a|i|n|st||" splits into
		// 8 elements, the last two empty. With the default split those two would be dropped,
		// leaving 6, and the length check would reject the input.
		String[] compressedArray = compressed.split("\\|", -1);
		// Anything other than exactly eight fields, for example a value that itself contained '|',
		// is rejected with an internal error.
		if (compressedArray.length != expectedFormat.length) {
			logger.error("\n#Tracking(String):\nExpected format of compressed tracking info={}\nactual={}",
				Arrays.toString(expectedFormat), BiServiceUtils.sanitize(Arrays.toString(compressedArray)));
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}

		trackingSessionContext = compressedArray[0];
		trackingProcessId = compressedArray[1];
		trackingAffinityStrength = compressedArray[2];
		trackingId = compressedArray[3];
		trackingNodeId = compressedArray[4];
		trackingStatus = compressedArray[5];
		trackingRequestContext = compressedArray[6];
		trackingHopCount = compressedArray[7];
	}

	/**
	 * The add order is the positional contract for the String constructor: session context,
	 * process ID, affinity strength, ID, node ID, status, request context, hop count.
	 */
	public String compress() {
		List<String> compressedList = new ArrayList<>();
		compressedList.add(getSessionContext());
		compressedList.add(getProcessId());
		compressedList.add(getAffinityStrength());
		compressedList.add(getId());
		compressedList.add(getNodeId());
		compressedList.add(getStatus());
		compressedList.add(getRequestContext());
		compressedList.add(getHopCount());
		return BiServiceUtils.encodeQueryParam(compressedList);
	}

	/**
	 * Rebuilds the same nesting the AsyncSoapContext constructor reads: five values under
	 * conversationContext, three at the top level.
	 */
	public JsonObject toJson() {
		JsonObject toJson = new JsonObject();
		toJson.put(SESSION_CONTEXT, getSessionContext());
		JsonObject conversationContext = new JsonObject()
			.set(PROCESS_ID, getProcessId())
			.set(AFFINITY_STRENGTH, getAffinityStrength())
			.set(ID, getId())
			.set(NODEID, getNodeId())
			.set(STATUS, getStatus());
		toJson.put(CONVERSATION_CONTEXT, conversationContext);
		toJson.put(REQUEST_CONTEXT, getRequestContext());
		toJson.put(HOP_COUNT, getHopCount());
		return toJson;
	}

	public String getSessionContext() {
		return trackingSessionContext;
	}
	public String getProcessId() {
		return trackingProcessId;
	}
	public String getAffinityStrength() {
		return trackingAffinityStrength;
	}
	public String getId() {
		return trackingId;
	}
	public String getNodeId() {
		return trackingNodeId;
	}
	public String getStatus() {
		return trackingStatus;
	}
	public String getRequestContext() {
		return trackingRequestContext;
	}
	public String getHopCount() {
		return trackingHopCount;
	}

}
