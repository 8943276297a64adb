package com.ibm.bi.predict.explore.frf.moser;

import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.thirdparty.BIService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Retrieve content information used by {@link MoserAccess}. 
 *
 */
public class ContentService extends BIService {
	
	/**
	 * URL to get the data source and connection string
	 */
	private static final String OBJECTS_FIELDS_URL = "/bi/v1/objects/%s?fields=%s";

	/**
	 * Constructor that creates the REST api service to get the source database name.
	 * 
	 * @param httpContext
	 *            - Context for http request to service.
	 */
	public ContentService(Map<String, Object> httpContext) {
		super(httpContext);
	}
	
	/**
	 * Get the database provider from the data source id.
	 * 
	 * @param schemaStoreId - From modulesJSON
	 * @return the database type
	 */		
	public DatabaseProvider getProvider(String schemaStoreId) {
		// Two requests in sequence: the data source yields its connection id, and that connection
		// yields the connection string. Any failure along the way gives UNKNOWN, so this method
		// never throws.
		try {
			String connectionId = dataSourceConnection(schemaStoreId);
			String connectionString = connectionString(connectionId);
			return DatabaseProvider.fromDriverName(driverName(connectionString));
		}
		catch (Exception e) {
			// Fall back to UNKNOWN when the provider cannot be determined.
			return DatabaseProvider.UNKNOWN;
		}
	}
	
	/**
	 * Request the connection to a given data source.
	 * @param schemaStoreId - Data source (TABLE) to retrieve
	 * @return the connection
	 */
	private String dataSourceConnection(String schemaStoreId) throws JSONException, IOException {
		JSONObject result = this.get(dataSourceURI(schemaStoreId));
		JSONArray fields = result.getJSONArray("data");
		// Only the first data entry and its first parent are used.
		JSONArray parent = fields.getJSONObject(0).getJSONArray("parent");
		return parent.getJSONObject(0).getString("id");
	}
	
	/**
	 * Request the connection string from a database connection.
	 * @param connectionStoreId - connection to retrieve
	 * @return the connection string
	 */
	private String connectionString(String connectionStoreId) throws JSONException, IOException {
		JSONObject result = this.get(connectionURI(connectionStoreId));
		JSONArray fields = result.getJSONArray("data");
		return fields.getJSONObject(0).getString("connectionString");	
	}
	
	/**
	 * Data source URL
	 * @param storeId - the data source id to retrieve
	 * @return the URI
	 */
	static String dataSourceURI(String storeId) throws UnsupportedEncodingException {
		return fieldsUrl(storeId, "parent");
	}
	
	/**
	 * Connection URL
	 * @param connectionStoreId - The connection id to request
	 * @return the URI
	 */
	static String connectionURI(String connectionStoreId) throws UnsupportedEncodingException {
		return fieldsUrl(connectionStoreId, "connectionString");
	}
	
	/**
	 * Get a field for an object
	 * @param objectStoreId - the object store id
	 * @param field - the field to retrieve
	 * @return the URI
	 * @throws UnsupportedEncodingException
	 */
	private static String fieldsUrl(String objectStoreId, String field) throws UnsupportedEncodingException {
		// Only the field name is URL-encoded; the object id is inserted as given. For example,
		// ("x", "parent") gives "/bi/v1/objects/x?fields=parent".
		return String.format(OBJECTS_FIELDS_URL, objectStoreId, URLEncoder.encode(field, "UTF-8") ); 
	}
	
	/**
	 * Connection string for target database provider
	 * @param connectionString - get the connect string for a given connection
	 * @return Driver name for the database provider
	 */
	private String driverName(String connectionString) {
		// For "A=1;DRIVER_NAME=foo;B=2" this returns "foo". The first segment containing the text
		// anywhere wins. The result is the text between the first and second '='.
		String [] splitOnSemicolon = connectionString.split(";");
		for (String s : splitOnSemicolon) {
			if (s.contains("DRIVER_NAME")) {
				return s.split("=")[1];
			}
		}
		// Reached when no segment mentions DRIVER_NAME.
		return null;
	}
}
