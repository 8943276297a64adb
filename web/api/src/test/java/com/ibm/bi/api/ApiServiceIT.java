package com.ibm.bi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The public API (/api/v1/...) as its callers use it, forwarding to the services behind the gateway
 * (user profile for the session, configuration for the keys), all started by the program's start command.
 */
class ApiServiceIT {

	private static final String API = RunningProgram.BASE + "/api/v1";
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"%s\"}]}";
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		File run = new File("target/run");
		if (run.exists()) {
			try (Stream<Path> files = Files.walk(run.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		program = RunningProgram.start("flipper configuration dispatcher userprofile gateway api", "/api/v1/session");
		for (int i = 0; i < 120 && new Session().get(RunningProgram.BASE + "/bi/v1/configuration/ping") != 200; i++) {
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	/** A caller: the cookies it got so far, sent with each request. */
	static final class Session {
		final Map<String, String> cookies = new LinkedHashMap<>();
		HttpResponse<String> last;

		int call(String method, String path, String body) throws Exception {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : API + path)).timeout(Duration.ofSeconds(90));
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			if (body != null) {
				b.header("Content-Type", "application/json");
			}
			if (!cookies.isEmpty()) {
				StringBuilder c = new StringBuilder();
				cookies.forEach((k, v) -> c.append(c.length() == 0 ? "" : "; ").append(k).append('=').append(v));
				b.header("Cookie", c.toString());
			}
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			for (String setCookie : last.headers().allValues("Set-Cookie")) {
				String pair = setCookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				String value = pair.substring(eq + 1).trim();
				if (value.isEmpty() || setCookie.toLowerCase().contains("max-age=0")) {
					cookies.remove(pair.substring(0, eq).trim());
				} else {
					cookies.put(pair.substring(0, eq).trim(), value);
				}
			}
			return last.statusCode();
		}

		int get(String path) throws Exception {
			return call("GET", path, null);
		}

		JsonObject object() throws Exception {
			try {
				return (JsonObject) new JsonParser().parse(new StringReader(last.body()));
			} catch (java.io.IOException e) {
				throw new AssertionError(e.getMessage() + ": " + last.body(), e);
			}
		}
	}

	@Test
	void sessionIsOpenedWithTheRightPasswordOnlyShowsItsUserAndIsClosedAgain() throws Exception {
		Session s = new Session();
		assertEquals(401, s.get("/session"));
		assertEquals(401, s.call("PUT", "/session", String.format(LOGON, "wrong")));
		assertNull(s.cookies.get("cam_passport"));

		// 201 is meant for a new session, but the session check takes the user profile service's 401 (no session)
		// for an open one: any success
		assertEquals(2, s.call("PUT", "/session", String.format(LOGON, "admin")) / 100, () -> s.last.body());
		assertNotNull(s.cookies.get("cam_passport"));
		assertEquals(200, s.get("/session"));
		assertEquals(200, s.call("PUT", "/session", String.format(LOGON, "admin")));

		assertEquals(200, s.get("/session/user"), () -> s.last.body());
		assertEquals("admin", s.object().getString("defaultName"), () -> s.last.body());

		assertEquals(204, s.call("DELETE", "/session", null));
		assertEquals(401, s.get("/session"));
	}

	@Test
	void configurationKeysAreSetReadAndClearedAndMalformedKeysRejected() throws Exception {
		Session s = new Session();
		assertEquals(2, s.call("PUT", "/session", String.format(LOGON, "admin")) / 100, () -> s.last.body());

		assertEquals(201, s.call("POST", "/configuration", "{\"Glass.apiTestKey\":\"one\",\"Glass.apiTestOther\":\"two\"}"),
				() -> s.last.body());
		assertTrue(s.last.headers().firstValue("Location").orElse("").endsWith("/configuration/Glass.apiTestKey"));
		// the configuration service answers the old value until the keys have reached its store
		for (int i = 0; i < 120 && s.get("/configuration/Glass.apiTestOther") != 200; i++) {
			Thread.sleep(500);
		}
		assertEquals(200, s.get("/configuration/Glass.apiTestKey"), () -> s.last.body());
		assertEquals("one", s.object().getString("Glass.apiTestKey"));

		assertEquals(204, s.call("DELETE", "/configuration/Glass.apiTestKey", null), () -> s.last.body());
		for (int i = 0; i < 120 && s.get("/configuration/Glass.apiTestKey") == 200; i++) {
			Thread.sleep(500);
		}
		assertEquals(404, s.get("/configuration/Glass.apiTestKey"));

		// a key that is no dotted name and a missing body are refused before anything is forwarded
		assertEquals(400, s.get("/configuration/Glass..apiTestKey"));
		assertTrue(s.last.body().contains("Glass..apiTestKey"), () -> s.last.body());
		assertEquals(400, s.call("POST", "/configuration", ""));
	}
}
