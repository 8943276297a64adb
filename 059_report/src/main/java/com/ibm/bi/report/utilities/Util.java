/*
 * Static helpers shared by the report code: reading request headers and cookies (authenticity
 * token, routing server group, CAF context ID, If-None-Match, the consumer-mode flag and store ID,
 * bus tracking JSON), writing tracking and routing headers onto JAX-RS responses, MD5 checksums
 * for ETags, cache-control settings, plain-text error responses, and checks on object types and
 * permission lists. No mutable state is kept; the fields are header names, other constants and an
 * unmodifiable set of supported object types.
 */
package com.ibm.bi.report.utilities;

import com.google.common.io.BaseEncoding;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class Util {

	private static final String AUTHENTICITY_TOKEN 				= "authenticityToken";
	private static final String IF_NONE_MATCH 					= "If-None-Match";
	private static final String X_USE_RS_CONSUMER_MODE 			= "X-UseRsConsumerMode";
	private static final String X_STOREID 						= "X-RsCMStoreID";
	private static final String CAFCONTEXTID 					= "cafContextId";
	private static final String BUSTRACKING 					= "busTracking";
	/**
	 * Matching is exact and case-sensitive, so "Report" is not supported while "report" is.
	 */
	private static final Set<String> supportedObjectTypes 		= Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList("report", "interactiveReport",
					"dataSet2", "reportView", "reportTemplate", "analysis", "query")));
	private static final String SERVERGROUP_PREFIX 				= "servergroup=";
	private static final String STOREID 						= "storeID";

	/**
	 * Non-null parts are joined with no separator, so ("ab", "c") and ("a", "bc") give the same
	 * checksum, and null parts are skipped rather than failing.
	 */
	public static String getChecksum(String ...messages) {

		StringBuilder builder = new StringBuilder();
		for (String message : messages) {
			if (message != null) {
				builder.append(message);
			}
		}
		String input = builder.toString();
		return md5(input);
	}

	private static String md5(String input) {
		String md5    		= "";
		if (input != null) {
			// The digest covers the UTF-8 bytes and is written as uppercase hex, 16 bytes giving
			// 32 characters; if MD5 or UTF-8 is unavailable, the decimal String.hashCode is used
			// instead.
			try {
				MessageDigest mdEnc 		= MessageDigest.getInstance("MD5");
				byte[] msgBytes 			= input.getBytes("utf-8");
				byte[] hash 				= mdEnc.digest(msgBytes);
				md5 						= BaseEncoding.base16().encode(hash);
				// Failure case (should never happen)
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
				// Set a hashcode of the input string
				md5 = input.hashCode() + "";
			}
		}
		return md5;
	}

	public static String getAuthenticityToken(HttpServletRequest request){
		return request.getHeader(AUTHENTICITY_TOKEN);
	}

	public static String getRoutingServerGroup(HttpServletRequest request){
		String routingServerGroup = request.getHeader("X-CA-Routing");
		// For example "servergroup=sg1" becomes "sg1", while a value without the prefix is
		// returned unchanged.
		if(routingServerGroup != null && routingServerGroup.startsWith(SERVERGROUP_PREFIX)){
			routingServerGroup = routingServerGroup.substring(SERVERGROUP_PREFIX.length());
		}
		return routingServerGroup;
	}

	public static String getCAFContextID(HttpServletRequest request){
		return request.getHeader(CAFCONTEXTID);
	}

	public static String getIfNotMatch(HttpServletRequest request){
		String ifNoneMatch = request.getHeader(IF_NONE_MATCH); 
		if (ifNoneMatch == null){
			// A missing header becomes an empty string, so callers can compare without a null
			// check.
			return ""; 
		}
		// The first and last characters are dropped when the value starts with a quote and is
		// longer than two characters, e.g. "abc" in quotes becomes abc; a bare pair of quotes is
		// returned as is.
		if (ifNoneMatch.length() > 2 && ifNoneMatch.charAt(0) == '"'){ //remove quotes if present
			return ifNoneMatch.substring(1, ifNoneMatch.length()-1);
		}
		return ifNoneMatch;
	}

	public static boolean useRsConsumerMode(HttpServletRequest request){
		String header = request.getHeader(X_USE_RS_CONSUMER_MODE);
		// The comparison ignores case, so "TRUE" and "True" also enable consumer mode; any other
		// value, or no header, gives false.
		return (header != null && header.toLowerCase().equals("true")); 
	}

	public static String getRsConsumerModeReportStoreId(HttpServletRequest request){
		return request.getHeader(X_STOREID);
	}

	public static JsonObject getTracking(HttpServletRequest request) throws IOException{
		JsonObject busTrackingObj = null;
		String busTracking = request.getHeader(BUSTRACKING);
		if (busTracking != null && !busTracking.isEmpty()){
			Reader reader = new StringReader(busTracking);
			// The header must hold a JSON object; other JSON, such as an array, fails this cast.
			busTrackingObj = (JsonObject)new JsonParser(DefaultJsonFactory.instance).parse(reader);
		}
		return busTrackingObj;
	}

	public static Response.ResponseBuilder setTrackingHeader(Response.ResponseBuilder respBuilder, Object busTracking){
		// A null value, or one whose text is empty, leaves the builder untouched.
		return (busTracking == null || busTracking.toString().isEmpty()? respBuilder:respBuilder.header(BUSTRACKING, busTracking.toString()));
	}

	public static Response.ResponseBuilder setRoutingHeader(Response.ResponseBuilder respBuilder, Object routingServerGroup){
		// Puts back the servergroup= prefix that getRoutingServerGroup removes, e.g. "sg1" is sent
		// as "servergroup=sg1".
		return (routingServerGroup == null || routingServerGroup.toString().isEmpty()? respBuilder:respBuilder.header("X-CA-Routing", SERVERGROUP_PREFIX + routingServerGroup.toString()));
	}

	public static String getSearchPathFromId(String id){
		StringBuilder buf = new StringBuilder(64);
		// For example id abc gives storeID("abc").
		buf.append(STOREID).append("(\"").append(id).append("\")");
		return buf.toString();
	}

	/** Create a new CacheControl object for REST responses 
	 */
	public static CacheControl createCC() {
		CacheControl cc = new CacheControl();

		// Clients must revalidate and only private caches may store the response; no-transform is
		// turned off.
		cc.setMustRevalidate(true);
		cc.setNoTransform(false);
		cc.setPrivate(true);

		return cc;
	}

	public static String printCallStack(Exception e){
		String stack = "";
		// A null exception gives an empty string, so callers can append the result directly.
		if (e==null){
			return stack;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		pw.flush();
		pw.close();
		stack = sw.toString();
		return stack;
	}

	/**
	 * Only a non-empty String counts; any other type, or null, returns false.
	 */
	public static boolean containsString(Object str) {
		boolean result = false;
		if(str instanceof String) {
			result = Util.containsString((String)str);
		}
		return result;
	}

	public static boolean containsString(String str) {
		return(str != null && !str.isEmpty());
	}

	public static void sendError (HttpServletResponse response, int sc, String error) throws IOException {
		// With a null response nothing is written and no error is raised.
		if (response != null){
			response.setContentType("text/plain");
			response.setStatus(sc); 
			response.getWriter().write(error);
		}
	}

	public static boolean isSupportedObjectType(String type) {

		if (supportedObjectTypes.contains(type)) {
			return true;
		}
		return false;
	}

	public static String getCookie(HttpServletRequest servletRequest, String name) {
		Cookie[] cookies = servletRequest.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The first cookie with a matching name wins; name must not be null.
			if (name.equals(cookie.getName()))
				return cookie.getValue();
		}
		return null;
	}
	
	public static boolean hasPermission(JsonObject cmObject, String permission) {
		// The object's permissions entry must be a JSON array when present; a missing entry grants
		// nothing.
		JsonArray permissions = (JsonArray)cmObject.get("permissions");
		if (permissions == null){
			return false;
		}
		for (int idx = 0; idx < permissions.size(); idx++) {
			if (permission.equals(permissions.get(idx))){
				return true;
			}
		}
		return false;
	}
}
