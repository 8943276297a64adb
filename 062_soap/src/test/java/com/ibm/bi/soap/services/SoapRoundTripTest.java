/*
 * Runs service calls through BiBus over a transport that reads each request with the same type
 * library, records it, and answers by serialising a test function's result as the method's
 * response, or by returning fixed fault text. The tests check both the request as the dispatcher
 * parsed it and the value BiBus returns, so each call covers writing and reading in both
 * directions. Further tests use SoapSerializer and SoapDeserializer directly, load every service
 * description and check capability decoding.
 */
package com.ibm.bi.soap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.EnumType;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SOAPWriter;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.SoapDeserializer;
import com.ibm.bi.soap.schema.SoapSerializer;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.jupiter.api.Test;

/**
 * Service calls through BiBus against a fake dispatcher that reads the request with the same type
 * library (as the dispatcher stand-in does) and answers with a serialised reply or a fault.
 */
class SoapRoundTripTest {

	/**
	 * The dispatcher's contexts use the same factory that the tests use to build their values.
	 */
	private static final JsonFactory JSON = DefaultJsonFactory.instance;
	/**
	 * Namespace URI bound to the bus prefix in the hand-written fault texts below.
	 */
	private static final String BUS = "http://developer.norbevia.com/schemas/bibus/3/";

	/** Parsed request: operation name, SOAPAction, header and parameters. */
	static class Request {
		/**
		 * Local name of the Body's first child, used as the key into the loaded methods.
		 */
		String op;
		String soapAction;
		/**
		 * The deserialised biBusHeader value from the request.
		 */
		Map header;
		/**
		 * Starts empty so parse can add one entry per parameter element, keyed by the element's
		 * local name.
		 */
		Map params = new JsonObject();
		/**
		 * Raw request text, for checks that need attributes the parsed values do not keep.
		 */
		String xml;
	}

	/** Plays the dispatcher: parses each request and answers with the function's result. */
	static class FakeDispatcher implements SoapTransport {
		/**
		 * Taken from BiBus, so requests and replies are read and written with the type library
		 * BiBus uses.
		 */
		final TypeLibrary lib = BiBus.getTypeLibrary();
		/**
		 * Operations by name, loaded from the service description resource given to the
		 * constructor.
		 */
		final Map<String, Method> methods;
		final Function<Request, Object> answer;
		/**
		 * The most recently parsed request, replaced on each call.
		 */
		Request last;
		/**
		 * When set, this text is the reply as it stands and the answer function is not called; the
		 * request is still parsed first.
		 */
		String fault;

		FakeDispatcher(String service, Function<Request, Object> answer) throws Exception {
			// The resource name is resolved relative to ServiceLoader's package, and the stream is
			// closed once loading is done.
			try (InputStream is = ServiceLoader.class.getResourceAsStream(service)) {
				methods = new ServiceLoader().load(lib, is);
			}
			this.answer = answer;
		}

		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis) throws Exception {
			// Both shorter overloads forward to the full one with an empty attachment list.
			return sendRequest(soapAction, ctx, sis, Collections.emptyList(), 0);
		}

		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis, int timeout) throws Exception {
			return sendRequest(soapAction, ctx, sis, Collections.emptyList(), timeout);
		}

		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis,
				List<MimeAttachment> attachments, int timeout) throws Exception {
			// The body is read into bytes because it is used twice: parsed, and kept as text.
			byte[] xml = IOUtils.toByteArray(sis);
			last = parse(new ByteArrayInputStream(xml));
			last.soapAction = soapAction;
			last.xml = new String(xml, StandardCharsets.UTF_8);
			// The request is parsed before this line, so the answer function sees the parsed
			// Request and a fault reply still leaves last filled in.
			byte[] reply = fault != null ? fault.getBytes(StandardCharsets.UTF_8) : reply(methods.get(last.op), answer.apply(last));
			return response(reply);
		}

		/**
		 * Relies on a fixed layout: Envelope, a Header with exactly one child, then a Body whose
		 * first child is the operation. Each nextTag below lands on the tag named in its comment.
		 */
		Request parse(InputStream in) throws Exception {
			Request req = new Request();
			XMLStreamReader r = XmlStreamUtils.getInputFactory().createXMLStreamReader(in);
			DeserializationContext dc = new DeserializationContext(lib, JSON, r, "");
			r.nextTag(); // Envelope
			r.nextTag(); // Header
			// Moves to the header element's start tag; its deserialiser leaves the reader on that
			// element's end tag, so the next nextTag reaches the end of Header.
			r.nextTag();
			// getElementType uses the element's xsi:type when it has one, and biBusHeader
			// otherwise.
			req.header = (Map) dc.getElementType(type("biBusHeader")).deserialize(dc);
			r.nextTag(); // end Header
			r.nextTag(); // Body
			r.nextTag();
			req.op = r.getLocalName();
			Method m = methods.get(req.op);
			// Each parameter's deserialiser stops on its end tag, so nextTag moves to the next
			// parameter, or to the operation's end tag, which ends the loop.
			while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
				String name = r.getLocalName();
				// The parameter's declared type is the expected type, which an xsi:type on the
				// element can override.
				req.params.put(name, dc.getElementType(m.getParameter(name).getType()).deserialize(dc));
			}
			return req;
		}

		/**
		 * Builds a reply envelope whose header carries one setCookieVars entry, so tests can see
		 * BiBus copy it into the SoapContext. The Body holds an element named after the operation
		 * plus "Response".
		 */
		byte[] reply(Method m, Object result) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SOAPWriter w = new SOAPWriter(out, "UTF-8");
			SerializationContext sc = new SerializationContext(lib, JSON, w);
			w.envelope().header();
			JsonObject cookie = new JsonObject().set("name", "cam_passport").set("value", "p1").set("maxAge", 0L);
			type("biBusHeader").serialize(sc, "biBusHeader",
					new JsonObject().set("hdrSession", new JsonObject().set("setCookieVars", new JsonArray(cookie))));
			// The first end() closes Header, and the calls chain because each writer call returns
			// the writer.
			w.end().body().element(m.getNamespace(), m.getName() + "Response");
			// Operations without a return type get an empty response element, which the reader
			// turns into a null body.
			if (m.getReturnType() != null) {
				m.getReturnType().serialize(sc, "result", result);
			}
			// Closes, in turn, the response element, Body and Envelope.
			w.end().end().end();
			return out.toByteArray();
		}

		/**
		 * Returns null for a name the bus schema does not define.
		 */
		Type type(String name) {
			return lib.getSchemaByName("bus").getType(name);
		}
	}

	/**
	 * A dynamic proxy whose getEntity returns the reply bytes; every other method returns null.
	 */
	static CloseableHttpResponse response(byte[] body) {
		ByteArrayEntity entity = new ByteArrayEntity(body);
		return (CloseableHttpResponse) Proxy.newProxyInstance(SoapRoundTripTest.class.getClassLoader(),
				new Class<?>[] { CloseableHttpResponse.class }, (p, method, args) -> {
					return "getEntity".equals(method.getName()) ? entity : null;
				});
	}

	/**
	 * A proxy that returns 0 and false for primitive return types, because returning null for them
	 * from a proxy handler would throw. Enumerations come back empty, so header loops find
	 * nothing, and getRemoteAddr gives a fixed address that the header test reads back.
	 */
	static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(SoapRoundTripTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> {
					Class<?> rt = method.getReturnType();
					if (rt == int.class) return 0;
					if (rt == boolean.class) return false;
					if (rt == java.util.Enumeration.class) return Collections.emptyEnumeration();
					if ("getRemoteAddr".equals(method.getName())) return "10.0.0.1";
					return null;
				});
	}

	/**
	 * The third argument is the base URL that DeserializationContext keeps for the links of
	 * returned objects.
	 */
	static BiBus bus(FakeDispatcher d, SoapContext ctx) {
		return new BiBus(d, ctx, "http://localhost:9300/bi/v1");
	}

	static FakeDispatcher cm(Function<Request, Object> answer) throws Exception {
		return new FakeDispatcher("contentManagerService.xml", answer);
	}

	/**
	 * A folder with a localised name map, a Long version, a boolean, a time string and an owner
	 * reference list. It is used both as reply data and as request data.
	 */
	static JsonObject folder() {
		JsonObject owner = new JsonObject().set("type", "account").set("id", "a1").set("defaultName", "Ann");
		return new JsonObject().set("type", "folder").set("id", "i1").set("defaultName", "Home")
				.set("name", new JsonObject().set("en", "Home")).set("version", 3L).set("hasChildren", true)
				.set("modificationTime", "2024-01-02T03:04:05.000Z").set("owner", new JsonArray(owner));
	}

	@Test
	void queryRoundTripsPathPropertiesOptionsAndObjects() throws Exception {
		// Whatever the request, the reply is a one-folder array.
		FakeDispatcher d = cm(req -> new JsonArray(folder()));
		SoapContext ctx = new SoapContext(request());
		JsonObject refProp = new JsonObject().set("refPropName", "owner").set("properties", new JsonArray("defaultName"));
		JsonObject options = new JsonObject().set("refProps", new JsonArray(refProp)).set("schemaInfo", true).set("maxObjects", 5L);

		List result = bus(d, ctx).contentManager.query("/content", new JsonArray("id", "defaultName"), null, options);

		// The SOAPAction the transport receives must be the content manager service's action
		// string.
		assertEquals("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/", d.last.soapAction);
		assertEquals("query", d.last.op);
		assertEquals("/content", d.last.params.get("searchPath"));
		// Checked on the raw text, since the parsed parameters do not show an item's xsi:type
		// attribute.
		assertTrue(d.last.xml.contains("<item xsi:type=\"bus:propEnum\">storeID</item>"));
		assertEquals(Arrays.asList("id", "defaultName"), d.last.params.get("properties"));
		Map sent = (Map) d.last.params.get("options");
		assertEquals(Boolean.TRUE, sent.get("schemaInfo"));
		assertEquals(5L, sent.get("maxObjects"));
		assertEquals("owner", ((Map) ((List) sent.get("refProps")).get(0)).get("refPropName"));
		// The header path is hdrSession, then environmentVars[0], then value, which carries the
		// request's remote address.
		Map env = (Map) ((List) ((Map) d.last.header.get("hdrSession")).get("environmentVars")).get(0);
		assertEquals("10.0.0.1", env.get("value"));

		JsonObject obj = (JsonObject) result.get(0);
		assertEquals("folder", obj.get("type"));
		assertEquals("i1", obj.get("id"));
		assertEquals("Home", obj.get("defaultName"));
		assertEquals(Collections.singletonMap("en", "Home"), obj.get("name"));
		assertEquals(3L, obj.get("version"));
		assertEquals(Boolean.TRUE, obj.get("hasChildren"));
		JsonObject owner = (JsonObject) ((List) obj.get("owner")).get(0);
		assertEquals("account", owner.get("type"));
		assertEquals("a1", owner.get("id"));
		// folder() has no _meta, so this object is added on the way back.
		assertNotNull(obj.getObject("_meta"));
		// The cookie written into the reply header by reply() reaches the SoapContext.
		assertEquals("cam_passport", ctx.setCookies[0].getName());
	}

	@Test
	void addAndUpdateSendTypedObjectsAndOptions() throws Exception {
		// Echoes the objects the dispatcher parsed, so the returned list shows what the request
		// actually carried.
		FakeDispatcher d = cm(req -> req.params.get("objects"));
		BiBus bus = bus(d, new SoapContext(request()));
		// A typed subclass nested inside an array, whose false value must come back as
		// Boolean.FALSE rather than be lost.
		JsonObject schedule = new JsonObject().set("type", "schedule").set("scheduleType", "daily").set("active", true)
				.set("options", new JsonArray(new JsonObject().set("type", "runOptionBoolean").set("name", "prompt").set("value", false)));

		List added = bus.contentManager.add("storeID(\"i1\")", new JsonArray(schedule),
				new JsonObject().set("updateAction", "replace").set("ignoreInvalidObjectReference", true));

		assertEquals("storeID(\"i1\")", d.last.params.get("parentPath"));
		Map opts = (Map) d.last.params.get("options");
		assertEquals("replace", opts.get("updateAction"));
		assertEquals(Boolean.TRUE, opts.get("ignoreInvalidObjectReference"));
		JsonObject back = (JsonObject) added.get(0);
		assertEquals("schedule", back.get("type"));
		assertEquals("daily", back.get("scheduleType"));
		assertEquals(Boolean.TRUE, back.get("active"));
		JsonObject option = (JsonObject) ((List) back.get("options")).get(0);
		assertEquals("runOptionBoolean", option.get("type"));
		assertEquals(Boolean.FALSE, option.get("value"));

		// an empty JSON-text property goes as an empty element and comes back as an empty object
		JsonObject role = new JsonObject().set("type", "role").set("userProfileSettings", new JsonObject());
		// A role with an empty userProfileSettings object is sent in the same array as a folder;
		// each must keep its own type.
		List updated = (List) bus.contentManager.update(new JsonArray(folder(), role), null);
		assertEquals("update", d.last.op);
		assertEquals("Home", ((Map) updated.get(0)).get("defaultName"));
		assertEquals(new JsonObject(), ((Map) updated.get(1)).get("userProfileSettings"));
	}

	/**
	 * Sends the same JsonArray twice; the second request must still carry type folder, so the
	 * first write must not strip the type from the objects.
	 */
	@Test
	void anObjectSentAgainKeepsItsType() throws Exception {
		FakeDispatcher d = cm(req -> req.params.get("objects"));
		BiBus bus = bus(d, new SoapContext(request()));
		JsonArray objects = new JsonArray(folder());

		bus.contentManager.update(objects, null);
		List updated = (List) bus.contentManager.update(objects, null);

		assertEquals("folder", ((Map) updated.get(0)).get("type"));
	}

	@Test
	void deleteCopyAndMoveSendSearchPathsAndReturnCountOrObjects() throws Exception {
		// delete gets a count of 2; every other operation gets a one-folder list.
		FakeDispatcher d = cm(req -> "delete".equals(req.op) ? 2L : new JsonArray(folder()));
		BiBus bus = bus(d, new SoapContext(request()));

		Object count = bus.contentManager.delete(new JsonArray("storeID(\"a\")", "storeID(\"b\")"),
				new JsonObject().set("force", true).set("recursive", true));

		assertEquals(2L, count);
		Map first = (Map) ((List) d.last.params.get("objects")).get(0);
		assertEquals("storeID(\"a\")", first.get("searchPath"));
		// Each search path string is sent as a baseClass object holding it as searchPath.
		assertEquals("baseClass", first.get("type"));
		assertEquals(Boolean.TRUE, ((Map) d.last.params.get("options")).get("recursive"));

		List copied = bus.contentManager.copyRename(new JsonArray("storeID(\"a\")"), "/content", new JsonArray("Copy"),
				new JsonObject().set("recursive", true).set("updateAction", "fail"));
		assertEquals("copyRename", d.last.op);
		assertEquals("/content", d.last.params.get("targetPath"));
		assertEquals(Arrays.asList("Copy"), d.last.params.get("newNames"));
		assertEquals("i1", ((Map) copied.get(0)).get("id"));

		bus.contentManager.move(new JsonArray("storeID(\"a\")"), "/content", new JsonObject().set("updateAction", "update"));
		assertEquals("update", ((Map) d.last.params.get("options")).get("updateAction"));
	}

	@Test
	void queryMultipleAndCacheReplyShapes() throws Exception {
		// queryMultiple replies with an array of replies, while queryMultipleCache replies with an
		// object holding replies and a cacheValidator.
		FakeDispatcher d = cm(req -> {
			JsonObject reply = new JsonObject().set("queryResult", new JsonArray(folder()));
			return "queryMultiple".equals(req.op) ? new JsonArray(reply)
					: new JsonObject().set("replies", new JsonArray(reply)).set("cacheValidator", "41-abc");
		});
		BiBus bus = bus(d, new SoapContext(request()));
		// Built locally, with no call; its search entry holds the given path.
		Map request = bus.contentManager.queryRequest("~", new JsonArray("defaultName"), null, null);

		List multiple = bus.contentManager.queryMultiple(new JsonArray(request));
		assertEquals("~", ((Map) ((List) d.last.params.get("requests")).get(0)).get("search"));
		assertEquals("i1", ((Map) ((List) ((Map) multiple.get(0)).get("queryResult")).get(0)).get("id"));

		Map cached = bus.contentManager.queryMultipleCache(new JsonArray(request), "42-old");
		// The validator passed in goes out in options, and the validator from the reply comes back
		// in the result.
		assertEquals("42-old", ((Map) d.last.params.get("options")).get("cacheValidator"));
		assertEquals("41-abc", cached.get("cacheValidator"));
		assertEquals(1, ((List) ((Map) ((List) cached.get("replies")).get(0)).get("queryResult")).size());
	}

	/**
	 * Builds a fault envelope without a header, whose detail holds a bus:exception of the given
	 * xsi:type with an error code and message. CAMException also gets an errorCodeString.
	 */
	static String fault(String exceptionType, String code, String message) {
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"" + BUS + "\"><SOAP-ENV:Body>"
				+ "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>failed</faultstring><detail>"
				+ "<bus:exception xsi:type=\"bus:" + exceptionType + "\"><severity>error</severity><errorCode>" + code
				+ "</errorCode>" + ("CAMException".equals(exceptionType) ? "<errorCodeString>" + code + "</errorCodeString>" : "")
				+ "<message><messageString>" + message
				+ "</messageString></message></bus:exception></detail></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	@Test
	void contentManagerFaultsMapToStatus() throws Exception {
		FakeDispatcher d = cm(req -> null);
		BiBus bus = bus(d, new SoapContext(request()));
		// Insertion order fixes the run order, so d.fault ends up holding the cmEmptySelection
		// fault that the check after the loop relies on.
		Map<String, Integer> cases = new LinkedHashMap<>();
		// The same error code gives 403 or 500 depending on the message text, so the status is not
		// taken from the code alone.
		cases.put(fault("exception", "cmNoWrite", "CM-REQ-4159 no write"), 403);
		cases.put(fault("exception", "cmNoWrite", "CM-SYS-5001 internal"), 500);
		cases.put(fault("exception", "cmEmptySelection", "CM-REQ-4342 nothing"), 400);
		for (Map.Entry<String, Integer> c : cases.entrySet()) {
			d.fault = c.getKey();
			SoapException e = assertThrows(SoapException.class, () -> bus.contentManager.noop());
			assertEquals(c.getValue().intValue(), e.getStatusCode());
		}
		assertEquals("cmEmptySelection", assertThrows(SoapException.class, () -> bus.contentManager.noop()).getErrorCode());
		// The request is parsed before the fault is sent, so last still names the operation.
		assertEquals("noop", d.last.op);
	}

	@Test
	void contentManagerFaultSkipsOtherExceptionChildren() throws Exception {
		FakeDispatcher d = cm(req -> null);
		// An exception of type CAMException inside a content manager fault has an extra
		// errorCodeString child, yet must still map to 403.
		d.fault = fault("CAMException", "cmNoWrite", "CM-REQ-4159 no write");

		SoapException e = assertThrows(SoapException.class, () -> bus(d, new SoapContext(request())).contentManager.noop());

		assertEquals(403, e.getStatusCode());
	}

	@Test
	void camFaultBecomesCamException() throws Exception {
		// Loads the sacam service description instead of the content manager one.
		FakeDispatcher d = new FakeDispatcher("sacamService.xml", req -> null);
		d.fault = fault("CAMException", "camAuthUserRecoverable", "logon required");
		BiBus bus = bus(d, new SoapContext(request()));

		CamException e = assertThrows(CamException.class, () -> bus.saCamService.getIdentity());

		assertEquals(401, e.getStatusCode());
		assertEquals("camAuthUserRecoverable", e.getErrorCode());
		assertEquals("http://www.ibm.com/xmlns/prod/norbevia/sacamService/202004/", d.last.soapAction);

		// any service: the sign-in failure in the reply header's CAM, with the prompt the logon reads
		FakeDispatcher c = cm(req -> null);
		// Inserts a Header with a CAM exception and prompt info ahead of the Body. The Body's
		// fault is a plain exception, yet a CamException carrying the prompt is expected.
		c.fault = fault("exception", "camAuthUserRecoverable", "logon required").replace("<SOAP-ENV:Body>",
				"<SOAP-ENV:Header><biBusHeader xsi:type=\"bus:biBusHeader\"><CAM xsi:type=\"bus:CAM\"><exception xsi:type=\"bus:CAMException\">"
						+ "<errorCodeString>camAuthUserRecoverable</errorCodeString><promptInfo><displayObjects>"
						+ "<item><name>h_CAM_action</name><value>logonAs</value><type>hidden</type></item></displayObjects>"
						+ "</promptInfo></exception></CAM></biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>");
		CamException header = assertThrows(CamException.class, () -> bus(c, new SoapContext(request())).contentManager.noop());
		assertEquals(401, header.getStatusCode());
		JsonObject prompt = ((JsonObject) header.getErrorDetails()).getObject("promptInfo");
		assertEquals("logonAs", prompt.getArray("displayObjects").getObject(0).getString("value"));
	}

	@Test
	void faultWithoutDetailLeavesEmptyBody() throws Exception {
		FakeDispatcher d = cm(req -> null);
		// Without a detail element the fault handler is expected to return normally, leaving the
		// body null, so query returns null.
		d.fault = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
				+ "<faultcode>SOAP-ENV:Server</faultcode><faultstring>x</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		assertNull(bus(d, new SoapContext(request())).contentManager.query("/content", new JsonArray("defaultName"), null, null));
	}

	@Test
	void anHtmlErrorPageIsNoReply() throws Exception {
		FakeDispatcher d = cm(req -> null);
		// SoapDeserializer rejects a root element other than Envelope; only the message is
		// checked, since the thrown type may be wrapped on the way out.
		d.fault = "<html><head><title>Error 500</title></head><body><h2>HTTP ERROR 500</h2></body></html>";
		Exception e = assertThrows(Exception.class, () -> bus(d, new SoapContext(request())).contentManager.query("/content", new JsonArray("defaultName"), null, null));
		assertTrue(e.getMessage().contains("not a SOAP envelope"), e.getMessage());
	}

	@Test
	void attachmentIsReferencedByContentId() throws Exception {
		// Calls SoapSerializer directly with a null header and header type, so no Header element
		// is written.
		TypeLibrary lib = BiBus.getTypeLibrary();
		Method update;
		try (InputStream is = ServiceLoader.class.getResourceAsStream("contentManagerService.xml")) {
			update = new ServiceLoader().load(lib, is).get("update");
		}
		MimeAttachment data = new MimeAttachment("part1", new ByteArrayInputStream(new byte[] { 1 }));
		JsonObject output = new JsonObject().set("type", "output").set("searchPath", "storeID(\"o\")").set("data", data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		List<MimeAttachment> parts = new SoapSerializer(lib, JSON).writeSoapRequest(out, null, null, update,
				new JsonObject().set("objects", new JsonArray(output)));

		// The returned list holds the same attachment object, and the XML refers to it by its
		// content id.
		assertEquals(Arrays.asList(data), parts);
		assertTrue(out.toString("UTF-8").contains("href=\"cid:part1\""));
	}

	@Test
	void optionArrayParsesFromStoredXml() throws Exception {
		// A stored SOAP-ENC:Array: getElementType accepts it only because the expected optionArray
		// is an ArrayType, and the item's xsi:type picks the subtype reported as type.
		String xml = "<options xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:bus=\"" + BUS + "\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[1]\">"
				+ "<item xsi:type=\"bus:deploymentOptionBoolean\"><name>entireContentStoreSelect</name><value>true</value></item></options>";
		TypeLibrary lib = BiBus.getTypeLibrary();

		List options = (List) new SoapDeserializer(lib, JSON, "").parse(new StringReader(xml),
				lib.getSchemaByName("bus").getType("optionArray"));

		Map option = (Map) options.get(0);
		assertEquals("entireContentStoreSelect", option.get("name"));
		assertEquals(Boolean.TRUE, option.get("value"));
		assertEquals("deploymentOptionBoolean", option.get("type"));
	}

	/**
	 * Loads each listed service description and requires every parameter type to resolve.
	 */
	@Test
	void everyServiceDescriptionResolvesItsTypes() throws Exception {
		for (String service : Arrays.asList("contentManagerService", "queryService", "metadataService", "deliveryService",
				"reportService", "reportService_1", "sacamService", "eventManagementService", "monitorService")) {
			try (InputStream is = ServiceLoader.class.getResourceAsStream(service + ".xml")) {
				for (Method m : new ServiceLoader().load(BiBus.getTypeLibrary(), is).values()) {
					for (Method.Parameter p : m.parameters()) {
						assertNotNull(p.getType(), service + "." + m.getName() + "." + p.getName());
					}
				}
			}
		}
	}

	@Test
	void everyCapabilityHasABit() {
		TypeLibrary lib = BiBus.getTypeLibrary();
		List<String> all = lib.getCapabilitiesDecoder().decode("ffffffff;ffffffff;ffffffff;ffffffff");
		EnumType capabilities = (EnumType) lib.getSchemaByName("bus").getType("userCapabilityEnum");
		assertEquals(capabilities.items().size(), all.size());
		assertTrue(capabilities.items().containsAll(all));
	}
}
