/*
 * Fetches the current user's capabilities once, in the constructor, from the REST endpoint
 * /bi/v1/users/~/capabilities using a client built from the servlet request, and keeps the JSON
 * reply and any ETag header. A runtime or I/O failure is swallowed and leaves the reply null; the
 * client is closed either way. The capability checks answer from a list built on first use from
 * the reply's userCapabilities array, and return false when there is no reply or no array. getETag
 * prefers the server's ETag and otherwise derives one from the reply's signature field.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.EntityTag;

public class UserCapabilities {
	private final static String CAPABILITIES_URL = "/bi/v1/users/~/capabilities";
	private final static String CAPABILITIES_KEY = "userCapabilities";
	private final static String SIGNATURE_KEY = "signature";

	private JsonObject capabilityResult = null;
	private List<String> userCapabilities = null;
	/**
	 * Set only when the reply carried a non-empty ETag header.
	 */
	private EntityTag eTagCache = null;

	public UserCapabilities(HttpServletRequest request) {
		RESTClientFactory rsFactory = RESTClientFactory.getInstance();
		RESTClient restClient = rsFactory.getClient(request);

		try {
			capabilityResult =
					restClient.getResource(UserCapabilities.CAPABILITIES_URL,
							"application/json");
			String eTagHeader = restClient.getHeader("ETag");
			if(Util.containsString(eTagHeader)) {
				this.eTagCache = new EntityTag(eTagHeader);
			}
		}
		catch(RuntimeException | IOException e) {
			// capabilities stay unknown
		}
		finally {
			try {
				restClient.close();
			} catch (IOException e) {
				// ignore close failures
			}
		}
		return;
	}

	public boolean canUseReportStudio() {
		return checkCapability("canUseReportStudio");
	}

	public boolean canUseNorbeviaViewer() {
		return checkCapability("canUseNorbeviaViewer");
	}
	
	public boolean canReceiveDetailedErrors() {
		return checkCapability("canReceiveDetailedErrors");
	}

	/**
	 * The list is built on the first call and reused afterwards; an empty list makes every check
	 * false.
	 */
	private boolean checkCapability(String capabName) {
		if(this.userCapabilities == null) {
			// unknown capabilities (the capabilities could not be fetched) grant nothing
			JsonArray jsonArray = capabilityResult == null ? null : capabilityResult.getArray(UserCapabilities.CAPABILITIES_KEY);
			if(jsonArray != null) {
				this.userCapabilities = new ArrayList<String>(jsonArray.size());
				for(int i = 0; i < jsonArray.size(); i++) {
					// Each array entry is cast to String before being stored.
					this.userCapabilities.add((String)jsonArray.get(i));
				}
			}
			else {
				this.userCapabilities = new ArrayList<String>();
			}
		}

		if(userCapabilities.size() > 0) {
			return userCapabilities.contains(capabName);
		}
		return false;
	}

	public EntityTag getETag() throws Exception {
		if(this.eTagCache != null) {
			return this.eTagCache;
		}
		else if(this.capabilityResult != null) {
			// Generate eTag
			String sinatureHash = Util.getChecksum((String)this.capabilityResult.get(UserCapabilities.SIGNATURE_KEY));
			return new EntityTag(sinatureHash);
		}
		else {
			// Neither an ETag nor a reply is available because the fetch failed.
			throw new Exception();
		}
	}

	public Object getCapabilities() throws Exception {
		// Depends on a successful fetch in the constructor; a reply without the capabilities array
		// leads to the plain Exception below.
		JsonArray jsonArray = capabilityResult.getArray(UserCapabilities.CAPABILITIES_KEY);
		JsonObject obj = new JsonObject();

		if(jsonArray != null) {
			obj.put(UserCapabilities.CAPABILITIES_KEY, jsonArray);
			return obj;
		}
		else {
			throw new Exception();
		}
	}

}
