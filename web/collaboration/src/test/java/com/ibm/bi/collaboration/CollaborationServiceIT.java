/*
 * Drives the collaboration service through the gateway against the running program, with one admin
 * Session that logs on in start and is shared by all tests. start also stores the global
 * configuration keys and seeds the collab-standin service with a Slack workspace and a Graph
 * tenant, which the provider tests then read and write. Each test makes the provider
 * configurations it needs through provider and checks side effects in the state kept at STANDIN or
 * in delivery files on disk. Session adds the XSRF header and builds multipart bodies, and keeps
 * responses as bytes so images compare exactly.
 */
package com.ibm.bi.collaboration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.Cookies;
import biservices.host.RunningProgram;

/**
 * The collaboration service as its callers use it, through the gateway (/bi/v1/collaboration/...), signed in through
 * the dispatcher stand-in (a system administrator) with the user-profile service for identity and stored tokens, the
 * configuration service for the keys it reads, the admin service for the namespace search, and the Slack and Microsoft Graph stand-in (/collab-standin) reached
 * through the install's settings.
 */
class CollaborationServiceIT {

	/**
	 * Relative paths given to Session.call go under this base, so COLLAB paths become
	 * /bi/v1/collaboration/...; STANDIN is already absolute and is used as is.
	 */
	private static final String BI = RunningProgram.BASE + "/bi/v1";
	private static final String COLLAB = "/collaboration";
	private static final String STANDIN = RunningProgram.BASE + "/collab-standin";
	/**
	 * The admin logon, posted to /bi/v1/login.
	 */
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}";
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	/**
	 * Image bytes attached to messages and e-mails; the proxy test compares what comes back with
	 * these exact bytes.
	 */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	private static RunningProgram program;
	/**
	 * Logs on once in start and is used by every test, so providers created in one test stay
	 * visible to the others.
	 */
	private static Session admin;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile admin collab-standin collaboration gateway",
				"/collaboration/v1/collaboration/providers/email/1/me");
		admin = new Session();
		// The logon must succeed first, because every later admin call relies on its cookies.
		assertEquals(200, admin.send("POST", BI + "/login", LOGON), () -> admin.body());
		// The path is relative, so this polls /bi/v1/configuration/ping, up to 120 times 500 ms
		// apart.
		for (int i = 0; i < 120 && admin.get("/configuration/ping") != 200; i++) {
			Thread.sleep(500);
		}
		// Enables three platforms and sets the mail server and sender; the e-mail provider with id
		// 1 in the tests depends on these keys.
		assertEquals(200, admin.send("PUT", BI + "/configuration/keys/global", "{\"Collaboration.supportedPlatforms\":\"slack, msteams, email\","
				+ "\"NC.smtpMailServer\":\"mail.example:25\",\"NC.defaultSender\":\"bi@mail.example\"}"), () -> admin.body());
		// the keys are read back once the configuration store has them
		for (int i = 0; i < 60 && !(admin.get(BI + "/configuration/keys?keys=NC.defaultSender") == 200 && admin.body().contains("bi@mail")); i++) {
			Thread.sleep(500);
		}

		// what Slack and Graph know: a workspace with its users and conversations, a tenant with its teams
		assertEquals(201, admin.send("POST", STANDIN + "/slack/workspaces", "{\"name\":\"acme\",\"users\":["
				+ user("U1", "ann", "Ann Admin", false) + "," + user("U2", "bob", "Bob Stone", false) + ","
				+ user("U3", "carl", "Carl Gone", true) + ",{\"id\":\"U4\",\"name\":\"bot\",\"profile\":{}}],\"channels\":["
				+ "{\"id\":\"C1\",\"name\":\"general\",\"is_channel\":true,\"members\":[\"U1\",\"U2\"]},"
				+ "{\"id\":\"G1\",\"name\":\"board\",\"is_private\":true,\"members\":[\"U1\"]},"
				+ "{\"id\":\"D1\",\"is_im\":true,\"user\":\"U2\",\"members\":[\"U1\",\"U2\"]},"
				+ "{\"id\":\"C2\",\"name\":\"old\",\"is_channel\":true,\"is_archived\":true,\"members\":[\"U1\"]},"
				+ "{\"id\":\"C3\",\"name\":\"others\",\"is_channel\":true,\"members\":[\"U2\"]}]}"));
		// Graph knows the signed-in user and one team, T1, with channels 19:a and 19:b.
		assertEquals(200, admin.send("PUT", STANDIN + "/graph/tenant", "{\"me\":{\"id\":\"m1\",\"displayName\":\"Ann Admin\"},\"teams\":["
				+ "{\"id\":\"T1\",\"displayName\":\"Sales\",\"channels\":[{\"id\":\"19:a\",\"displayName\":\"General\"},"
				+ "{\"id\":\"19:b\",\"displayName\":\"Deals\"}]}]}"));
	}

	@AfterAll
	static void stop() throws Exception {
		// program stays null if start failed before assigning it.
		if (program != null) {
			program.close();
		}
	}

	/**
	 * Builds one Slack user as JSON by concatenation. Values are not escaped, so they must hold no
	 * quotes or backslashes, and the image URL is made from the id.
	 */
	private static String user(String id, String name, String realName, boolean deleted) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"deleted\":" + deleted + ",\"profile\":{\"real_name\":\"" + realName
				+ "\",\"display_name\":\"" + name + "\",\"image_24\":\"https://img.example/" + id + ".png\"}}";
	}

	/**
	 * Requires 201 for the new configuration and returns the "_id" from the stored configuration
	 * in the answer.
	 */
	private static String provider(String json) throws Exception {
		assertEquals(201, admin.send("POST", COLLAB + "/config/providers", json), () -> admin.body());
		return admin.object().getString("_id");
	}

	@Test
	void providerConfigurationsAreKeptMaskedAndListed() throws Exception {
		assertEquals(200, admin.get(COLLAB + "/config/metadata"));
		assertEquals(2, admin.array().size());

		// The name carries escaped quotes; workspaceUrl "acme, Beta" is a comma-separated list
		// that yields two workspaces.
		String slack = provider("{\"_type\":\"slack\",\"name\":\"Acme \\\"Sales\\\"\",\"clientId\":\"app0\",\"clientSecret\":\"s3cret\",\"workspaceUrl\":\"acme, Beta\"}");
		JsonObject config = admin.object();
		// The answer masks the secret and gives the creator full permission.
		assertEquals("***placeholder***", config.getString("clientSecret"));
		assertEquals("full", config.getString("_permission"));
		String teams = provider("{\"_type\":\"msteams\",\"name\":\"Teams\",\"namespaceId\":\"BI\"}");

		// the secret stays when the placeholder comes back; the rest is replaced
		assertEquals(200, admin.send("PUT", COLLAB + "/config/providers/" + slack,
				"{\"_type\":\"slack\",\"name\":\"Acme\",\"clientId\":\"app1\",\"clientSecret\":\"***placeholder***\",\"workspaceUrl\":\"acme, Beta\"}"));
		// Fields other than the masked secret, such as clientId, are replaced by the PUT.
		assertEquals("app1", admin.object().getString("clientId"));
		assertEquals(200, admin.get(COLLAB + "/config/providers"));
		assertTrue(admin.body().contains(slack) && admin.body().contains(teams), admin.body());

		// a flat list: one entry per workspace, and the e-mail provider of the configured mail server
		assertEquals(200, admin.get(COLLAB + "/providers?flat=true"));
		// Maps providerId to "type name workspaceLabel"; a null label concatenates as "null", as
		// the Teams and e-mail entries expect.
		Map<String, String> names = new LinkedHashMap<>();
		for (JsonObject p : admin.array().items(JsonObject.class)) {
			names.put(p.getString("providerId"), p.getString("type") + " " + p.getString("name") + " " + p.getString("workspaceLabel"));
		}
		// Each Slack workspace gets its own entry, with an id made of the provider id, ".", and
		// the workspace as configured, so "Beta" keeps its capital here.
		assertEquals("slack Acme acme", names.get(slack + ".acme"), names::toString);
		assertEquals("slack Acme Beta", names.get(slack + ".Beta"), names::toString);
		assertEquals("msteams Teams null", names.get(teams));
		// Id 1 is the e-mail provider that comes from the mail server keys.
		assertEquals("email Email null", names.get("1"));
		// one provider entry of the flat list, its workspace URL with dots; one workspace of the list by its id
		assertEquals(200, admin.get(COLLAB + "/providers/slack/" + slack + ".acme.slack.com"));
		assertEquals("acme.slack.com", admin.object().getString("workspaceLabel"));
		// A workspace's id is the SHA-256 hex of its lower-cased name, so "Beta" is reached as
		// sha256Hex("beta") and named "Acme.beta", that is, provider name, dot, workspace.
		assertEquals(200, admin.get(COLLAB + "/providers/slack/" + slack + "/workspaces/" + DigestUtils.sha256Hex("beta")));
		assertEquals("Acme.beta", admin.object().getString("name"));

		// a test configuration is kept apart, and deleted
		assertEquals(201, admin.send("POST", COLLAB + "/config/providers?isTest=true",
				"{\"_type\":\"slack\",\"name\":\"Try\",\"clientId\":\"x\",\"clientSecret\":\"y\",\"workspaceUrl\":\"try\"}"));
		// With isTest=true the configuration is listed apart, and that list holds only this one.
		String test = admin.object().getString("_id");
		assertEquals(200, admin.get(COLLAB + "/config/providers?isTest=true"));
		assertEquals(1, admin.array().size());
		assertEquals(200, admin.call("DELETE", COLLAB + "/config/providers/" + test, null, null));
		// Deletion answers 200 with a positive count.
		assertTrue(admin.object().getLong("count") > 0);
		assertEquals(404, admin.get(COLLAB + "/config/providers/" + test));

		// required values are checked before anything is stored
		assertEquals(400, admin.send("POST", COLLAB + "/config/providers", "{\"_type\":\"slack\",\"name\":\"No secret\",\"clientId\":\"a\",\"workspaceUrl\":\"w\"}"));
		assertTrue(admin.object().getString("message").contains("'clientSecret'"));
		assertEquals(200, admin.get(COLLAB + "/config/providers"));
		assertFalse(admin.body().contains("No secret"), admin.body());
	}

	@Test
	void slackAuthorizationWorkspacesConversationsMessagesAndRevocation() throws Exception {
		String id = provider("{\"_type\":\"slack\",\"name\":\"Acme\",\"clientId\":\"app1\",\"clientSecret\":\"s3cret\",\"workspaceUrl\":\"Acme\"}");
		// The workspace id of "Acme" is sha256Hex("acme").
		String ws = DigestUtils.sha256Hex("acme");
		String base = COLLAB + "/providers/slack/" + id + "/workspaces/" + ws;

		// before the user authorized the app: the client is told to authorize
		assertEquals(460, admin.get(base + "/me"));
		// 460, with authState set to the provider id, tells the client to authorize; that id is
		// passed as the OAuth state below.
		assertEquals(id, admin.object().getString("authState"));

		// the user authorizes the app in Slack, which sends the browser back with a code
		String callback = BI + "/collaboration/auth/slack";
		// A cookieless Session plays the browser. Authorizing at STANDIN answers 302, with a
		// Location on the callback route that carries a code.
		Session browser = new Session();
		assertEquals(302, browser.get(STANDIN + "/slack/oauth/authorize?client_id=app1&team=acme&user=U1&state=" + id
				+ "&redirect_uri=" + URLEncoder.encode(callback, "UTF-8")));
		String redirect = browser.last.headers().firstValue("Location").get();
		// Admin follows the callback with redirect_uri added, since OAuth's code exchange repeats
		// the redirect URI of the authorize step.
		String query = "&redirect_uri=" + URLEncoder.encode(callback, "UTF-8");
		assertEquals(200, admin.get(redirect + query));
		assertTrue(admin.body().contains("{\"ok\":true}"), admin.body());
		// Using the same code again fails: the callback still answers 200, but with invalid_code
		// in its body.
		assertEquals(200, admin.get(redirect + query));
		assertTrue(admin.body().contains("\"error\":\"invalid_code\""), admin.body());

		assertEquals(200, admin.get(COLLAB + "/providers/slack/" + id));
		// After authorization the provider reports the workspace id, and the workspace list names
		// it "Acme.acme".
		assertEquals(ws, admin.object().getString("workspaceId"));
		assertEquals(200, admin.get(COLLAB + "/providers/slack/" + id + "/workspaces"));
		assertEquals("Acme.acme", admin.array().getObject(0).getString("name"));
		assertEquals(200, admin.get(base + "/me"));
		assertEquals("U1", admin.object().getString("user_id"));

		assertEquals(200, admin.get(base + "/conversations"));
		JsonObject conversations = admin.object().getObject("conversations");
		// general is the only channel, because C2 is archived and C3 lacks U1, who authorized; the
		// IM is named after U2's real name.
		assertEquals("general", conversations.getArray("channels").getObject(0).getString("name"));
		assertEquals(1, conversations.getArray("channels").size());
		assertEquals("board", conversations.getArray("pvtchannels").getObject(0).getString("name"));
		assertEquals("Bob Stone", conversations.getArray("ims").getObject(0).getString("name"));

		// users: deleted ones and those without a real name are left out; a search ranks prefix matches first
		assertEquals(200, admin.get(base + "/users?payload=" + URLEncoder.encode("{\"searchTerm\":\"st\"}", "UTF-8")));
		assertEquals("Bob Stone", admin.object().getArray("members").getObject(0).getString("name"));
		assertEquals(200, admin.get(base + "/users"));
		// Two of the four users remain: U3 is deleted and U4 has no real name.
		assertEquals(2, admin.object().getArray("members").size());

		// a message with a screenshot to a channel, and one to a group of users
		assertEquals(200, admin.multipart(base + "/messaging",
				"{\"channel\":\"C1\",\"message\":{\"text\":\"Quarterly numbers\"},\"comment\":\"see the chart\",\"filename\":\"chart\"}", PNG),
				() -> admin.body());
		assertEquals(200, admin.multipart(base + "/messaging", "{\"channel\":\"U2, \",\"message\":{\"text\":\"Just us\"}}", null));
		Session standin = new Session();
		// The workspace state at STANDIN shows both messages in order, and the file named from
		// filename plus ".png".
		standin.get(STANDIN + "/slack/workspaces/acme");
		JsonObject kept = standin.object();
		assertEquals("Quarterly numbers", kept.getArray("messages").getObject(0).getString("text"));
		assertEquals("C1", kept.getArray("messages").getObject(0).getString("channel"));
		assertEquals("Just us", kept.getArray("messages").getObject(1).getString("text"));
		JsonObject file = kept.getArray("files").getObject(0);
		assertEquals("chart.png", file.getString("name"));
		assertEquals("see the chart", file.getString("initial_comment"));

		// the html2canvas proxy fetches an image served by this machine: the uploaded file
		assertEquals(200, admin.get(COLLAB + "/proxy/html2canvas?url=" + URLEncoder.encode(file.getString("url_private"), "UTF-8")));
		assertEquals("image/png", admin.last.headers().firstValue("Content-Type").get());
		assertArrayEquals(PNG, admin.last.body());
		// an image that cannot be had gives the default picture
		assertEquals(200, admin.get(COLLAB + "/proxy/html2canvas?url=" + URLEncoder.encode(STANDIN + "/slack/files/none.png", "UTF-8")));
		// For an image that cannot be fetched, the answer equals this classpath resource byte for
		// byte.
		try (java.io.InputStream image = getClass().getResourceAsStream("/com/ibm/bi/collaboration/resources/proxy/external_image_default.png")) {
			assertArrayEquals(image.readAllBytes(), admin.last.body());
		}

		// Slack's own errors: a conversation the user is not in
		assertEquals(560, admin.multipart(base + "/messaging", "{\"channel\":\"C3\",\"message\":{\"text\":\"x\"}}", null));
		assertEquals("channel_not_found", admin.object().getString("error"));

		// after revocation the token is refused and the client is told to authorize again
		assertEquals(200, admin.get(base + "/revoke"));
		// After revocation, /me is 460 again, with token_revoked and the clientId to authorize
		// with.
		assertEquals(460, admin.get(base + "/me"));
		assertEquals("token_revoked", admin.object().getString("error"));
		assertEquals("app1", admin.object().getString("clientId"));
	}

	@Test
	void teamsProfileTeamsChannelsAndMessages() throws Exception {
		String id = provider("{\"_type\":\"msteams\",\"name\":\"Teams & Co\",\"namespaceId\":\"BI\"}");
		String base = COLLAB + "/providers/msteams/" + id;

		assertEquals(200, admin.get(base));
		assertEquals("Teams & Co", admin.object().getString("name"));
		// The channels link is a relative template: the base without its leading slash, with
		// "collaboration/" turned into "v1/collaboration/", plus /teams/{teamId}/channels.
		assertEquals(base.substring(1).replace("collaboration/", "v1/collaboration/") + "/teams/{teamId}/channels",
				admin.object().getString("channels"));
		assertEquals(200, admin.get(base + "/me"), () -> admin.body());
		assertEquals("Ann Admin", admin.object().getString("displayName"));
		assertEquals(200, admin.get(base + "/me/joinedTeams"));
		assertEquals("Sales", admin.object().getArray("value").getObject(0).getString("displayName"));
		assertEquals(200, admin.get(base + "/teams/T1/channels"));
		assertEquals(2, admin.object().getArray("value").size());
		// An unknown team gives 404.
		assertEquals(404, admin.get(base + "/teams/T9/channels"));

		// The content holds HTML, quotes, a newline and a backslash. After Java and JSON
		// unescaping, the stored text in channel 19:b (index 1) of T1 must equal the string
		// compared below.
		assertEquals(201, admin.send("POST", base + "/messages",
				"{\"team\":\"T1\",\"channel\":\"19:b\",\"contentType\":\"text\",\"content\":\"<p>Deal & \\\"Q3\\\"</p>\\nC:\\\\q3\"}"), () -> admin.body());
		Session standin = new Session();
		standin.get(STANDIN + "/graph/tenant");
		JsonObject thread = standin.object().getArray("teams").getObject(0).getArray("channels").getObject(1).getArray("chatThreads").getObject(0);
		assertEquals("text", thread.getObject("rootMessage").getObject("body").getString("contentType"));
		assertEquals("<p>Deal & \"Q3\"</p>\nC:\\q3", thread.getObject("rootMessage").getObject("body").getString("content"));

		// A message without content is refused.
		assertEquals(400, admin.send("POST", base + "/messages", "{\"team\":\"T1\",\"channel\":\"19:b\",\"contentType\":\"text\"}"));
	}

	@Test
	void emailProviderSendingAndRecentContacts() throws Exception {
		assertEquals(200, admin.get(COLLAB + "/providers/email/1"));
		assertEquals("email", admin.object().getString("type"));
		assertEquals(200, admin.get(COLLAB + "/providers/email/1/me"));

		// A multipart send with recipients, a subject and the image named "chart"; the answer's
		// status is complete.
		assertEquals(200, admin.multipart(COLLAB + "/providers/email/1", "{\"subject\":\"Q3\",\"message\":\"Have a look\","
				+ "\"recipients\":{\"toAddress\":[\"ann@mail.example\"],\"ccAddress\":[\"bob@mail.example\"]},"
				+ "\"asset_image\":{\"filename\":\"chart\",\"description\":\"Revenue\"}}", PNG), () -> admin.body());
		assertEquals("complete", admin.object().getString("status"));
		// The delivery is written under target/run/data/delivery, relative to the working
		// directory. Exactly one file is expected, and it holds the recipients, the subject and
		// the image as chart.png.
		File[] deliveries = new File("target/run/data/delivery").listFiles();
		assertEquals(1, deliveries.length);
		String delivery = Files.readString(deliveries[0].toPath());
		assertTrue(delivery.contains("\"toAddress\"") && delivery.contains("ann@mail.example") && delivery.contains("\"Q3\""), delivery);
		assertTrue(delivery.contains("chart.png") && delivery.contains("memoPartComposite"), delivery);

		// An empty toAddress list gives 400 and writes no delivery, so the count stays at one.
		assertEquals(400, admin.multipart(COLLAB + "/providers/email/1", "{\"subject\":\"none\",\"recipients\":{\"toAddress\":[]}}", null));
		assertEquals(1, new File("target/run/data/delivery").listFiles().length);

		// recent contacts: addresses stay; accounts stay only while they exist in a namespace of the user
		assertEquals(200, admin.get(BI + "/identity"));
		String account = null;
		String namespace = null;
		// Takes the account and namespace ids from the identity data; if several of one type are
		// listed, the last one wins.
		for (JsonObject o : admin.object().getArray("data").items(JsonObject.class)) {
			if ("account".equals(o.getString("type"))) {
				account = o.getString("id");
			} else if ("namespace".equals(o.getString("type"))) {
				namespace = o.getString("id");
			}
		}
		// Four recipients: an address, the admin account in its namespace, the unknown account
		// iGONE, and the admin account in namespace "other".
		assertEquals(201, admin.send("POST", BI + "/users/~/emailContactsMRU", "{\"recipients\":["
				+ "{\"type\":\"address\",\"id\":\"ann@mail.example\"},"
				+ "{\"type\":\"account\",\"id\":\"" + account + "\",\"namespaceID\":\"" + namespace + "\"},"
				+ "{\"type\":\"account\",\"id\":\"iGONE\",\"namespaceID\":\"" + namespace + "\"},"
				+ "{\"type\":\"account\",\"id\":\"" + account + "\",\"namespaceID\":\"other\"}]}"), () -> admin.body());
		assertEquals(200, admin.get(COLLAB + "/providers/email/mru"), () -> admin.body());
		JsonArray recipients = admin.array().getObject(0).getArray("recipients");
		// Two remain, the address and then the admin account.
		assertEquals(2, recipients.size(), recipients::toString);
		assertEquals("admin", recipients.getObject(1).getString("defaultName"));
	}

	@Test
	void namespaceUserSearchFindsAccountsThroughTheAdminService() throws Exception {
		String namespace = null;
		assertEquals(200, admin.get(BI + "/identity"));
		// The last namespace entry in the identity data is the one searched.
		for (JsonObject o : admin.object().getArray("data").items(JsonObject.class)) {
			if ("namespace".equals(o.getString("type"))) {
				namespace = o.getString("id");
			}
		}
		// The filter comes last in the query, so further parameters such as sort can follow it.
		String search = COLLAB + "/namespaces/" + namespace + "/search?types=account&fields=defaultName,email&filter=";
		assertEquals(200, admin.get(search + "adm"), () -> admin.body());
		JsonArray found = admin.object().getArray("data");
		// "adm" finds exactly the admin account, and a filter that matches nobody gives 200 with
		// empty data.
		assertEquals(1, found.size(), found::toString);
		assertEquals("admin", found.getObject(0).getString("defaultName"));
		assertEquals(200, admin.get(search + "nobody"));
		assertTrue(admin.object().getArray("data").isEmpty());
		// the admin service's refusal of a sort without a property comes back as it is
		assertEquals(400, admin.get(search + "adm&sort=-"));
	}

	/** A caller: the cookies it got so far, sent with each request. */
	static final class Session {
		/**
		 * Cookie name to value, filled from each response and sent with the next request.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();
		HttpResponse<byte[]> last;

		int call(String method, String path, String contentType, byte[] body) throws Exception {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BI + path));
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			if (contentType != null) {
				b.header("Content-Type", contentType);
			}
			// Once the server has set an XSRF-TOKEN cookie, its value is echoed in the
			// X-XSRF-TOKEN header of every later call.
			if (cookies.containsKey("XSRF-TOKEN")) {
				b.header("X-XSRF-TOKEN", cookies.get("XSRF-TOKEN"));
			}
			Cookies.addTo(b, cookies);
			// Responses are kept as bytes so image answers compare exactly; body() decodes them as
			// UTF-8 for text.
			last = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
			Cookies.takeFrom(last, cookies);
			return last.statusCode();
		}

		int get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		int send(String method, String path, String json) throws Exception {
			return call(method, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}

		/** A multipart request as the client sends it: the JSON payload as text, then the image if any. */
		int multipart(String path, String json, byte[] image) throws Exception {
			// The boundary comes from nanoTime, so each body gets its own; it must not occur
			// inside the JSON or the image.
			String boundary = "----part" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The first part, named data, carries the JSON as text/plain.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\nContent-Type: text/plain\r\n\r\n" + json + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			if (image != null) {
				// The optional image part is named image and has filename image.png; the CRLF
				// after its bytes ends the part before the next boundary.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\n"
						+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				body.write(image);
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The boundary with two trailing hyphens closes the body.
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return call("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		}

		String body() {
			return new String(last.body(), StandardCharsets.UTF_8);
		}

		Object json() throws Exception {
			return new JsonParser().parse(new StringReader(body()));
		}

		JsonObject object() throws Exception {
			return (JsonObject) json();
		}

		JsonArray array() throws Exception {
			return (JsonArray) json();
		}
	}
}
