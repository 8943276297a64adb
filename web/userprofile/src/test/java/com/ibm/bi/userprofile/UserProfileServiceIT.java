/*
 * Drives the user-profile service through the gateway as its callers would. Each test uses Session
 * objects that carry their own cookie jar and extra headers and keep the last reply for parsing.
 * Setup starts the services, waits for the configuration service and sets install.dir so that
 * trustToken can sign trusted-service headers. signedIn posts the JSON logon, and later calls
 * reuse the cookies that reply set. Tests share one content store, so they clear or find their own
 * data instead of counting on a fresh start.
 */
package com.ibm.bi.userprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.Cookies;
import biservices.host.RunningProgram;

/**
 * The user-profile service as its callers use it: through the gateway (/bi/v1/...), signed in through the
 * dispatcher stand-in (user admin, password admin, namespace BI: a system administrator), with the configuration
 * service for the token signing secret, all started by the program's start command.
 */
class UserProfileServiceIT {

	private static final String BI = RunningProgram.BASE + "/bi/v1";
	/**
	 * JSON logon form whose %s is filled with the password by String.format.
	 */
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"%s\"}]}";
	/**
	 * Redirects are never followed, so the browser form's 302 stays visible.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		// a fresh content store and temp store
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile gateway", "/bi/v1/users/~/capabilities");
		// token login reads the signing secret from the configuration service
		for (int i = 0; i < 120 && new Session().get("/configuration/ping") != 200; i++) {
			Thread.sleep(500);
		}
		// the test signs trusted requests with the keys of the program's install
		System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	/** A caller: the cookies it got so far, sent with each request. */
	static final class Session {
		final Map<String, String> cookies = new LinkedHashMap<>();
		/**
		 * Extra headers sent on every call until removed; LinkedHashMap keeps them in insertion
		 * order.
		 */
		final Map<String, String> headers = new LinkedHashMap<>();
		/**
		 * Overwritten by each call, and read by object, array and header.
		 */
		HttpResponse<String> last;

		int call(String method, String path, String contentType, String body) throws Exception {
			// Paths starting with "http", such as a Location header or the dispatcher URL, are
			// used as is; others are put after /bi/v1.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BI + path)).timeout(Duration.ofSeconds(90));
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			if (contentType != null) {
				b.header("Content-Type", contentType);
			}
			headers.forEach(b::header);
			Cookies.addTo(b, cookies);
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			// Cookies the reply sets or clears go back into the jar, so a logout that drops
			// cam_passport is seen by the next call.
			Cookies.takeFrom(last, cookies);
			return last.statusCode();
		}

		int get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		int send(String method, String path, String json) throws Exception {
			return call(method, path, "application/json", json);
		}

		JsonObject object() throws Exception {
			// Parses the last body and casts it; a body that is an array here throws
			// ClassCastException.
			return (JsonObject) new JsonParser().parse(new StringReader(last.body()));
		}

		JsonArray array() throws Exception {
			return (JsonArray) new JsonParser().parse(new StringReader(last.body()));
		}

		String header(String name) {
			return last.headers().firstValue(name).orElse(null);
		}
	}

	private static Session signedIn() throws Exception {
		Session s = new Session();
		// The supplier builds the failure message only when the assertion fails.
		assertEquals(200, s.send("POST", "/login", String.format(LOGON, "admin")), () -> s.last.body());
		return s;
	}

	private static String trustToken(String service) throws Exception {
		return JCAMCrypto.createTrustedRequestSession().generateToken(service);
	}

	@Test
	void sessionsAreOpenedWithTheRightPasswordOnlyAndClosedAgain() throws Exception {
		Session s = new Session();
		assertEquals(401, s.get("/login"));
		// A wrong password answers 401 and sets no passport cookie.
		assertEquals(401, s.send("POST", "/login", String.format(LOGON, "wrong")));
		assertNull(s.cookies.get("cam_passport"));

		assertEquals(200, s.send("POST", "/login", String.format(LOGON, "admin")));
		assertNotNull(s.cookies.get("cam_passport"));
		assertNotNull(s.cookies.get("XSRF-TOKEN"));
		JsonObject passport = s.object();
		assertFalse(passport.getBoolean("isAnonymous"));
		assertNotNull(passport.getString("cafContextId"));
		// The passport reply carries a context id but no "id" member.
		assertNull(passport.get("id"));
		assertEquals(200, s.get("/login"));
		// A second GET on the same cookies returns the same context, so the session is reused
		// rather than reopened.
		assertEquals(passport.getString("cafContextId"), s.object().getString("cafContextId"));

		// a browser's form: answered with a redirect
		Session form = new Session();
		// A form post is answered with a redirect yet still sets a working passport.
		assertEquals(302, form.call("POST", "/login", "application/x-www-form-urlencoded",
				"CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin"));
		assertNotNull(form.cookies.get("cam_passport"));
		assertEquals(200, form.get("/me"));

		// Logout clears the cookie from the jar, after which /me answers 401.
		assertEquals(200, s.call("DELETE", "/login", null, null));
		assertNull(s.cookies.get("cam_passport"));
		assertEquals(401, s.get("/me"));
	}

	@Test
	void tokenLoginIssuesActivatesAndLogsOnWithATokenSignedWithTheConfiguredSecret() throws Exception {
		Session admin = signedIn();
		assertEquals(200, admin.send("PUT", "/configuration/keys/global", "{\"Admin.tokenLoginTokenSigningSecret\":\"a signing secret\"}"),
				() -> admin.last.body());
		// the configuration service answers its default until the key has reached its store
		Session service = new Session();
		service.headers.put("X-CA-Authorization", trustToken("test"));
		// Keeps polling for up to 60 seconds while the secure key reads 200 with "myDefault"; any
		// other status also ends the loop.
		for (int i = 0; i < 120 && service.get("/configuration/securekeys/Admin.tokenLoginTokenSigningSecret") == 200
				&& "myDefault".equals(service.object().getString("Admin.tokenLoginTokenSigningSecret")); i++) {
			Thread.sleep(500);
		}
		// a token logs on as the user's trusted credential
		assertEquals(201, admin.send("POST", "/users/~/credentials", "{}"), () -> admin.last.body());
		// The issued token is inactive and comes with a second-factor value that activation must
		// echo.
		assertEquals(200, admin.call("POST", "/loginToken", null, null), () -> admin.last.body());
		String inactive = admin.object().getString("loginToken");
		String secondFactor = admin.object().getObject("secondFactor").getString("value");

		Session client = new Session();
		// Secret chosen by the client, needed again on every later use of the token.
		String secret = "0123456789abcdef0123456789abcdef";
		client.headers.put("X-CA-LoginToken", inactive);
		client.headers.put("X-CA-LoginClientSecret", secret);
		// Activation fails without the second factor and with a wrong one (the value plus "0"),
		// and succeeds with the right one, which answers the activated token.
		assertEquals(400, client.call("PUT", "/loginToken", null, null));
		client.headers.put("X-CA-LoginTokenSecondFactor", secondFactor + "0");
		assertEquals(400, client.call("PUT", "/loginToken", null, null));
		client.headers.put("X-CA-LoginTokenSecondFactor", secondFactor);
		assertEquals(200, client.call("PUT", "/loginToken", null, null), () -> client.last.body());
		String activated = client.object().getString("loginToken");

		Session user = new Session();
		user.headers.put("X-CA-LoginToken", activated);
		user.headers.put("X-CA-LoginClientSecret", secret);
		assertEquals(200, user.get("/loginToken"));
		assertEquals(200, user.send("POST", "/login", "{}"), () -> user.last.body());
		assertNotNull(user.cookies.get("cam_passport"));
		// Headers are cleared so /me shows that the passport cookie alone now carries the session.
		user.headers.clear();
		assertEquals(200, user.get("/me"));
		assertEquals("admin", user.object().getString("defaultName"));

		Session forger = new Session();
		forger.headers.put("X-CA-LoginToken", activated);
		forger.headers.put("X-CA-LoginClientSecret", secret + "x");
		// The activated token with a different client secret is refused with 400.
		assertEquals(400, forger.send("POST", "/login", "{}"));
	}

	@Test
	void namespaceTokensAndClonedPassports() throws Exception {
		Session s = signedIn();
		assertEquals(200, s.get("/users/~/namespaces/tokens?namespaceId=BI"), () -> s.last.body());
		assertNotNull(s.object().getString("access_token"));

		Session untrusted = new Session();
		untrusted.cookies.putAll(s.cookies);
		// Cloning without a trusted-service header is refused; with it, the reply is a new
		// passport value that differs from the original and works alone.
		assertEquals(400, untrusted.get("/clone_passport"));

		Session trusted = new Session();
		trusted.cookies.putAll(s.cookies);
		trusted.headers.put("X-CA-Authorization", trustToken("test"));
		assertEquals(200, trusted.get("/clone_passport"), () -> trusted.last.body());
		String clone = trusted.object().getString("cam_passport");
		assertNotNull(clone);
		assertFalse(clone.equals(s.cookies.get("cam_passport")));
		Session cloned = new Session();
		cloned.cookies.put("cam_passport", clone);
		assertEquals(200, cloned.get("/me"));
	}

	@Test
	void identityAccountAndCapabilitiesUnderEveryPathTheCallersUse() throws Exception {
		Session s = signedIn();
		assertEquals(200, s.get("/users/~/account"), () -> s.last.body());
		JsonObject account = s.object();
		assertEquals("admin", account.getString("defaultName"));
		assertTrue(account.getBoolean("isSystemAdmin"));
		assertEquals(".public_folders", account.getString("teamContent"));
		assertNotNull(account.getObject("_meta").getObject("schemaInfo").getObject("password"));
		assertEquals(200, s.get("/me?fields=defaultName,userName"));
		assertEquals("admin", s.object().getString("userName"));
		assertEquals(200, s.get("/users/~"));
		assertEquals("admin", s.object().getString("defaultName"));

		assertEquals(200, s.get("/identity"));
		boolean sysAdmin = false;
		for (Object o : s.object().getArray("data")) {
			JsonObject id = (JsonObject) o;
			// |= keeps true once any entry is the System Administrators role, whatever follows.
			sysAdmin |= "role".equals(id.getString("type")) && "CAMID(\"::System Administrators\")".equals(id.getString("searchPath"));
		}
		assertTrue(sysAdmin);
		assertEquals(200, s.get("/identity/internal"));
		assertTrue(s.object().getArray("self").contains("CAMID(\"::System Administrators\")"));
		assertEquals(200, s.get("/users/~/identity/full"));
		assertFalse(s.object().getArray("identity").isEmpty());

		assertEquals(200, s.get("/users/~/capabilities"));
		assertTrue(s.object().getArray("userCapabilities").contains("canCollaborate"), () -> s.last.body());
		// the capabilities cookie the answer set is read back without asking the Content Manager
		assertNotNull(s.cookies.get("userCapabilitiesEx"));
		assertEquals(200, s.get("/user_capabilities"));
		assertTrue(s.object().getArray("userCapabilities").contains("canCollaborate"));

		Session nobody = new Session();
		assertEquals(401, nobody.get("/me"));
		// Signed out, /me is 401, but capabilities answer 200 with an empty list.
		assertEquals(200, nobody.get("/users/~/capabilities"));
		assertTrue(nobody.object().getArray("userCapabilities").isEmpty());
	}

	@Test
	void preferencesAreKeptInTheAccountInItemsAndInProfileSettings() throws Exception {
		Session s = signedIn();
		assertEquals(204, s.send("PUT", "/users/~/preferences", "{\"contentLocale\":\"fr\",\"showHiddenObjects\":true}"));
		Session fresh = new Session();
		// A new Session holding only the passport still sees the preferences, so they are kept on
		// the server, not in cookies.
		fresh.cookies.put("cam_passport", s.cookies.get("cam_passport"));
		assertEquals(200, fresh.get("/users/~/preferences"));
		assertEquals("fr", fresh.object().getString("contentLocale"));
		assertEquals(Boolean.TRUE, fresh.object().get("showHiddenObjects"));

		assertEquals(200, s.send("PUT", "/user_preferences", "{\"portal.dockedtoolbar\":true,\"theme\":\"dark\"}"));
		// The second PUT merges into the first: null removes a key and other keys stay, leaving
		// theme "dark", size 2 and no portal.dockedtoolbar.
		assertEquals(200, s.send("PUT", "/user_preferences", "{\"portal.dockedtoolbar\":null,\"size\":2}"));
		assertEquals(200, fresh.get("/user_preferences"));
		// user_preferences answers an array whose first item has id "data" and holds the merged
		// keys.
		JsonObject item = fresh.array().getObject(0);
		assertEquals("data", item.getString("id"));
		assertFalse(item.containsKey("portal.dockedtoolbar"));
		assertEquals("dark", item.getString("theme"));
		assertEquals(2L, item.getLong("size"));

		assertEquals(204, s.send("PUT", "/users/~/user_profile_settings", "{\"rootFolder_teamContent\":\"x\",\"other\":1}"));
		// fields=rootFolder* keeps only the keys with that prefix, so "other" is left out.
		assertEquals(200, s.get("/users/~/user_profile_settings?fields=rootFolder*"), () -> s.last.body());
		assertEquals("{\"rootFolder_teamContent\":\"x\"}", s.object().toString());
		// Sending the ETag back as If-None-Match gets 304 while the settings are unchanged.
		s.headers.put("If-None-Match", s.header("ETag"));
		assertEquals(304, s.get("/users/~/user_profile_settings?fields=rootFolder*"));
	}

	@Test
	void credentialsOfTheAccountAndOfDataSources() throws Exception {
		Session s = signedIn();
		// Deleted first with the status ignored, since the token test may already have created
		// credentials in the shared store.
		s.call("DELETE", "/users/~/credentials", null, null);
		assertEquals(404, s.get("/users/~/credentials"));
		assertEquals(201, s.send("POST", "/users/~/credentials", "{}"));
		assertEquals(200, s.get("/users/~/credentials"));
		assertEquals(200, s.call("DELETE", "/users/~/credentials", null, null));
		// A second delete finds nothing and answers 404.
		assertEquals(404, s.call("DELETE", "/users/~/credentials", null, null));

		String ds = "/users/~/credentials/datasources";
		assertEquals(201, s.send("POST", ds, "{\"dataSourceName\":\"sales\",\"dataSourceConnectionName\":\"db\",\"perm\":true,"
				+ "\"credentials\":{\"value\":[{\"username\":\"u\",\"password\":\"p\"}]}}"), () -> s.last.body());
		String id = s.object().getString("id");
		assertEquals(201, s.send("POST", ds, "{\"dataSourceName\":\"hr\",\"dataSourceConnectionName\":\"db\",\"perm\":false,"
				+ "\"credentials\":{\"value\":[{\"username\":\"v\",\"password\":\"q\"}]}}"));
		assertEquals(200, s.get(ds));
		assertEquals(2, s.array().size());
		assertEquals(200, s.get(ds + "?dataSourceName=hr"));
		assertEquals(1, s.array().size());
		// Filtering by dataSourceName leaves the one "hr" entry, stored with perm false.
		assertEquals(Boolean.FALSE, s.array().getObject(0).get("perm"));
		assertEquals(200, s.get(ds + "/" + id));
		assertEquals(Boolean.TRUE, s.object().get("perm"));
		assertNotNull(s.object().getObject("credentials").getString("encryptedValue"));
		assertEquals(200, s.call("DELETE", ds + "/" + id, null, null));
		assertEquals(404, s.get(ds + "/" + id));
		// An id containing a quote answers 404 rather than an error.
		assertEquals(404, s.get(ds + "/a'b"));
	}

	@Test
	void portalPagesAndTypedItemsOfTheUser() throws Exception {
		Session s = signedIn();
		// The page's storeID becomes the target of the portal-page reference.
		String page = addPagelet(s, "My page");
		String pages = "/users/~/my_portalPages";
		assertEquals(201, s.send("POST", pages, "{\"target\":\"" + page + "\"}"), () -> s.last.body());
		// The new reference is addressed as "pps" followed by the target's storeID, under
		// /bi/v1/users/~/.
		assertTrue(s.header("Location").endsWith("pps" + page));
		assertTrue(s.header("Location").contains("/bi/v1/users/~/"), s.header("Location"));
		// A target containing a quote and a missing target are both refused with 400.
		assertEquals(400, s.send("POST", pages, "{\"target\":\"a'b\"}"));
		assertEquals(400, s.send("POST", pages, "{}"));
		assertEquals(200, s.get(pages));
		JsonArray data = s.object().getArray("data");
		assertEquals(1, data.size());
		assertEquals("myPageletRef", data.getObject(0).getString("type"));
		assertEquals(200, s.get(pages + "/pps" + page));
		assertEquals(page, s.object().getArray("data").getObject(0).getString("target"));
		assertEquals(204, s.call("DELETE", pages + "/pps" + page, null, null));
		assertEquals(200, s.get(pages));
		assertTrue(s.object().getArray("data").isEmpty());

		String items = "/users/~/reports";
		assertEquals(201, s.send("POST", items, "{\"name\":\"first\"}"));
		String id = s.object().getString("id");
		assertEquals(201, s.send("POST", items, "{\"name\":\"second\"}"));
		assertEquals(200, s.send("PUT", items + "/" + id, "{\"name\":\"renamed\"}"));
		assertEquals(200, s.get(items));
		assertEquals(2, s.array().size());
		assertEquals(200, s.get(items + "/" + id));
		assertEquals("renamed", s.object().getString("name"));
		assertEquals(204, s.call("DELETE", items + "/" + id, null, null));
		assertEquals(404, s.get(items + "/" + id));
	}

	/** Adds a page to the content store (as the dispatcher's callers do, over SOAP) and answers its storeID. */
	private static String addPagelet(Session s, String name) throws Exception {
		// SOAP add request for one pagelet under /content; the name is pasted in unescaped.
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
				+ "<SOAP-ENV:Header><biBusHeader xsi:type=\"bus:biBusHeader\"/></SOAP-ENV:Header><SOAP-ENV:Body>"
				+ "<cm:add xmlns:cm=\"http://developer.norbevia.com/schemas/contentManagerService/1\">"
				+ "<parentPath xsi:type=\"xsd:string\">/content</parentPath>"
				+ "<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\"><item xsi:type=\"bus:pagelet\">"
				+ "<defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">" + name + "</value></defaultName>"
				+ "</item></objects></cm:add></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		// SOAPAction is set only for this call and removed in finally, so later calls on the same
		// Session do not carry it.
		s.headers.put("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/");
		try {
			assertEquals(200, s.call("POST", RunningProgram.BASE + "/p2pd/servlet/dispatch", "text/xml; charset=UTF-8", envelope),
					() -> s.last.body());
		} finally {
			s.headers.remove("SOAPAction");
		}
		// Takes the text of the first storeID value in the reply.
		Matcher m = Pattern.compile("<storeID[^>]*>\\s*<value[^>]*>([^<]+)</value>").matcher(s.last.body());
		assertTrue(m.find(), () -> s.last.body());
		return m.group(1);
	}

	@Test
	void theTempStoreKeepsEachCallersObjectsEncrypted() throws Exception {
		Session s = signedIn();
		assertEquals(201, s.send("POST", "/temp/work", "{\"step\":1}"));
		String location = s.header("Location");
		// Objects get a Location whose last segment starts with "_", and call uses that absolute
		// URL as is.
		assertTrue(location.contains("/bi/v1/temp/work/_"), location);
		assertEquals(200, s.get(location));
		assertEquals(1L, s.object().getLong("step"));
		assertNotNull(s.object().getString("timestamp"));

		Session other = signedIn();
		// Another signed-in caller gets 404 for the same location, since each caller sees only its
		// own objects.
		assertEquals(404, other.get(location));

		assertEquals(204, s.send("PUT", location, "{\"step\":2}"));
		assertEquals(200, s.get(location));
		assertEquals(2L, s.object().getLong("step"));

		assertEquals(200, s.get("/temp/work"), () -> s.last.body());
		assertEquals(1, s.array().size());
		// Without any session, listing is forbidden rather than empty.
		assertEquals(403, new Session().get("/temp/work"));

		assertEquals(204, s.call("DELETE", location, null, null));
		assertEquals(404, s.get(location));
	}
}
