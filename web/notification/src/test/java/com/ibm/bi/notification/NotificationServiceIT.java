/*
 * Exercises the notification endpoints end to end over HTTP, against a program started once for
 * the class. Every request goes through a Session, which adds the sign-in cookie and keeps the
 * last response so later JSON reads and assertion messages can use it. signedIn logs in and
 * captures the cam_passport value, and send posts a notification and checks its id against the
 * Location header. Each test signs in on its own and creates its own notifications or reports, so
 * the two tests share only the running program.
 */
package com.ibm.bi.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The notification service as its callers use it through the gateway: notifications (/bi/v1/notifications) and report
 * notification states (/bi/v1/reports/{id}/notification_state, routed by pattern), signed in through the user-profile service (admin/admin) with
 * the dispatcher stand-in's human tasks, delivery service and Content Manager, all started by the program's start
 * command. The reports are made through ExpressBus.
 */
class NotificationServiceIT {

	/**
	 * Absolute base for the API; Session.call puts it in front of relative paths, and STATES,
	 * already absolute, is passed through unchanged.
	 */
	private static final String BI = RunningProgram.BASE + "/bi/v1";
	private static final String STATES = BI + "/reports/";
	/**
	 * Session.call sends this and STATE as both Content-Type and Accept.
	 */
	private static final String NOTIFICATION = "application/vnd.ibm.bi.notification+json";
	private static final String STATE = "application/vnd.ibm.bi.notification-state+json";
	/**
	 * One client serves every session and has no cookie handler, so each Session adds its own
	 * Cookie header.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile expressbus notification gateway", "/bi/v1/notifications");
	}

	@AfterAll
	static void stop() throws Exception {
		// Runs once after every test has finished.
		program.close();
	}

	/** A caller with its cam_passport cookie (none: not signed in). */
	private static final class Session {
		/**
		 * Null until signedIn sets it; while it is null no Cookie header is sent, which is what
		 * the 401 checks depend on.
		 */
		String passport;
		/**
		 * Replaced by each call; json() and the assertion-message lambdas read it, so they must
		 * run before the next call on the same session.
		 */
		HttpResponse<String> last;

		int call(String method, String url, String contentType, String body) throws Exception {
			// A URL that already starts with "http" is used as given; anything else is appended to
			// BI. A null body sends an empty request body.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : BI + url))
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			// A null content type sends neither header, as in the DELETE and identity calls.
			if (contentType != null) {
				b.header("Content-Type", contentType).header("Accept", contentType);
			}
			if (passport != null) {
				b.header("Cookie", "cam_passport=" + passport);
			}
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			return last.statusCode();
		}

		Object json() throws Exception {
			// Parses the whole body of the last response; the caller casts the result to a
			// JsonObject or JsonArray to suit the endpoint.
			return new JsonParser().parse(new StringReader(last.body()));
		}

		List<String> ids(String url) throws Exception {
			// Leaves last holding the list reply, so a caller can call json() afterwards to look
			// at the listed objects themselves.
			assertEquals(200, call("GET", url, NOTIFICATION, null), () -> last.body());
			List<String> ids = new ArrayList<>();
			for (Object o : (JsonArray) json()) {
				ids.add(((JsonObject) o).getString("id"));
			}
			return ids;
		}
	}

	private static Session signedIn() throws Exception {
		Session s = new Session();
		// Logs in to namespace BI as admin with password admin; the login body is a parameters
		// array of name/value pairs.
		assertEquals(200, s.call("POST", "/login", "application/json", "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
				+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}"), () -> s.last.body());
		// The get() fails the test if the login reply set no cam_passport cookie.
		String cookie = s.last.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("cam_passport=")).findFirst().get();
		// Keeps only the text between "cam_passport=" and the first ';', dropping the cookie
		// attributes.
		s.passport = cookie.substring("cam_passport=".length(), cookie.indexOf(';'));
		return s;
	}

	private static String send(Session s, String json) throws Exception {
		assertEquals(201, s.call("POST", "/notifications", NOTIFICATION, json), () -> s.last.body());
		String id = ((JsonObject) s.json()).getString("id");
		// The new resource's Location must end in /notifications/ followed by the id from the
		// body.
		assertTrue(s.last.headers().firstValue("Location").get().endsWith("/notifications/" + id));
		return id;
	}

	@Test
	void notificationsAreSentListedReadMarkedAndDeletedInTheRecipientsInbox() throws Exception {
		Session s = signedIn();
		// The first entry of the self array is the caller's own identity; it is used as the
		// recipient so the notifications land in this inbox.
		assertEquals(200, s.call("GET", "/identity/internal", null, null), () -> s.last.body());
		String me = ((JsonObject) s.json()).getArray("self").getString(0);
		// Uses the recipients-array form of addressing; the later sends use the single recipient
		// field instead.
		String first = send(s, new JsonObject().set("recipients", new JsonArray(me)).set("subject", "first").set("body", "one & two")
				.set("data", "{\"a\":1}").set("dataType", "application/json")
				.set("links", new JsonArray(new JsonObject().set("displayName", "Sales").set("id", "i0123456789abcdef0123456789abcdef"))).toString());
		String second = send(s, new JsonObject().set("recipient", me).set("subject", "second").toString());
		String pushed = send(s, new JsonObject().set("recipient", me).set("subject", "pushed").set("type", "push").toString());
		// Addressed to a different identity, so it must never show up in this inbox.
		String others = send(s, new JsonObject().set("recipient", "CAMID(\"BI:u:someone\")").set("subject", "not mine").toString());

		// the inbox: messages newest first, paged; pushed ones on their own
		assertEquals(List.of(second, first), s.ids("/notifications"));
		// With max=1 and offset=1 the newest message (second) is skipped and one item is returned,
		// which leaves first.
		assertEquals(List.of(first), s.ids("/notifications?max=1&offset=1"));
		assertEquals(List.of(pushed), s.ids("/notifications?type=PUSH"));
		// Reads the PUSH listing that ids just fetched, because ids left it in last.
		JsonObject listed = ((JsonArray) s.json()).getObject(0);
		assertEquals("PUSH", listed.getString("type"));
		assertTrue(listed.getBoolean("unread"));

		assertEquals(200, s.call("GET", "/notifications/" + first, NOTIFICATION, null), () -> s.last.body());
		JsonObject got = (JsonObject) s.json();
		assertEquals("first", got.getString("subject"));
		assertEquals("one & two", got.getString("body"));
		assertEquals("{\"a\":1}", got.getString("data"));
		assertEquals("application/json", got.getString("dataType"));
		assertEquals("admin", got.getString("sender"));
		assertEquals("Sales", got.getArray("links").getObject(0).getString("displayName"));
		// The reply carries objectClass "report" for the link even though the sent link had only
		// displayName and id.
		assertEquals("report", got.getArray("links").getObject(0).getString("objectClass"));
		assertNotNull(got.getObject("_meta"));

		// A PUT with no body marks the notification read, and the reply already shows unread as
		// false.
		assertEquals(200, s.call("PUT", "/notifications/" + first, NOTIFICATION, null), () -> s.last.body());
		assertFalse(((JsonObject) s.json()).getBoolean("unread"));
		// Once first has been read, second is the only unread message.
		assertEquals(List.of(second), s.ids("/notifications?unread-only=true"));
		assertEquals(204, s.call("DELETE", "/notifications/" + second, null, null), () -> s.last.body());
		assertEquals(List.of(first), s.ids("/notifications"));

		// another user's notification is not in this inbox; ids of another form name no notification; sign-in first
		assertEquals(500, s.call("GET", "/notifications/" + others, NOTIFICATION, null));
		assertNotNull(((JsonObject) s.json()).get("humanTaskServiceException"), () -> s.last.body());
		// An id that does not have the notification id form gives 404.
		assertEquals(404, s.call("GET", "/notifications/short", NOTIFICATION, null));
		// A fresh Session has no passport, so the request goes out with no cookie and is refused.
		assertEquals(401, new Session().call("GET", "/notifications", NOTIFICATION, null));
	}

	private static String addReport(Session s, String type, String name) throws Exception {
		assertEquals(201, s.call("POST", "/expressbus/content-manager", "application/json", new JsonObject().set("parentPath", "/content")
				.set("objects", new JsonArray(new JsonObject().set("type", type).set("defaultName", name))).toString()), () -> s.last.body());
		// Returns the id of the single object created under /content.
		return ((JsonArray) s.json()).getObject(0).getString("id");
	}

	private static boolean state(Session s, String report) throws Exception {
		// Asserts a 200 and returns the report's boolean state flag.
		assertEquals(200, s.call("GET", STATES + report + "/notification_state", STATE, null), () -> s.last.body());
		return ((JsonObject) s.json()).getBoolean("state");
	}

	@Test
	void reportNotificationStatesAreTurnedOnAndOffPerReportExceptForPowerPlayReports() throws Exception {
		Session s = signedIn();
		String sales = addReport(s, "report", "Sales");
		String costs = addReport(s, "report", "Costs");
		String cube = addReport(s, "powerPlay8Report", "Cube");
		// A newly made report starts with notification turned off.
		assertFalse(state(s, sales));

		// The PUT reply echoes the new state.
		assertEquals(200, s.call("PUT", STATES + sales + "/notification_state", STATE, "{\"state\":true}"), () -> s.last.body());
		assertTrue(((JsonObject) s.json()).getBoolean("state"));
		assertTrue(state(s, sales));
		// Turning sales on leaves costs unchanged, so each report has its own state.
		assertFalse(state(s, costs));
		assertEquals(200, s.call("PUT", STATES + sales + "/notification_state", STATE, "{\"state\":false}"));
		assertFalse(state(s, sales));

		// these reports do not notify
		assertEquals(200, s.call("PUT", STATES + cube + "/notification_state", STATE, "{\"state\":true}"));
		assertFalse(state(s, cube));

		assertEquals(401, new Session().call("GET", STATES + sales + "/notification_state", STATE, null));
		// A report id in the wrong form gives 404.
		assertEquals(404, s.call("GET", STATES + "short/notification_state", STATE, null));
	}
}
