/*
 * Stand-in for the Content Manager's REST interface, /cm/1.0/ (the setting contentManager .../servlet gives
 * .../cm/1.0/): tags/<search path> answers the entity tag of what the path selects (304 when it matches
 * If-None-Match, 410 when nothing is selected), objects/<storeID>/permissions the caller's permissions on an
 * object (a JSON array), objects/<storeID>/<property> a property (also of ~ and ~~, the caller's account and session;
 * the userProfileSettings of a session are those of its account, a JSON object), with an entity tag (304 when it
 * matches If-None-Match), licenses/summary and licenses?level= the use of licenses by the accounts of the store
 * (each of level 0), accessible_objects?ids=<id>,... those of the objects that exist and the caller may read
 * (text/plain, comma-separated). A trusted request of a service (X-CA-Authorization) without a passport reads as
 * no account.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.Store;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.soap.services.CAMCookie;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CmRestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private transient Dispatcher dispatcher;

	@Override
	public void init() throws ServletException {
		dispatcher = Dispatcher.of(getServletContext());
	}

	/** The signed-in caller of a REST request (its cam_passport cookie), or null. */
	static Caller caller(Dispatcher dispatcher, HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if ("cam_passport".equalsIgnoreCase(c.getName())) {
					return dispatcher.cam.callerOf(CAMCookie.createCookie(c.getValue()).getPassportID());
				}
			}
		}
		return null;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getRequestURI().substring(request.getContextPath().length() + request.getServletPath().length());
		Caller caller = caller(dispatcher, request);
		if (caller == null && trusted(request)) {
			caller = new Caller(dispatcher.store, null, null);
		}
		if (caller == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		try {
			if (path.startsWith("/tags/")) {
				String searchPath = URLDecoder.decode(path.substring("/tags/".length()), StandardCharsets.UTF_8);
				String tag = dispatcher.cm.validator(caller, searchPath);
				if (tag == null) {
					response.sendError(HttpServletResponse.SC_GONE);
				} else if (tag.equals(unquote(request.getHeader("If-None-Match")))) {
					response.setHeader("ETag", tag);
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				} else {
					response.setHeader("ETag", tag);
					json(response, new JsonObject().set("cacheValidator", tag));
				}
			} else if (path.startsWith("/objects/")) {
				String[] parts = URLDecoder.decode(path.substring("/objects/".length()), StandardCharsets.UTF_8).split("/");
				String property = parts.length > 1 ? parts[1] : "defaultName";
				boolean settings = "userProfileSettings".equals(property);
				String selected = parts[0].startsWith("~") ? (settings ? "~" : parts[0]) : "storeID(" + Store.quote(parts[0]) + ")";
				List<JsonObject> found = dispatcher.cm.query(caller, selected, new JsonArray(property), null, null);
				if (found.isEmpty()) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					Object value = found.get(0).get(property);
					if (settings) {
						value = value instanceof String ? JsonObject.parseString((String) value, true) : value == null ? new JsonObject() : value;
					}
					String body = String.valueOf(value instanceof JsonArray || value instanceof JsonObject ? value : new JsonObject().set("value", value));
					String tag = UUID.nameUUIDFromBytes(body.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
					response.setHeader("ETag", '"' + tag + '"');
					if (tag.equals(unquote(request.getHeader("If-None-Match")))) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					} else {
						json(response, body);
					}
				}
			} else if (path.equals("/accessible_objects")) {
				StringJoiner ids = new StringJoiner(",");
				for (String id : String.valueOf(request.getParameter("ids")).split(",")) {
					JsonObject o = dispatcher.store.get(id);
					if (o != null && caller.permission(o, "read")) {
						ids.add(id);
					}
				}
				response.setContentType("text/plain; charset=UTF-8");
				response.getWriter().print(ids);
			} else if (path.equals("/licenses/summary") || path.equals("/licenses")) {
				List<JsonObject> accounts = dispatcher.cm.query(caller, "/directory//account", new JsonArray("defaultName"), null, null);
				JsonObject level = new JsonObject().set("level", 0L).set("used", (long) accounts.size());
				if (path.equals("/licenses")) {
					JsonArray users = new JsonArray();
					for (JsonObject a : accounts) {
						users.add(new JsonObject().set("name", a.getString("defaultName")).set("id", a.getString("id")));
					}
					level.put("users", users);
				}
				json(response, new JsonObject().set("licenses", new JsonArray(level)));
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (CmFault f) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, f.getMessage());
		}
	}

	/** Whether the request carries a valid trust token (X-CA-Authorization) of a service. */
	private static boolean trusted(HttpServletRequest request) {
		String token = request.getHeader("X-CA-Authorization");
		try {
			return token != null && JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(token) != null;
		} catch (CAMCryptoException | RuntimeException e) {
			return false;
		}
	}

	private static String unquote(String tag) {
		if (tag == null) {
			return null;
		}
		tag = tag.trim();
		if (tag.startsWith("W/")) {
			tag = tag.substring(2);
		}
		return tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"") ? tag.substring(1, tag.length() - 1) : tag;
	}

	private static void json(HttpServletResponse response, Object value) throws IOException {
		response.setContentType("application/json; charset=UTF-8");
		response.getOutputStream().write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	}
}
