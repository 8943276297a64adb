/*
 * Client for the notification and run requests of a delivery service. Each public method wraps its
 * arguments in a JSON object and calls the inherited invoke with a static Method descriptor that
 * init loads from deliveryService.xml. init must run first, and DefaultSoapServicesFactory runs it
 * when the factory is created. Faults go to this class's parseFault, which collects fault and
 * exception fields into a detail map and throws a SoapException with status 400 when an error code
 * is present.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class DeliveryService extends SoapService implements SoapFaultHandler {
	
	private static Method ADD_NOTIFICATION;
	private static Method DELETE_NOTIFICATION;
	private static Method QUERY_NOTIFICATION;
	private static Method RUN;
	
	public DeliveryService(BiBus bus) {
		super(bus);		
	}

	/**
	 * Each descriptor stays null until this runs, or if the resource has no method under that
	 * name.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader= new ServiceLoader();
		
		try (InputStream is= DeliveryService.class.getResourceAsStream("deliveryService.xml")) {
			final HashMap<String,Method> methods= serviceLoader.load(typeLib, is);
			
			ADD_NOTIFICATION= methods.get("addNotification");
			DELETE_NOTIFICATION= methods.get("deleteNotification");
			QUERY_NOTIFICATION= methods.get("queryNotification");
			RUN = methods.get("run");
		}
	}
	
	/**
	 * Only the objectPath field is sent, and the reply is discarded.
	 */
	public void addNotification(String searchPath) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put("objectPath", searchPath);
		invoke(ADD_NOTIFICATION, obj);
	}
	
	public void deleteNotification(String searchPath) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put("objectPath", searchPath);
		invoke(DELETE_NOTIFICATION, obj);
	}

	/**
	 * Same body as addNotification; the reply is cast to a Map.
	 */
	public Map queryNotification(String searchPath) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put("objectPath", searchPath);
		return (Map) invoke(QUERY_NOTIFICATION, obj);
	}

	/**
	 * Reads every remaining event of the reader, not just those of the fault element. It buffers
	 * character data, and at each end tag it stores the buffered text for the tags it knows,
	 * collapsed with XMLUtils.collapseWhiteSpace, then clears the buffer. The exception is thrown
	 * only after the whole stream has been read.
	 */
	@Override
	public void parseFault(DeserializationContext dc) throws SoapException, XMLStreamException {
		String tagContent= null; 
		StringBuilder textBuilder = new StringBuilder();
		Map detail= dc.json.createObject();
		List<String> exceptionMessages= dc.json.createArray();
		String faultCode = null;
		while (dc.reader.hasNext()) {
			int event = dc.reader.next();
			switch (event) {
			// One text node can arrive as several CHARACTERS events, so the text is appended
			// rather than assigned.
			case XMLStreamConstants.CHARACTERS:
				tagContent= dc.reader.getText();
				textBuilder.append(tagContent);
				break;
			case XMLStreamConstants.END_ELEMENT:
				if ("faultcode".equals(dc.reader.getLocalName())) {
					detail.put(dc.json.createString("faultcode"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
				} else if ("faultstring".equals(dc.reader.getLocalName())) {
					detail.put(dc.json.createString("faultstring"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
				} else if ("severity".equals(dc.reader.getLocalName())) {
					detail.put(dc.json.createString("severity"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
				} else if ("errorCode".equals(dc.reader.getLocalName())) {
					faultCode=XMLUtils.collapseWhiteSpace(textBuilder.toString());
					detail.put(dc.json.createString("errorCode"), faultCode);
				} else if ("messageString".equals(dc.reader.getLocalName())) {
					if (exceptionMessages != null) {
						exceptionMessages.add(XMLUtils.collapseWhiteSpace(textBuilder.toString()));
					}
				} else if ("exception".equals(dc.reader.getLocalName())) {
					// Attaches the shared messages list; messageString values are added to that
					// list even without an enclosing exception element, but the list appears in
					// detail only when one closes.
					detail.put(dc.json.createString("messages"), exceptionMessages);
				}
				// Clearing at every end tag keeps one element's text out of the next. For a parent
				// with child elements, only the text after its last child reaches its own end tag.
				textBuilder.setLength(0);
				break;
			}
		}
		// An empty or missing errorCode leaves the fault unreported here, and every thrown fault
		// uses status 400 whatever the code.
		if (faultCode != null && !"".equals(faultCode)) {
			throw new SoapException(400, faultCode, detail);
		}
	}
	
	/**
	 * All three arguments are put as given, nulls included, and the reply is cast to a Map.
	 */
	public Map run(String objectPath, List parameterValues, List options) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map runRequest= json.createObject();
		runRequest.put(json.createString("objectPath"), objectPath);
		runRequest.put(json.createString("parameterValues"), parameterValues);
		runRequest.put(json.createString("options"), options);
		return (Map) invoke(RUN, runRequest);
	}
	
	@Override
	protected SoapFaultHandler getSoapFaultHandler() {
		return this;
	}
}
