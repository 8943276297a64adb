/*
 * Runs a content store object through a REST service for an asynchronous BI bus request and
 * reports the outcome as a SOAP reply. The constructor resolves the object through CMQueryHandler
 * and selects the settings for its class, so a bad path or an unconfigured class fails before
 * execute. execute POSTs the object's id and timeout to the class URL. A 202 reply carries a
 * runId, which is polled with GET every waitSleep seconds until a 200 arrives. cancel sets a
 * volatile flag that the loop reads after each sleep, and the loop then DELETEs the run.
 */
package com.ibm.bi.rest.bridge.methods;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.bridge.cm.CMQueryHandler;
import com.ibm.bi.rest.bridge.config.ConfigKeys;
import com.ibm.bi.rest.bridge.config.RestBridgeConfiguration;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;
import com.ibm.bi.rest.bridge.utils.RESTClientBuilder;
import com.ibm.bi.rest.bridge.utils.SoapRequestHelper;
import com.ibm.bi.rest.bridge.utils.SoapResponseHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public final class RunMethod extends BaseMethod implements IServiceMethod {
	private final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(RunMethod.class.getName());
	/**
	 * Used as the "timeout" field of the POST body when the runTimeout setting is absent; its unit
	 * is not fixed by this code.
	 */
	private static final int DEFAULT_RUN_TIMEOUT = 30;
	/**
	 * It is multiplied by 1000 before Thread.sleep, so the default waits 30000 ms between polls.
	 */
	private static final int DEFAULT_WAIT_SLEEP = 30; // seconds
	private int runTimeout;
	private int waitSleep;
	private JsonObject runnableObject;
	private JsonObject classBridgeConfig;
	/**
	 * Set only when the POST answers 202, and used by restWait and restCancel as url + "/" +
	 * runId. Both are reached only after a 202, so runId is set by then.
	 */
	private String runId;
	private volatile boolean isCancelled = false;

	public RunMethod(
			HttpServletRequest httpServletRequest,
			RestBridgeConfiguration bridgeConfig,
			AsyncContext asyncContext,
			Element methodElement) {
		super(logger, httpServletRequest, bridgeConfig, asyncContext, methodElement);
		logMethodCall("RunMethod constructor");
		// Must run before getClassBridgeConfig, which reads the "type" taken from the content
		// store object.
		initializeRunnableObject();
		runTimeout = this.bridgeConfig.getInt(
			ConfigKeys.RUN_TIMEOUT, 
			DEFAULT_RUN_TIMEOUT);
		waitSleep = this.bridgeConfig.getInt(
			ConfigKeys.WAIT_SLEEP, 
			DEFAULT_WAIT_SLEEP);
		classBridgeConfig = getClassBridgeConfig();
	}
	
	private void initializeRunnableObject() {
		logMethodCall("initializeRunnableObject()");
		String objectPath = SoapRequestHelper.getObjectPath(methodElement);
		CMQueryHandler cmQuery = new CMQueryHandler(requestEnvelope);
		runnableObject = cmQuery.getRunnableObject(objectPath);
	}
	
	private JsonObject getClassBridgeConfig() {
		logMethodCall("getClassBridgeConfig()");
		String runnableType = runnableObject.getString("type");
		JsonObject classBridgeConfig = bridgeConfig.getClassConfig(runnableType);
		// A class with no entry in the bridge configuration stops the method inside its
		// constructor.
		if (classBridgeConfig == null) {
			String msg = "Missing bridge configuration for CM class: " + runnableType;
			logger.error(msg);
			logFailedRunnableObject();
			throw new RestBridgeRuntimeException(msg);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Bridge configuration for CM class " + runnableType + ": " + classBridgeConfig);
		}
		return classBridgeConfig;
	}

	@Override
	public void cancel() {
		logMethodCall("cancel()");
		isCancelled = true;
	}
	
	@Override
	public void execute() {
		logMethodCall("execute()");
		try (RESTClient restClient = RESTClientBuilder.createClient(httpServletRequest, requestEnvelope)) {
			processingLoop(restClient);
		} catch (IOException ex) {
			logFailedRunnableObject();
			throw new RestBridgeRuntimeException(ex);
		}
	}
	
	private void processingLoop(final RESTClient restClient) throws IOException {
		logMethodCall("processingLoop(RESTClient)");
		int statusCode = restRun(restClient);
		// Each pass sleeps first, then checks the cancel flag and the async state, and only then
		// polls again. A cancel therefore takes effect at most one sleep plus one GET later.
		while (statusCode == HttpURLConnection.HTTP_ACCEPTED) { // 202
			if (logger.isDebugEnabled()) {
				logger.debug("processingLoop sleeping for " + waitSleep + " seconds");
			}
			try {
				// With waitSleep 30 this sleeps 30000 ms. An interrupt only ends the sleep early,
				// and the checks below still run.
				Thread.sleep(waitSleep * 1000);
				logger.debug("processingLoop sleep ended");
			} catch (InterruptedException ex) {
				logger.debug("processingLoop sleep interrupted");
			}
			if (isCancelled) {
				logger.debug("Cancelling the processing loop (isCancelled=true)");
				// The run is deleted on the service before the fault is set. The method then
				// returns without a normal reply.
				restCancel(restClient);
				messageContext.setFault(new Fault("RunMethod.cancelled"));
				return;
			}
			AsyncState state = asyncContext.getState();
			// Any async state other than EXECUTING also stops polling, and the state name is
			// appended to the fault code.
			if (state != AsyncState.EXECUTING) {
				logger.debug("Cancelling the processing loop (asyncState='" + state + "')");
				restCancel(restClient);
				messageContext.setFault(new Fault("RunMethod.asyncState." + state));
				return;
			}
			statusCode = restWait(restClient);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Processing loop is complete (statusCode=" + statusCode + ")");
		}
		// Checked again because cancel may arrive during the last GET. The loop only ends on a
		// 200, so the run has already finished and no DELETE is sent.
		if (isCancelled) {
			logger.debug("The request has been cancelled (isCancelled=true)");
			messageContext.setFault(new Fault("RunMethod.cancelled"));
		} else {
			AsyncState state = asyncContext.getState();
			if (state != AsyncState.EXECUTING) {
				logger.debug("Unexpected asyncState: " + state);
				messageContext.setFault(new Fault("RunMethod.asyncState." + state));
			} else {
				if (statusCode == HttpURLConnection.HTTP_OK) { // The runnable object has finished its execution
					SoapResponseHelper builder = new SoapResponseHelper(messageContext);
					builder.prepareRunResponse(AsynchReplyStatusEnum.conversationComplete);
				} else {
					String msg = "Unexpected HTTP status code at the end of processing loop: " + statusCode;
					logger.error(msg);
					logFailedRunnableObject();
					throw new IllegalStateException(msg);
				}
			}
		}
	}
	
	private int restRun(final RESTClient restClient) throws IOException {
		logMethodCall("restRun(RESTClient)");
		// The body is {"id": storeID, "timeout": runTimeout}. Turning chunking off sends the
		// entity with a fixed length.
		String url = classBridgeConfig.getString("url");
		JsonObject payload = new JsonObject();
		payload.set("id", runnableObject.get("id"));
		payload.set("timeout", runTimeout);
		StringEntity entity = new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);	
		entity.setChunked(false);
		if (logger.isDebugEnabled()) {
			logger.debug("Calling RESTClient.createResource on URL: " + url);
		}
		int statusCode = restClient.createResource(url, entity);
		if (logger.isDebugEnabled()) {
			logger.debug("RESTClient.createResource returned HTTP statusCode: " + statusCode);
		}
		// A 200 means the object finished during the POST, so no runId is needed and
		// processingLoop skips polling.
		if (statusCode == HttpURLConnection.HTTP_OK) { // 200
			;
		} else if (statusCode == HttpURLConnection.HTTP_ACCEPTED) { // 202
			JsonObject jsonResponse = restClient.getResponseAsJsonObject();
			// Without a runId the poll URL cannot be built, so a 202 that lacks one fails the run.
			if (!jsonResponse.containsKey("runId")) {
				String msg = "Missing runId property in the JSON response from POST " + url;
				logger.error(msg);
				logFailedRunnableObject();
				throw new RestBridgeRuntimeException(msg);
			}
			runId = jsonResponse.getString("runId");
		} else {
			String msg = "POST " + url + " returned unexpected HTTP status code: " + statusCode;
			logger.error(msg);
			logFailedRunnableObject();
			throw new RestBridgeRuntimeException(msg);
		}
		return statusCode;
	}
	
	private int restWait(final RESTClient restClient) throws IOException {
		logMethodCall("restWait(RESTClient)");
		// For example, a url of svc/run and a runId of 7 give svc/run/7.
		String url = classBridgeConfig.getString("url") + "/" + runId;
		if (logger.isDebugEnabled()) {
			logger.debug("Calling RESTClient.getResource on URL: " + url);
		}
		int statusCode = restClient.getResource(url);
		if (logger.isDebugEnabled()) {
			logger.debug("RESTClient.getResource returned HTTP statusCode: " + statusCode);
		}
		// Both 200 and 202 are returned so that processingLoop can decide whether to keep polling.
		// Any other code aborts the run.
		if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_ACCEPTED) {
			String msg = "GET " + url + " returned unexpected HTTP status code: " + statusCode;
			logger.error(msg);
			logFailedRunnableObject();
			throw new RestBridgeRuntimeException(msg);
		}
		return statusCode;
	}
	
	private void restCancel(final RESTClient restClient) throws IOException {
		logMethodCall("restCancel(RESTClient)");
		String url = classBridgeConfig.getString("url") + "/" + runId;
		if (logger.isDebugEnabled()) {
			logger.debug("Calling RESTClient.deleteResource on URL: " + url);
		}
		int statusCode = restClient.deleteResource(url, "*");
		if (logger.isDebugEnabled()) {
			logger.debug("RESTClient.deleteResource returned HTTP statusCode: " + statusCode);
		}
		// A failed DELETE is only logged, so the caller still sets the cancel or state fault
		// afterwards.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			logger.error(
				"Failed to cancel runnable object: " 
				+ (runnableObject != null ? runnableObject.toString() : "null"));
			logger.error(
				"DELETE " + url + " returned unexpected HTTP status code: " + statusCode);
		}
	}

	@Override
	public void workingImpl(MessageContext mc, AsyncContext ac) {
		logMethodCall("workingImpl(MessageContext, AsyncContext)");
		SoapResponseHelper helper = new SoapResponseHelper(mc);
		// Builds the interim reply with status working from the given message context.
		helper.prepareRunResponse(AsynchReplyStatusEnum.working);
	}

	@Override
	public void responseReadyImpl(MessageContext mc, AsyncContext ac) {
		logMethodCall("responseReadyImpl(MessageContext, AsyncContext)");
		SoapResponseHelper helper = new SoapResponseHelper(mc);
		// The final reply is built with prepareWaitResponse, while the completion path in
		// processingLoop uses prepareRunResponse.
		helper.prepareWaitResponse(AsynchReplyStatusEnum.conversationComplete);	
	}
	
	private void logFailedRunnableObject() {
		// Logs the object's JSON so that a failure can be tied to its path, storeID and class,
		// printing "null" when no object is held.
		logger.error(
			"Failed to execute runnable object: " 
			+ (runnableObject != null ? runnableObject.toString() : "null"));
	}

}
