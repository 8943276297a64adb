/*
 * Drives ExpressBus end to end over HTTP through the gateway. Setup clears the run, starts the
 * listed services, signs in as admin and keeps the cam_passport cookie value in static state.
 * Every request then goes through call, which sends that cookie and stores the reply in last.
 * json() and the lazy assertion messages read last, so each assertion checks the reply to the call
 * just made. The tests cover Content Manager add, query, update and delete, then event management
 * and monitor executions.
 */
package com.ibm.bi.platform.expressbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * ExpressBus as its callers use it: through the gateway (/bi/v1/expressbus/...), signed in through the user-profile
 * service (admin/admin), with the dispatcher stand-in's Content Manager, event management and monitor services, all
 * started by the program's start command.
 */
class ExpressBusServiceIT {

	/**
	 * Content Manager endpoint as reached through the gateway; object ids and query strings are
	 * appended to it.
	 */
	private static final String CM = RunningProgram.BASE + "/bi/v1/expressbus/content-manager";
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static RunningProgram program;
	/**
	 * Stays null until the login reply is read, so the login request itself goes out without a
	 * Cookie header.
	 */
	private static String passport;
	/**
	 * Overwritten by every call, so json() and the message suppliers only ever see the latest
	 * reply.
	 */
	private static HttpResponse<String> last;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile expressbus gateway", "/bi/v1/users/~/capabilities");
		// On failure the supplier prints the login reply's body, which is read only when the
		// assertion fails.
		assertEquals(200, call("POST", RunningProgram.BASE + "/bi/v1/login", "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
				+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}"), () -> last.body());
		// get() throws if no cam_passport cookie came back, which fails the whole class in setup.
		String cookie = last.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("cam_passport=")).findFirst().get();
		// Keeps the value between the name and the first ';', e.g. "cam_passport=abc; Path=/"
		// gives "abc"; a cookie without ';' makes substring throw.
		passport = cookie.substring("cam_passport=".length(), cookie.indexOf(';'));
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	/**
	 * A null json sends no body and no Content-Type; Accept asks for JSON either way.
	 */
	private static int call(String method, String url, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.header("Accept", "application/json");
		if (json != null) {
			b.header("Content-Type", "application/json");
		}
		if (passport != null) {
			b.header("Cookie", "cam_passport=" + passport);
		}
		last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
		return last.statusCode();
	}

	private static Object json() throws Exception {
		return new JsonParser().parse(new StringReader(last.body()));
	}

	/**
	 * Form-encodes in UTF-8, so spaces become '+' and quotes, brackets and '@' are
	 * percent-escaped.
	 */
	private static String q(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the defaultName values sorted ascending; any status other than 200, such as the 204
	 * of an empty match, yields an empty list.
	 */
	private static List<String> names(String searchPath) throws Exception {
		List<String> names = new ArrayList<>();
		if (call("GET", CM + "?searchPath=" + q(searchPath) + "&properties=defaultName&sortBy=" + q("{\"propName\":\"defaultName\",\"order\":\"ascending\"}"), null) == 200) {
			for (Object o : (JsonArray) json()) {
				names.add(((JsonObject) o).getString("defaultName"));
			}
		}
		return names;
	}

	private static JsonObject folder(String name) {
		return new JsonObject().set("type", "folder").set("defaultName", name);
	}

	@Test
	void contentManagerObjectsAreAddedQueriedUpdatedAndDeleted() throws Exception {
		// Adds both folders in one request; the reply lists them in the order sent, which the two
		// index reads below rely on.
		assertEquals(201, call("POST", CM, new JsonObject().set("parentPath", "/content").set("objects", new JsonArray(folder("EB one"), folder("EB two")))
				.toString()), () -> last.body());
		JsonArray added = (JsonArray) json();
		String one = added.getObject(0).getString("id");
		String two = added.getObject(1).getString("id");
		// Posting to an object's id adds the new object as its child, so no parentPath is needed.
		assertEquals(201, call("POST", CM + "/" + one, new JsonObject().set("objects", new JsonArray(folder("inside"))).toString()), () -> last.body());
		// Sorting by name makes the order fixed, whatever order the store keeps.
		assertEquals(List.of("EB one", "EB two"), names("/content/folder[starts-with(@name,'EB ')]"));
		assertEquals(List.of("inside"), names("storeID('" + one + "')/folder"));

		assertEquals(200, call("GET", CM + "/" + two + "?properties=defaultName", null), () -> last.body());
		assertEquals("EB two", ((JsonArray) json()).getObject(0).getString("defaultName"));
		assertEquals(200, call("PUT", CM + "/" + two, new JsonObject().set("properties", folder("EB three")).toString()),
				() -> last.body());
		assertEquals(List.of("EB one", "EB three"), names("/content/folder[starts-with(@name,'EB ')]"));
		// an update names what it changes
		assertEquals(500, call("PUT", CM + "/" + two, "{}"));
		// The error reply is a JSON array whose first string names the missing 'properties' field.
		assertTrue(((JsonArray) json()).getString(0).contains("'properties'"), () -> last.body());

		assertEquals(200, call("DELETE", CM + "/" + two, null), () -> last.body());
		// Deleting by id reports how many objects it removed, here only "EB three".
		assertEquals(1L, ((JsonObject) json()).getLong("count"));
		assertEquals(200, call("DELETE", CM + "?searchPaths=" + q("storeID('" + one + "')"), null), () -> last.body());
		// 204 with no body shows that no folder named "EB ..." is left.
		assertEquals(204, call("GET", CM + "?searchPath=" + q("/content/folder[starts-with(@name,'EB ')]") + "&properties=defaultName", null));
	}

	@Test
	void eventManagementRunsObjectsAtATime() throws Exception {
		String url = RunningProgram.BASE + "/bi/v1/expressbus/event-management-service/i0123456789abcdef0123456789abcdef/executions";
		// A run at a time answers 201, with the new eventID in the body and in the Location
		// header.
		assertEquals(201, call("POST", url, "{\"startTime\":\"2030-01-01T00:00:00Z\",\"options\":[],\"parameters\":[]}"), () -> last.body());
		String first = ((JsonObject) json()).getString("eventID");
		assertTrue(last.headers().firstValue("Location").get().endsWith("/executions/" + first));
		assertEquals(201, call("POST", url, "{\"startTime\":\"2030-01-02T00:00:00Z\"}"), () -> last.body());
		// A second run of the same object gets its own eventID.
		assertNotEquals(first, ((JsonObject) json()).getString("eventID"));
		// a run at a time names the time
		assertEquals(500, call("POST", url, "{\"options\":[]}"));
		// The 500 reply is a JSON object whose error text names startTime.
		assertTrue(((JsonObject) json()).getString("error").contains("startTime"), () -> last.body());
	}

	@Test
	void monitorRunsObjectsInTheBackground() throws Exception {
		String url = RunningProgram.BASE + "/bi/v1/expressbus/monitor-service/i0123456789abcdef0123456789abcdef/executions";
		assertEquals(201, call("POST", url, "{\"options\":[],\"parameters\":[]}"), () -> last.body());
		// The monitor nests the eventID under details[0], unlike event management, which returns
		// it at the top level.
		String first = ((JsonObject) json()).getArray("details").getObject(0).getString("eventID");
		assertTrue(last.headers().firstValue("Location").get().endsWith("/executions/" + first));
		// An empty body is accepted: options and parameters may be left out.
		assertEquals(201, call("POST", url, "{}"), () -> last.body());
		// options are an array
		assertEquals(500, call("POST", url, "{\"options\":{}}"));
	}
}
