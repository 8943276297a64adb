/*
 * Exposes event management operations as typed Java calls. Each call builds a JSON request object
 * and sends it through `invoke` with a Method descriptor. The descriptors are static and loaded
 * once by `init` from the "eventManagementService.xml" resource, so `init` must run before any
 * instance method. Paging and release calls reuse the conversation from an earlier response
 * through the base class's request builders.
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

public class EventMgmtService extends EmsBaseService implements SoapFaultHandler
{		
		
	/**
	 * Shared by all instances and null until `init` assigns them. A name missing from the loaded
	 * map also leaves its field null.
	 */
	static Method RUN_SPECIFICATION ;
	static Method NEXT_PAGE ; 
	static Method PREVIOUS_PAGE ;
	static Method FIRST_PAGE ;
	static Method LAST_PAGE ;
	static Method RELEASE ;
	static Method RUN_AT  ;
	static Method CANCEL_EVENT ; 
	static Method CANCEL_EVENTS ; 
	static Method HOLD_EVENT ; 
	static Method HOLD_EVENTS ; 
	static Method RELEASE_EVENT ; 
	static Method RELEASE_EVENTS ; 
	static Method UPDATE_EVENTS ;
	
	/**
	 * Loads the method table from the classpath resource next to this class and picks each
	 * operation by its name. The try-with-resources closes the stream even if loading throws.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException
	{
		ServiceLoader serviceLoader = new ServiceLoader() ; 
		 
		try(InputStream is = EventMgmtService.class.getResourceAsStream("eventManagementService.xml"))
		{
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			RUN_SPECIFICATION = methods.get("runSpecification") ;
		    NEXT_PAGE = methods.get("nextPage") ; 
			PREVIOUS_PAGE = methods.get("previousPage") ;
			FIRST_PAGE = methods.get("firstPage") ;
			LAST_PAGE = methods.get("lastPage") ;
			RELEASE = methods.get("release") ;
			RUN_AT  = methods.get("runAt") ;
			CANCEL_EVENT = methods.get("cancelEvent") ; 
			CANCEL_EVENTS = methods.get("cancelEvents") ; 
			HOLD_EVENT = methods.get("holdEvent") ; 
			HOLD_EVENTS = methods.get("holdEvents") ; 
			RELEASE_EVENT = methods.get("releaseEvent") ; 
			RELEASE_EVENTS = methods.get("releaseEvents") ; 
			UPDATE_EVENTS = methods.get("updateEvents") ;
		}
	}
		
	public EventMgmtService(BiBus bus)
	{
		super(bus);		
	}
		
	/**
	 * Sends the specification text as a typed value of type "eventManagementServiceSpecification",
	 * with an empty parameter list and the two paging and wait options from `parseOptions`. The
	 * response is returned as a map; its conversation can be passed to the paging methods.
	 */
	@SuppressWarnings("rawtypes")
	public Map runSpecification(String specification, Map options) throws Exception
	{		
		JsonFactory json = bus.getJsonFactory() ;
		Map request = json.createObject() ;	
		Map specMap = json.createObject() ;
		specMap.put(json.createString("value"), json.createString(specification));
		specMap.put(json.createString("type"), json.createString("eventManagementServiceSpecification"));
		request.put(json.createString("specification"), specMap);
		List parameterValues = json.createArray();
		request.put(json.createString("parameterValues"), parameterValues);
		List opts = parseOptions(options) ;
		request.put(json.createString("options"), opts);
	
		return  (Map) invoke(RUN_SPECIFICATION, request);		
	}
	
	/**
	 * The next-page, previous-page, first-page and last-page calls differ only in the Method sent.
	 * Each one wraps the earlier response's conversation with fresh options.
	 */
	@SuppressWarnings("rawtypes")
	public Map nextPage(Map primaryRequest, Map options) throws Exception
	{	
		return (Map) invoke(NEXT_PAGE, createSecondaryRequest(primaryRequest, options));
	}
	
	@SuppressWarnings("rawtypes")
	public Map previousePage(Map primaryRequest, Map options) throws Exception
	{
		return (Map) invoke(PREVIOUS_PAGE, createSecondaryRequest(primaryRequest, options));
	}
	
	@SuppressWarnings("rawtypes")
	public Map firstPage(Map primaryRequest, Map options) throws Exception
	{
		return (Map) invoke(FIRST_PAGE, createSecondaryRequest(primaryRequest, options));
	}
	
	@SuppressWarnings("rawtypes")
	public Map lastPage(Map primaryRequest, Map options) throws Exception
	{
		return (Map) invoke(LAST_PAGE, createSecondaryRequest(primaryRequest, options));
	}
	
	/**
	 * Releases the conversation on the server. The response is ignored.
	 */
	public void release(Map primaryRequest) throws Exception
	{		
		invoke(RELEASE, createReleaseRequest(primaryRequest));
	}
	
	/**
	 * Unlike `runSpecification`, the options and parameter lists are put into the request as
	 * given, without going through `parseOptions`. `at` is sent as a string under "startTime"
	 * without parsing.
	 */
	@SuppressWarnings("rawtypes")
	public Map runAt(String searchPath, String at, List options, List parameters) throws Exception
	{		
		JsonFactory json = bus.getJsonFactory() ;	
		Map request = json.createObject() ; 	
		request.put(json.createString("objectPath"), json.createString(searchPath));
		request.put(json.createString("startTime"), json.createString(at));
		request.put(json.createString("options"), options);
		request.put(json.createString("parameterValues"), parameters);
		 
		// The result of `invoke` is wrapped in a new object under "eventID" instead of being
		// returned directly.
		Map response = json.createObject() ;	
		response.put("eventID", invoke(RUN_AT, request));
		
		return response;
	}
	
	/**
	 * Only this single-event call returns the response. The hold and release variants discard it.
	 */
	@SuppressWarnings("rawtypes")
	public Map cancelEvent(String eventID) throws Exception
	{
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventID"), json.createString(eventID));
		return (Map) invoke(CANCEL_EVENT, request);		
	}
	
	public void holdEvent(String eventID) throws Exception
	{
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventID"), json.createString(eventID));
		invoke(HOLD_EVENT, request);		
	}
	
	public void releaseEvent(String eventID) throws Exception
	{
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventID"), json.createString(eventID));
		invoke(RELEASE_EVENT, request);		
	}
	
	/**
	 * The batch calls pass the caller's list as it stands under "eventIDs". The elements are
	 * expected to be JSON values the serializer accepts.
	 */
	@SuppressWarnings("rawtypes")
	public void cancelEvents(List eventIDs) throws Exception
	{	
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventIDs"), eventIDs);
		invoke(CANCEL_EVENTS, request);		
	}
	
	@SuppressWarnings("rawtypes")
	public void holdEvents(List eventIDs) throws Exception
	{	
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventIDs"), eventIDs);
		invoke(HOLD_EVENTS, request);		
	}
	
	@SuppressWarnings("rawtypes")
	public void releaseEvents(List eventIDs) throws Exception
	{	
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("eventIDs"), eventIDs);
		invoke(RELEASE_EVENTS, request);		
	}
	
	/**
	 * The event records go under the key "events", not "eventIDs" as in the other batch calls.
	 */
	@SuppressWarnings("rawtypes")
	public void updateEvents(List eventRecords) throws Exception
	{	
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject() ;
		request.put(json.createString("events"), eventRecords);
		invoke(UPDATE_EVENTS, request);		
	}
	
}
