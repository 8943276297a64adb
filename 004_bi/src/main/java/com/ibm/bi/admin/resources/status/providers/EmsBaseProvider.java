/*
 * Holds the bus, JSON bridge and JSON engine that the status providers share, plus a single
 * options map reused for every service call. getOption overwrites the maximumObjects entry in that
 * same map and returns it, so each call sees whatever the most recent getOption set, while
 * primaryWaitThreshold stays 0. handlerTrackingCtx rebuilds a tracking object from the string a
 * client sends back and installs it on the bus context before paged calls.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.json.JsonEngine;
import com.ibm.bi.admin.core.json.JsonEngineFactory;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.admin.resources.status.json.JsonBridge;
import com.ibm.bi.admin.resources.status.model.SecondRequest;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EmsBaseProvider implements IStatusProvider {

	private final static Logger logger = LoggerFactory
			.getLogger(EmsBaseProvider.class);

	protected BiBus biBus;

	protected JsonBridge jsonBridge;

	protected JsonEngine jsonEngine;

	private Map<String, Integer> options;

	/**
	 * Both option keys are seeded here, which is what lets getOption use replace: replace changes
	 * only keys that already exist.
	 */
	public EmsBaseProvider(BiBus biBus) {
		this.biBus = biBus;
		jsonBridge = new JsonBridge();
		jsonEngine = JsonEngineFactory.getDefaultEngine();
		options = new HashMap<String, Integer>();
		options.put("primaryWaitThreshold", 0);
		options.put("maximumObjects", 15);
	}

	/**
	 * For example, getOption(25) changes maximumObjects from its previous value to 25 and returns
	 * the same map instance.
	 */
	protected Map<String, Integer> getOption(int paginationNum) {
		options.replace("maximumObjects", paginationNum);
		return options;
	}

	@SuppressWarnings("unchecked")
	protected void handlerTrackingCtx(SecondRequest query) {

		try {
			String trackingStr = query.getTracking();
			JsonObject jsonObj = JsonObject.parseString(trackingStr, false);

			JsonObject tracking = new JsonObject();
			tracking.put("sessionContext",
					jsonObj.getString("sessionContext"));
			tracking.put("requestContext",
					jsonObj.getString("requestContext"));
			tracking.put("hopCount", jsonObj.get("hopCount"));
			JsonObject conversationCtx = jsonObj
					.getObject("conversationContext");

			Map<String, Object> conversationContext = (Map<String, Object>) DefaultJsonFactory.instance
					.createObject();
			conversationContext.put("nodeID",
					conversationCtx.getString("nodeID"));
			conversationContext.put("processID",
					conversationCtx.get("processID"));
			conversationContext.put("affinityStrength",
					conversationCtx.get("affinityStrength"));
			conversationContext.put("id", conversationCtx.getString("id"));
			conversationContext.put("status",
					conversationCtx.getString("status"));
			tracking.put("conversationContext", conversationContext);

			((AsyncSoapContext) biBus.getContext()).setTracking(tracking);

		} catch (Exception e) {
			logger.error("tracking parse error, trackingStr : "
					+ query.getTracking(), e);
			throw new IllegalStateException("tracking parse error", e);
		}

	}
}
