/*
 * Starts the flipper, configuration, dispatcher, user-profile, content, scheduling and gateway
 * services, signs in as admin through /bi/v1/login and creates that user's credential. All tests
 * then share one Session whose cookie map carries the sign-in and, once received, the XSRF token.
 * Tests add reports to the public folders with report() and subscribe(), write schedules and
 * executions at the scheduling service's own context, and read subscriptions, schedules and
 * executions back through the gateway. Each Session.call replaces last, so body(), json(),
 * object() and created() describe the most recent reply only and must be read before the next
 * request.
 */
package com.ibm.bi.platform.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.Cookies;
import biservices.host.RunningProgram;

/**
 * The scheduling service as its callers use it, signed in through the dispatcher stand-in (user admin), with the
 * content service for the objects, the user-profile service for the account and its credential, and the stand-in's
 * event management and monitor services: through the gateway (/bi/v1/schedules, subscriptions, executions) and, for
 * the paths below /reports and /datasets, at its own context.
 */
class SchedulingServiceIT {

	/**
	 * Gateway base, used for sign-in, content objects and the read side of schedules,
	 * subscriptions and executions.
	 */
	private static final String BI = RunningProgram.BASE + "/bi/v1";
	/**
	 * The scheduling service's own context, used for the paths below /reports and /datasets.
	 */
	private static final String SCHEDULING = RunningProgram.BASE + "/schedule/v1";
	/**
	 * Content types sent with schedule, subscription and execution bodies respectively.
	 */
	private static final String SCHEDULE = "application/vnd.ibm.bi.platform.schedule+json";
	private static final String SUBSCRIPTION = "application/vnd.ibm.bi.platform.subscription+json";
	private static final String EXECUTION = "application/vnd.ibm.bi.platform.execution+json";
	private static final String DAILY = "{\"name\":\"Every day\",\"scheduleInfo\":{\"startDate\":\"2030-01-01T08:00:00Z\",\"endType\":\"indefinite\","
			+ "\"everyNPeriods\":1,\"daily\":{\"dailyPeriod\":\"day\"}}}";
	/**
	 * Repeats every second week on Mondays; the test checks its name and weeklyMonday after a PUT
	 * over DAILY.
	 */
	private static final String WEEKLY = "{\"name\":\"Mondays\",\"scheduleInfo\":{\"startDate\":\"2030-01-01T08:00:00Z\",\"endType\":\"indefinite\","
			+ "\"everyNPeriods\":2,\"weekly\":{\"weeklyMonday\":true}}}";
	/**
	 * Three placeholders: the name, the email subject, and raw JSON appended inside the email
	 * object after the subject ("" for none, or a to or cc list starting with a comma).
	 */
	private static final String EMAILED = "{\"name\":\"%s\",\"scheduleInfo\":{\"startDate\":\"2030-01-01T08:00:00Z\",\"endType\":\"indefinite\","
			+ "\"everyNPeriods\":1,\"daily\":{\"dailyPeriod\":\"day\"}},\"options\":{\"delivery\":{\"email\":{\"subject\":\"%s\"%s}}}}";
	/**
	 * Redirects are never followed, so a reply's Location stays readable for created().
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	private static RunningProgram program;
	private static Session admin;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile content scheduling gateway", "/bi/v1/users/~/capabilities");
		admin = new Session();
		// admin::body is a message supplier, evaluated only when the assertion fails.
		assertEquals(200, admin.call("POST", BI + "/login", "application/json", "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
				+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}"), admin::body);
		// schedules run with the user's credential
		assertEquals(201, admin.call("POST", BI + "/users/~/credentials", "application/json", "{}"), admin::body);
	}

	@AfterAll
	static void stop() throws Exception {
		if (program != null) {
			program.close();
		}
	}

	/** A caller: the cookies it got so far, sent with each request. */
	static final class Session {
		/**
		 * Holds the cookies across requests; the map is handed to Cookies before sending and after
		 * the reply.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();
		HttpResponse<String> last;

		int call(String method, String url, String contentType, String body) throws Exception {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
			// A null body sends no body at all.
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			if (contentType != null) {
				b.header("Content-Type", contentType);
			}
			// Once an XSRF-TOKEN cookie is held, its value is echoed in the X-XSRF-TOKEN header of
			// every request.
			if (cookies.containsKey("XSRF-TOKEN")) {
				b.header("X-XSRF-TOKEN", cookies.get("XSRF-TOKEN"));
			}
			Cookies.addTo(b, cookies);
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			Cookies.takeFrom(last, cookies);
			return last.statusCode();
		}

		int get(String url) throws Exception {
			return call("GET", url, null, null);
		}

		String body() {
			return last.body();
		}

		/**
		 * Parses the whole last body; object() casts it, so it throws on array replies such as the
		 * subscription list.
		 */
		Object json() throws Exception {
			return new JsonParser().parse(new StringReader(last.body()));
		}

		JsonObject object() throws Exception {
			return (JsonObject) json();
		}

		/** The last segment of the Location of the reply. */
		String created() {
			// Without a Location the string is empty, lastIndexOf gives -1 and substring(0)
			// answers "".
			String location = last.headers().firstValue("Location").orElse("");
			return location.substring(location.lastIndexOf('/') + 1);
		}
	}

	/** A new report in the public folders; its ID. */
	private static String report(String name) throws Exception {
		// The new report's ID is the last segment of the 201 reply's Location.
		assertEquals(201, admin.call("POST", BI + "/objects/.public_folders/items", "application/json",
				new JsonObject().set("type", "report").set("defaultName", name).toString()), admin::body);
		return admin.created();
	}

	private static String subscribe(String report, String name) throws Exception {
		// The subscription's name doubles as its email subject, with no extra recipients.
		assertEquals(201, admin.call("POST", SCHEDULING + "/reports/" + report + "/subscriptions", SUBSCRIPTION, String.format(EMAILED, name, name, "")),
				admin::body);
		return admin.created();
	}

	@Test
	void reportsAreScheduledSubscribedToAndRunNowOrLater() throws Exception {
		String sales = report("Sales"), costs = report("Costs");

		// a schedule is created, read back and changed in place
		assertEquals(201, admin.call("PUT", SCHEDULING + "/reports/" + sales + "/schedule", SCHEDULE, DAILY), admin::body);
		String schedule = admin.created();
		assertEquals(200, admin.get(SCHEDULING + "/reports/" + sales + "/schedule"), admin::body);
		assertEquals(schedule, admin.object().getString("id"));
		// The reply names the recurrence type "daily", derived from the daily object the request
		// sent.
		assertEquals("daily", admin.object().getObject("scheduleInfo").getString("type"));
		assertEquals(200, admin.call("PUT", SCHEDULING + "/reports/" + sales + "/schedule", SCHEDULE, WEEKLY), admin::body);
		admin.get(SCHEDULING + "/reports/" + sales + "/schedule");
		assertEquals(schedule, admin.object().getString("id"));
		assertEquals("Mondays", admin.object().getString("name"));
		assertTrue(admin.object().getObject("scheduleInfo").getObject("weekly").getBoolean("weeklyMonday"));
		// a report without a schedule has none
		assertEquals(200, admin.get(SCHEDULING + "/reports/" + costs + "/schedule"), admin::body);
		assertFalse(admin.object().containsKey("scheduleInfo"));

		// a subscription is a view of the report in the user's Subscriptions folder
		String subscription = subscribe(costs, "My costs");
		// The subscription gets its own ID, distinct from the report's, and points back to it
		// through reportId.
		assertNotEquals(costs, subscription);
		assertEquals(200, admin.get(BI + "/subscriptions/" + subscription), admin::body);
		assertEquals(costs, admin.object().getString("reportId"));

		// runs now and later, each an event
		assertEquals(201, admin.call("POST", SCHEDULING + "/reports/" + sales + "/executions", EXECUTION, "{}"), admin::body);
		assertEquals("succeeded", admin.object().getString("status"));
		assertEquals(admin.object().getString("eventID"), admin.created());
		assertEquals(201, admin.call("POST", SCHEDULING + "/reports/" + costs + "/executions", EXECUTION, "{\"executionTime\":\"2030-06-20T12:35:00Z\"}"),
				admin::body);
		// A later execution's ID is at least 45 uppercase hex characters.
		assertTrue(admin.created().matches("[A-F0-9]{45,}"), admin::body);

		// an empty schedule takes the schedule away
		assertEquals(200, admin.call("PUT", SCHEDULING + "/reports/" + sales + "/schedule", SCHEDULE, "{}"), admin::body);
		admin.get(SCHEDULING + "/reports/" + sales + "/schedule");
		assertFalse(admin.object().containsKey("id"), admin::body);

		// no schedule on a report that does not exist: the content service's answer
		assertEquals(400, admin.call("PUT", SCHEDULING + "/reports/i0000000000000000000000000000000f/schedule", SCHEDULE, DAILY), admin::body);
		assertEquals("cmEmptySelection", admin.object().getString("errorCode"), admin::body);
	}

	@Test
	void subscriptionsAreListedReadChangedAndDeleted() throws Exception {
		String first = subscribe(report("Orders"), "Orders daily"), second = subscribe(report("Returns"), "Returns daily");

		assertEquals(200, admin.get(BI + "/subscriptions"), admin::body);
		JsonArray all = (JsonArray) admin.json();
		// containsAll rather than equality, since other tests of the shared server add their own
		// subscriptions to the same list.
		assertTrue(all.stream().map(s -> ((JsonObject) s).getString("id")).toList().containsAll(List.of(first, second)), admin::body);
		assertEquals(200, admin.get(BI + "/subscriptions/" + first), admin::body);
		assertEquals("Orders daily", admin.object().getString("name"));

		assertEquals(200, admin.call("PUT", BI + "/subscriptions/" + first, SUBSCRIPTION, String.format(EMAILED, "Orders daily", "New subject", "")),
				admin::body);
		admin.get(BI + "/subscriptions/" + first);
		assertEquals("New subject", admin.object().getObject("options").getObject("delivery").getObject("email").getString("subject"));
		// delivered to its owner only
		assertEquals(500, admin.call("PUT", BI + "/subscriptions/" + first, SUBSCRIPTION,
				String.format(EMAILED, "Orders daily", "Leak", ",\"cc\":[{\"address\":\"someone@example.com\"}]")), admin::body);
		assertTrue(admin.object().getString("error").contains("recipient list cc"), admin::body);

		// Deletion is checked on the raw list text: the second ID is gone, the first remains.
		assertEquals(200, admin.call("DELETE", BI + "/subscriptions/" + second, null, null), admin::body);
		admin.get(BI + "/subscriptions");
		assertFalse(admin.body().contains(second), admin::body);
		assertTrue(admin.body().contains(first), admin::body);
	}

	@Test
	void schedulesAreReadExecutionsWatchedAndCancelledDatasetsRun() throws Exception {
		// a schedule that mails its output to the user and to an address: the user is named
		String sales = report("Sales plan");
		// The to list names the admin user by CAMID and an outside address; read back, each
		// entry's defaultName is "admin" or the address itself.
		assertEquals(201, admin.call("PUT", SCHEDULING + "/reports/" + sales + "/schedule", SCHEDULE, String.format(EMAILED, "Every day", "Plan",
				",\"to\":[{\"address\":\"CAMID(\\\"BI:u:admin\\\")\"},{\"address\":\"boss@example.com\"}]")), admin::body);
		String schedule = admin.created();
		assertEquals(200, admin.get(BI + "/schedules/" + schedule), admin::body);
		assertEquals(sales, admin.object().getString("reportId"));
		assertEquals("Every day", admin.object().getString("name"));
		JsonArray to = admin.object().getObject("options").getObject("delivery").getObject("email").getArray("to");
		assertEquals(List.of("admin", "boss@example.com"), to.stream().map(u -> ((JsonObject) u).getString("defaultName")).toList(), admin::body);

		// a dataset run now and one later
		String dataset = report("Orders data");
		assertEquals(201, admin.call("POST", SCHEDULING + "/datasets/" + dataset + "/executions", EXECUTION, "{}"), admin::body);
		String now = admin.created();
		assertEquals(201, admin.call("POST", SCHEDULING + "/datasets/" + dataset + "/executions", EXECUTION,
				"{\"executionTime\":\"2030-06-20T12:35:00Z\"}"), admin::body);
		String later = admin.created();

		assertEquals(200, admin.get(BI + "/executions/" + now), admin::body);
		assertEquals("succeeded", admin.object().getString("status"));
		assertEquals(200, admin.get(BI + "/executions/" + later), admin::body);
		assertEquals(later, admin.object().getString("eventID"));
		assertEquals("pending", admin.object().getString("status"));
		// Cancelling answers an empty JSON object, and the execution is then reported as
		// cancelled.
		assertEquals(200, admin.call("DELETE", BI + "/executions/" + later, null, null), admin::body);
		assertEquals(new JsonObject(), admin.object());
		admin.get(BI + "/executions/" + later);
		assertEquals("cancelled", admin.object().getString("status"));

		// an event the event management service does not know, an ID that is none
		assertEquals(400, admin.call("DELETE", BI + "/executions/" + later + "0", null, null), admin::body);
		assertTrue(admin.object().containsKey("error"), admin::body);
		assertEquals(404, admin.get(BI + "/executions/" + "12345"));
	}
}
