/*
 * Builds a JSON array of policy objects, each tying a search path to permissions given as a string
 * of one-letter codes. Calls to addPolicy chain and append in call order. build returns the held
 * array itself, so later addPolicy calls still change an array already returned.
 */
package com.ibm.bi.content.apps.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBuilder {
	
	private static final Logger LOG = LoggerFactory.getLogger(PolicyBuilder.class);

	/**
	 * A lowercase letter grants a permission and the same letter in uppercase denies it, so "r" is
	 * grant read and "R" is deny read.
	 */
	private static final JsonObject permissionsMap = parseJson(
			"{"
			+"r: {name:read, access:grant},"
			+"w: {name:write, access:grant},"
			+"x: {name:execute, access:grant},"
			+"t: {name:traverse, access:grant},"
			+"p: {name:setPolicy, access:grant},"
			+"R: {name:read, access:deny},"
			+"W: {name:write, access:deny},"
			+"X: {name:execute, access:deny},"
			+"T: {name:traverse, access:deny},"
			+"P: {name:setPolicy, access:deny}"
			+"}");
	  
	private static JsonObject parseJson(String s){
		try{
			return JsonObject.parseString(s, false);
		}catch (IOException e){
			LOG.error("failed to parse permissionsMap", e);
		}
		return null;
	}
	
	private JsonArray policies = new JsonArray();
	
	public PolicyBuilder addPolicy(String searchPath, String permissionChars){
		JsonObject policy = new JsonObject();
		policy.put("type", "policy");
		policy.put("securityObject", makeSecurityObject(searchPath));
		policy.put("permissions", makePermissions(permissionChars));
		
		this.policies.add(policy);
		
		return this;
	}
	
	private JsonObject makeSecurityObject(String searchPath){
		JsonObject securityObj = new JsonObject();
		securityObj.put("type", "baseClass");
		securityObj.put("searchPath", searchPath);
		return securityObj;
	}
	
	private JsonArray makePermissions(String permissionChars){
		JsonArray permissions = new JsonArray();
				
		char[] permissionsArr = permissionChars.toCharArray();		
		// Each character adds one entry in order, e.g. "rwT" gives grant read, grant write, then
		// deny traverse; a repeated letter adds a repeated entry.
		for(char c: permissionsArr){
			permissions.add(permissionsMap.get(String.valueOf(c)));
		}
		
		return permissions;
	}

  	public JsonArray build(){
		return policies;
	}
}
