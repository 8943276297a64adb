package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Tells the namespaces apart and hands the objects of the other namespaces to the content service
 * (/bi/v1/objects), which writes them through the Content Manager.
 * The built-in namespace is CAMID(":"): its folders are content store objects (ids starting with
 * 'i'), its own objects have ids 'x' + base64 of a CAMID starting with ':'. The built-in LDAP
 * namespace has the id NorbeviaEx: its objects have ids 'x' + base64 of "NorbeviaEx" or of a CAMID
 * starting with "NorbeviaEx:".
 */
public class ProxyHelper {

	private static final String NORBEVIA_NAMESPACE = "CAMID(\":\")";
	private static final String NORBEVIA_USERS_NAMESPACE = "NorbeviaEx";
	private static final String OBJECTS = "/bi/v1/objects/";

	private ProxyHelper() {
	}

	public static boolean isNorbeviaNameSpace(String pid) {
		if (pid == null) {
			return false;
		}
		if (pid.startsWith("x")) {
			return AccountUtils.checkNorbeviaNamespaceObjects(pid);
		}
		return pid.startsWith("i") || NORBEVIA_NAMESPACE.equals(pid);
	}

	public static boolean isNorbeviaUsersNameSpace(String pid, HttpServletRequest request) {
		String camid = camid(pid);
		return camid != null
				&& (camid.equals(NORBEVIA_USERS_NAMESPACE) || camid.startsWith(NORBEVIA_USERS_NAMESPACE + ":"));
	}

	/**
	 * Adds an object of the given class below the parent, through POST /bi/v1/objects/{pid}/items,
	 * and answers with the status and body of that call.
	 */
	public static Response createObject(InputStream body, String pid, String type, HttpServletRequest request) {
		if (pid == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		try {
			JsonObject object = JsonObject.parseString(Utils.getUtf8StringFromBytes(Utils.readFromStream(body)), false);
			object.put("type", type);
			return post(OBJECTS + encode(pid) + "/items", object, request);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Writes an account of an OpenID Connect namespace: the account is added below the namespace,
	 * or updated when the namespace already has it.
	 */
	public static Response updateOIDCObject(JsonObject body, String pid, HttpServletRequest request) {
		if (pid == null || body == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return post(OBJECTS + encode(pid) + "/items?updateAction=update", body, request);
	}

	private static Response post(String url, JsonObject object, HttpServletRequest request) {
		try (RESTClient client = RESTClientFactory.getInstance().getClient(request)) {
			int status = client.createResource(url, MediaType.APPLICATION_JSON, object);
			String entity = status < 400 ? toString(client.getResponseStream()) : client.getErrorResponseString();
			return Response.status(status).entity(entity).type(MediaType.APPLICATION_JSON).build();
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	private static String toString(InputStream in) throws IOException {
		return in == null ? "" : Utils.getUtf8StringFromBytes(Utils.readFromStream(in));
	}

	private static String camid(String pid) {
		if (pid == null || !pid.startsWith("x")) {
			return null;
		}
		try {
			return AccountUtils.getBase64DecordedString(pid.substring(1).replace('_', '=').replace('*', '+').replace('-', '/'));
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return null;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new AdminException(e);
		}
	}
}
