package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.rest.RESTClient;

/**
 * The credential of the current user (<code>users/~/credentials</code>), with which a schedule
 * runs.
 */
public class UserCredential extends RESTBase {

	public UserCredential(RESTClient client) {
		super(client);
	}

	/**
	 * @return the store ID and then the search path of the credential
	 */
	public String[] getCredential() throws ScheduleException {
		JsonObject credential = getResource(BIService.getPath("users/~/credentials"));
		return new String[] { credential.getString("id"), credential.getString("searchPath") };
	}
}
