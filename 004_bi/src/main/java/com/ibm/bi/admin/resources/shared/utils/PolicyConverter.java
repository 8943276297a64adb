/*
 * Turns a JSON policy definition, an object mapping each camid to a string of permission letters,
 * into an array of policies. Each policy pairs a baseClass security object, whose search path is
 * built from the camid, with the permissions decoded from its letters.
 */
package com.ibm.bi.admin.resources.shared.utils;

import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter to convert from the policy definition to VOs
 *
 */
public class PolicyConverter {
	
	private static final Logger LOG = LoggerFactory.getLogger(PolicyConverter.class);
	
	/**
	 * Returns null for empty input, for text that fails to parse (logged), and when no entry
	 * yields a permission; an entry whose letters all fail to decode is logged and dropped. Each
	 * value is cast to String, so a non-string value throws ClassCastException.
	 */
	public static JsonArray convert(String policies) {
		JsonArray result = new JsonArray();
		if(StringUtils.isEmpty(policies)) {
			return null;
		}
		try {
			JsonObject policiesJson = JsonObject.parseString(policies, true);
			for(Entry<String, Object> policy : policiesJson.entrySet()) {
				JsonObject policyJson = new JsonObject();
				policyJson.put("securityObject", createSecurityObject(policy.getKey()));
				JsonArray perms = decodePermissions((String) policy.getValue());
				if(perms.isEmpty()) {
					LOG.error("Invalid permissions string: " + policy.getValue());
					continue;
				}
				policyJson.put("permissions", perms);
				if(!perms.isEmpty()) {
					result.add(policyJson);
				}
			}
		} catch (IOException e) {
			LOG.error("Invalid policy definition: " + policies);
		}
		return result.isEmpty() ? null : result;
	}

	private static JsonObject createSecurityObject(String camid) {
		return new JsonObject()
				.set("type", "baseClass")
				.set("searchPath", new PathBuilder().camid(camid).toString());
	}
	
	/**
	 * Letters match case-insensitively and their case sets the access, so "rwP" gives read grant,
	 * write grant and setPolicy deny; unknown letters are logged and skipped.
	 */
	private static JsonArray decodePermissions(String perms) {
		JsonArray result = new JsonArray();
		for(int i=0; i<perms.length(); i++) {
			String name = null;
			char ch = perms.charAt(i);
			switch(Character.toLowerCase(ch)) {
			case 't':
				name = "traverse";
				break;
			case 'r':
				name = "read";
				break;
			case 'w':
				name = "write";
				break;
			case 'x':
				name = "execute";
				break;
			case 'p':
				name = "setPolicy";
				break;
			default:
				LOG.error("Invalid permission: " + ch);
				continue;
			}
			result.add(new JsonObject()
					.set("access", Character.isLowerCase(ch) ? "grant" : "deny")
					.set("name", name));
		}
		return result;
	}
}
