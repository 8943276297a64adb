package com.ibm.bi.rest.bridge.methods;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.ibm.bi.rest.bridge.config.RestBridgeConfiguration;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;
import com.ibm.bi.rest.bridge.utils.SoapRequestHelper;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Picks the handler of a request by the local name of its method element (the first child of the SOAP body).
 */
public class MethodFactory {

	public static IServiceMethod getMethodHandler(
			HttpServletRequest httpServletRequest,
			RestBridgeConfiguration bridgeConfig,
			AsyncContext asyncContext) {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) asyncContext.getMessageContext().getProperty("request.envelope");
		Element methodElement = SoapRequestHelper.getMethod(requestEnvelope);
		String method = methodElement.getName();
		if ("run".equals(method)) {
			return new RunMethod(httpServletRequest, bridgeConfig, asyncContext, methodElement);
		}
		throw new RestBridgeRuntimeException("Unsupported restBridgeService method: " + method);
	}
}
