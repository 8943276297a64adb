/*
 * Integration tests that drive the content service over plain HTTP as a signed-in user, checking
 * status codes, headers and JSON bodies for folders and objects, their sub-resources, path
 * lookups, dataset files, palettes, the echo cache and the health check. start() clears the run
 * directory, starts the program and then polls until this process serves content and the search
 * service is ready; stop() closes it after all tests. Session keeps one caller's cookies and
 * one-shot headers and holds the last response for the helpers that read it. The method orderer
 * pins only the health test, last, because it needs the request metrics of the tests before it and
 * the start time taken in start().
 */
package com.ibm.bi.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import biservices.host.Cookies;
import biservices.host.RunningProgram;

/**
 * The content service as the program's start runs it, called through the gateway (/bi/v1) by a user signed in with the
 * user-profile service, against the dispatcher stand-in's Content Manager; public palettes and their references come
 * from the search service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContentServiceIT {

	/**
	 * Gateway base: call() sends a path starting with http as given and appends any other path to
	 * this.
	 */
	private static final String BI = RunningProgram.BASE + "/bi/v1";
	/**
	 * Logon body posted to /login; signedIn() checks that its answer sets the cam_passport cookie.
	 */
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}";
	/**
	 * One client for all sessions; redirects are not followed, so the 301 answers of the path
	 * lookups reach the tests with their Location and Warning headers.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	private static RunningProgram program;
	/**
	 * Start time in ms: the startup wait gives up 180 s after it and the health test polls until
	 * 300 s after it.
	 */
	private static long started;

	@BeforeAll
	static void start() throws Exception {
		// a fresh content store, search index and dataset folder
		RunningProgram.clearRun();
		// Starts the listed components in one program, with the search readiness path given as the
		// address to check.
		program = RunningProgram.start("flipper dispatcher userprofile search gateway content", "/search/v1/health/readiness");
		started = System.currentTimeMillis();
		// the answer may have come from another program that took the port first (this one then fails to bind): go on
		// only once this one serves the content service and the search service is ready
		Path log = new File("target/run/program.log").toPath();
		// Keeps waiting while content answers 404 or search is not ready; each check uses a new
		// Session, so no cookies are sent.
		while (new Session().get(RunningProgram.BASE + "/content/health") == 404
				|| new Session().get(RunningProgram.BASE + "/search/v1/health/readiness") != 200) {
			// Gives up on a bind failure in the log or after 180 s, closing the program first so
			// its process does not outlive the failed setup.
			if (Files.readString(log).contains("Failed to bind") || System.currentTimeMillis() - started > 180_000) {
				program.close();
				throw new IllegalStateException("another program holds port 9300");
			}
			// Half a second between checks.
			Thread.sleep(500);
		}
		// the test signs trusted requests with the keys of the program's install
		System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	/** A caller: its cookies and headers, sent with each request. */
	static final class Session {
		/**
		 * Cookie names and values, filled from each response and sent with the next request.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();
		/**
		 * Headers for the next request only: call() sends them and then clears them.
		 */
		final Map<String, String> headers = new LinkedHashMap<>();
		/**
		 * The latest response, read by object(), data(), header() and location(); each call
		 * replaces it.
		 */
		HttpResponse<String> last;

		/**
		 * Logs on and checks the passport cookie was kept, so every later call of this session is
		 * sent signed in.
		 */
		static Session signedIn() throws Exception {
			Session s = new Session();
			assertEquals(200, s.send("POST", "/login", LOGON));
			assertNotNull(s.cookies.get("cam_passport"));
			return s;
		}

		int call(String method, String path, String contentType, byte[] body) throws Exception {
			// A path starting with http is used as it is; any other is taken as relative to BI.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BI + path));
			// A null body is sent as an empty body, as GET and the DELETEs here do.
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			if (contentType != null) {
				b.header("Content-Type", contentType);
			}
			headers.forEach(b::header);
			// Clearing makes a header set with with() apply to one request only: an If-None-Match
			// set for one GET is not sent again on the next.
			headers.clear();
			Cookies.addTo(b, cookies);
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			// Cookies that the answer sets are merged into the map, so later calls send them.
			Cookies.takeFrom(last, cookies);
			return last.statusCode();
		}

		int get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		int send(String method, String path, String json) throws Exception {
			// Null JSON means no body; otherwise the text goes as UTF-8 with a JSON content type.
			return call(method, path, "application/json", json == null ? null : json.getBytes("UTF-8"));
		}

		/** The next request's header. */
		Session with(String name, String value) {
			headers.put(name, value);
			return this;
		}

		JsonObject object() throws Exception {
			// Parses the last body as a JSON object; a body that is a JSON array fails the cast
			// here.
			return (JsonObject) new JsonParser().parse(new StringReader(last.body()));
		}

		/** The items of a {"data": [...]} answer. */
		JsonArray data() throws Exception {
			return object().getArray("data");
		}

		String header(String name) {
			// The header's first value, or null when the answer has none.
			return last.headers().firstValue(name).orElse(null);
		}

		/** The id at the end of the Location of the last answer. */
		String location() {
			String location = header("Location");
			// Takes the text after the last slash; a Location ending in /objects/x1 gives x1.
			return location.substring(location.lastIndexOf('/') + 1);
		}

		/** Adds an object below a parent; answers its id. */
		String add(String parent, String json) throws Exception {
			// The failure message is the response body, so a refused add shows the server's
			// reason.
			assertEquals(201, send("POST", "/objects/" + parent + "/items", json), () -> last.body());
			return location();
		}
	}

	/**
	 * Collects one property from each item, keeping the order of the array.
	 */
	private static List<Object> values(JsonArray items, String property) {
		List<Object> values = new ArrayList<>();
		for (Object item : items) {
			values.add(((JsonObject) item).get(property));
		}
		return values;
	}

	/**
	 * Signs a token for the named service with the install's keys; sent as X-CA-Authorization it
	 * makes the request come from that service.
	 */
	private static String trustToken(String service) throws Exception {
		return JCAMCrypto.createTrustedRequestSession().generateToken(service);
	}

	@Test
	void objectsAreAddedListedUpdatedMovedCopiedAndDeleted() throws Exception {
		Session s = Session.signedIn();
		// Two folders and a report: the types=folder listing below returns only A and B, in the
		// order they were added.
		String a = s.add(".my_folders", "{\"type\":\"folder\",\"defaultName\":\"A\"}");
		String b = s.add(".my_folders", "{\"type\":\"folder\",\"defaultName\":\"B\"}");
		s.add(".my_folders", "{\"type\":\"report\",\"defaultName\":\"R\"}");
		assertEquals(200, s.get("/objects/.my_folders/items?types=folder&fields=defaultName"));
		assertEquals(List.of("A", "B"), values(s.data(), "defaultName"));
		// Sent back as If-None-Match this answers 304 while the listing is unchanged.
		String etag = s.header("ETag");
		assertEquals(304, s.with("If-None-Match", etag).get("/objects/.my_folders/items?types=folder&fields=defaultName"));

		assertEquals(204, s.send("PUT", "/objects/" + a, "{\"type\":\"folder\",\"defaultName\":\"A2\"}"));
		// After the rename the same ETag no longer matches, so the full listing comes back.
		assertEquals(200, s.with("If-None-Match", etag).get("/objects/.my_folders/items?types=folder&fields=defaultName"));
		assertEquals(List.of("A2", "B"), values(s.data(), "defaultName"));
		// a move names only the new parent (and a new name)
		assertEquals(204, s.send("PUT", "/objects/" + a, "{\"parent\":[{\"id\":\"" + b + "\"}],\"defaultName\":\"A3\"}"));
		// A move that also names the type is refused with 400.
		assertEquals(400, s.send("PUT", "/objects/" + a, "{\"parent\":[{\"id\":\"" + b + "\"}],\"type\":\"folder\"}"));
		assertEquals(200, s.get("/objects/" + b + "/items?fields=defaultName"));
		assertEquals(List.of("A3"), values(s.data(), "defaultName"));

		// A copy body may not name a type; an empty body copies A as it is and a defaultName
		// renames the copy.
		assertEquals(400, s.send("POST", "/objects/.my_folders/items?source=" + a, "{\"type\":\"folder\"}"));
		assertEquals(201, s.send("POST", "/objects/.my_folders/items?source=" + a, "{}"));
		String copy = s.location();
		assertEquals(201, s.send("POST", "/objects/.my_folders/items?source=" + a, "{\"defaultName\":\"Copy of A\"}"));
		String renamed = s.location();
		// Copying two sources at once into one name is refused.
		assertEquals(400, s.send("POST", "/objects/.my_folders/items?source=" + a + "," + b, "{\"defaultName\":\"Two\"}"));
		assertEquals(200, s.get("/objects/" + renamed + "?fields=defaultName"));
		assertEquals("Copy of A", s.data().getObject(0).getString("defaultName"));
		assertEquals(200, s.get("/objects/" + a + "/permissions"));
		assertTrue(s.last.body().contains("\"read\""));
		// a query value with an encoded percent or plus sign is decoded once
		String tagged = s.add(".my_folders", "{\"type\":\"report\",\"defaultName\":\"T\",\"tags\":[\"50%+\"]}");
		// Here 50%25%2B decodes to 50%+, the stored tag exactly, so only the report T is found.
		assertEquals(200, s.get("/objects/.my_folders/items?tags=50%25%2B"));
		assertEquals(List.of(tagged), values(s.data(), "id"));

		assertEquals(200, s.send("DELETE", "/objects/" + copy, null));
		// Deleting one object answers how many went, 1 here.
		assertEquals(1L, s.object().getLong("count"));
		// recursive=true lets folder B go together with A3 inside it, and the renamed copy in the
		// same call.
		assertEquals(200, s.send("DELETE", "/objects?ids=" + renamed + "," + b + "&recursive=true", null));
		assertEquals(200, s.get("/objects/.my_folders/items?types=folder"));
		assertTrue(s.data().isEmpty());
		// A DELETE of /objects with no ids is a bad request.
		assertEquals(400, s.send("DELETE", "/objects", null));
	}

	@Test
	void packagesHistoriesAndOutputsAreSubResources() throws Exception {
		Session s = Session.signedIn();
		// Models, configuration and drill paths added below a package are served from their own
		// sub-resources.
		String pkg = s.add(".public_folders", "{\"type\":\"package\",\"defaultName\":\"Sales package\"}");
		s.add(pkg, "{\"type\":\"model\",\"defaultName\":\"m1\"}");
		s.add(pkg, "{\"type\":\"model\",\"defaultName\":\"m2\"}");
		s.add(pkg, "{\"type\":\"packageConfiguration\",\"defaultName\":\"config\"}");
		s.add(pkg, "{\"type\":\"drillPath\",\"defaultName\":\"drill\"}");
		assertEquals(200, s.get("/objects/" + pkg + "/models?fields=defaultName"));
		assertEquals(List.of("m1", "m2"), values(s.data(), "defaultName"));
		// last=true keeps only the model added last, m2.
		assertEquals(200, s.get("/objects/" + pkg + "/models?last=true&fields=defaultName"));
		assertEquals(List.of("m2"), values(s.data(), "defaultName"));
		assertEquals(200, s.get("/objects/" + pkg + "/configuration"));
		assertEquals(List.of("packageConfiguration"), values(s.data(), "type"));
		assertEquals(200, s.get("/objects/" + pkg + "/drill_paths"));
		assertEquals(List.of("drillPath"), values(s.data(), "type"));
		// the navigation filter leaves a hidden drill path out
		s.add(pkg, "{\"type\":\"drillPath\",\"defaultName\":\"hidden drill\",\"hidden\":true}");
		assertEquals(200, s.get("/objects/" + pkg + "/drill_paths?navFilter=true&fields=defaultName"));
		assertEquals(List.of("drill"), values(s.data(), "defaultName"));
		// the package's own listing hides them
		assertEquals(200, s.get("/objects/" + pkg + "/items"));
		assertTrue(s.data().isEmpty());

		String report = s.add(".public_folders", "{\"type\":\"report\",\"defaultName\":\"Sales report\"}");
		// The first history's id, taken from Location, is the parent the details are added to.
		assertEquals(201, s.send("POST", "/objects/" + report + "/histories", "{\"status\":\"succeeded\"}"));
		String history = s.location();
		assertEquals(201, s.send("POST", "/objects/" + report + "/histories", "{\"status\":\"failed\"}"));
		s.add(history, "{\"type\":\"historyDetail\",\"detail\":\"rendered 3 pages\",\"severity\":\"info\",\"detailTime\":\"2026-01-01T00:00:00Z\"}");
		s.add(history, "{\"type\":\"historyDetailRequestArguments\",\"options\":[{\"type\":\"runOptionBoolean\",\"name\":\"prompt\",\"value\":false}]}");
		assertEquals(200, s.get("/objects/" + report + "/histories"));
		// Histories list in the order they were added; status=failed filters to the second.
		assertEquals(List.of("succeeded", "failed"), values(s.data(), "status"));
		assertEquals(200, s.get("/objects/" + report + "/histories?status=failed"));
		assertEquals(List.of("failed"), values(s.data(), "status"));
		assertEquals(200, s.get("/objects/" + history + "/history_details"));
		// history_details answers one object: the messages from historyDetail items and the
		// arguments from the request-arguments item.
		JsonObject details = s.object().getObject("data");
		assertEquals("rendered 3 pages", details.getArray("messages").getObject(0).getString("detail"));
		assertEquals("prompt", details.getObject("requestArguments").getArray("options").getObject(0).getString("name"));

		String version = s.add(report, "{\"type\":\"reportVersion\",\"defaultName\":\"v1\"}");
		String pdf = s.add(version, "{\"type\":\"output\",\"format\":\"PDF\"}");
		String csv = s.add(version, "{\"type\":\"output\",\"format\":\"CSV\"}");
		// Uploading data to an existing output answers 200; an unknown id answers 404.
		assertEquals(200, s.call("PUT", "/objects/" + csv + "/data", "text/csv", "a,b\n1,2\n".getBytes("UTF-8")));
		assertEquals(404, s.call("PUT", "/objects/i00000000000000000000000000000000/data", "text/csv", "a\n".getBytes("UTF-8")));
		assertEquals(200, s.get("/objects/" + report + "/versions"));
		assertEquals(List.of(version), values(s.data(), "id"));
		assertEquals(200, s.get("/objects/" + version + "/outputs"));
		// Outputs list in the order added, so the CSV output is the second item.
		assertEquals(List.of(pdf, csv), values(s.data(), "id"));
		// links name the gateway's path
		JsonObject content = s.data().getObject(1).getObject("_meta").getObject("links").getObject("content");
		assertEquals("/bi/v1/disp/repository/sid/cm/oid/" + csv + "/content", content.getString("url"));
		assertEquals("text/csv", content.getString("mimeType"));
		// The report's default output is a single item.
		assertEquals(200, s.get("/objects/" + report + "/default_output"));
		assertEquals(1, s.data().size());
	}

	@Test
	void modulesBaseModulesAndSmartsModulesAreKeptBelowTheirObjects() throws Exception {
		Session s = Session.signedIn();
		String exploration = s.add(".my_folders", "{\"type\":\"exploration\",\"defaultName\":\"Exploration\"}");
		// No module exists yet, so 404.
		assertEquals(404, s.get("/objects/" + exploration + "/module"));
		// PUT creates the module, then updates it
		assertEquals(201, s.send("PUT", "/objects/" + exploration + "/module", "{\"defaultName\":\"M\",\"definition\":\"{\\\"v\\\":1}\"}"));
		String module = s.location();
		assertEquals(200, s.get("/objects/" + exploration + "/module"));
		assertEquals("{\"v\":1}", s.data().getObject(0).getString("definition"));
		String etag = s.header("ETag");
		// The ETag ends with a bar, the module id and the closing quote.
		assertTrue(etag.endsWith("|" + module + "\""), etag);
		assertEquals(304, s.with("If-None-Match", etag).get("/objects/" + exploration + "/module"));
		assertEquals(204, s.send("PUT", "/objects/" + exploration + "/module", "{\"type\":\"module\",\"definition\":\"{\\\"v\\\":2}\"}"));
		// After the update the old ETag no longer matches and the new definition comes back.
		assertEquals(200, s.with("If-None-Match", etag).get("/objects/" + exploration + "/module"));
		assertEquals("{\"v\":2}", s.data().getObject(0).getString("definition"));
		// A POST to the module path also answers 201.
		assertEquals(201, s.send("POST", "/objects/" + exploration + "/module", "{\"defaultName\":\"M2\"}"));

		// an uploaded file keeps its base module below a report version
		String upload = s.add(".my_folders", "{\"type\":\"uploadedFile\",\"defaultName\":\"sales.csv\"}");
		assertEquals(404, s.get("/objects/" + upload + "/base_module"));
		assertEquals(201, s.send("PUT", "/objects/" + upload + "/base_module", "{\"baseDefinition\":\"b1\",\"physicalDefinition\":\"p1\"}"));
		// Creating the base module of an uploaded file adds one reportVersion item below it.
		assertEquals(200, s.get("/objects/" + upload + "/items?types=reportVersion"));
		assertEquals(1, s.data().size());
		// The second PUT updates the same base module to b2.
		assertEquals(204, s.send("PUT", "/objects/" + upload + "/base_module", "{\"type\":\"baseModule\",\"baseDefinition\":\"b2\"}"));
		assertEquals(200, s.get("/objects/" + upload + "/base_module"));
		assertEquals(List.of("b2"), values(s.data(), "baseDefinition"));

		assertEquals(201, s.send("POST", "/objects/" + upload + "/smarts_modules", "{\"defaultName\":\"s1\",\"smartsData\":\"d1\",\"tags\":[\"t1\"]}"));
		assertEquals(201, s.send("POST", "/objects/" + upload + "/smarts_modules", "{\"defaultName\":\"s2\",\"smartsData\":\"d2\",\"tags\":[\"t2\"]}"));
		assertEquals(200, s.get("/objects/" + upload + "/smarts_modules"));
		assertEquals(List.of("d1", "d2"), values(s.data(), "smartsData"));
		assertEquals(200, s.get("/objects/" + upload + "/smarts_modules?tags=t2"));
		assertEquals(List.of("d2"), values(s.data(), "smartsData"));
		// Deleting all smarts modules answers the count, 2 for s1 and s2.
		assertEquals(200, s.send("DELETE", "/objects/" + upload + "/smarts_modules", null));
		assertEquals(2L, s.object().getLong("count"));
		assertEquals(200, s.send("DELETE", "/objects/" + upload + "/base_module", null));
		// After its delete the base module is 404 again.
		assertEquals(404, s.get("/objects/" + upload + "/base_module"));
	}

	@Test
	void pathsSearchPathsAndAssetsAreLookedUp() throws Exception {
		Session s = Session.signedIn();
		String team = s.add(".public_folders", "{\"type\":\"folder\",\"defaultName\":\"Team reports\"}");
		String pkg = s.add(team, "{\"type\":\"package\",\"defaultName\":\"Q1 package\"}");
		String module = s.add(".my_folders", "{\"type\":\"module\",\"defaultName\":\"My module\"}");

		// The segments are encoded twice: %2520 becomes %20 in the query value and then a space in
		// the name, so the lookup reaches Team reports/Q1 package. The redirect keeps the fields
		// query.
		assertEquals(301, s.get("/path?path=.public_folders/Team%2520reports/Q1%2520package&fields=defaultName"));
		assertTrue(s.header("Location").endsWith("/objects/" + pkg + "?fields=defaultName"), s.header("Location"));
		assertEquals(404, s.get("/path?path=.public_folders/Team%2520reports/Q2"));
		// The path-segment form redirects too, with a Warning of code 299.
		assertEquals(301, s.get("/path/.public_folders/Team%20reports"));
		assertTrue(s.header("Warning").startsWith("299"));
		assertTrue(s.header("Location").endsWith("/objects/" + team));
		// The brackets are percent-encoded; the name predicate picks the folder Team reports and
		// then its package.
		assertEquals(301, s.get("/search_path?searchPath=/content/folder%5B@name='Team%20reports'%5D/package"));
		assertTrue(s.header("Location").endsWith("/objects/" + pkg));
		// A // step, a * wildcard, or no path at all is refused with 400.
		assertEquals(400, s.get("/search_path?searchPath=/content//package"));
		assertEquals(400, s.get("/search_path?searchPath=/content/folder/*"));
		assertEquals(400, s.get("/search_path"));
		assertEquals(400, s.get("/path"));

		// my_assets answers a bare JSON array, so its body is parsed directly; with both scopes it
		// holds the module and the package but not the folder team.
		assertEquals(200, s.get("/my_assets?scope=private,public"));
		List<Object> assets = values((JsonArray) new JsonParser().parse(new StringReader(s.last.body())), "id");
		assertTrue(assets.contains(module) && assets.contains(pkg), assets::toString);
		assertFalse(assets.contains(team));
		assertEquals(200, s.get("/my_assets?scope=public"));
		assets = values((JsonArray) new JsonParser().parse(new StringReader(s.last.body())), "id");
		assertTrue(assets.contains(pkg) && !assets.contains(module), assets::toString);
		// without a scope: the user's own folders
		assertEquals(200, s.get("/my_assets"));
		assets = values((JsonArray) new JsonParser().parse(new StringReader(s.last.body())), "id");
		assertTrue(assets.contains(module) && !assets.contains(pkg), assets::toString);

		// a team content root of the user's profile stands for .public_folders (query kept)
		assertEquals(204, s.send("PUT", "/users/~/user_profile_settings", "{\"rootFolder_teamContent\":\"" + team + "\"}"));
		try {
			assertEquals(200, s.get("/objects/.public_folders/items?fields=defaultName"));
			assertEquals(List.of("Q1 package"), values(s.data(), "defaultName"));
		} finally {
			assertEquals(204, s.send("PUT", "/users/~/user_profile_settings", "{\"rootFolder_teamContent\":null}"));
		}
	}

	@Test
	void datasetFilesAreDeletedOnlyForInternalRequests() throws Exception {
		Session s = Session.signedIn();
		Path datasets = new File("target/run/install/data/datasets").toPath();
		// The d1 directory holds one file and d2 none; d3 is not named in the requests and must
		// stay.
		Path d1 = Files.createDirectories(datasets.resolve("d1_1_100"));
		Files.write(d1.resolve("part0"), new byte[] { 1 });
		Path d2 = Files.createDirectories(datasets.resolve("d2_1_100"));
		Path d3 = Files.createDirectories(datasets.resolve("d3_1_100"));

		// a signed-in user's request is not internal
		assertEquals(403, s.send("DELETE", "/files", "{\"objectIds\":[\"d1\",\"d2\"]}"));
		assertTrue(Files.exists(d1.resolve("part0")) && Files.exists(d2));
		// another service's request (trusted) is
		Session service = new Session();
		assertEquals(200, service.with("X-CA-Authorization", trustToken("dataset-service")).send("DELETE", "/files", "{\"objectIds\":[\"d1\",\"d2\"]}"));
		// The answer counts 3, which matches d1's directory, its part0 file and d2's directory.
		assertEquals(3L, service.object().getLong("deleted"));
		assertFalse(Files.exists(d1) || Files.exists(d2));
		assertTrue(Files.exists(d3));
		// A body with ids instead of objectIds is refused with 400.
		assertEquals(400, service.with("X-CA-Authorization", trustToken("dataset-service")).send("DELETE", "/files", "{\"ids\":[\"d3\"]}"));
		// a trust token that fails verification
		assertEquals(400, service.with("X-CA-Authorization", "not-a-token").send("DELETE", "/files", "{\"objectIds\":[\"d3\"]}"));
		// After both refusals d3 still exists.
		assertTrue(Files.exists(d3));
	}

	@Test
	void palettesAndCustomStylesAreKeptPerUserAndSharedThroughSearch() throws Exception {
		Session s = Session.signedIn();
		// Names are per-locale maps; public:true is what puts Warm in the public listing below.
		assertEquals(201, s.send("POST", "/palettes/my", "{\"name\":{\"en\":\"Warm\"},\"public\":true,\"content\":{\"colors\":[\"#f00\",\"#f80\"]}}"));
		String warm = s.location();
		assertEquals(201, s.send("POST", "/palettes/my", "{\"name\":{\"en\":\"Cold\"},\"content\":{\"colors\":[\"#00f\"]}}"));
		String cold = s.location();
		assertEquals(201, s.send("POST", "/custom_styles/my", "{\"name\":{\"en\":\"Bold\"},\"content\":{\"font\":\"bold\"}}"));

		assertEquals(200, s.get("/palettes/my"));
		assertEquals(List.of(warm, cold), values(s.data(), "id"));
		// Cold gives no public flag and lists as false.
		assertEquals(List.of(true, false), values(s.data(), "public"));
		assertEquals(200, s.get("/custom_styles/my"));
		assertEquals(1, s.data().size());

		// A PUT changing only the content answers 200; a body changing the id is refused.
		assertEquals(200, s.send("PUT", "/palettes/" + cold, "{\"content\":{\"colors\":[\"#00f\",\"#0ff\"]}}"));
		assertEquals(400, s.send("PUT", "/palettes/" + cold, "{\"id\":\"" + warm + "\"}"));
		assertEquals(200, s.get("/palettes/" + cold));
		assertEquals(List.of("#00f", "#0ff"), s.data().getObject(0).getObject("content").getArray("colors"));

		// the public palettes are found through the search index, which the store's indexer fills in the background
		for (int i = 0; i < 180 && !(s.get("/palettes/public") == 200 && values(s.data(), "id").contains(warm)); i++) {
			Thread.sleep(500);
		}
		assertEquals(List.of(warm), values(s.data(), "id"));

		// a palette that a dashboard uses is deleted only when forced (once the dashboard is indexed: the later change of
		// the other palette is)
		String dashboard = s.add(".my_folders", "{\"type\":\"dashboard\",\"defaultName\":\"Sales\",\"references\":[\"" + warm + "\"]}");
		// Making Cold public gives a later change to wait for; up to 60 polls of 500 ms, 30 s in
		// all.
		assertEquals(200, s.send("PUT", "/palettes/" + cold, "{\"public\":true}"));
		for (int i = 0; i < 60 && !(s.get("/palettes/public") == 200 && values(s.data(), "id").contains(cold)); i++) {
			Thread.sleep(500);
		}
		// The 409 answer lists the dashboard that refers to Warm under referers.
		assertEquals(409, s.send("DELETE", "/palettes/" + warm, null));
		assertEquals(dashboard, s.object().getArray("referers").getObject(0).getString("id"));
		// forced=true deletes Warm despite the reference.
		assertEquals(204, s.send("DELETE", "/palettes/" + warm + "?forced=true", null));
		assertEquals(204, s.send("DELETE", "/palettes/" + cold, null));
		assertEquals(404, s.get("/palettes/" + cold));
	}

	@Test
	void echoCacheKeepsContentPerSessionWithinItsLimits() throws Exception {
		Session s = Session.signedIn();
		// The Location may be relative to the host, in which case BASE is put in front.
		assertEquals(201, s.call("POST", "/echo", "text/csv", "a,b\n1,2\n".getBytes("UTF-8")));
		String location = s.header("Location");
		assertEquals(200, s.get(location.startsWith("/") ? RunningProgram.BASE + location : location));
		assertEquals("a,b\n1,2\n", s.last.body());
		assertTrue(s.header("Content-Type").startsWith("text/csv"));
		assertEquals(201, s.send("PUT", "/echo/dashboards/d1", "{\"v\":1}"));
		assertEquals(200, s.get("/echo/dashboards/d1"));
		assertEquals("{\"v\":1}", s.last.body());

		Session other = Session.signedIn();
		// Another signed-in session cannot see the first session's entry.
		assertEquals(404, other.get("/echo/dashboards/d1"));
		// no session at all
		assertEquals(404, new Session().get("/echo/dashboards/d1"));
		// 1048577 bytes is one byte over 1048576, and is refused with 413.
		assertEquals(413, other.call("POST", "/echo", "application/octet-stream", new byte[1048577]));
		// 50 items per session
		for (int i = 0; i < 50; i++) {
			assertEquals(201, other.call("PUT", "/echo/k" + i, "text/plain", new byte[] { 'x' }));
		}
		// The 51st item of the same session is refused with 429, while session s, holding only two
		// items, can still add k50.
		assertEquals(429, other.call("PUT", "/echo/k50", "text/plain", new byte[] { 'x' }));
		assertEquals(201, s.call("PUT", "/echo/k50", "text/plain", new byte[] { 'x' }));
	}

	/** Last: the health check's first run, with the metrics of the requests before it, is 180 s after the start. */
	@Test
	@Order(Integer.MAX_VALUE)
	void healthCheckReportsTheContentRequestMetrics() throws Exception {
		Session anyone = new Session();
		// Without a trust token, or with one for another service, the health answer is only the
		// healthy flag.
		assertEquals(200, anyone.get(RunningProgram.BASE + "/content/health"));
		assertEquals("{\"healthy\":true}", anyone.last.body().trim());
		anyone.headers.put("X-CA-Authorization", trustToken("not-health-check"));
		assertEquals(200, anyone.get(RunningProgram.BASE + "/content/health"));
		assertEquals("{\"healthy\":true}", anyone.last.body().trim());

		Session monitor = new Session();
		JsonObject content;
		// Polls every 2 s with a fresh health-check token, since call() clears the headers, until
		// the content block shows Average Request Time or 300 s have passed since the start.
		do {
			Thread.sleep(2000);
			monitor.headers.put("X-CA-Authorization", trustToken("health-check"));
			assertEquals(200, monitor.get(RunningProgram.BASE + "/content/health"), () -> monitor.last.body());
			content = monitor.object().getObject("content");
		} while (!content.containsKey("Average Request Time") && System.currentTimeMillis() - started < 300_000);
		assertTrue(content.getBoolean("healthy"));
		assertEquals("Content-Service is running ok!", content.getString("message"));
		// Keeps the number from text ending in for N requests: 12 ms for 40 requests gives 40,
		// which must not be 0 after the earlier tests.
		String requests = content.getString("Average Request Time").replaceAll(".* for (\\d+) requests", "$1");
		assertFalse(requests.equals("0"), content::toString);
	}
}
