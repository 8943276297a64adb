/*
 * Tests the account service end to end over HTTP through the gateway's /bi/v1 paths. The
 * @BeforeAll method starts the services as one program and signs in once over the SOAP dispatcher;
 * every request then sends the passport it got as the cam_passport cookie. The tests run in @Order
 * order and share all server state, so later tests rely on earlier ones: ldapCommands exports and
 * restores the second user uploaded in order 2, for example. JUnit gives no defined order among
 * the three tests marked order 2. Helpers turn both HTTP answers and child processes into an
 * Answer, and open JNDI contexts on the LDAP server to check what the service wrote there.
 */
package com.ibm.bi.admin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.HttpTransport;
import com.ibm.bi.soap.services.SoapContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import biservices.host.RunningProgram;

/**
 * The account service from the program's start, with the dispatcher stand-in as its Content Manager and sign-in,
 * through the gateway (/bi/v1/...): roles and groups, users of the built-in LDAP, namespaces, folders, printers and
 * search, deployments, and the LDAP commands.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountServiceIT {

	/**
	 * Every path given to call, upload and send is appended to this base.
	 */
	private static final String BI = RunningProgram.BASE + "/bi/v1";
	private static final String LDAP = "ldap://localhost:10389";
	private static final String ADMIN_DN = "uid=admin,ou=system";
	/**
	 * A user id that rolesAndGroups adds as a role member and usersOfTheBuiltInLdap expects in the
	 * user list.
	 */
	private static final String ANONYMOUS = "xOjpBbm9ueW1vdXM_";
	/** The namespace of the built-in LDAP (NorbeviaEx) and the namespace of the dispatcher's sign-in (BI). */
	private static final String LDAP_NAMESPACE = "xTm9yYmV2aWFFeA__";
	/**
	 * Used as the pid of accounts that are written through the content service rather than through
	 * LDAP.
	 */
	private static final String BI_NAMESPACE = "xQkk_";
	/**
	 * Absolute, because configUtil starts processes in other working directories, and the paths it
	 * passes as arguments must not depend on the working directory.
	 */
	private static final File RUN = new File("target/run").getAbsoluteFile();
	/**
	 * Passed to every child JVM as install.dir; the export run is expected to leave
	 * deployment/backup.zip under it.
	 */
	private static final File INSTALL = new File(RUN, "install");

	/**
	 * Set once in start; stop closes it only if start got this far.
	 */
	private static RunningProgram program;
	/**
	 * Sent as a cookie on every HTTP call, so it must be set before any test runs.
	 */
	private static String passport;

	@BeforeAll
	static void start() throws Exception {
		RunningProgram.clearRun();
		// the configuration service (with flipper) answers the deployment folder, the content service writes the
		// accounts of the other namespaces
		program = RunningProgram.start("flipper configuration account dispatcher userprofile content gateway", "/bi/v1/ads_state");
		// Signing in needs the dispatcher to be running, so this must come after start.
		passport = logon();
	}

	@AfterAll
	static void stop() throws Exception {
		if (program != null) {
			program.close();
		}
	}

	@Test
	@Order(1)
	void rolesAndGroups() throws Exception {
		// The response's Location header must point at the objects URL of the new id.
		Answer role = call("POST", "/roles?pid=xOg__", "{\"defaultName\":\"Auditors\",\"description\":\"reads\"}");
		assertEquals(200, role.status, role.body);
		assertTrue(role.location.contains("/bi/v1/objects/" + role.json().getString("id")), role.location);
		String roleId = role.json().getString("id");
		String groupId = call("POST", "/groups?pid=xOg__", "{\"defaultName\":\"Sales\"}").json().getString("id");
		String readersId = call("POST", "/roles?pid=xOg__", "{\"defaultName\":\"Readers\"}").json().getString("id");
		// Created with the role as its parent, so it is the first item the role lists.
		String innerId = call("POST", "/groups?pid=" + roleId, "{\"defaultName\":\"Inner\"}").json().getString("id");
		assertEquals(innerId, call("GET", "/roles/" + roleId + "/items", null).json().getArray("data").getObject(0).getString("id"));
		assertEquals(new JsonArray(), call("GET", "/groups/" + groupId + "/items", null).json().getArray("data"));
		assertEquals("Auditors", call("GET", "/roles/" + roleId, null).json().getArray("data").getObject(0).getString("defaultName"));
		assertEquals(404, call("GET", "/roles/i00000000000000000000000000000000", null).status);

		// Adding new members answers with an empty JSON object; adding the same group again, next,
		// is not an error but carries a warning key.
		assertEquals("{}", call("POST", "/roles/" + roleId + "/members",
				"{\"groups\":[{\"id\":\"" + groupId + "\"}],\"users\":[{\"id\":\"" + ANONYMOUS + "\"}],\"roles\":[{\"id\":\"" + readersId + "\"}]}").body);
		assertTrue(call("POST", "/roles/" + roleId + "/members", "{\"groups\":[{\"id\":\"" + groupId + "\"}]}").json().containsKey("warning"));
		assertEquals(roleId, call("GET", "/groups/" + groupId + "/memberof", null).json().getArray("roles").getObject(0).getString("id"));
		assertEquals("Auditors", call("GET", "/users/" + ANONYMOUS + "/memberof", null).json().getArray("roles").getObject(0).getString("defaultName"));
		// Readers was added as a member of this role, so the role appears in Readers' memberof.
		assertEquals(roleId, call("GET", "/roles/" + readersId + "/memberof", null).json().getArray("roles").getObject(0).getString("id"));
		assertEquals(200, call("PUT", "/roles/" + roleId, "{\"defaultName\":\"Auditors 2\"}").status);
		// The members are still there after the rename.
		JsonObject members = call("GET", "/roles/" + roleId + "/members", null).json();
		assertEquals("Sales", members.getArray("groups").getObject(0).getString("defaultName"));
		assertEquals(ANONYMOUS, members.getArray("users").getObject(0).getString("id"));
		// A PUT with a member list takes those members out, so Sales then leaves both the role's
		// members and the group's memberof, whose body is empty rather than JSON.
		call("PUT", "/roles/" + roleId + "/members", "{\"groups\":[{\"id\":\"" + groupId + "\"}]}");
		assertFalse(call("GET", "/roles/" + roleId + "/members", null).body.contains("Sales"));
		assertEquals("", call("GET", "/groups/" + groupId + "/memberof", null).body);

		// The paths have the form namespace/name; a path that resolves lands in successList and
		// one that does not lands in failureList, in the same answer.
		JsonObject bulk = call("POST", "/groups/" + groupId + "/bulk_membership", "{\"objectPaths\":[\"BI/admin\",\"BI/nobody\"]}").json();
		assertEquals("VALID_ACCOUNT", bulk.getArray("successList").getObject(0).getString("bulkcActionMessage"));
		assertEquals("NO_SUCH_OBJECT", bulk.getArray("failureList").getObject(0).getString("bulkcActionMessage"));
		assertEquals("admin", call("GET", "/groups/" + groupId + "/members", null).json().getArray("users").getObject(0).getString("defaultName"));
		assertTrue(call("GET", "/groups", null).body.contains("\"Sales\""));
		// the built-in namespace is looked up by its name among the active namespaces
		JsonObject builtIn = call("POST", "/roles/" + roleId + "/bulk_membership", "{\"objectPaths\":[\"Norbevia/Everyone\"]}").json();
		assertEquals("VALID_GROUP", builtIn.getArray("successList").getObject(0).getString("bulkcActionMessage"));
		assertTrue(call("GET", "/roles/" + roleId + "/members", null).body.contains("Everyone"));
		// a role joins a role; the role itself does not, and a group that does not exist is not found
		String writersId = call("POST", "/roles?pid=xOg__", "{\"defaultName\":\"Writers\"}").json().getString("id");
		// Writers can join Readers, but Readers cannot join itself.
		JsonObject roles = call("POST", "/roles/" + readersId + "/bulk_membership", "{\"objectPaths\":[\"Norbevia/Writers\",\"Norbevia/Readers\"]}").json();
		assertEquals(true, roles.getArray("successList").getObject(0).getBoolean("importStatus"), roles.toString());
		assertEquals("DUPLICATE", roles.getArray("failureList").getObject(0).getString("bulkcActionMessage"));
		assertEquals(404, call("POST", "/groups/i00000000000000000000000000000000/bulk_membership", "{\"objectPaths\":[\"BI/admin\"]}").status);

		// A second delete of the same role gives 404. Deleting every object made here keeps later
		// tests from seeing it.
		assertEquals(200, call("DELETE", "/roles/" + roleId, null).status);
		assertEquals(404, call("DELETE", "/roles/" + roleId, null).status);
		assertEquals(200, call("DELETE", "/groups/" + groupId, null).status);
		assertEquals(200, call("DELETE", "/roles/" + readersId, null).status);
		assertEquals(200, call("DELETE", "/roles/" + writersId, null).status);
	}

	@Test
	@Order(2)
	void usersOfTheBuiltInLdap() throws Exception {
		// The body is compared as an exact string, including its spacing.
		assertEquals("{ \"ads-state\" : true}", call("GET", "/ads_state", null).body);
		// A header row, then two users, with CRLF line ends. The upload helper puts its closing
		// boundary right after this text, so the text must end in a line end.
		String csv = "userName,password,email,givenName,surname,defaultName\r\n"
				+ "jsmith,Js-pass1,js@mail.example,John,Smith,John Smith\r\n"
				+ "akim,Ak-pass1,ak@mail.example,Ann,Kim,Ann Kim\r\n";
		JsonObject created = upload(csv).json();
		assertEquals(2L, created.getLong("UserCreated"));
		// Both user names exist after the first upload, so the same CSV gives two conflicts.
		assertEquals(2L, upload(csv).json().getLong("Conflicts"));
		// Binding with the CSV password proves that the upload wrote the password to LDAP.
		ldap("uid=jsmith,ou=cognos,dc=ibm,dc=com", "Js-pass1").close();
		assertThrows(AuthenticationException.class, () -> ldap("uid=jsmith,ou=cognos,dc=ibm,dc=com", "wrong"));

		// An id that is not an account fails inside the JSON answer (status "failed", errorCode
		// 3); the HTTP status is not checked.
		JsonObject notAccount = call("PUT", "/users_ex/i00000000000000000000000000000000", "{\"email\":\"x@mail.example\"}").json();
		assertEquals("failed", notAccount.getString("status"));
		assertEquals(3L, notAccount.getLong("errorCode"));
		assertTrue(call("GET", "/users", null).body.contains(ANONYMOUS));
	}

	@Test
	@Order(2)
	void aUserOfTheBuiltInLdapFromCreationToDeletion() throws Exception {
		// On this endpoint the password travels Base64 encoded, whereas the users_ex calls below
		// send it as plain text.
		String user = "{\"defaultName\":\"Jane Roe\",\"userName\":\"jroe\",\"givenName\":\"Jane\",\"surname\":\"Roe\",\"password\":\""
				+ Base64.getEncoder().encodeToString("Jr-pass1".getBytes(StandardCharsets.UTF_8)) + "\"}";
		assertEquals("{}", call("POST", "/users?pid=" + LDAP_NAMESPACE, user).body);
		assertEquals(409, call("POST", "/users?pid=" + LDAP_NAMESPACE, user).status);
		// The id is derived from the namespace-qualified DN by camId, because the create call
		// answers only {} and returns no id.
		String id = camId("NorbeviaEx:u:uid=jroe");
		assertEquals("Jane Roe", call("GET", "/users/" + id, null).json().getString("defaultName"));
		assertTrue(call("GET", "/users?pid=" + LDAP_NAMESPACE, null).body.contains(id));
		assertEquals(200, call("PUT", "/users/" + id, "{\"userName\":\"jroe\",\"email\":\"jr@mail.example\"}").status);
		assertEquals("jr@mail.example", call("GET", "/users/" + id, null).json().getString("email"));

		assertEquals("Success", call("PUT", "/users_ex/" + id, "{\"email\":\"jane@mail.example\"}").json().getString("status"));
		assertEquals("jane@mail.example", call("GET", "/users/" + id, null).json().getString("email"));
		// A wrong old password gives errorCode 1; an old password without a new one gives 6. After
		// that, the correct pair succeeds, which the bind with the new password confirms.
		assertEquals(1L, call("PUT", "/users_ex/" + id, "{\"password\":\"Jr-pass2\",\"oldPassword\":\"wrong\"}").json().getLong("errorCode"));
		assertEquals(6L, call("PUT", "/users_ex/" + id, "{\"oldPassword\":\"Jr-pass1\"}").json().getLong("errorCode"));
		assertEquals("Success", call("PUT", "/users_ex/" + id, "{\"password\":\"Jr-pass2\",\"oldPassword\":\"Jr-pass1\"}").json().getString("status"));
		ldap("uid=jroe,ou=cognos,dc=ibm,dc=com", "Jr-pass2").close();

		// Creating the profile gives the user a child, so hasChildren turns true.
		assertEquals("{}", call("GET", "/users/" + id + "/createprofile", null).body);
		assertEquals(true, call("GET", "/users/" + id, null).json().getBoolean("hasChildren"));
		// The givenName of a preference update reaches the LDAP entry, as the administrator bind
		// below reads it.
		assertEquals(200, call("PUT", "/users/" + id + "/preference", "{\"format\":\"XHTML\",\"givenName\":\"Janet\"}").status);
		assertEquals("XHTML", call("GET", "/users/" + id + "/preference", null).json().getString("format"));
		assertEquals("Janet", ldap(ADMIN_DN, "secret").getAttributes("uid=jroe,ou=cognos,dc=ibm,dc=com").get("givenName").get());
		assertEquals(404, call("GET", "/users/i00000000000000000000000000000000/preference", null).status);

		assertEquals(200, call("DELETE", "/users/" + id, null).status);
		assertEquals(404, call("GET", "/users/" + id, null).status);
		// The general NamingException is expected because the bind of a deleted entry may fail
		// with any naming error.
		assertThrows(javax.naming.NamingException.class, () -> ldap("uid=jroe,ou=cognos,dc=ibm,dc=com", "Jr-pass2"));
	}

	@Test
	@Order(2)
	void anAccountOfAnotherNamespaceIsWrittenThroughTheContentService() throws Exception {
		// With the pid of the dispatcher's namespace both writes answer 201; without a pid the
		// profile call answers 400.
		assertEquals(201, call("PUT", "/users/profile?pid=" + BI_NAMESPACE,
				"{\"type\":\"account\",\"userName\":\"jsmith@mail.example\",\"defaultName\":\"John Smith\"}").status);
		assertEquals(201, call("POST", "/users?pid=" + BI_NAMESPACE, "{\"defaultName\":\"Ann Lee\",\"userName\":\"alee\"}").status);
		String users = call("GET", "/users?pid=" + BI_NAMESPACE, null).body;
		assertTrue(users.contains("jsmith@mail.example") && users.contains("alee"), users);
		assertEquals(400, call("PUT", "/users/profile", "{}").status);
	}

	@Test
	@Order(3)
	void namespacesFoldersPrintersAndSearch() throws Exception {
		String folderId = call("POST", "/folders?pid=xOg__", "{\"defaultName\":\"Team A\"}").json().getString("id");
		String subId = call("POST", "/folders?pid=" + folderId, "{\"defaultName\":\"Sub\"}").json().getString("id");
		assertEquals("Sub", call("GET", "/folders/" + folderId + "/items", null).json().getArray("data").getObject(0).getString("defaultName"));
		assertEquals(200, call("PUT", "/folders/" + subId, "{\"defaultName\":\"Sub 2\"}").status);
		assertEquals("Sub 2", call("GET", "/folders/" + subId, null).json().getString("defaultName"));
		// The namespaces path also renames a folder, as the folders GET shows.
		assertEquals(200, call("PUT", "/namespaces/" + folderId, "{\"defaultName\":\"Team B\"}").status);
		assertEquals("Team B", call("GET", "/folders/" + folderId, null).json().getString("defaultName"));

		// A copy takes its source and name from the query; without a source it answers 400.
		Answer copy = call("POST", "/namespaces/" + folderId + "/items?source=" + subId + "&defaultName=Copy", null);
		assertEquals(201, copy.status);
		assertEquals(400, call("POST", "/namespaces/" + folderId + "/items", null).status);
		// A move to the root answers 200, while a move of a folder into itself answers 204.
		assertEquals(200, call("PUT", "/namespaces/" + subId + "?parent=xOg__", null).status);
		assertEquals(204, call("PUT", "/namespaces/" + subId + "?parent=" + subId, null).status);
		assertTrue(call("GET", "/namespaces/xOg__/items?types=namespaceFolder", null).body.contains("Sub 2"));

		// The Java literal matches CAMID(\":\") in the raw body, which is the quoted search path
		// escaped inside a JSON string.
		assertTrue(call("GET", "/namespaces", null).body.contains("CAMID(\\\":\\\")"));
		assertEquals("namespace", call("GET", "/namespaces/xOg__", null).json().getString("type"));
		assertEquals("namespace", call("GET", "/folders/root", null).json().getArray("data").getObject(0).getString("type"));
		assertEquals(new JsonArray(), call("GET", "/system/printers", null).json().getArray("data"));
		assertEquals(404, call("GET", "/system/printers/i00000000000000000000000000000000", null).status);
		// The page parameter decodes to 5|10; the built-in group is still expected in the listing.
		assertTrue(call("GET", "/namespaces/xOg__/items?types=group&addBuiltinObjects=true&page=5%7C10", null).body.contains("Everyone"));

		// The filter decodes to defaultName="Team B" and must hit only the renamed folder.
		JsonArray hits = call("GET", "/cmsearch?types=namespaceFolder&searchFilter=defaultName%3D%22Team%20B%22", null).json().getArray("data");
		assertEquals(1, hits.size());
		assertEquals(folderId, hits.getObject(0).getString("id"));
		assertEquals(1, call("GET", "/cmsearch?types=namespaceFolder&search=name%7CSub%202", null).json().getArray("data").size());
		// A filter value without quotes is a parse error that reaches the client as a 500 with the
		// parser's message.
		Answer malformed = call("GET", "/cmsearch?types=group&searchFilter=defaultName%3DEveryone", null);
		assertEquals(500, malformed.status);
		assertTrue(malformed.body.contains("expecting quote"), malformed.body);
		// Giving search and searchFilter together is refused, and so is a ^ (%5E) in a search
		// term; both refusals come back as message text.
		assertTrue(call("GET", "/cmsearch?types=group&search=name%7Ca&searchFilter=a%3D%22b%22", null).body.contains("search and searchFilter"));
		assertTrue(call("GET", "/cmsearch?types=group&search=name%7Ca%5Eb", null).body.contains("characters that are not allowed"));

		assertEquals(200, call("DELETE", "/namespaces/" + subId, null).status);
		assertEquals(404, call("GET", "/folders/" + subId, null).status);
		assertEquals(404, call("DELETE", "/namespaces/" + subId, null).status);
		// by namespace id: the namespace of the built-in LDAP leaves the Content Manager (which takes it in again
		// from the LDAP server)
		assertEquals(200, call("DELETE", "/namespaces?nsid=NorbeviaEx", null).status);
		// An unknown nsid gives 404, and no nsid at all gives 400.
		assertEquals(404, call("DELETE", "/namespaces?nsid=Nothing", null).status);
		assertEquals(400, call("DELETE", "/namespaces", null).status);
		assertEquals(200, call("DELETE", "/folders/" + folderId, null).status);
		assertEquals(404, call("GET", "/folders/" + folderId, null).status);
	}

	@Test
	@Order(4)
	void deployments() throws Exception {
		// This request is refused with 400 for its password, while the one that follows is
		// accepted.
		assertEquals(400, call("POST", "/exports", "{\"packageName\":\"backup\",\"password\":\"short\"}").status);
		String exportId = call("POST", "/exports", "{\"packageName\":\"backup\",\"password\":\"password1\"}").json().getString("id");
		assertTrue(call("GET", "/exports", null).body.contains(exportId));
		assertTrue(call("GET", "/exports/" + exportId, null).body.contains("\"value\":\"backup\""));
		// Before the run no backup exists. The run answers "complete" directly, and only then do
		// the zip and the backup entry appear.
		assertEquals(new JsonArray(), call("GET", "/backups", null).json().getArray("data"));
		assertEquals("complete", call("PUT", "/exports/" + exportId + "/run", null).json().getString("status"));
		JsonObject exported = call("GET", "/exports/" + exportId + "/status", null).json();
		assertEquals("backup", exported.getString("packageName"));
		assertEquals("succeeded", exported.getArray("status").getObject(0).getString("status"));
		assertTrue(new File(INSTALL, "deployment/backup.zip").isFile());
		assertEquals("backup", call("GET", "/backups", null).json().getArray("data").getObject(0).getString("name"));
		assertEquals(200, call("DELETE", "/exports/" + exportId, null).status);
		// After deletion the export is answered with 204, not 404.
		assertEquals(204, call("GET", "/exports/" + exportId, null).status);

		// Import errors arrive as message text in the body. The import below opens the archive
		// this test exported, with the same password.
		assertTrue(call("POST", "/imports", "{\"packageName\":\"\"}").body.contains("The name of the archive is missing."));
		assertTrue(call("POST", "/imports", "{\"packageName\":\"backup\",\"password\":\"password2\"}").body.contains("The password of the archive is not correct."));
		assertEquals(new JsonArray(), call("GET", "/imports", null).json().getArray("data"));
		String importId = call("POST", "/imports", "{\"packageName\":\"backup\",\"password\":\"password1\"}").json().getString("id");
		assertTrue(call("GET", "/imports", null).body.contains(importId));
		assertEquals("complete", call("PUT", "/imports/" + importId + "/run", null).json().getString("status"));
		JsonObject imported = call("GET", "/imports/" + importId + "/status", null).json();
		assertEquals("backup", imported.getString("packageName"));
		assertEquals("succeeded", imported.getArray("status").getObject(0).getString("status"));
		assertEquals(200, call("DELETE", "/imports/" + importId, null).status);
	}

	@Test
	@Order(5)
	void ldapCommands() throws Exception {
		// Runs the LdapJndiImpl main in its own JVM. It must exit 0 and print the entry's DN, yet
		// that entry is not on the server afterwards.
		Answer main = run(null, java("com.ibm.bi.admin.account.ldap.LdapJndiImpl"));
		assertEquals(0, main.status, main.body);
		assertTrue(main.body.contains("dn:uid=ariver,ou=cognos,dc=ibm,dc=com"), main.body);
		assertThrows(NameNotFoundException.class, () -> ldap(ADMIN_DN, "secret").getAttributes("uid=ariver,ou=cognos,dc=ibm,dc=com"));

		File ldif = new File(RUN, "users.ldif");
		// The export, delete and import round trip restores the second user uploaded in
		// usersOfTheBuiltInLdap, with its attributes.
		assertEquals(0, configUtil("-exportUsers", INSTALL.getPath(), "secret", ldif.getPath()).status);
		assertTrue(new String(Files.readAllBytes(ldif.toPath()), StandardCharsets.UTF_8).contains("dn: uid=akim,ou=cognos,dc=ibm,dc=com"));
		DirContext admin = ldap(ADMIN_DN, "secret");
		admin.destroySubcontext("uid=akim,ou=cognos,dc=ibm,dc=com");
		assertEquals(0, configUtil("-importUsers", INSTALL.getPath(), ldif.getPath()).status);
		assertEquals("Ann", admin.getAttributes("uid=akim,ou=cognos,dc=ibm,dc=com").get("givenName").get());
		admin.close();

		// A fresh folder holding copies of the install's ldapschema and bin folders plus an empty
		// logs folder; ConfigUtil gets it both as its folder argument and as its working
		// directory.
		File offline = new File(RUN, "offline");
		copy(new File(INSTALL, "ldapschema").toPath(), new File(offline, "ldapschema").toPath());
		copy(new File(INSTALL, "bin").toPath(), new File(offline, "bin").toPath());
		new File(offline, "logs").mkdirs();
		assertEquals(0, configUtil("-createUser", offline.getPath(), "jdoe", "Jd-pass1").status);
		// Creating the same user a second time exits with 2.
		assertEquals(2, configUtil("-createUser", offline.getPath(), "jdoe", "Jd-pass1").status);

		// After this command the new user can bind, and the system administrator DN takes the new
		// password.
		assertEquals(0, configUtil("-createApacheDSAdmin", INSTALL.getPath(), "dsadmin", "Ds-pass1").status);
		ldap("uid=dsadmin,ou=cognos,dc=ibm,dc=com", "Ds-pass1").close();
		ldap(ADMIN_DN, "Ds-pass1").close();
	}

	/** An HTTP answer: status, body and Location header (for a process: exit code and output). */
	private static final class Answer {
		/**
		 * The HTTP status, or the exit code of a process.
		 */
		final int status;
		final String body;
		/**
		 * Null for processes, and for HTTP answers that have no Location header.
		 */
		final String location;

		Answer(int status, String body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}

		/**
		 * Parses the body afresh on each call, so use it only where the body is a JSON object.
		 */
		JsonObject json() throws IOException {
			return JsonObject.parseString(body, false);
		}
	}

	private static String camId(String camid) {
		// Base64 of the UTF-8 bytes, with '=' replaced by '_', '+' by '*' and '/' by '-', and an
		// 'x' in front. For example, "a" gives "YQ==", which becomes "xYQ__".
		return "x" + Base64.getEncoder().encodeToString(camid.getBytes(StandardCharsets.UTF_8)).replace('=', '_').replace('+', '*').replace('/', '-');
	}

	private static Answer call(String method, String path, String json) throws IOException {
		// A null json sends no body, except that send still opens an empty body for POST and PUT.
		return send(method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer upload(String csv) throws IOException {
		// A multipart form with the boundary XYZ and a single file part named file.
		String body = "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv
				+ "--XYZ--\r\n";
		return send("POST", "/uploadfile", "multipart/form-data; boundary=XYZ", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer send(String method, String path, String type, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BI + path).openConnection();
		c.setRequestMethod(method);
		// Not following redirects keeps a 3xx status and its own Location header in the Answer.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", "cam_passport=" + passport);
		c.setRequestProperty("Accept", "application/json");
		// POST and PUT always get a Content-Type and a body, written as zero bytes when there is
		// none, as in the copy and run calls.
		if (body != null || "POST".equals(method) || "PUT".equals(method)) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body == null ? new byte[0] : body);
			}
		}
		int status = c.getResponseCode();
		// From 400 on, the body comes from the error stream, which can be null; that case gives an
		// empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return new Answer(status, in == null ? "" : read(in), c.getHeaderField("Location"));
	}

	private static DirContext ldap(String dn, String password) throws Exception {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, LDAP);
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// The bind happens when the context is created, so a wrong password or a missing entry
		// throws here.
		return new InitialDirContext(env);
	}

	/** ConfigUtil as an administrator runs it: in the install folder, in its own process. */
	private static Answer configUtil(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(java("ConfigUtil")));
		command.addAll(Arrays.asList(args));
		// The second argument is used as the working directory, so every call must pass the folder
		// second.
		return run(new File(args[1]), command.toArray(new String[0]));
	}

	private static String[] java(String main) {
		// The test's own JVM and classpath; install.dir is always INSTALL, even when a command is
		// given another folder.
		return new String[] { System.getProperty("java.home") + "/bin/java", "-Dinstall.dir=" + INSTALL.getPath(), "-cp",
				System.getProperty("java.class.path"), main };
	}

	private static Answer run(File dir, String... command) throws Exception {
		// A null dir keeps the test's working directory. stderr is merged into stdout, and the
		// output is read to its end before waiting, so a full pipe cannot block the child. The
		// wait must end within 120 seconds.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = read(p.getInputStream());
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return new Answer(p.exitValue(), out, null);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream; it cannot return 0 here, because the buffer is
		// not empty.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString(StandardCharsets.UTF_8.name());
	}

	/** Signs in to the dispatcher with the user of its settings (install/configuration/dispatcher-standin.properties). */
	private static String logon() throws Exception {
		// A request that answers 0 for int methods, false for boolean methods, an empty
		// Enumeration and otherwise null. Returning null for a primitive type would throw a
		// NullPointerException in the proxy.
		HttpServletRequest none = (HttpServletRequest) Proxy.newProxyInstance(AccountServiceIT.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == int.class) {
						return 0;
					}
					if (type == boolean.class) {
						return false;
					}
					return type == Enumeration.class ? Collections.emptyEnumeration() : null;
				});
		// A one-element array, because the anonymous class cannot assign to a local variable.
		String[] id = new String[1];
		SoapContext context = new SoapContext(none) {
			@Override
			public void updateFromResponse(Object header) {
				super.updateFromResponse(header);
				// The response header is read as nested maps, CAM, then CAMPassport, then id,
				// after the base class has handled it.
				id[0] = (String) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) header).get("CAM")).get("CAMPassport")).get("id");
			}
		};
		context.addFormFieldVar("CAMNamespace", "BI");
		context.addFormFieldVar("CAMUsername", "admin");
		context.addFormFieldVar("CAMPassword", "admin");
		// The noop call makes the round trip whose response header fills id[0]; without it, logon
		// returns null.
		new BiBus(new HttpTransport(HttpClients.createDefault(), RunningProgram.BASE + "/p2pd/servlet/dispatch"), context, BI).contentManager.noop();
		return id[0];
	}

	private static void copy(Path source, Path target) throws IOException {
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each directory before its contents, so the target directory exists
			// before its files are copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					// REPLACE_EXISTING lets the copy overwrite files already present at the
					// target.
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
