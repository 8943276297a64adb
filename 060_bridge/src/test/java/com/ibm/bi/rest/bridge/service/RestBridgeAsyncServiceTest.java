/*
 * Drives RestBridgeAsyncService end to end against an in-process JDK HttpServer on a free port.
 * /dispatch answers every content store query with the same report. /run records each call as
 * method, path and body, answers POST with run ID r1, and answers GET with 202 until a counter
 * runs out, then with 200. Each test writes restBridgeService.json under a temporary install.dir
 * and builds a SOAP MessageContext. It then reads the status, the conversation ID or the fault
 * from what the service returns, and the system properties set before each test point the service
 * at this server.
 */
package com.ibm.bi.rest.bridge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SOAP run, wait and cancel of the REST bridge, against a Content Manager and a REST service played by one local
 * HTTP server: the CM knows one object of class report; the REST service answers 202 until it has been polled
 * as often as the test wants.
 */
class RestBridgeAsyncServiceTest {

	/**
	 * One item of class report with storeID i123, matching the objectPath that every run request
	 * names.
	 */
	private static final String CM_REPLY = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ "<SOAP-ENV:Body><queryResponse><result><item xsi:type=\"bus:report\">"
			+ "<objectClass xsi:type=\"bus:tokenProp\"><value>report</value></objectClass>"
			+ "<storeID xsi:type=\"bus:tokenProp\"><value>i123</value></storeID>"
			+ "</item></result></queryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";

	@TempDir
	Path install;

	private HttpServer server;
	private String base;
	/**
	 * Written by the server's threads and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Counts GET polls down; a poll gets 202 while the decremented value is still above zero.
	 */
	private final AtomicInteger pollsUntilDone = new AtomicInteger();

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base after the start.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/dispatch", ex -> reply(ex, 200, "text/xml", CM_REPLY));
		server.createContext("/run", ex -> {
			String path = ex.getRequestURI().getPath();
			// The body is read even for GET, so a call without a body is recorded with a trailing
			// space, as in "GET /run/r1 ".
			calls.add(ex.getRequestMethod() + " " + path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("POST".equals(ex.getRequestMethod())) {
				reply(ex, 202, "application/json", "{\"runId\":\"r1\"}");
			} else if ("GET".equals(ex.getRequestMethod())) {
				// With the counter at 2, the first poll decrements it to 1 and gets 202, and the
				// second to 0 and gets 200, so two GETs finish the run.
				reply(ex, pollsUntilDone.decrementAndGet() > 0 ? 202 : 200, "application/json", "{}");
			} else {
				// Any other method, such as the DELETE sent by a cancel, gets 200.
				reply(ex, 200, "application/json", "{}");
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		// Set after the start because the port is only known then; install.dir is the temporary
		// directory that RestBridgeConfiguration reads.
		System.setProperty("soap-bridge.dispatcherURL", base + "/dispatch");
		System.setProperty("install.dir", install.toString());
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// The declared length must equal the bytes written, so it is taken from the encoded array
		// and not from the string.
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * Maps class report to /run, sets runTimeout 7 (sent in the POST body), waitSleep and the
	 * primary wait threshold; the secondary threshold is fixed at 5.
	 */
	private void configure(int primaryThreshold, int waitSleep) throws IOException {
		File config = new File(install.toFile(), "configuration/restBridgeService.json");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("{\"classMap\":{\"report\":{\"url\":\"" + base + "/run\"}},\"runTimeout\":7,\"waitSleep\":" + waitSleep
				+ ",\"asyncToolkit\":{\"primaryWaitThreshold\":" + primaryThreshold + ",\"secondaryWaitThreshold\":5}}").getBytes());
	}

	private static HttpServletRequest request() {
		// int and boolean methods return 0 and false so that unboxing never meets a null;
		// enumerations come back empty.
		return (HttpServletRequest) Proxy.newProxyInstance(RestBridgeAsyncServiceTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> {
					Class<?> rt = method.getReturnType();
					if (rt == int.class) {
						return 0;
					}
					if (rt == boolean.class) {
						return false;
					}
					return rt == java.util.Enumeration.class ? Collections.emptyEnumeration() : null;
				});
	}

	/** A request of the bridge: the method element (with objectPath for run) and the conversation's tracking header. */
	private static MessageContext request(String method, String conversation) throws IOException {
		// A null conversation leaves biBusHeader empty, as on a first run, while wait and cancel
		// name the conversation that run returned.
		String tracking = conversation == null ? ""
				: "<tracking><conversationContext><id>" + conversation + "</id></conversationContext></tracking>";
		// Only run carries objectPath, and its storeID i123 is also what the content store reply
		// returns.
		String xml = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header>"
				+ "<biBusHeader>" + tracking + "</biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>"
				+ "<rbs1:" + method + " xmlns:rbs1=\"http://developer.norbevia.com/schemas/restBridgeService/1\">"
				+ (method.equals("run") ? "<objectPath>storeID(\"i123\")</objectPath>" : "") + "</rbs1:" + method + ">"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		MessageContext mc = new MessageContext();
		mc.setProperty("request.envelope", BIBusEnvelope.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		// The servlet request proxy is stored under http_servlet_request, beside the parsed
		// envelope.
		mc.setProperty("http_servlet_request", request());
		return mc;
	}

	private static Element result(MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// Takes the first body element, the method's response, and returns its result child.
		return response.getBody().elements().get(0).element("result");
	}

	private static String conversation(MessageContext mc) {
		return ((BIBusEnvelope) mc.getProperty("response.envelope")).headerText("tracking", "conversationContext", "id");
	}

	@Test
	void runPostsToTheClassUrlAndPollsUntilDone() throws Exception {
		// With threshold 5 and waitSleep 0, the primary request waits for completion here and does
		// not pause between polls.
		configure(5, 0);
		pollsUntilDone.set(2);
		MessageContext run = request("run", null);
		MessageContext reply = new RestBridgeAsyncService(run).primaryRequest(run);

		assertNull(reply.getFault());
		assertEquals("runResponse", ((BIBusEnvelope) reply.getProperty("response.envelope")).getBody().elements().get(0).getName());
		assertEquals("conversationComplete", result(reply).elementText("status"));
		// The POST body carries the store ID from the content store reply and runTimeout 7; the
		// run ID r1 then forms the poll path, which is polled twice as set above.
		assertEquals(List.of("POST /run {\"id\":\"i123\",\"timeout\":7}", "GET /run/r1 ", "GET /run/r1 "), calls);
	}

	@Test
	void aLongRunIsWaitedForAndCancelled() throws Exception {
		// Threshold 0 makes the primary request return working at once, and a counter of
		// Integer.MAX_VALUE keeps the run unfinished for the whole test.
		configure(0, 1);
		pollsUntilDone.set(Integer.MAX_VALUE);
		MessageContext run = request("run", null);
		MessageContext working = new RestBridgeAsyncService(run).primaryRequest(run);
		assertEquals("working", result(working).elementText("status"));
		// The conversation ID from the response's tracking header ties the later cancel and wait
		// to this run.
		String conversation = conversation(working);

		MessageContext cancel = request("cancel", conversation);
		AsyncServiceBase.secondaryRequest(cancel, "cancel");
		// The cancel reply says complete at once, but the DELETE reaches the REST service
		// asynchronously, so the loop checks the recorded calls every 50 ms for up to 5 seconds.
		assertEquals("complete", result(cancel).elementText("status"));
		long deadline = System.currentTimeMillis() + 5000;
		while (!calls.contains("DELETE /run/r1 ") && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(calls.contains("DELETE /run/r1 "), calls.toString());

		MessageContext wait = request("wait", conversation);
		AsyncServiceBase.secondaryRequest(wait, "wait");
		// After the cancel the conversation is gone, and a wait on it faults with
		// asynchConversationNotFound.
		assertEquals("asynchConversationNotFound", wait.getFault().getCode());
	}

	@Test
	void aClassWithoutBridgeIsAFault() throws Exception {
		File config = new File(install.toFile(), "configuration/restBridgeService.json");
		config.getParentFile().mkdirs();
		// An empty classMap leaves report unmapped; asyncToolkit is present but empty.
		Files.write(config.toPath(), "{\"classMap\":{},\"asyncToolkit\":{}}".getBytes());
		MessageContext run = request("run", null);
		MessageContext reply = new RestBridgeAsyncService(run).primaryRequest(run);
		// The fault detail names the unmapped class, and no call reached /run.
		assertTrue(reply.getFault().getDetails().get(0).contains("Missing bridge configuration for CM class: report"));
		assertTrue(calls.isEmpty());
	}
}
