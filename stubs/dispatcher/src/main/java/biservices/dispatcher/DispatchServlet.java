/*
 * Stand-in for the dispatcher: /servlet/dispatch. A POST is a bus request (SOAP, routed by the service of its
 * SOAPAction: the described bus services, the REST bridge plug-in, human tasks) or, at .../jcamservice, a key sync
 * request; a request of the bus services or human tasks is signed in first (passport, logon, logoff) and its reply header
 * carries the passport. A GET of .../repository/sid/cm/oid/<storeID>/content
 * answers the data of a stored object (the URL its dataPathInfo names).
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Cam;
import biservices.dispatcher.cam.CamFault;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.soap.Bus;
import biservices.dispatcher.soap.BusRequest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Bus requests reach doPost, which tests them in a fixed order: the key sync path, the REST
 * bridge, human tasks, an unknown service, an unreadable envelope, an unknown operation, the
 * private report command, sign-in, and then the service call. Each branch returns, so no later
 * step sees the requests an earlier one took. Faults are written through the bus into a buffer and
 * sent with status 500, and a CmFault counts as a client fault unless its message starts with
 * "CM-SYS-". The reply header is built before the call, so a service can add to it, for example
 * its tracking. A logoff skips the call but still replies with an emptied passport cookie. The
 * content GET answers 404 both when the object or its data is missing and when the request has no
 * signed-in caller.
 */
public class DispatchServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private transient Dispatcher dispatcher;

	@Override
	public void init() throws ServletException {
		dispatcher = Dispatcher.of(getServletContext());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo();
		if (path != null && path.endsWith("/jcamservice")) {
			dispatcher.plugins.keySync(request, response, dispatcher.bus);
			return;
		}
		BusRequest busRequest = new BusRequest(request);
		String service = busRequest.service;
		if (Plugins.REST_BRIDGE.equals(service)) {
			dispatcher.plugins.restBridge(busRequest, request, response, dispatcher.bus);
			return;
		}
		if (HumanTasks.handles(busRequest.soapAction)) {
			try {
				dispatcher.humanTasks.answer(busRequest.envelope, dispatcher.cam.signIn(passportHeader(busRequest.envelope), busRequest.cookies).caller, response);
			} catch (CamFault f) {
				camFault(response, f, false);
			}
			return;
		}
		if (service == null || !dispatcher.bus.knows(service)) {
			fault(response, null, true, "unknownService", "No service answers the SOAPAction " + busRequest.soapAction);
			return;
		}
		Bus.Call call;
		try {
			call = dispatcher.bus.read(service, busRequest.envelope);
		} catch (XMLStreamException | RuntimeException e) {
			fault(response, null, true, "invalidRequest", "The SOAP request cannot be read: " + e.getMessage());
			return;
		}
		if (call.method == null) {
			fault(response, null, true, "unknownOperation", "The operation " + call.operation + " of " + service + " is not known.");
			return;
		}
		if ("reportService".equals(service) && "private".equals(call.operation)) {
			// a private command of the report server takes no sign-in; the empty one (the report service's health
			// check) does nothing and gets an empty reply
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			dispatcher.bus.writeReply(out, call.method, new JsonObject(), null);
			response.setContentType("text/xml; charset=UTF-8");
			out.writeTo(response.getOutputStream());
			return;
		}
		Cam.SignIn signIn;
		try {
			signIn = dispatcher.cam.signIn(call.header, busRequest.cookies, call.trustToken);
		} catch (CamFault f) {
			camFault(response, f, "sacamService".equals(service));
			return;
		}
		JsonObject header = replyHeader(call.header, signIn);
		Object result = null;
		if (!signIn.loggedOff) {
			try {
				result = dispatcher.services.call(service, call, signIn.caller, header);
			} catch (CmFault f) {
				fault(response, header, !f.getMessage().startsWith("CM-SYS-"), f.getErrorCode(), f.getMessage());
				return;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dispatcher.bus.writeReply(out, call.method, header, result);
		response.setContentType("text/xml; charset=UTF-8");
		out.writeTo(response.getOutputStream());
	}

	/**
	 * The reply header: the passport (and its cookie, with a new XSRF-TOKEN cookie, when the request created or ended
	 * it), the signed capabilities cookie, a requested credential, preferences, tracking.
	 */
	private JsonObject replyHeader(Map<?, ?> requestHeader, Cam.SignIn signIn) throws IOException {
		JsonObject header = new JsonObject();
		JsonObject hdrSession = new JsonObject();
		header.put("hdrSession", hdrSession);
		JsonArray cookies = new JsonArray();
		if (signIn.newPassport != null || signIn.loggedOff) {
			JsonObject cookie = new JsonObject().set("name", "cam_passport").set("value", signIn.loggedOff ? "" : signIn.newPassport).set("path", "/");
			if (signIn.loggedOff) {
				cookie.put("maxAge", -1L);
			}
			cookies.add(cookie);
		}
		if (signIn.newPassport != null) {
			cookies.add(new JsonObject().set("name", "XSRF-TOKEN").set("value", HttpUtils.generateNewXSRFToken()).set("path", "/"));
		}
		if (signIn.caller != null) {
			try {
				String capabilities = dispatcher.cam.capabilitiesCookie(signIn.caller, signIn.passport);
				if (capabilities != null) {
					cookies.add(new JsonObject().set("name", "userCapabilitiesEx").set("value", capabilities).set("path", "/"));
				}
			} catch (CAMCryptoException e) {
				throw new IOException("The capabilities cookie cannot be signed: " + e.getMessage(), e);
			}
		}
		if (!cookies.isEmpty()) {
			hdrSession.put("setCookieVars", cookies);
		}
		if (signIn.caller != null) {
			boolean anonymous = signIn.passport.charAt(2) != '1';
			header.put("CAM", new JsonObject().set("CAMPassport", new JsonObject().set("id", signIn.passport).set("canCallLogon", true)
					.set("generation", 1L).set("isAnonymous", anonymous).set("logEnabled", false)));
			if (signIn.credential != null) {
				header.getObject("CAM").put("CAMCredential", signIn.credential);
			}
			JsonArray preferences = new JsonArray();
			for (String name : new String[] { "contentLocale", "productLocale", "timeZoneID" }) {
				Object value = signIn.caller.account().get(name);
				if (value instanceof String) {
					preferences.add(new JsonObject().set("name", name).set("value", value));
				}
			}
			if (!preferences.isEmpty()) {
				header.put("userPreferenceVars", preferences);
			}
			// the caller's capabilities, which services read from the reply instead of asking for them
			header.put("userCapabilityCache", new JsonObject().set("userCapabilities", signIn.caller.session().get("userCapabilities")));
		}
		if (requestHeader != null && requestHeader.get("tracking") != null) {
			header.put("tracking", requestHeader.get("tracking"));
		}
		return header;
	}

	private void camFault(HttpServletResponse response, CamFault f, boolean camDetail) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dispatcher.bus.writeFault(out, null, true, f.getErrorCodeString(), f.getMessage(), f.getErrorCodeString(), camDetail);
		send(response, out);
	}

	/** The sign-in part of a header read without the type library (human tasks): CAM/CAMPassport/id. */
	private static Map<?, ?> passportHeader(byte[] envelope) throws IOException {
		String id = BIBusEnvelope.parse(new ByteArrayInputStream(envelope)).headerText("CAM", "CAMPassport", "id");
		return id == null || id.isEmpty() ? null : Map.of("CAM", Map.of("CAMPassport", Map.of("id", id)));
	}

	private void fault(HttpServletResponse response, Map<?, ?> header, boolean client, String errorCode, String message) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dispatcher.bus.writeFault(out, header, client, errorCode, message, null, false);
		send(response, out);
	}

	private static void send(HttpServletResponse response, ByteArrayOutputStream fault) throws IOException {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("text/xml; charset=UTF-8");
		fault.writeTo(response.getOutputStream());
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo();
		if (path != null && path.startsWith(ContentManagerService.CONTENT_PATH) && path.endsWith("/content")) {
			JsonObject o = dispatcher.store.get(path.substring(ContentManagerService.CONTENT_PATH.length(), path.length() - "/content".length()));
			if (o != null && o.get("data") instanceof String && CmRestServlet.caller(dispatcher, request) != null) {
				Object type = o.get("dataType");
				response.setContentType(type instanceof String ? (String) type : "application/octet-stream");
				response.getOutputStream().write(Base64.getMimeDecoder().decode((String) o.get("data")));
				return;
			}
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/plain");
		response.getWriter().print("dispatcher stand-in: POST bus requests here");
	}
}
