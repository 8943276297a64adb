/*
 * Stand-in for the dispatcher plug-in API (pogo): the context of one request handed to a plug-in.
 * Properties set by the dispatcher stand-in: "request.envelope" (BIBusEnvelope), "request.body" (InputStream),
 * "http_servlet_request". A handler answers with "response.envelope", or names a response with setResponseName
 * and sets "<name>.status_code", "<name>.envelope" and "<name>.attachments", or sets a fault.
 */
package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Map;

public class MessageContext {

	private final Map<String, Object> properties = new HashMap<>();
	private String responseName;
	private Fault fault;

	public synchronized Object getProperty(String name) {
		return properties.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public synchronized String getResponseName() {
		return responseName;
	}

	public synchronized void setResponseName(String name) {
		responseName = name;
	}

	public synchronized Fault getFault() {
		return fault;
	}

	public synchronized void setFault(Fault fault) {
		this.fault = fault;
	}

	public synchronized boolean isFaulted() {
		return fault != null;
	}
}
