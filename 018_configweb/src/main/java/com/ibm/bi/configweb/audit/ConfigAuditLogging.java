/*
 * Formats request and response audit records and writes them at info level to the logger named
 * "Audit.CONFIGWEB", after passing each one through InputFilter.replaceWhitespaces. The logAudit
 * overloads differ only in which builder they call: one for a plain string payload, one for a
 * JsonObject, one for a JsonArray, and one for a response code with a message. JSON payloads are
 * masked first: the value of each top-level key listed in PROP_SENSITIVE_DATA is replaced with
 * "XXXXX".
 */
package com.ibm.bi.configweb.audit;

import com.ibm.bi.config.util.InputFilter;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigAuditLogging {
	private static final Logger AUDITLOGGER = LoggerFactory.getLogger("Audit.CONFIGWEB");
	private static final Logger LOG = LoggerFactory.getLogger(ConfigAuditLogging.class);
	/**
	 * Matched exactly against top-level keys only; values inside nested objects are left as they
	 * are.
	 */
	private static final String[] PROP_SENSITIVE_DATA = { "Admin.tokenLoginTokenSigningSecret" };
    
	public static void logAudit(String message) {
		AUDITLOGGER.info(InputFilter.replaceWhitespaces(message));
	}
	
	public static void logAudit(String endpoint, String reqStatus, String responseCode, String respMsg) {
		String message = buildRespAuditMessage(endpoint, reqStatus, responseCode, respMsg);
		logAudit(message);
	}
	
	public static void logAudit(String endpoint, String reqStatus, String jsonString) {
		String message = buildRequestAuditMessage(endpoint, reqStatus, jsonString);
		logAudit(message);
	}
	
	public static void logAudit(String endpoint, String reqStatus, JsonObject jsonInput) {
		String message = buildRequestAuditMessageFromJson(endpoint, reqStatus, jsonInput);
		logAudit(message);
	}
	
	public static void logAudit(String endpoint, String reqStatus, JsonArray jsonInputArray) {
		String message = buildRequestAuditMessageFromJsonArray(endpoint, reqStatus, jsonInputArray);
		logAudit(message);
	}
	
	public static String buildRequestAuditMessage(String endpoint, String reqStatus, String jsonReq) {
		StringBuffer msgbuf = new StringBuffer();
		// Example: ("PUT /tenants", "Succeeded", "{}") gives "PUT /tenants - Succeeded. Payload
		// is: {}"; a null argument is appended as the text "null".
		msgbuf.append(endpoint).append(" - ").append(reqStatus).append(". ");
		msgbuf.append("Payload is: ").append(jsonReq);
		return msgbuf.toString();
	}
	
	public static String buildRequestAuditMessageFromJson(String endpoint, String reqStatus, JsonObject jsonInput) {
		String jsonReq = "";
		if (jsonInput != null) {
			// A copy is masked, so the caller's object keeps the values it was sent. A null input
			// gives an empty payload.
			jsonInput = new JsonObject(jsonInput);
			hideSensitiveData(jsonInput);
			jsonReq = jsonInput.toString();
		}
		return buildRequestAuditMessage(endpoint, reqStatus, jsonReq);
	}
	
	public static String buildRequestAuditMessageFromJsonArray(String endpoint, String reqStatus, JsonArray jsonInputArray) {
		String jsonReq = "";
		try {
			if (jsonInputArray != null) {
				// Every element must be a JsonObject. One that is not throws, and the whole
				// payload becomes "Invalid JsonArray input.". Copies are masked, so the caller's
				// objects keep the values they were sent.
				StringBuilder arrbuf = new StringBuilder("[");
				for (Object obj : jsonInputArray) {
					JsonObject jobj = new JsonObject((JsonObject) obj);
					hideSensitiveData(jobj);
					// A length above 1 means at least one element already follows "[", so two
					// objects give "[{...},{...}]" and an empty array gives "[]".
					if (arrbuf.length() > 1) {
						arrbuf.append(",");
					}
					arrbuf.append(jobj.toString());
				}
				jsonReq = arrbuf.append("]").toString();
			}
		}
		catch (Exception e) {
			LOG.error("buildRequestAuditMessageFromJsonArray - invalid JsonArray input.");
			jsonReq = "Invalid JsonArray input.";
		}
		return buildRequestAuditMessage(endpoint, reqStatus, jsonReq);
	}

	/**
	 * Changes the given object in place, unlike the builders above, which mask copies; a null
	 * input does nothing.
	 */
	public static void hideSensitiveData(JsonObject jsonInput) {
		if (jsonInput != null) {
			for (String key : jsonInput.keySet()) {
				if (ArrayUtils.contains(PROP_SENSITIVE_DATA, key)) {
					jsonInput.put(key, "XXXXX");
				}
			}
		}
	}

	/**
	 * Example: ("PUT /tenants", "Failed", "400", "") gives "PUT /tenants - Failed. Response code:
	 * 400. Response: "; the response text is not masked.
	 */
	private static String buildRespAuditMessage(String endpoint, String reqStatus, String responseCode, String jsonResp) {
		StringBuffer msgbuf = new StringBuffer();
		msgbuf.append(endpoint).append(" - ").append(reqStatus).append(". ");
		msgbuf.append("Response code: ").append(responseCode).append(". ");
		msgbuf.append("Response: ").append(jsonResp);
		return msgbuf.toString();
	}
	
}
