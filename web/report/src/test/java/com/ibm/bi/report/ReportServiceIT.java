/*
 * Starts the report, dispatcher, user-profile, gateway and rsvp services once for the class. It
 * signs in over the bus to get a passport and stores a folder, two packages, two reports and a
 * templates folder whose IDs and search paths the tests read from static fields. Each test drives
 * the report REST endpoints through call(), which sends that passport as the cam_passport cookie,
 * and checks status codes, ETag-based 304 replies, JSON bodies and SOAP pass-through. spec(),
 * envelope(), value() and credential() build the request bodies. start() must complete first,
 * because call() and every test depend on the passport and content it sets.
 */
package com.ibm.bi.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.ReportSpecProcessor;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import biservices.host.RunningProgram;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report service as the program's start runs it, called behind the gateway (/bi/v1/reports, /bi/v1/ping) by a
 * user signed in at the dispatcher stand-in, whose report service runs the reports; the user's capabilities come
 * from the user-profile service; the rsvp stand-in is the report process reached without the dispatcher.
 */
class ReportServiceIT {

	/**
	 * Every report endpoint in this class is reached through the gateway under this base.
	 */
	private static final String REPORTS = RunningProgram.BASE + "/bi/v1/reports";
	/**
	 * Sent as the SOAPAction header on every POST to /soap below.
	 */
	private static final String RS = "http://www.ibm.com/xmlns/prod/norbevia/reportService/202004/";

	/**
	 * Format template whose one %s lands inside the dataSource element's attribute list:
	 * format(MODEL, "") gives a plain source, and " signon=\"prompt\"" gives the Secured package,
	 * whose report then answers with a prompt. The four values of Product line are what the search
	 * test matches: "camp golf" with containAny hits Camping and Golf, and "out mount" with
	 * beginWithAny hits Outdoor Protection and Mountaineering.
	 */
	private static final String MODEL = "<model><dataSource name=\"sales\" cubeSchemaUpdatedOn=\"2024-01-01\" cubeDataUpdatedOn=\"2024-02-01\"%s/>"
			+ "<namespace name=\"Sales\"><querySubject name=\"Products\"><queryItem name=\"Product line\"><value>Golf Equipment</value>"
			+ "<value>Camping Equipment</value><value>Outdoor Protection</value><value>Mountaineering Equipment</value></queryItem>"
			+ "</querySubject></namespace></model>";

	/**
	 * Set once in start() and shared by all tests; program is closed in stop().
	 */
	private static RunningProgram program;
	private static String passport;
	private static JsonObject folder;
	private static JsonObject report;
	private static JsonObject secured;
	private static JsonObject templates;

	@BeforeAll
	static void start() throws Exception {
		// data/cm under the run directory is deleted before the program starts, so the run begins
		// without what an earlier run left there.
		File run = new File("target/run");
		FileUtils.deleteDirectory(new File(run, "data/cm"));
		// Written before the services start; the startupconfig test reads ALTERNATE_COLOR back and
		// expects "blue".
		File settings = new File(run, "install/configuration/dispatcher-standin.properties");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), "reportService.RSVP.PROMPT.CACHEDATA=true\nreportService.RSVP.CHARTS.ALTERNATE_COLOR=blue\n"
				.getBytes(StandardCharsets.UTF_8));
		program = RunningProgram.start("report dispatcher userprofile gateway rsvp", "/report-service/v1/ping/status");
		System.setProperty("install.dir", new File(run, "install").getAbsolutePath());

		// Must come before any call(), which puts this passport into the Cookie header.
		passport = logon();
		// The bus request carries the passport, so every add() below is made as the signed-in
		// user.
		BiBus bus = new BiBus(new SoapContext(request(passport)), RunningProgram.BASE + "/bi/v1");
		// The folder's searchPath becomes the parent of both reports, and its ID is the target for
		// the add-item and folder-rejection checks.
		folder = add(bus, "/content", new JsonObject().set("type", "folder").set("defaultName", "Reports IT"));
		add(bus, "/content", new JsonObject().set("type", "package").set("defaultName", "Sales").set("specification", String.format(MODEL, "")));
		add(bus, "/content", new JsonObject().set("type", "package").set("defaultName", "Secured")
				.set("specification", String.format(MODEL, " signon=\"prompt\"")));
		// Both reports use the same spec; only the package differs, so only secured hits the
		// sign-on prompt.
		report = add(bus, folder.getString("searchPath"), new JsonObject().set("type", "report").set("defaultName", "Product lines")
				.set("specification", spec("Sales")));
		secured = add(bus, folder.getString("searchPath"), new JsonObject().set("type", "report").set("defaultName", "Secured lines")
				.set("specification", spec("Secured")));
		// Holds one report, "Blank", which the templates test expects as the first entry of its
		// list.
		templates = add(bus, "/content", new JsonObject().set("type", "folder").set("defaultName", "Templates IT"));
		add(bus, templates.getString("searchPath"), new JsonObject().set("type", "report").set("defaultName", "Blank")
				.set("specification", "<report><layouts/></report>"));
	}

	@AfterAll
	static void stop() throws Exception {
		// program stays null if start() failed before RunningProgram.start returned.
		if (program != null) {
			program.close();
		}
	}

	/** A report on a model: a list of the product lines, filtered by the parameter Line. */
	private static String spec(String model) {
		// modelPath selects the package by name, and the filter's ?Line? is the report's only
		// parameter, which the parameters endpoint reports as "Line".
		return "<report><modelPath>/content/package[@name='" + model + "']</modelPath><queries><query name=\"Query1\"><source><model/></source>"
				+ "<selection><dataItem name=\"Product line\"><expression>[Sales].[Products].[Product line]</expression></dataItem></selection>"
				+ "<detailFilters><detailFilter><filterExpression>[Product line] = ?Line?</filterExpression></detailFilter></detailFilters>"
				+ "</query></queries><layouts><layout><reportPages><page name=\"Page1\"><pageBody><contents><list refQuery=\"Query1\"><listColumns>"
				+ "<listColumn><listColumnBody><contents><textItem><dataSource><dataItemValue refDataItem=\"Product line\"/></dataSource></textItem>"
				+ "</contents></listColumnBody></listColumn></listColumns></list></contents></pageBody></page></reportPages></layout></layouts></report>";
	}

	// ---------------------------------------------------------------- jobs

	@Test
	void reportPropertiesAndParameters() throws Exception {
		// The search path contains brackets and quotes, so it is URL-encoded into the query
		// string.
		Reply byPath = call("GET", REPORTS + "/properties?path=" + encode(report.getString("searchPath")), null, null);
		assertEquals(200, byPath.status, byPath.body);
		JsonObject object = detail(byPath, 0).getObject("report");
		assertEquals(report.getString("id"), object.getString("id"));
		assertTrue(object.getString("specification").contains("[Sales].[Products].[Product line]"));

		Reply byId = call("GET", REPORTS + "/" + report.getString("id"), null, null);
		assertEquals(200, byId.status, byId.body);
		// The ETag of the first reply is sent back as If-None-Match; the report has not changed,
		// so the service answers 304.
		assertEquals(304, call("GET", REPORTS + "/" + report.getString("id"), null, null, "If-None-Match", byId.header("ETag")).status);

		// The stubbed variant is asked for in consumer mode; its spec must no longer contain the
		// model expression.
		Reply stubbed = call("GET", REPORTS + "/" + report.getString("id") + "/stubbed", null, null, "X-UseRsConsumerMode", "true");
		assertEquals(200, stubbed.status, stubbed.body);
		String stub = detail(stubbed, 0).getObject("report").getString("specification");
		assertFalse(stub.contains("[Sales].[Products]"), stub);

		Reply parameters = call("GET", REPORTS + "/" + report.getString("id") + "/parameters", null, null);
		assertEquals(200, parameters.status, parameters.body);
		assertEquals("Line", ((JsonObject) json(parameters).getArray("parameters").get(0)).getString("name"));

		// A missing path gives 400; a folder ID gives 500 with a message that the object type is
		// not supported.
		assertEquals(400, call("GET", REPORTS + "/properties", null, null).status);
		Reply ofFolder = call("GET", REPORTS + "/" + folder.getString("id"), null, null);
		assertEquals(500, ofFolder.status);
		assertTrue(ofFolder.body.contains("is not supported"), ofFolder.body);
	}

	@Test
	void modelMetadataSpecTransformsAndAdd() throws Exception {
		Reply model = call("GET", REPORTS + "/fmmodels?path=" + encode("/content/package[@name='Sales']"), null, null);
		assertEquals(200, model.status, model.body);
		assertTrue(detail(model, 0).getArray("outputPages").getString(0).contains("Camping Equipment"));
		assertEquals(1, json(model).getArray("data").size(), "the report metadata stays out of the answer");
		// The check only fixes the leading characters of the tag, a quote followed by c.
		assertTrue(model.header("ETag").startsWith("\"c"), model.header("ETag"));
		assertEquals(304, call("GET", REPORTS + "/fmmodels?path=" + encode("/content/package[@name='Sales']"), null, null,
				"If-None-Match", model.header("ETag")).status);

		// Simulates an edit made on a stub: the stub of the Sales spec gets a "contains Golf"
		// filter after its selection, and unstubreport must merge it with the stored full spec
		// named by storeid, keeping both the model expression and the new filter.
		String edited = ReportSpecProcessor.createStubReportSpec(spec("Sales")).replace("</selection>", "</selection><detailFilters><detailFilter>"
				+ "<filterDefinition><filterStringCompare operator=\"contains\" refDataItem=\"Product line\"><filterValue>Golf</filterValue>"
				+ "</filterStringCompare></filterDefinition></detailFilter></detailFilters>");
		Reply full = call("POST", REPORTS + "/unstubreport", new JsonObject().set("storeid", report.getString("id")).set("reportspec_stubbed", edited)
				.toString(), "application/json");
		assertEquals(200, full.status, full.body);
		String fullSpec = json(full).getString("reportspec_full");
		assertTrue(fullSpec.contains("[Sales].[Products].[Product line]") && fullSpec.contains("<filterValue>Golf</filterValue>"), fullSpec);

		// Whitespace between elements is dropped, so the indented spec comes back as one line.
		Reply normalized = call("POST", REPORTS + "/normalizedspec", new JsonObject().set("specification", "<report>\n  <queries/>\n</report>")
				.toString(), "application/json");
		assertEquals(200, normalized.status, normalized.body);
		assertEquals("<report><queries/></report>", normalized.body);
		// With objectPath instead of a specification, the stored spec of the report is read and
		// normalized.
		Reply stored = call("POST", REPORTS + "/normalizedspec", new JsonObject().set("objectPath", report.getString("searchPath")).toString(),
				"application/json");
		assertTrue(stored.body.startsWith("<report><modelPath>"), stored.body);

		// POST to <folder>/item adds an object; the new report's ID is then usable for its
		// parameters.
		Reply added = call("POST", REPORTS + "/" + folder.getString("id") + "/item", new JsonObject().set("type", "report")
				.set("defaultName", "Added").set("specification", spec("Sales")).toString(), "application/json");
		assertEquals(200, added.status, added.body);
		String id = ((JsonObject) json(added).getArray("details").get(0)).getObject("report").getString("id");
		assertEquals(200, call("GET", REPORTS + "/" + id + "/parameters", null, null).status);
		// A report with the unclosed spec "<report>" posted to the folder fails with 500, while a
		// body without type fails earlier with 400.
		assertEquals(500, call("POST", REPORTS + "/" + folder.getString("id"), new JsonObject().set("type", "report").set("defaultName", "Broken")
				.set("specification", "<report>").toString(), "application/json").status);

		assertEquals(400, call("POST", REPORTS + "/" + folder.getString("id"), "{\"defaultName\":\"no type\"}", "application/json").status);
		// unstubreport without storeid and fmmodels without path are both rejected with 400.
		assertEquals(400, call("POST", REPORTS + "/unstubreport", "{\"reportspec_stubbed\":\"<report/>\"}", "application/json").status);
		assertEquals(400, call("GET", REPORTS + "/fmmodels", null, null).status);
	}

	@Test
	void promptSearchConversationsAndPrompts() throws Exception {
		// caseInsensitive with containAny lets "camp golf" match two of the four values; the
		// assertion expects Camping Equipment as the first label and Golf Equipment as the second
		// value.
		JsonObject search = new JsonObject().set("reportspec", spec("Sales")).set("storeid", "").set("searchFor", "camp golf")
				.set("option", "containAny").set("caseInsensitive", true).set("rowsPerPage", 10L).set("refQuery", "Query1")
				.set("dataItemName", "Product line").set("caption", false).set("productLocale", "en").set("contentLocale", "en");
		Reply found = call("POST", REPORTS + "/runselectsearchreport", search.toString(), "application/json");
		assertEquals(200, found.status, found.body);
		JsonArray values = detail(found, 0).getArray("searchResult");
		assertEquals(List.of("Camping Equipment", "Golf Equipment"), List.of(((JsonObject) values.get(0)).getString("label"),
				((JsonObject) values.get(1)).getString("value")));
		search.put("searchFor", "out mount");
		search.put("option", "beginWithAny");
		assertEquals(2, detail(call("POST", REPORTS + "/runselectsearchreport", search.toString(), "application/json"), 0)
				.getArray("searchResult").size());
		// Without refQuery the request is rejected with 400, and the body must not carry stack
		// frames from the report packages.
		search.remove("refQuery");
		Reply missing = call("POST", REPORTS + "/runselectsearchreport", search.toString(), "application/json");
		assertEquals(400, missing.status);
		assertFalse(missing.body.contains("at com.ibm.bi.report."), missing.body);

		// the answer of a completed request stays a conversation until it is deleted
		Reply parameters = call("GET", REPORTS + "/" + report.getString("id") + "/parameters", null, null);
		// The busTracking header is itself JSON; conversationContext.id names the finished
		// request's conversation.
		String conversation = JsonObject.parseString(parameters.header("busTracking"), false).getObject("conversationContext").getString("id");
		Reply again = call("GET", REPORTS + "/conversations/" + conversation, null, null);
		assertEquals(200, again.status, again.body);
		assertEquals("Line", ((JsonObject) json(again).getArray("parameters").get(0)).getString("name"));
		// A different passport may not read the conversation (400); the first DELETE gives 200, a
		// second 410, and a later GET 400.
		assertEquals(400, call("GET", REPORTS + "/conversations/" + conversation, null, null, "Cookie", "cam_passport=101:other").status);
		assertEquals(200, call("DELETE", REPORTS + "/conversations/" + conversation, null, null).status);
		assertEquals(410, call("DELETE", REPORTS + "/conversations/" + conversation, null, null).status);
		assertEquals(400, call("GET", REPORTS + "/conversations/" + conversation, null, null).status);

		// a report on a model whose data source asks for sign-on prompts for it
		Reply prompting = call("GET", REPORTS + "/" + secured.getString("id") + "/parameters", null, null);
		// The secured package's data source asks for sign-on, so the request answers 202 with
		// status prompting and a Location under /bi/v1/reports/prompts/; the prompt ID is its last
		// segment.
		assertEquals(202, prompting.status, prompting.body);
		assertEquals("prompting", json(prompting).getString("status"));
		String prompt = prompting.header("Location");
		assertTrue(prompt.contains("/bi/v1/reports/prompts/"), prompt);
		String promptId = prompt.substring(prompt.lastIndexOf('/') + 1);
		Reply page = call("GET", REPORTS + "/prompts/" + promptId, null, null);
		assertEquals(200, page.status);
		// The credential parameter names follow credential:<data source>:<field>, here with the
		// model's source sales.
		assertTrue(page.body.contains("credential:sales:username"), page.body);

		// the prompt is answered with a bus request of the caller; its answer is turned into JSON
		Reply answered = call("POST", REPORTS + "/soap", envelope("<rns1:getParameters><objectPath>" + secured.getString("searchPath").replace("'", "&apos;")
				+ "</objectPath><parameterValues>" + credential("username", "u1") + credential("password", "secret")
				+ "</parameterValues><options/></rns1:getParameters>"), "text/xml", "SOAPAction", RS);
		assertEquals(200, answered.status, answered.body);
		// The raw SOAP answer is posted back to the prompt, which turns it into JSON with the Line
		// parameter.
		Reply result = call("POST", REPORTS + "/prompts/" + promptId + "/promptResults", answered.body, "text/xml");
		assertEquals(200, result.status, result.body);
		assertEquals("Line", ((JsonObject) json(result).getArray("parameters").get(0)).getString("name"));
		// Once deleted, the prompt ID is unknown and GET gives 400.
		assertEquals(200, call("DELETE", REPORTS + "/prompts/" + promptId, null, null).status);
		assertEquals(400, call("GET", REPORTS + "/prompts/" + promptId, null, null).status);
	}

	@Test
	void startupConfigurationCapabilitiesAndTemplates() throws Exception {
		// Three keys are asked for but "unknown" is not a setting, so two properties come back,
		// index 1 being ALTERNATE_COLOR with the value written in start().
		Reply config = call("GET", REPORTS + "/startupconfig?keys=RSVP.PROMPT.CACHEDATA,RSVP.CHARTS.ALTERNATE_COLOR,unknown", null, null);
		assertEquals(200, config.status, config.body);
		JsonArray properties = json(config).getArray("properties");
		assertEquals(2, properties.size(), config.body);
		assertEquals("blue", ((JsonObject) properties.get(1)).getString("value"));
		// The ETag of the three-key reply is sent with a one-key request and still yields 304.
		assertEquals(304, call("GET", REPORTS + "/startupconfig?keys=RSVP.PROMPT.CACHEDATA", null, null, "If-None-Match", config.header("ETag")).status);
		assertEquals(400, call("GET", REPORTS + "/startupconfig", null, null).status);

		Reply capabilities = call("GET", REPORTS + "/capabilities", null, null);
		assertEquals(200, capabilities.status, capabilities.body);
		assertTrue(json(capabilities).getArray("userCapabilities").contains("canUseReportStudio"), capabilities.body);
		assertEquals(304, call("GET", REPORTS + "/capabilities", null, null, "If-None-Match", capabilities.header("ETag")).status);

		// The folder's search path plus /report selects the reports inside the templates folder.
		String path = templates.getString("searchPath") + "/report";
		// This local Reply shadows the static templates field for the rest of the method.
		Reply templates = call("GET", REPORTS + "/templates?path=" + encode(path), null, null);
		assertEquals(200, templates.status, templates.body);
		JsonArray list = json(templates).getArray("data");
		assertEquals("Blank", ((JsonObject) list.get(0)).getString("defaultName"));
		assertEquals(304, call("GET", REPORTS + "/templates?path=" + encode(path), null, null, "If-None-Match", templates.header("ETag")).status);
		assertEquals(400, call("GET", REPORTS + "/templates", null, null).status);
	}

	@Test
	void reportCacheLocalRsvpSoapPassThroughAndPing() throws Exception {
		assertEquals("Pong", call("GET", RunningProgram.BASE + "/bi/v1/ping/status", null, null).body);
		// the service's health check: an empty private command to the report server
		com.codahale.metrics.health.HealthCheck.Result health = new com.ibm.bi.report.handler.HealthCheckHandler().execute();
		assertTrue(health.isHealthy(), health.getMessage());

		// runSpecification with the Sales spec plus an extra Intro page holding a static text; the
		// spec is escaped into the value element, so its &amp; travels as &amp;amp; and comes back
		// as &amp; in the rendered HTML.
		String run = envelope("<rns1:runSpecification><specification xsi:type=\"bus:reportServiceReportSpecification\"><value>"
				+ escape(spec("Sales").replace("<layouts>", "<layouts><layout><reportPages><page name=\"Intro\"><pageBody><contents><textItem>"
						+ "<dataSource><staticValue>Product lines &amp; more</staticValue></dataSource></textItem></contents></pageBody></page>"
						+ "</reportPages></layout>"))
				+ "</value></specification><parameterValues>" + value("Line", "Golf Equipment") + "</parameterValues><options/></rns1:runSpecification>");
		Reply viaDispatcher = call("POST", REPORTS + "/soap", run, "text/xml", "SOAPAction", RS);
		assertEquals(200, viaDispatcher.status, viaDispatcher.body);
		assertTrue(viaDispatcher.body.contains("Camping Equipment"), viaDispatcher.body);

		// Switches the service to render through the rsvp process directly; the finally block
		// switches it back so the last check and later tests go through the dispatcher again.
		assertEquals(200, call("GET", REPORTS + "/localRsvp?enabled=true", null, null).status);
		try {
			assertEquals("Warmed up OK!", call("GET", RunningProgram.BASE + "/bi/v1/ping/warmup", null, null).body);
			Reply rendered = call("POST", REPORTS + "/soap", run, "text/xml", "SOAPAction", RS);
			assertEquals(200, rendered.status, rendered.body);
			// The rendered output carries an escaped base href; group 1 is its path without the
			// /bi prefix, ending in /content/.
			Matcher base = Pattern.compile("base href=&quot;/bi(/v1/reports/active/rc/[^&]+/content/)&quot;").matcher(rendered.body);
			assertTrue(base.find(), rendered.body);
			String content = RunningProgram.BASE + "/bi" + base.group(1);
			// The content path without its trailing slash gives the whole output, and with the
			// page name appended it gives only that page's div.
			assertTrue(call("GET", content.substring(0, content.length() - 1), null, null).body.contains("<p>Product lines &amp; more</p>"));
			assertEquals("<div class=\"page\" id=\"Intro\"><p>Product lines &amp; more</p></div>", call("GET", content + "Intro", null, null).body);
			String file = base.group(1).split("/")[6];
			Reply rc = call("GET", REPORTS + "/rc?b_action=rc&f=" + file, null, null);
			assertEquals(200, rc.status, rc.body);
			assertTrue(rc.body.startsWith("<html>"), rc.body);
			// The token uses '_', '*' and '-' in place of '=', '+' and '/', so they are mapped
			// back before standard Base64 decoding; the decoded name must end in .html.
			String name = new String(Base64.getDecoder().decode(file.replace('_', '=').replace('*', '+').replace('-', '/')), StandardCharsets.UTF_8);
			assertTrue(name.endsWith(".html"), name);

			// Another passport gets 403, a Cookie header without cam_passport (it replaces the
			// passport cookie call() sets) gets 401, and a b_action other than rc gets 400.
			assertEquals(403, call("GET", REPORTS + "/rc?b_action=rc&f=" + file, null, null, "Cookie", "cam_passport=101:other").status);
			assertEquals(401, call("GET", REPORTS + "/rc?b_action=rc&f=" + file, null, null, "Cookie", "x=y").status);
			assertEquals(400, call("GET", REPORTS + "/rc?b_action=view&f=" + file, null, null).status);
		} finally {
			assertEquals(200, call("GET", REPORTS + "/localRsvp?enabled=false", null, null).status);
		}
		assertTrue(call("POST", REPORTS + "/soap", run, "text/xml", "SOAPAction", RS).body.contains("Camping Equipment"));
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Reply {
		/**
		 * Body text of either the input or the error stream; empty when there is none.
		 */
		int status;
		String body;
		Map<String, List<String>> headers;

		/**
		 * HttpURLConnection keeps the server's header-name casing, so names are compared ignoring
		 * case; answers the first value, or null when the header is absent.
		 */
		String header(String name) {
			for (Map.Entry<String, List<String>> h : headers.entrySet()) {
				if (name.equalsIgnoreCase(h.getKey())) {
					return h.getValue().get(0);
				}
			}
			return null;
		}
	}

	/** A request of the signed-in user (its cam_passport cookie unless a Cookie header is given). */
	private static Reply call(String method, String url, String body, String contentType, String... headers) throws IOException {
		// Redirects are not followed, so the 202 Location of a prompt stays readable.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		// Set before the extra headers, so a "Cookie" pair in headers replaces the passport
		// cookie.
		c.setRequestProperty("Cookie", "cam_passport=" + passport);
		// Extra headers come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = c.getResponseCode();
		reply.headers = c.getHeaderFields();
		// Statuses of 400 and above are read from the error stream, which can be null, giving an
		// empty body.
		try (InputStream in = reply.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}

	private static JsonObject json(Reply reply) throws IOException {
		return JsonObject.parseString(reply.body, false);
	}

	private static JsonObject detail(Reply reply, int index) throws IOException {
		// The first level of most answers is a data array; index picks one entry as an object.
		return (JsonObject) json(reply).getArray("data").get(index);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		// & is replaced first so the &lt; and &gt; produced next are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String body) {
		// Declares the xsi, bus and rns1 prefixes used by the bodies passed in, with an empty
		// biBusHeader.
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
				+ " xmlns:rns1=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>"
				+ "</SOAP-ENV:Header><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String value(String name, String use) {
		// One simple inclusive parameter value; name and use are inserted without escaping.
		return "<item xsi:type=\"bus:parameterValue\"><name>" + name + "</name><value><item xsi:type=\"bus:simpleParmValueItem\">"
				+ "<inclusive>true</inclusive><use>" + use + "</use></item></value></item>";
	}

	private static String credential(String field, String use) {
		// Parameter names match the ones the prompt page lists for the sales data source.
		return value("credential:sales:" + field, use);
	}

	// ---------------------------------------------------------------- sign-in and content, at the dispatcher

	/** A caller's request to a service of the program, with the cam_passport cookie when given. */
	private static HttpServletRequest request(String passport) {
		// A dynamic proxy answers only cookies, scheme, server name, port and remote address; any
		// other method returns 0, false, an empty Enumeration or null by its return type.
		return (HttpServletRequest) Proxy.newProxyInstance(ReportServiceIT.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, method, args) -> {
					switch (method.getName()) {
					case "getCookies":
						// A null passport means no cookies at all, which is how logon() makes an
						// anonymous request.
						return passport == null ? null : new Cookie[] { new Cookie("cam_passport", passport) };
					case "getScheme":
						return "http";
					case "getServerName":
						return "localhost";
					case "getServerPort":
						return 9300;
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
					}
					Class<?> rt = method.getReturnType();
					return rt == int.class ? (Object) 0 : rt == boolean.class ? (Object) false
							: rt == java.util.Enumeration.class ? Collections.emptyEnumeration() : null;
				});
	}

	/** Signs in as the user of the stand-in's settings; answers the passport. */
	private static String logon() throws Exception {
		// The one-element array lets the anonymous context hand the passport ID out of
		// updateFromResponse.
		String[] id = new String[1];
		SoapContext context = new SoapContext(request(null)) {
			@Override
			public void updateFromResponse(Object header) {
				super.updateFromResponse(header);
				// The reply header is read as nested maps CAM, then CAMPassport, then id; a reply
				// without them throws.
				id[0] = (String) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) header).get("CAM")).get("CAMPassport")).get("id");
			}
		};
		// The namespace, user name and password go as form fields with the first bus request.
		context.addFormFieldVar("CAMNamespace", "BI");
		context.addFormFieldVar("CAMUsername", "admin");
		context.addFormFieldVar("CAMPassword", "admin");
		// A no-op content request is enough to trigger the sign-in whose reply fills id[0].
		new BiBus(context, RunningProgram.BASE + "/bi/v1").contentManager.noop();
		assertNotNull(id[0]);
		return id[0];
	}

	private static JsonObject add(BiBus bus, String parent, JsonObject object) throws Exception {
		// Adds one object, then reads it back by storeID to get its id, searchPath and
		// defaultName, which callers use as parent paths and in URLs.
		JsonObject added = (JsonObject) bus.contentManager.add(parent, new JsonArray(object), null).get(0);
		return (JsonObject) bus.contentManager.query("storeID(\"" + added.getString("id") + "\")", new JsonArray("id", "searchPath", "defaultName"),
				null, null).get(0);
	}
}
