/*
 * Tests a data source connection string by routing it to the bus service that owns its connection
 * type. The static serviceMap, filled once when the class loads, maps each type code to one of
 * three ITester strategies. The test method strips any prefix up to the separator, extracts the
 * code, looks up the strategy and calls testWithInfo. Each outcome becomes an entry in the
 * result's data array, holding connCode plus either success with optional messages or fault
 * fields.
 */
package com.ibm.bi.admin.resources.datasource;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionTester {

	/**
	 * splitConnectionString drops all text up to and including this marker.
	 */
	protected static final String CONN_STR_SEPERATOR = "IBM_JD_CNX_STR:";
	/**
	 * Lazily captures the text between the first LOCAL; and the next semicolon; for example,
	 * LOCAL;jd-or;x yields jd-or.
	 */
	private static final Pattern pRegCode = Pattern.compile("LOCAL;(.*?);");

	/**
	 * One strategy per bus service. The test method below calls only testWithInfo, and a null
	 * return from it means there are no messages to report.
	 */
	private interface ITester
	{
		public String[] getSupportedConnectionTypes();
		public void test(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception;
		public List testWithInfo(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception;
	}

	// Query Service connection types
	private static class QueryService implements ITester
	{
		public String[] getSupportedConnectionTypes() 
		{
			// Every code here is lowercase, which matches the lowercased lookup in test; a code
			// listed by two testers would map to the one registered last.
			return new String[] { "jd-d2", "do", "jd-ss", "yk", "m8", "m12", 
					"m14", "m16", "m17", "m19", "x8", "jd-nz", "jdbc", "jd-or", "bw", 
					"jd-td", "tm", "json",
					"tmr",
					"maz"
			};
		}
		public void test(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			com.ibm.bi.soap.services.QueryService qs = biBus.queryService;
			qs.testDataSourceConnection(connectionStr, credentialStr, apiToken);
		}
		public List testWithInfo(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			com.ibm.bi.soap.services.QueryService qs = biBus.queryService;
			return qs.testDataSourceConnectionWithInfo(connectionStr, credentialStr, apiToken);
		}
	}

	// Content Manager connection types
	private static class ContentManager implements ITester
	{
		public String[] getSupportedConnectionTypes() 
		{
			return new String[] { "rp-cmis-filenet" };

		}
		public void test(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			biBus.contentManager.testDataSourceConnection(connectionStr, credentialStr);
		}
		/**
		 * The content manager call returns no info, so the null return leaves messages out of the
		 * result entry.
		 */
		public List testWithInfo(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			biBus.contentManager.testDataSourceConnection(connectionStr, credentialStr);
			return null;
		}
	}

	// Metadata Service connection types
	private static class MetadataService implements ITester
	{
		public String[] getSupportedConnectionTypes()
		{
			return new String[] { "ec", "cl", "la", "cr", "pc", "xi", "cs", "vm", 
					"d2", "if", "ss", "ol", "nz", "od", "or", "pg", "rb", "sfdc", 
					"sr3", "r3", "siebel", "ct", "ct15", "iq", "td", "xml", "odata"
					};
		}
		public void test(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			biBus.metadataService.testDataSourceConnection(connectionStr, credentialStr);
		}
		public List testWithInfo(BiBus biBus, String connectionStr, String credentialStr, String apiToken) throws Exception
		{
			biBus.metadataService.testDataSourceConnection(connectionStr, credentialStr);
			return null;
		}
	}

	/**
	 * Written only in the static block below, so every instance shares one lookup table.
	 */
	private static final HashMap<String,ITester> serviceMap = new HashMap();
	static
	{
		// Add mapping between connection types and associated Service interfaces
		for (ITester service : new ITester[] { new QueryService(), new ContentManager(), new MetadataService() })
		{
			for (String ct : service.getSupportedConnectionTypes())
			{
				serviceMap.put(ct, service);
			}
		}
	}

	// Call BusSDK to test the connection.
	// A successful test is one that doesn't throw any exceptions.
	// Returns a JsonObject whose "data" array holds one result for each connection string.
	public JsonObject test(BiBus biBus, String connectionString, String credentialXml, String apiToken)
	{
		JsonArray testResults = new JsonArray();

		// Null or empty input is rejected with HTTP 400 before any result entry is built.
		if (connectionString == null || connectionString.length() <= 0)
			throw new HttpException(400, new Message(MessageKeys.INVALID_CONNECTION_STRING, connectionString));

		// The split always yields exactly one string, so this loop runs once.
		for (String con : splitConnectionString(connectionString))
		{
			JsonObject testResult = new JsonObject();
			testResults.add(testResult);

			String code = getConnectionCode(con);
			// The lookup ignores case, so LOCAL;JD-OR; still finds the QueryService tester, while
			// connCode keeps the original casing.
			ITester tester = code == null ? null : serviceMap.get(code.toLowerCase());

			// An unknown or missing code aborts the whole call with 400 rather than recording a
			// failed entry, and the entry added above is discarded along with it.
			if (tester == null)
				throw new HttpException(400, new Message(MessageKeys.INVALID_CONNECTION_STRING, connectionString));

			testResult.put("connCode", code);

			try
			{
				List info = tester.testWithInfo(biBus, con, credentialXml, apiToken);
				// success is set only when testWithInfo returns without throwing; a failed test
				// never gets a success key.
				testResult.put("success", Boolean.TRUE);
				if(info != null) testResult.put("messages", info);
			}
			catch (SoapException e)
			{
				addError(testResult, e);
			}
			catch (Exception e) // Allows get this information for non-SoapExceptions.
			{
				// Add the fault fields to the test result
				testResult.put("faultCode", e.getClass().getName());
				// For failures that are not SOAP faults, faultCode holds the exception class name
				// instead of a service error code.
				testResult.put("faultString", e.getLocalizedMessage());
			}
		}

		JsonObject result = new JsonObject();
		result.put("data", testResults);

		return result;
	}

	// Extract the error details if known
	private void addError(JsonObject testResult, SoapException e) 
	{	
		String v = e.getErrorCode();
		if (v != null) {
			testResult.put("faultCode", v);
		}
		
		// All detail entries are merged into the same result object that already holds connCode
		// and faultCode.
		JsonObject details = (JsonObject) e.getErrorDetails();
		if (details != null)
			testResult.putAll(details);
	}

	// Get the registration code from the connection string.
	private String getConnectionCode(String connectionString) {

		Matcher m = pRegCode.matcher(connectionString);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}	
	
	// Split a connection string into a array of strings one for each datasource's connection string
	private static List<String> splitConnectionString(String con)
	{
		List<String> result = new ArrayList<String>();
		
		// Only the first separator counts: everything after it, including any later separator,
		// becomes the single connection string. Without a separator the input is used whole.
		int idx = con.indexOf(CONN_STR_SEPERATOR);
		if(idx >= 0)
			result.add(con.substring(idx + CONN_STR_SEPERATOR.length()));
		else
			result.add(con);
		
		return result;
	}
}
