/*
 * Drives SOAP requests from BiBus over HTTP into the dispatch servlet, which runs in an embedded
 * Jetty on a free port, and checks the replies, the faults and the REST bridge. The one-time setup
 * writes a settings file with a user and password, and a bridge configuration, into a temporary
 * install directory. It points the install.dir and soap-bridge.dispatcherURL properties at them,
 * and adds a servlet at /rest that records each call and answers an empty JSON object. Most tests
 * sign in first through a noop call whose reply header yields the passport, then send it as the
 * cam_passport cookie. The server, HTTP client and recorded REST calls are shared by all tests, so
 * the bridge test's exact list of calls holds only while no other test reaches /rest.
 */
package biservices.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.HttpTransport;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Callers' SOAP requests through BiBus over HTTP to the dispatcher stand-in, running in Jetty at /p2pd.
 */
class BusRoundTripTest {

	@TempDir
	static Path dir;

	private static Server server;
	private static String url;
	private static CloseableHttpClient http;
	private static final List<String> restCalls = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		File install = new File(dir.toFile(), "install");
		new File(install, "configuration").mkdirs();
		Files.write(new File(install, "configuration/dispatcher-standin.properties").toPath(), "user=ann\npassword=secret\n".getBytes());
		System.setProperty("install.dir", install.getPath());
		server = new Server(0);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server.setHandler(contexts);
		ServletContextHandler context = new ServletContextHandler(contexts, "/p2pd");
		context.addServlet(DispatchServlet.class, "/servlet/dispatch/*");
		ServletContextHandler rest = new ServletContextHandler(contexts, "/rest");
		rest.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				restCalls.add(req.getMethod() + " " + req.getRequestURI());
				resp.setContentType("application/json");
				resp.getWriter().print("{}");
			}
		}), "/*");
		server.start();
		String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		url = base + "/p2pd/servlet/dispatch";
		System.setProperty("soap-bridge.dispatcherURL", url);
		Files.write(new File(install, "configuration/restBridgeService.json").toPath(),
				("{\"classMap\":{\"report\":{\"url\":\"" + base + "/rest/run\"}},\"asyncToolkit\":{}}").getBytes());
		http = HttpClients.createDefault();
	}

	@AfterAll
	static void stop() throws Exception {
		http.close();
		server.stop();
	}

	/** A caller's request, with the cam_passport cookie when given. */
	private static HttpServletRequest request(String passport) {
		return (HttpServletRequest) Proxy.newProxyInstance(BusRoundTripTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, method, args) -> {
					Class<?> rt = method.getReturnType();
					if ("getCookies".equals(method.getName())) {
						return passport == null ? null : new Cookie[] { new Cookie("cam_passport", passport) };
					}
					if (rt == int.class) {
						return 0;
					}
					if (rt == boolean.class) {
						return false;
					}
					if (rt == java.util.Enumeration.class) {
						return Collections.emptyEnumeration();
					}
					return "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null;
				});
	}

	private static BiBus bus(SoapContext context) throws Exception {
		return new BiBus(new HttpTransport(http, url), context, "http://localhost/bi/v1");
	}

	/** Signs in with the user and password of the settings; answers the passport the reply header carries. */
	private static String logon(String password) throws Exception {
		String[] passport = new String[1];
		SoapContext context = new SoapContext(request(null)) {
			@Override
			public void updateFromResponse(Object header) {
				super.updateFromResponse(header);
				Map<?, ?> cam = (Map<?, ?>) ((Map<?, ?>) header).get("CAM");
				passport[0] = (String) ((Map<?, ?>) cam.get("CAMPassport")).get("id");
			}
		};
		context.addFormFieldVar("CAMNamespace", "BI");
		context.addFormFieldVar("CAMUsername", "ann");
		context.addFormFieldVar("CAMPassword", password);
		bus(context).contentManager.noop();
		return passport[0];
	}

	private static JsonArray paths(String... paths) {
		JsonArray a = new JsonArray();
		for (String p : paths) {
			a.add(p);
		}
		return a;
	}

	@Test
	void contentRoundTripsThroughSoap() throws Exception {
		BiBus bus = bus(new SoapContext(request(logon("secret"))));

		List<?> me = bus.contentManager.query("~", new JsonArray("id", "defaultName", "searchPath"), null, null);
		assertEquals("ann", ((JsonObject) me.get(0)).getString("defaultName"));
		assertEquals("CAMID(\"BI:u:ann\")", ((JsonObject) me.get(0)).getString("searchPath"));

		JsonObject folder = new JsonObject().set("type", "folder").set("defaultName", "Reports")
				.set("description", new JsonObject().set("en", "team reports"));
		JsonObject added = (JsonObject) bus.contentManager.add("/content", new JsonArray(folder), null).get(0);
		String id = added.getString("id");
		assertNotNull(id);

		JsonObject read = (JsonObject) bus.contentManager.query("storeID(\"" + id + "\")",
				new JsonArray("id", "defaultName", "description", "version", "modificationTime", "owner"), null, null).get(0);
		assertEquals("folder", read.getString("type"));
		assertEquals("team reports", read.getObject("description").getString("en"));
		assertEquals(1L, read.getLong("version"));
		assertEquals("ann", read.getArray("owner").getObject(0).getString("defaultName"));

		bus.contentManager.update(new JsonArray(new JsonObject().set("type", "folder").set("searchPath", "storeID(\"" + id + "\")")
				.set("defaultName", "Team reports")), null);
		bus.contentManager.copyRename(paths("/content/folder[@name='Team reports']"), "~/folder", new JsonArray("Copy"), null);
		bus.contentManager.move(paths("storeID(\"" + id + "\")"), "~/folder[@name='My Folders']", null);
		List<?> mine = bus.contentManager.query("~/folder/folder", new JsonArray("defaultName"), null, null);
		assertEquals(2, mine.size());

		assertEquals(2L, bus.contentManager.delete(paths("~/folder/folder"), null));
		assertTrue(bus.contentManager.query("//folder[@name='Team reports']", new JsonArray("id"), null, null).isEmpty());
	}

	@Test
	void faultsArriveAsSoapExceptions() throws Exception {
		BiBus bus = bus(new SoapContext(request(logon("secret"))));
		SoapException empty = assertThrows(SoapException.class, () -> bus.contentManager.update(
				new JsonArray(new JsonObject().set("type", "folder").set("searchPath", "storeID(\"none\")").set("hidden", true)), null));
		assertEquals("cmEmptySelection", empty.getErrorCode());
		assertEquals(400, empty.getStatusCode());

		SoapException noWrite = assertThrows(SoapException.class, () -> bus.contentManager.delete(paths("/content"), null));
		assertEquals("cmNoWrite", noWrite.getErrorCode());
		assertEquals(403, noWrite.getStatusCode());
	}

	@Test
	void signInIsRequired() throws Exception {
		SoapException wrongPassword = assertThrows(SoapException.class, () -> logon("wrong"));
		assertEquals("camAuthUserRecoverable", wrongPassword.getErrorCode());
		assertEquals(401, wrongPassword.getStatusCode());
		SoapException noPassport = assertThrows(SoapException.class,
				() -> bus(new SoapContext(request(null))).saCamService.getIdentity());
		assertEquals(401, noPassport.getStatusCode());

		JsonObject identity = (JsonObject) bus(new SoapContext(request(logon("secret")))).saCamService.getIdentity();
		assertTrue(identity.getArray("self").contains("CAMID(\"::System Administrators\")"));
	}

	/** Posts a body to the dispatcher; answers the status and the body of the reply. */
	private static String[] post(String path, String soapAction, String passport, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (soapAction != null) {
			c.setRequestProperty("SOAPAction", soapAction);
		}
		if (passport != null) {
			c.setRequestProperty("Cookie", "cam_passport=" + passport);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			return new String[] { Integer.toString(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	@Test
	void keySyncIsAccepted() throws Exception {
		String[] reply = post("/jcamservice", null, null, "{\"keyid\":\"AQID\"}");
		assertEquals("202", reply[0]);
		assertEquals("{\"status\": \"accepted\"}", reply[1]);
	}

	@Test
	void runOfABridgedObjectCallsItsRestService() throws Exception {
		String passport = logon("secret");
		BiBus bus = bus(new SoapContext(request(passport)));
		JsonObject report = (JsonObject) bus.contentManager.add("/content",
				new JsonArray(new JsonObject().set("type", "report").set("defaultName", "Bridged")), null).get(0);

		String[] reply = post("", "http://developer.norbevia.com/schemas/restBridgeService/1", passport,
				"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
						+ "<rbs1:run xmlns:rbs1=\"http://developer.norbevia.com/schemas/restBridgeService/1\"><objectPath>storeID(\""
						+ report.getString("id") + "\")</objectPath></rbs1:run></SOAP-ENV:Body></SOAP-ENV:Envelope>");

		assertEquals("200", reply[0], reply[1]);
		assertTrue(reply[1].contains(">conversationComplete</bus:status>"), reply[1]);
		assertEquals(List.of("POST /rest/run"), restCalls);
	}
}
