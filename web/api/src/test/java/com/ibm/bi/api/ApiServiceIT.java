/*
 * Runs the public /api/v1 routes end to end against the whole program, which start launches once
 * for the class and stop closes. Each test makes its own Session, which keeps cookies across calls
 * and remembers the last response for parsing and for assertion messages. All tests share the one
 * running program and its stores. Where a store or search index fills in the background, a test
 * polls with listed or a loop before asserting. The last test also reads the gateway's route table
 * from disk and fires concurrent calls from a thread pool.
 */
package com.ibm.bi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.Cookies;
import biservices.host.RunningProgram;

/**
 * The public API (/api/v1/...) as its callers use it, forwarding to the services behind the gateway
 * (user profile for the session; account and admin for users, roles and tenants; configuration for namespaces and
 * keys; content and search for objects, modules and data sets; the stand-in for the BI services outside this
 * repository), all started by the program's start command.
 */
class ApiServiceIT {

	/**
	 * Paths that do not begin with "http" are appended to this base, so "/session" becomes the
	 * API's session route; gateway routes under /bi/v1 are passed as full URLs instead.
	 */
	private static final String API = RunningProgram.BASE + "/api/v1";
	/**
	 * Logon body format: %s is the password, filled with "admin" to succeed or "wrong" to be
	 * refused; the namespace and user name are fixed.
	 */
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"%s\"}]}";
	/**
	 * Redirects are never followed, so each test sees the status and Location header the API
	 * itself answered. One client serves every Session, including the ones on the thread pool in
	 * the last test.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	/**
	 * Set by start and closed by stop; every test talks to this one running program.
	 */
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		// The services to run go as one space-separated string, with the gateway and api last; the
		// second argument is a path under the base URL.
		program = RunningProgram.start("flipper configuration dispatcher userprofile account admin content search sync biservices-standin gateway api",
				"/api/v1/session");
		// Polls the configuration ping through the gateway up to 120 times, 500 ms apart, which is
		// about a minute plus request time. A fresh cookieless Session is enough because only the
		// status is read. If the ping never answers 200, the loop just ends and the tests fail on
		// their own calls.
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
		/**
		 * Cookie name to value; Cookies.takeFrom fills it from each response and Cookies.addTo
		 * sends it. A logon puts cam_passport here, and that cookie is what ties later calls to
		 * the session.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();
		/**
		 * The most recent response, read by json, created and the lazy assertion messages; read it
		 * before the next call replaces it. It is null until the first call.
		 */
		HttpResponse<String> last;

		/**
		 * A null body sends no body and no Content-Type; any other string goes as UTF-8 JSON.
		 */
		int call(String method, String path, String body) throws Exception {
			return call(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
		}

		int call(String method, String path, byte[] body, String contentType) throws Exception {
			// A path starting with "http" is used as it stands, for routes outside the API such as
			// /bi/v1. The 90 second timeout bounds a call to a slow service.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : API + path)).timeout(Duration.ofSeconds(90));
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			// Content-Type goes only with a body, so GET and bodiless DELETE calls carry none.
			if (body != null) {
				b.header("Content-Type", contentType);
			}
			Cookies.addTo(b, cookies);
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			// The answer's cookies are folded into the map right away, so a logon or logoff
			// changes what the very next call sends.
			Cookies.takeFrom(last, cookies);
			return last.statusCode();
		}

		int get(String path) throws Exception {
			return call("GET", path, null);
		}

		JsonObject object() throws Exception {
			return (JsonObject) json();
		}

		JsonArray array() throws Exception {
			return (JsonArray) json();
		}

		Object json() throws Exception {
			try {
				// Parses the body of the last response. Callers cast the result, so a body of the
				// other JSON kind fails with ClassCastException.
				return new JsonParser().parse(new StringReader(last.body()));
			} catch (java.io.IOException e) {
				// A body that is not JSON fails the test with the parser's message followed by the
				// body itself.
				throw new AssertionError(e.getMessage() + ": " + last.body(), e);
			}
		}

		/** The last segment of the Location header (the new object's id). */
		String created() {
			// Throws NoSuchElementException when the answer has no Location; for a Location ending
			// in "/objects/abc" the returned id is "abc".
			String location = last.headers().firstValue("Location").orElseThrow();
			return location.substring(location.lastIndexOf('/') + 1);
		}

		static Session admin() throws Exception {
			Session s = new Session();
			// Integer division by 100 accepts any 2xx: 200/100 and 201/100 are both 2, while
			// 401/100 is 4.
			assertEquals(2, s.call("PUT", "/session", String.format(LOGON, "admin")) / 100, () -> s.last.body());
			return s;
		}
	}

	/** Waits until the list holds the object: the store's indexer fills the search index the list reads in the background. */
	static void listed(Session s, String path, String id) throws Exception {
		// Up to 180 tries, 500 ms apart, about 90 seconds. Short-circuit evaluation means the list
		// is parsed only once the status is 200. Whether the id was found or the tries ran out,
		// the asserts below judge the final response.
		for (int i = 0; i < 180 && !(s.get(path) == 200 && ids(s.array()).contains(id)); i++) {
			Thread.sleep(500);
		}
		assertEquals(200, s.last.statusCode(), () -> s.last.body());
		assertTrue(ids(s.array()).contains(id), () -> s.last.body());
	}

	/** The ids of a list's objects. */
	static List<String> ids(JsonArray list) {
		List<String> ids = new ArrayList<>();
		// Every element is cast to JsonObject, so a list of other values fails with
		// ClassCastException; the order of the list is kept.
		list.forEach(o -> ids.add(((JsonObject) o).getString("id")));
		return ids;
	}

	static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream at the end of try-with-resources writes the zip's central directory,
		// so the bytes must be taken only after the block. There is one entry, named as given, so
		// "myExt/spec.json" lies inside a folder.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void sessionIsOpenedWithTheRightPasswordOnlyShowsItsUserAndIsClosedAgain() throws Exception {
		Session s = new Session();
		// Without cookies there is no session. A wrong password is refused and leaves no
		// cam_passport cookie.
		assertEquals(401, s.get("/session"));
		assertEquals(401, s.call("PUT", "/session", String.format(LOGON, "wrong")));
		assertNull(s.cookies.get("cam_passport"));

		// 201 is meant for a new session, but the session check takes the user profile service's 401 (no session)
		// for an open one: any success
		assertEquals(2, s.call("PUT", "/session", String.format(LOGON, "admin")) / 100, () -> s.last.body());
		assertNotNull(s.cookies.get("cam_passport"));
		assertEquals(200, s.get("/session"));
		// A second logon while the session is open answers plain 200.
		assertEquals(200, s.call("PUT", "/session", String.format(LOGON, "admin")));

		assertEquals(200, s.get("/session/user"), () -> s.last.body());
		assertEquals("admin", s.object().getString("defaultName"), () -> s.last.body());

		assertEquals(204, s.call("DELETE", "/session", null));
		// After the DELETE, the same Session gets 401 again.
		assertEquals(401, s.get("/session"));
	}

	@Test
	void configurationKeysAreSetReadAndClearedAndMalformedKeysRejected() throws Exception {
		Session s = new Session();
		assertEquals(2, s.call("PUT", "/session", String.format(LOGON, "admin")) / 100, () -> s.last.body());

		// The Location names the first key of the posted object, here Glass.apiTestKey.
		assertEquals(201, s.call("POST", "/configuration", "{\"Glass.apiTestKey\":\"one\",\"Glass.apiTestOther\":\"two\"}"),
				() -> s.last.body());
		assertTrue(s.last.headers().firstValue("Location").orElse("").endsWith("/configuration/Glass.apiTestKey"));
		// the configuration service answers the old value until the keys have reached its store
		for (int i = 0; i < 120 && s.get("/configuration/Glass.apiTestOther") != 200; i++) {
			Thread.sleep(500);
		}
		// The wait above polled the other key of the same post; the first key is then read once,
		// without its own wait.
		assertEquals(200, s.get("/configuration/Glass.apiTestKey"), () -> s.last.body());
		assertEquals("one", s.object().getString("Glass.apiTestKey"));

		assertEquals(204, s.call("DELETE", "/configuration/Glass.apiTestKey", null), () -> s.last.body());
		// Waits up to a minute while the deleted key is still served, then requires 404.
		for (int i = 0; i < 120 && s.get("/configuration/Glass.apiTestKey") == 200; i++) {
			Thread.sleep(500);
		}
		assertEquals(404, s.get("/configuration/Glass.apiTestKey"));

		// a key that is no dotted name and a missing body are refused before anything is forwarded
		assertEquals(400, s.get("/configuration/Glass..apiTestKey"));
		// The refusal repeats the malformed key in its body.
		assertTrue(s.last.body().contains("Glass..apiTestKey"), () -> s.last.body());
		assertEquals(400, s.call("POST", "/configuration", ""));
		// an empty object names no key to point to
		assertEquals(201, s.call("POST", "/configuration", "{}"), () -> s.last.body());
		assertFalse(s.last.headers().firstValue("Location").isPresent());
	}

	@Test
	void usersAreCreatedAndFoundAndRolesListedAndTheirMembersAddedAndRemoved() throws Exception {
		Session s = Session.admin();
		// Two users are created in namespace BI and each is looked up by its identity; an identity
		// nobody has gives 404.
		assertEquals(201, s.call("POST", "/users?nsid=BI", "{\"defaultName\":\"Jane Doe\",\"identity\":\"jane@example.com\"}"), () -> s.last.body());
		assertEquals(201, s.call("POST", "/users?nsid=BI", "{\"defaultName\":\"John Roe\",\"identity\":\"john@example.com\"}"), () -> s.last.body());
		assertEquals(200, s.get("/users?identity=jane@example.com"), () -> s.last.body());
		assertEquals("Jane Doe", s.object().getString("defaultName"), () -> s.last.body());
		assertEquals(200, s.get("/users?identity=john@example.com"), () -> s.last.body());
		assertEquals("John Roe", s.object().getString("defaultName"), () -> s.last.body());
		assertEquals(404, s.get("/users?identity=nobody@example.com"), () -> s.last.body());
		assertEquals(200, s.get("/users?identity=admin"), () -> s.last.body());
		// The admin's own account id, used below as the member that is added and removed.
		String admin = s.object().getString("id");

		assertEquals(200, s.get("/roles"), () -> s.last.body());
		String role = null;
		// Scans every role. If several are named Tenant Administrators, the last one's id wins; if
		// none is, role stays null and the assert fails.
		for (Object r : s.object().getArray("roles")) {
			if ("Tenant Administrators".equals(((JsonObject) r).getString("defaultName"))) {
				role = ((JsonObject) r).getString("id");
			}
		}
		assertNotNull(role, () -> s.last.body());
		assertEquals(200, s.get("/roles/" + role));
		assertEquals("role", s.object().getString("type"));

		// a member by id and type, then one by its identifier
		assertEquals(201, s.call("POST", "/roles/" + role + "/members", "{\"id\":\"" + admin + "\",\"type\":\"user\"}"), () -> s.last.body());
		assertEquals(200, s.get("/roles/" + role + "/members"));
		assertEquals(List.of(admin), ids(s.array()));
		// Removal names the member as account/<id>, although it was added with type user.
		assertEquals(204, s.call("DELETE", "/roles/" + role + "/members/account/" + admin, null), () -> s.last.body());
		assertEquals(200, s.get("/roles/" + role + "/members"));
		assertTrue(s.array().isEmpty(), () -> s.last.body());
		// Adding by identifier sends no body, so no Content-Type goes with it.
		assertEquals(201, s.call("POST", "/roles/" + role + "/members/users?identifier=admin", null), () -> s.last.body());
		assertEquals(200, s.get("/roles/" + role + "/members"));
		assertEquals("user", ((JsonObject) s.array().get(0)).getString("type"));
		// Removal by identifier puts it in the query of the members collection; after each change
		// the members are read again.
		assertEquals(204, s.call("DELETE", "/roles/" + role + "/members?identifier=admin", null), () -> s.last.body());
		assertEquals(200, s.get("/roles/" + role + "/members"));
		assertTrue(s.array().isEmpty(), () -> s.last.body());
	}

	@Test
	void usersAndRolesRejectIncompleteObjectsAndMalformedIdsAndAnswer404ForUnknownOnes() throws Exception {
		Session s = Session.admin();
		assertEquals(400, s.call("POST", "/users?nsid=BI", "{\"defaultName\":\"Jane Doe\"}"));
		// The refusal names the missing identity field.
		assertTrue(s.last.body().contains("identity"), () -> s.last.body());
		// Each call below breaks one rule: no nsid, an nsid with a colon, a user list with no
		// identity, a role id with a colon, an unknown member type, a member with no id, or a
		// users member with no identifier; all give 400. Well-formed ids that match nothing give
		// 404 instead.
		assertEquals(400, s.call("POST", "/users", "{\"defaultName\":\"Jane Doe\",\"identity\":\"jane\"}"));
		assertEquals(400, s.call("POST", "/users?nsid=a:b", "{\"defaultName\":\"Jane Doe\",\"identity\":\"jane\"}"));
		assertEquals(400, s.get("/users"));
		assertEquals(400, s.get("/roles/bad:id"));
		assertEquals(400, s.call("POST", "/roles/xRole1/members", "{\"id\":\"xUser1\",\"type\":\"printer\"}"));
		assertEquals(400, s.call("POST", "/roles/xRole1/members", "{\"type\":\"user\"}"));
		assertEquals(400, s.call("POST", "/roles/xRole1/members/users", null));
		assertEquals(404, s.get("/roles/xNoSuchRole1"));
		assertEquals(404, s.call("POST", "/roles/xRole1/members/users?identifier=nobody", null));
	}

	@Test
	void namespacesAreAddedTestedAndDeactivated() throws Exception {
		Session s = Session.admin();
		// One body serves twice: it is created as apiLdap, and for the PUT test every apiLdap in
		// it, id and name alike, becomes apiLdap2.
		String ns = "{\"id\":\"apiLdap\",\"class\":\"LDAP\",\"name\":\"apiLdap\",\"connection\":\"localhost:1\"}";
		assertEquals(201, s.call("POST", "/namespaces", ns), () -> s.last.body());
		// A namespace's Location is the collection with the id in the nsid query, not in a path
		// segment.
		assertTrue(s.last.headers().firstValue("Location").orElse("").endsWith("/api/v1/namespaces?nsid=apiLdap"));
		assertEquals(200, s.get("/namespaces?nsid=apiLdap"), () -> s.last.body());
		assertEquals("localhost:1", s.object().getString("connection"));
		assertEquals(200, s.get("/namespaces"), () -> s.last.body());

		// nothing listens there: the test answers, and answers that it failed
		assertEquals(200, s.get("/namespaces/test?nsid=apiLdap"), () -> s.last.body());
		assertEquals("apiLdap", s.object().getString("id"));
		assertEquals("failed", s.object().getString("status"));
		// The PUT test works on the body sent, so apiLdap2 need not exist; the answer carries that
		// id.
		assertEquals(200, s.call("PUT", "/namespaces/test", ns.replace("apiLdap", "apiLdap2")), () -> s.last.body());
		assertEquals("apiLdap2", s.object().getString("id"));

		assertEquals(204, s.call("PUT", "/namespaces/deactivate?nsid=apiLdap", null), () -> s.last.body());
		// Once deactivated, the namespace is no longer found.
		assertEquals(404, s.get("/namespaces?nsid=apiLdap"));
	}

	@Test
	void tenantsAreAddedDisabledEnabledSelectedTheirSessionsEndedAndDeleted() throws Exception {
		Session s = Session.admin();
		assertEquals(201, s.call("POST", "/tenants?createTeamFolder=false", "{\"tenantID\":\"acme\",\"defaultName\":\"Acme\"}"), () -> s.last.body());
		// A tenant's Location carries its id in the tenantid query.
		assertTrue(s.last.headers().firstValue("Location").orElse("").endsWith("/api/v1/tenants?tenantid=acme"));
		assertEquals(200, s.get("/tenants?tenantid=acme"), () -> s.last.body());
		assertEquals("Acme", s.object().getString("defaultName"));

		// Disable and enable accept any 2xx; the disabled flag read back must be the JSON boolean
		// true.
		assertEquals(2, s.call("PUT", "/tenants/disable?tenantid=acme", "{}") / 100, () -> s.last.body());
		assertEquals(200, s.get("/tenants?tenantid=acme"));
		assertEquals(Boolean.TRUE, s.object().get("disabled"));
		assertEquals(2, s.call("PUT", "/tenants/enable?tenantid=acme", "{}") / 100, () -> s.last.body());
		assertEquals(200, s.get("/tenants"));
		// The list only has to contain the id as a quoted JSON string.
		assertTrue(s.last.body().contains("\"acme\""), () -> s.last.body());

		// working as a member of the tenant, whose sessions then end, this one with them
		assertEquals(2, s.call("PUT", "/tenants/set?tenantid=acme", "{}") / 100, () -> s.last.body());
		// This session was set to the tenant just before, so ending the tenant's sessions also
		// gives this Session 401.
		assertEquals(200, s.call("DELETE", "/tenants/sessions?tenantid=acme", null), () -> s.last.body());
		assertEquals(401, s.get("/session"));

		// A new logon is needed for the delete because the first session was ended.
		Session again = Session.admin();
		assertEquals(204, again.call("DELETE", "/tenants?tenantid=acme", null), () -> again.last.body());
		assertEquals(404, again.get("/tenants?tenantid=acme"));
	}

	@Test
	void namespacesAndTenantsRejectMissingIdsAndIncompleteObjects() throws Exception {
		Session s = Session.admin();
		assertEquals(400, s.call("POST", "/namespaces", "{\"id\":\"a:b\"}"));
		// A namespace id with a colon is refused, and the message points at the $.id path of the
		// body.
		assertTrue(s.last.body().contains("$.id"), () -> s.last.body());
		assertEquals(400, s.call("POST", "/namespaces", "{\"class\":\"LDAP\"}"));
		// Test and deactivate without nsid, tenant routes without tenantid and a tenant without
		// defaultName all give 400; an unknown tenant action gives 404.
		assertEquals(400, s.get("/namespaces/test"));
		assertEquals(400, s.call("PUT", "/namespaces/deactivate", null));
		assertEquals(400, s.call("POST", "/tenants", "{\"tenantID\":\"acme\"}"));
		assertTrue(s.last.body().contains("defaultName"), () -> s.last.body());
		assertEquals(400, s.call("PUT", "/tenants/enable", "{}"));
		assertEquals(400, s.call("DELETE", "/tenants/sessions", null));
		assertEquals(404, s.call("PUT", "/tenants/pause?tenantid=acme", "{}"));
	}

	@Test
	void objectsAreCreatedReadUpdatedListedAndDeleted() throws Exception {
		Session s = Session.admin();
		assertEquals(200, s.get("/objects"));
		// The root list includes .my_folders, which serves as parent for new items here and in the
		// module test.
		assertTrue(s.last.body().contains(".my_folders"), () -> s.last.body());
		assertEquals(201, s.call("POST", "/objects/.my_folders/items", "{\"type\":\"folder\",\"defaultName\":\"API folder\"}"), () -> s.last.body());
		// The new folder's id is the last segment of the Location header.
		String folder = s.created();
		assertEquals(200, s.get("/objects/" + folder));
		assertEquals("API folder", s.object().getString("defaultName"));
		// The _meta field is not passed on to API callers.
		assertFalse(s.object().containsKey("_meta"));

		// PUT replaces the name and answers 204; the read further down shows the new name.
		assertEquals(204, s.call("PUT", "/objects/" + folder, "{\"type\":\"folder\",\"defaultName\":\"API folder 2\"}"), () -> s.last.body());
		assertEquals(201, s.call("POST", "/objects/" + folder + "/items", "{\"type\":\"folder\",\"defaultName\":\"child\"}"), () -> s.last.body());
		assertEquals(200, s.get("/objects/" + folder + "/items"));
		// The items answer is read as a single object that carries the child's name.
		assertEquals("child", s.object().getString("defaultName"), () -> s.last.body());
		assertEquals(200, s.get("/objects/" + folder));
		assertEquals("API folder 2", s.object().getString("defaultName"));

		// With recursive=true the folder goes with its child, and the answer is 200, not 204.
		assertEquals(200, s.call("DELETE", "/objects/" + folder + "?recursive=true", null), () -> s.last.body());
		assertEquals(404, s.get("/objects/" + folder));
		assertEquals(400, s.get("/objects/bad:id"));
		// The .trash object cannot be replaced.
		assertEquals(400, s.call("PUT", "/objects/.trash", "{}"));
	}

	@Test
	void modulesAreListedReadWithTheirMetadataAndUpdated() throws Exception {
		Session s = Session.admin();
		assertEquals(201, s.call("POST", "/objects/.my_folders/items", "{\"type\":\"module\",\"defaultName\":\"Sales module\"}"), () -> s.last.body());
		String module = s.created();
		// what the metadata service holds for it
		assertEquals(204, s.call("PUT", RunningProgram.BASE + "/bi/v1/metadata/modules/" + module + "/metadata",
				"{\"querySubject\":[{\"identifier\":\"Sales\"}]}"));

		// The module list is filled in the background, so listed waits until the new module
		// appears; the single read then asks only for defaultName.
		listed(s, "/modules", module);
		assertEquals(200, s.get("/modules/" + module + "?fields=defaultName"), () -> s.last.body());
		assertEquals("Sales module", s.object().getString("defaultName"));
		assertEquals(200, s.get("/modules/" + module + "/metadata"), () -> s.last.body());
		// The metadata read through the API is what was stored through the gateway route above.
		assertEquals("Sales", s.object().getArray("querySubject").getObject(0).getString("identifier"));
		// Update takes a list of module ids and answers 204.
		assertEquals(204, s.call("POST", "/modules/update", "{\"modules\":[{\"id\":\"" + module + "\"}]}"), () -> s.last.body());

		assertEquals(400, s.get("/modules/bad:id/metadata"));
		// A colon in the id gives 400; a well-formed unknown id gives 404.
		assertEquals(404, s.get("/modules/xNoSuchModule/metadata"));
	}

	@Test
	void dataSetsAreCreatedUploadedWithATaskDescribedListedAndDeleted() throws Exception {
		Session s = Session.admin();
		// name, description and color come back as defaultName, defaultDescription and
		// extensions.color.
		assertEquals(201, s.call("POST", "/datasets", "{\"name\":\"sales\",\"description\":\"Sales by region\",\"color\":\"red\"}"), () -> s.last.body());
		assertTrue(s.last.headers().firstValue("Location").orElse("").contains("/datasets/"));
		String dataset = s.created();
		assertEquals(200, s.get("/datasets/" + dataset), () -> s.last.body());
		assertEquals("sales", s.object().getString("defaultName"));
		assertEquals("red", s.object().getObject("extensions").getString("color"));

		// The CSV upload answers 202 with a task object, whose id is used below.
		assertEquals(202, s.call("PUT", "/datasets/" + dataset + "/data", "region,amount\nnorth,10\nsouth,20.5\n".getBytes(StandardCharsets.UTF_8), "text/csv"),
				() -> s.last.body());
		String task = s.object().getString("id");
		assertEquals(200, s.get("/tasks/" + task));
		// The task is already in state SUCCESS when first read.
		assertEquals("SUCCESS", s.object().getString("state"));
		assertEquals(200, s.get("/tasks"));
		assertTrue(ids(s.array()).contains(task));
		assertEquals(200, s.get("/datasets/" + dataset + "/metadata"), () -> s.last.body());
		// Column index 1 is amount, whose values 10 and 20.5 make it continuous.
		assertEquals("continuous", s.object().getArray("columns").getObject(1).getString("type"));
		assertEquals(204, s.call("DELETE", "/tasks/" + task, null));
		// A deleted task gives 404.
		assertEquals(404, s.get("/tasks/" + task));

		listed(s, "/datasets", dataset);
		// Picks the dataset's own entry by the position of its id, since the list may hold others.
		assertEquals("Sales by region", s.array().getObject(ids(s.array()).indexOf(dataset)).getString("defaultDescription"));

		assertEquals(200, s.call("DELETE", "/datasets/" + dataset, null), () -> s.last.body());
		// A second delete of the same dataset gives 404.
		assertEquals(404, s.call("DELETE", "/datasets/" + dataset, null));
		assertEquals(404, s.get("/datasets/" + dataset));
	}

	@Test
	void dataSetsRejectIncompleteObjectsMalformedIdsAndFilesOfOtherTypes() throws Exception {
		Session s = Session.admin();
		assertEquals(400, s.call("POST", "/datasets", "{\"name\":\"sales\"}"));
		assertEquals(400, s.get("/datasets/bad:id/metadata"));
		// A text/plain upload gives 415, not 404, although xData1 names no dataset made here.
		assertEquals(415, s.call("PUT", "/datasets/xData1/data", "a".getBytes(StandardCharsets.UTF_8), "text/plain"));
		// A task id that is not hexadecimal gives 404 rather than 400.
		assertEquals(404, s.get("/tasks/NOT-HEX"));
	}

	@Test
	void customizationsListLensablePerspectivesAndAreSetPerRole() throws Exception {
		Session s = Session.admin();
		// the perspectives the installed extensions contribute
		assertEquals(204, s.call("PUT", RunningProgram.BASE + "/bi/v1/perspectives/home", "{\"id\":\"home\",\"lensable\":true,\"definition\":{\"features\":[\"share\"]}}"));
		assertEquals(204, s.call("PUT", RunningProgram.BASE + "/bi/v1/perspectives/admin", "{\"id\":\"admin\",\"lensable\":false}"));
		// Only perspectives marked lensable are listed, so admin is left out.
		assertEquals(200, s.get("/customizations"), () -> s.last.body());
		assertEquals(List.of("home"), ids(s.array()));

		// A fixed role id; the refusals below come from bad:role, which holds a colon, and from an
		// empty body.
		String role = "xOjpUZW5hbnQgQWRtaW5pc3RyYXRvcnM_";
		assertEquals(204, s.call("PUT", "/customizations/" + role, "{\"ui_excluded_features\":{\"home\":[\"share\"]}}"), () -> s.last.body());
		assertEquals(200, s.get("/customizations/" + role), () -> s.last.body());
		// Excluded features come back grouped per perspective.
		assertEquals("share", s.object().getObject("ui_excluded_features").getArray("home").getString(0));
		assertEquals(400, s.call("PUT", "/customizations/bad:role", "{}"));
		assertEquals(400, s.call("PUT", "/customizations/" + role, ""));
	}

	@Test
	void themesAndExtensionsAreUploadedListedAndDeleted() throws Exception {
		Session s = Session.admin();
		// The extension's spec.json sits in a myExt folder inside the zip, and the Location ends
		// with the extension's name.
		assertEquals(201, s.call("POST", "/extensions", zip("myExt/spec.json", "{\"name\":\"myExt\",\"version\":\"1.0\"}"), "application/zip"),
				() -> s.last.body());
		assertTrue(s.last.headers().firstValue("Location").orElse("").endsWith("/api/v1/extensions/myExt"), () -> s.last.headers().toString());
		// A theme's spec.json lies at the root of its zip.
		assertEquals(201, s.call("POST", "/themes", zip("spec.json", "{\"name\":\"dark\"}"), "application/zip"), () -> s.last.body());
		assertEquals(200, s.get("/extensions"));
		assertEquals("1.0", s.array().getObject(0).getString("version"), () -> s.last.body());
		// Index 0 assumes that each list holds only what this test uploaded; lists leave out
		// _meta.
		assertFalse(s.array().getObject(0).containsKey("_meta"));
		assertEquals(200, s.get("/themes"));
		assertEquals("dark", s.array().getObject(0).getString("name"), () -> s.last.body());

		assertEquals(204, s.call("DELETE", "/extensions/myExt", null));
		// Deleting the same extension again gives 404.
		assertEquals(404, s.call("DELETE", "/extensions/myExt", null));
		assertEquals(204, s.call("DELETE", "/themes/dark", null));
		assertEquals(200, s.get("/themes"));
		assertTrue(s.array().isEmpty());
		// A name with an encoded space gives 400, and a JSON body sent to extensions gives 415.
		assertEquals(400, s.call("DELETE", "/themes/bad%20name", null));
		assertEquals(415, s.call("POST", "/extensions", "{}"));
	}

	@Test
	void afterEveryGatewayRouteWasUsedNestedCallsAtOnceAreAllAnswered() throws Exception {
		Session s = Session.admin();
		// every route of the gateway's table once, any answer: each route's proxy client used to take request threads
		Matcher route = Pattern.compile("<url-pattern>(/v1/[^<*]*)").matcher(Files.readString(Path.of("../gateway/src/main/webapp/WEB-INF/web.xml")));
		while (route.find()) {
			// Each route is called once under /bi and its answer is ignored.
			s.get(RunningProgram.BASE + "/bi" + route.group(1));
		}
		// 15 rounds of two paths make 30 calls, matching the 30 threads, so all calls can be in
		// flight at once.
		ExecutorService callers = Executors.newFixedThreadPool(30);
		List<Future<Integer>> calls = new ArrayList<>();
		for (int i = 0; i < 15; i++) {
			for (String path : List.of("/bi/v1/objects/.my_folders", "/api/v1/session")) {
				// Each call gets its own Session with a copy of the admin cookies, because a
				// Session's map and last response are plain fields with no locking.
				Session caller = new Session();
				caller.cookies.putAll(s.cookies);
				calls.add(callers.submit(() -> caller.get(RunningProgram.BASE + path)));
			}
		}
		for (Future<Integer> call : calls) {
			// get waits for each call and rethrows its failure; every call must answer 200.
			assertEquals(200, call.get());
		}
		callers.shutdown();
	}
}
