/*
 * Wraps the monitor SOAP service. Each public method builds a request map with the bus's JSON
 * factory and passes it, together with one of the static Method descriptors, to the inherited
 * invoke call, casting the result where a Map is expected. Every instance shares these
 * descriptors, and only init fills them from the packaged monitorService.xml, so init must run
 * before any call; until then they are null. The page and release calls take the primary request
 * map and build their request through createSecondaryRequest or createReleaseRequest.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.TypeLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class MonitorService extends EmsBaseService implements SoapFaultHandler {

	static Method RUN_SPECIFICATION;
	static Method NEXT_PAGE;
	static Method PREVIOUS_PAGE;
	static Method FIRST_PAGE;
	static Method LAST_PAGE;
	static Method RELEASE;
	static Method RUN_COMMAND;
	static Method ADD;
	static Method NOTIFY;

	/**
	 * Loads the method table from the resource beside this class and keeps only the nine names
	 * used here; a name the XML lacks leaves its field null. Try-with-resources closes the stream
	 * after loading.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader = new ServiceLoader();
		try (InputStream is = MonitorService.class.getResourceAsStream("monitorService.xml")) {
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			RUN_SPECIFICATION = methods.get("runSpecification");
			NEXT_PAGE = methods.get("nextPage");
			PREVIOUS_PAGE = methods.get("previousPage");
			FIRST_PAGE = methods.get("firstPage");
			LAST_PAGE = methods.get("lastPage");
			RELEASE = methods.get("release");
			// The XML method named run is stored as RUN_COMMAND, which backs the run method.
			RUN_COMMAND = methods.get("run");
			ADD = methods.get("add");
			NOTIFY = methods.get("notify");
		}
	}

	public MonitorService(BiBus bus) {
		super(bus);
	}

	public Map runSpecification(String specification, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		Map specMap = json.createObject();
		// The specification text is wrapped in a typed value object rather than sent as a bare
		// string, and parameterValues always goes out as an empty array.
		specMap.put(json.createString("value"), json.createString(specification));
		specMap.put(json.createString("type"), json.createString("monitorServiceSpecification"));
		request.put(json.createString("specification"), specMap);
		List parameterValues = json.createArray();
		request.put(json.createString("parameterValues"), parameterValues);
		List opts = parseOptions(options);
		request.put(json.createString("options"), opts);
		return (Map) invoke(RUN_SPECIFICATION, request);
	}

	public Object run(String objectPath, List options, List parameterValues) throws Exception {
		Map obj = createRunRequest(objectPath, options, parameterValues);
		return invoke(RUN_COMMAND, obj);
	}

	private Map createRunRequest(String objectPath, List options, List parameterValues) {
		JsonFactory json = bus.getJsonFactory();
		Map obj = json.createObject();
		// Keys here are plain Java strings rather than json.createString values, and the three
		// arguments are stored as given, null included.
		obj.put("objectPath", objectPath);
		obj.put("parameterValues", parameterValues);
		obj.put("options", options);
		return obj;
	}

	public Map nextPage(Map primaryRequest, Map options) throws Exception {
		return (Map) invoke(NEXT_PAGE, createSecondaryRequest(primaryRequest, options));
	}

	public Map previousePage(Map primaryRequest, Map options) throws Exception {
		return (Map) invoke(PREVIOUS_PAGE, createSecondaryRequest(primaryRequest, options));
	}

	public Map firstPage(Map primaryRequest, Map options) throws Exception {
		return (Map) invoke(FIRST_PAGE, createSecondaryRequest(primaryRequest, options));
	}

	public Map lastPage(Map primaryRequest, Map options) throws Exception {
		return (Map) invoke(LAST_PAGE, createSecondaryRequest(primaryRequest, options));
	}

	public void release(Map primaryRequest) throws Exception {
		invoke(RELEASE, createReleaseRequest(primaryRequest));
	}

	public Map add(String eventID, List objects, Map options) throws Exception {
		Map obj = createAddRequest(eventID, objects, options);
		return (Map) invoke(ADD, obj);
	}

	private Map createAddRequest(String eventID, List objects, Map options) {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		request.put("eventID", eventID);
		request.put("objects", objects);
		// With null options no options entry is added. Otherwise exactly one option,
		// dependentStep, is sent, carrying whatever options holds under that key; all other
		// entries are ignored.
		if (options != null) {
			List opts = json.createArray();
			Map dependentStep = json.createObject();
			dependentStep.put(json.createString("type"), json.createString("monitorAddOptionBoolean"));
			dependentStep.put(json.createString("name"), json.createString("dependentStep"));
			dependentStep.put(json.createString("value"), options.get("dependentStep"));
			opts.add(dependentStep);
			request.put(json.createString("options"), opts);
		}
		return request;
	}

	public Map notify(Map eventID, String status) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		// The event ID goes out as the given map, and the status as the raw string.
		request.put(json.createString("eventID"), eventID);
		request.put(json.createString("eventStatus"), status);
		return (Map) invoke(NOTIFY, request);
	}

}
