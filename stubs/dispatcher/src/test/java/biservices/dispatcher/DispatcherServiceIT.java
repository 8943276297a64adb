/*
 * Runs the same kind of checks against the whole program that RunningProgram starts, which the
 * setup expects to own port 9300, calling the dispatcher directly and once through the gateway
 * path. The setup starts a JDK HttpServer as the REST service of the bridged report class: each
 * POST answers 202 with the next run id, a GET of run r1 answers 200 and of any other run 202, and
 * anything else answers 200. It then clears the stored content under target/run, writes a bridge
 * configuration with short waits, and stops if port 9300 already answers. The REST call list and
 * run counter are shared, so the bridge test must be the only one that starts runs: its first run
 * gets r1 and ends at the first poll, and its second gets r2, is still working when cancelled, and
 * must be deleted within five seconds.
 */
package biservices.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The dispatcher stand-in as the program's start runs it at /p2pd (and behind the gateway at /bi/v1/disp): callers'
 * SOAP over HTTP, key sync from the platform's CSK store, and the REST bridge against a REST service of this test.
 */
class DispatcherServiceIT {

	private static final String DISPATCH = RunningProgram.BASE + "/p2pd/servlet/dispatch";
	private static final String BRIDGE = "http://developer.norbevia.com/schemas/restBridgeService/1";

	private static RunningProgram program;
	private static HttpServer rest;
	private static final List<String> restCalls = new CopyOnWriteArrayList<>();
	private static final AtomicInteger runs = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		// the REST service of the bridged class: run r1 is done at its first poll, any other run keeps working
		rest = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		rest.createContext("/run", ex -> {
			restCalls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			switch (ex.getRequestMethod()) {
			case "POST":
				reply(ex, 202, "{\"runId\":\"r" + runs.incrementAndGet() + "\"}");
				break;
			case "GET":
				reply(ex, ex.getRequestURI().getPath().endsWith("/r1") ? 200 : 202, "{}");
				break;
			default:
				reply(ex, 200, "{}");
			}
		});
		rest.start();
		File run = new File("target/run");
		FileUtils.deleteDirectory(new File(run, "data/cm"));
		File config = new File(run, "install/configuration/restBridgeService.json");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("{\"classMap\":{\"report\":{\"url\":\"http://localhost:" + rest.getAddress().getPort() + "/run\"}},"
				+ "\"runTimeout\":30,\"waitSleep\":1,\"asyncToolkit\":{\"primaryWaitThreshold\":3,\"secondaryWaitThreshold\":3}}")
				.getBytes(StandardCharsets.UTF_8));
		try (Socket busy = new Socket("localhost", 9300)) {
			throw new IllegalStateException("another program runs on port 9300");
		} catch (ConnectException free) {
			// the port is ours
		}
		program = RunningProgram.start("dispatcher gateway", "/p2pd/servlet/dispatch");
		System.setProperty("install.dir", new File(run, "install").getAbsolutePath());
	}

	@AfterAll
	static void stop() throws Exception {
		rest.stop(0);
		if (program != null) {
			program.close();
		}
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** A caller's request to a service of the program (at localhost:9300), with the cam_passport cookie when given. */
	private static HttpServletRequest request(String passport) {
		return (HttpServletRequest) Proxy.newProxyInstance(DispatcherServiceIT.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, method, args) -> {
					Class<?> rt = method.getReturnType();
					if ("getCookies".equals(method.getName())) {
						return passport == null ? null : new Cookie[] { new Cookie("cam_passport", passport) };
					}
					switch (method.getName()) {
					case "getScheme":
						return "http";
					case "getServerName":
						return "localhost";
					case "getServerPort":
						return 9300;
					default:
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
		return new BiBus(context, RunningProgram.BASE + "/bi/v1");
	}

	/** Signs in as the user of the stand-in's settings; answers the passport of the reply header. */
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
		context.addFormFieldVar("CAMUsername", "admin");
		context.addFormFieldVar("CAMPassword", password);
		bus(context).contentManager.noop();
		return passport[0];
	}

	private static JsonObject folder(String name) {
		return new JsonObject().set("type", "folder").set("defaultName", name);
	}

	private static JsonArray paths(String... paths) {
		return new JsonArray((Object[]) paths);
	}

	@Test
	void contentRoundTripsThroughSoapOverHttp() throws Exception {
		String passport = logon("admin");
		BiBus bus = bus(new SoapContext(request(passport)));

		String id = ((JsonObject) bus.contentManager.add("/content", new JsonArray(folder("IT"), folder("IT target")), null).get(0))
				.getString("id");
		bus.contentManager.update(new JsonArray(new JsonObject().set("type", "folder").set("searchPath", "storeID(\"" + id + "\")")
				.set("description", new JsonObject().set("en", "service test"))), null);
		JsonObject read = (JsonObject) bus.contentManager.query("storeID(\"" + id + "\")",
				new JsonArray("defaultName", "description", "version"), null, null).get(0);
		assertEquals("folder", read.getString("type"));
		assertEquals("service test", read.getObject("description").getString("en"));
		assertEquals(2L, read.getLong("version"));

		bus.contentManager.copy(paths("storeID(\"" + id + "\")"), "~/folder[@name='My Folders']", null);
		bus.contentManager.move(paths("storeID(\"" + id + "\")"), "/content/folder[@name='IT target']", null);
		assertEquals(id, ((JsonObject) bus.contentManager.query("/content/folder[@name='IT target']/folder", new JsonArray("id"), null, null)
				.get(0)).getString("id"));
		assertEquals(1, bus.contentManager.query("~/folder/folder[@name='IT']", new JsonArray("defaultName"), null, null).size());

		// the same caller behind the gateway
		System.setProperty("soap-bridge.dispatcherURL", RunningProgram.BASE + "/bi/v1/disp");
		try {
			List<?> viaGateway = bus(new SoapContext(request(passport))).contentManager.query("//folder[@name='IT']",
					new JsonArray("defaultName"), null, null);
			assertEquals(2, viaGateway.size());
		} finally {
			System.clearProperty("soap-bridge.dispatcherURL");
		}

		assertEquals(3L, bus.contentManager.delete(paths("//folder[@name='IT']", "/content/folder[@name='IT target']"), null));
		assertTrue(bus.contentManager.query("//folder[@name='IT']", new JsonArray("id"), null, null).isEmpty());
	}

	@Test
	void faultsArriveAsSoapExceptionsWithTheirStatus() throws Exception {
		assertEquals(401, assertThrows(SoapException.class, () -> logon("wrong")).getStatusCode());
		BiBus bus = bus(new SoapContext(request(logon("admin"))));
		SoapException noWrite = assertThrows(SoapException.class, () -> bus.contentManager.delete(paths("/content"), null));
		assertEquals("cmNoWrite", noWrite.getErrorCode());
		assertEquals(403, noWrite.getStatusCode());
		SoapException empty = assertThrows(SoapException.class, () -> bus.contentManager.update(
				new JsonArray(new JsonObject().set("type", "folder").set("searchPath", "storeID(\"none\")").set("hidden", true)), null));
		assertEquals(400, empty.getStatusCode());
	}

	@Test
	void aKeyMissingFromTheCskStoreIsSyncedWithTheDispatcher() throws Exception {
		byte[] alias = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// the store of this installation holds no such key, so the sync cannot bring it either
			assertNull(CAMCskKs.getInstance().getCSK(alias));
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString().contains("Cannot contact local dispatcher"), log.toString());
		assertFalse(log.toString().contains("Exception when calling key sync service"), log.toString());
		String keyid = java.util.Base64.getEncoder().encodeToString(alias);
		String programLog = new String(Files.readAllBytes(new File("target/run/program.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(programLog.contains("Error trying to sync CSK " + keyid), "the dispatcher did not get the key id");
	}

	/** Posts a SOAP request of the REST bridge; answers the status and the body of the reply. */
	private static String[] bridge(String method, String passport, String header, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(DISPATCH).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("SOAPAction", BRIDGE);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("Cookie", "cam_passport=" + passport);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header><biBusHeader>" + header
					+ "</biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><rbs1:" + method + " xmlns:rbs1=\"" + BRIDGE + "\">" + body + "</rbs1:"
					+ method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			return new String[] { Integer.toString(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	private static String run(BiBus bus, String passport, String name) throws Exception {
		JsonObject report = (JsonObject) bus.contentManager.add("/content",
				new JsonArray(new JsonObject().set("type", "report").set("defaultName", name)), null).get(0);
		return bridge("run", passport, "", "<objectPath>storeID(\"" + report.getString("id") + "\")</objectPath>")[1];
	}

	@Test
	void aBridgedRunPollsItsRestServiceAndCancelDeletesIt() throws Exception {
		String passport = logon("admin");
		BiBus bus = bus(new SoapContext(request(passport)));

		String done = run(bus, passport, "Done at first poll");
		assertTrue(done.contains(">conversationComplete<"), done);
		assertEquals(List.of("POST /run", "GET /run/r1"), restCalls);

		String working = run(bus, passport, "Still working");
		assertTrue(working.contains(">working<"), working);
		Matcher conversation = Pattern.compile("conversationContext>.*?<(?:\\w+:)?id[^>]*>([^<]+)<", Pattern.DOTALL).matcher(working);
		assertTrue(conversation.find(), working);
		String[] cancel = bridge("cancel", passport,
				"<tracking><conversationContext><id>" + conversation.group(1) + "</id></conversationContext></tracking>", "");
		assertEquals("200", cancel[0], cancel[1]);
		long deadline = System.currentTimeMillis() + 5000;
		while (!restCalls.contains("DELETE /run/r2") && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(restCalls.contains("DELETE /run/r2"), restCalls.toString());
	}
}
