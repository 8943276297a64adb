/*
 * Builds a new JSON configuration for the built-in email provider: fixed id and type, enabled,
 * visible, read permission.
 */
package com.ibm.bi.collaboration.resources.email;

import com.ibm.bi.json.JsonObject;

public class EmailConfiguration 
{
	private static final String EMAIL_PROVIDER_ID = "1";
	
	public static JsonObject get()
	{
		JsonObject config = new JsonObject();
		config.put("_type","email");
		config.put("_id", EMAIL_PROVIDER_ID);
		config.put("name","Email");
		config.put("_disabled",false);
		config.put("_hidden",false);
		config.put("_permission", "read");
		return config;
	}
}
