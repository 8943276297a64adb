/*
 * Gathers what a bridged SOAP method needs, read once in the constructor: the servlet request, the
 * bridge configuration and the async context, plus the message context and the request envelope
 * taken from it. The envelope comes from the request.envelope property, the same one MethodFactory
 * reads to choose the handler, so the context must carry it before a method is built.
 * logMethodCall is the debug trace that subclasses call.
 */
package com.ibm.bi.rest.bridge.methods;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.bi.rest.bridge.config.RestBridgeConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Common state of a bridged SOAP method: the conversation's message context and request envelope, the method
 * element of the request body and the bridge configuration.
 */
public abstract class BaseMethod {

	private final Logger logger;
	protected final HttpServletRequest httpServletRequest;
	protected final RestBridgeConfiguration bridgeConfig;
	protected final AsyncContext asyncContext;
	protected final MessageContext messageContext;
	protected final BIBusEnvelope requestEnvelope;
	protected final Element methodElement;

	protected BaseMethod(
			Logger logger,
			HttpServletRequest httpServletRequest,
			RestBridgeConfiguration bridgeConfig,
			AsyncContext asyncContext,
			Element methodElement) {
		this.logger = logger;
		this.httpServletRequest = httpServletRequest;
		this.bridgeConfig = bridgeConfig;
		this.asyncContext = asyncContext;
		this.messageContext = asyncContext.getMessageContext();
		// A property of another type fails this cast with ClassCastException, while a missing
		// property leaves requestEnvelope null.
		this.requestEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
		this.methodElement = methodElement;
	}

	protected void logMethodCall(String methodName) {
		// Checking the level first skips building the message string when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Calling " + methodName);
		}
	}
}
