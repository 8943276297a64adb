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

/**
 * The Class QueryService is a wrapper for the SOAP query service.
 */
public class QueryService extends SoapService {

	/**
	 * Static and shared by all instances; set only by init, and null until it runs.
	 */
	protected static Method TEST_CONNECTION;
	protected static Method TEST_CONNECTION_WITH_INFO;
	protected static Method MOSER_COMMAND;

	private SoapFaultHandler faultHandler = null;

	/**
	 * Initialises the service from an XML resource packaged in this library.
	 * 
	 * @param typeLib
	 *            the type library to use.
	 * @throws XMLStreamException
	 *             thrown when the XML could not be parsed correctly.
	 * @throws IOException
	 *             thrown when the XML resource could not be read.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader = new ServiceLoader();
		try (InputStream is = QueryService.class.getResourceAsStream("queryService.xml")) {
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			TEST_CONNECTION = methods.get("testDataSourceConnection");
			TEST_CONNECTION_WITH_INFO = methods.get("testDataSourceConnectionWithInfo");
			MOSER_COMMAND = methods.get("moserCommand");
		}
	}


	/**
	 * Instantiates a new query service.
	 * 
	 * @param bus
	 *            the bus.
	 */
	public QueryService(BiBus bus) {
		super(bus);
		// Each instance gets its own handler, which getSoapFaultHandler returns for every call, so
		// faults from all three methods go through it.
		this.faultHandler = new TestConnectionFaultHandler();
	}

	/**
	 * Tests a connection for connectivity.
	 * 
	 * @param connectionStr
	 *            the connection string.
	 * @param credentialStr
	 *            the credentials string.
	 * @param apiToken
	 *            an API access token.
	 * @throws Exception
	 *             if an unexpected error is encountered.
	 */
	public void testDataSourceConnection(String connectionStr, String credentialStr, String apiToken) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		request.put(json.createString("connectionString"), json.createString(connectionStr));
		request.put(json.createString("credentials"), json.createString(credentialStr));
		// A null token is left out of the request, not sent as an empty value.
		if (apiToken != null) {
			request.put(json.createString("apiToken"), json.createString(apiToken));
		}
		// The reply is discarded, so a caller learns of a failed test only through an exception
		// from invoke.
		invoke(TEST_CONNECTION, request);
	}

	/**
	 * Tests a connection for connectivity. This method returns the info
	 * messages of the SOAP response.
	 * 
	 * @param connectionStr
	 *            the connection string.
	 * @param credentialStr
	 *            the credentials string.
	 * @param apiToken
	 *            an API access token.
	 * @return a list of info messages from the SOAP response.
	 * @throws Exception
	 *             if an unexpected error is encountered.
	 */
	public List testDataSourceConnectionWithInfo(String connectionStr, String credentialStr, String apiToken) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		request.put(json.createString("connectionString"), json.createString(connectionStr));
		request.put(json.createString("credentials"), json.createString(credentialStr));
		if (apiToken != null) {
			request.put(json.createString("apiToken"), json.createString(apiToken));
		}
		return (List) invoke(TEST_CONNECTION_WITH_INFO, request);
	}

	/**
	 * Each map entry becomes one {name, value} item, in the map's iteration order. An empty map
	 * sends an empty moserFunction array. Parameter values are always empty.
	 */
	public List moserCommand(Map<String, String> params) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		List function = json.createArray();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			Map item = json.createObject();
			item.put(json.createString("name"), json.createString(entry.getKey()));
			item.put(json.createString("value"), json.createString(entry.getValue()));
			function.add(item);
		}
		request.put(json.createString("moserFunction"), function);
		List parameterValues = json.createArray();
		request.put(json.createString("parameterValues"), parameterValues);
		return (List) invoke(MOSER_COMMAND, request);
	}

	@Override
	protected SoapFaultHandler getSoapFaultHandler() {
		return faultHandler;
	}
}
