/*
 * Drives UserService's bulk CSV upload and FileWebService's multipart parsing with request bodies
 * built in memory. Users are stored in a map-backed ModelPersistence, so the test can read back
 * exactly what was created. The two body builders differ only in the end of the file part: upload
 * puts the closing boundary straight after the CSV's own final CRLF, while sent adds a CRLF before
 * it, as a browser does. summary checks for status 200 before it parses the JSON string entity.
 */
package com.ibm.bi.admin.account.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.account.persist.ModelPersistence;
import com.ibm.bi.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV upload of built-in LDAP users: the multipart body's file part is read between its part headers and the
 * closing boundary; the first line names the account properties, each further line with as many fields makes a
 * user; users already present are counted as conflicts.
 */
class UserServiceBulkTest {

	/**
	 * Header plus three data lines; "broken,line" has two fields against the header's five, so it
	 * is counted in TotalUser but is neither created nor a conflict.
	 */
	private static final String CSV = "userName,email,givenName,surname,defaultName\r\n"
			+ "jsmith,js@mail.example,John,Smith,John Smith\r\n"
			+ "akim,ak@mail.example,Ann,Kim,Ann Kim\r\n"
			+ "broken,line\r\n";

	@Test
	void uploadCreatesTheUsersOfTheFile() throws IOException {
		// The same map is handed to Users, so what the service persists is visible here by uid.
		Map<String, LdapUser> ldap = new LinkedHashMap<>();
		UserService service = new UserService(new Users(ldap));

		JsonObject summary = summary(service.createUsersInBulk(upload(CSV)));
		assertEquals(3L, summary.getLong("TotalUser"));
		assertEquals(2L, summary.getLong("UserCreated"));
		assertEquals(0L, summary.getLong("Conflicts"));
		// The rows map email to mail, defaultName to cn and surname to sn.
		assertEquals("js@mail.example", ldap.get("jsmith").getMail());
		assertEquals("Ann Kim", ldap.get("akim").getCn());
		assertEquals("Kim", ldap.get("akim").getSn());

		// Both valid users already exist, so isExist answers true for each: 0 created and 2
		// conflicts.
		JsonObject again = summary(service.createUsersInBulk(upload(CSV)));
		assertEquals(0L, again.getLong("UserCreated"));
		assertEquals(2L, again.getLong("Conflicts"));
	}

	@Test
	void fileNameAndLinesOfTheUpload() throws IOException {
		FileWebService file = new FileWebService();
		// The header's filename "../dir/users.csv" yields "users.csv", its directory part dropped,
		// and the four lines are the header and three data lines.
		file.parseInputStream(upload(CSV));
		assertEquals("users.csv", file.getFileName());
		assertEquals(4, file.getLinesOfFile().size());

		FileWebService dots = new FileWebService();
		// A filename of ".." gives no file name at all.
		dots.parseInputStream(new ByteArrayInputStream(("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"..\"\r\n\r\n\r\nx\r\n--b--\r\n")
				.getBytes(StandardCharsets.UTF_8)));
		assertNull(dots.getFileName());
	}

	@Test
	void theFileOfABrowsersUploadIsReadAsSent(@TempDir Path dir) throws IOException {
		// A zip archive checks that binary content survives byte for byte.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("users.csv"));
			out.write(CSV.getBytes(StandardCharsets.UTF_8));
		}
		FileWebService archive = new FileWebService();
		archive.parseInputStream(sent("users.zip", zip.toByteArray()));
		// The saved file equals the zip exactly, so the CRLF that precedes the boundary is not
		// kept as part of the file.
		archive.saveFile(dir.resolve(archive.getFileName()).toString());
		assertArrayEquals(zip.toByteArray(), Files.readAllBytes(dir.resolve("users.zip")));

		FileWebService csv = new FileWebService();
		csv.parseInputStream(sent("users.csv", CSV.getBytes(StandardCharsets.UTF_8)));
		// String.split drops trailing empty strings, so this expects four lines and no extra empty
		// line from the CRLF before the boundary.
		assertEquals(Arrays.asList(CSV.split("\r\n")), csv.getLinesOfFile());
	}

	/** The body a browser or curl sends: the file's bytes, then CRLF and the closing boundary. */
	private static ByteArrayInputStream sent(String name, byte[] file) {
		byte[] head = ("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = "\r\n--XYZ--\r\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head, 0, head.length);
		body.write(file, 0, file.length);
		body.write(tail, 0, tail.length);
		return new ByteArrayInputStream(body.toByteArray());
	}

	private static ByteArrayInputStream upload(String csv) {
		// The CSV already ends in CRLF, so the closing boundary follows it directly.
		String body = "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../dir/users.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n" + csv + "--XYZ--\r\n";
		return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject summary(Response response) throws IOException {
		assertEquals(200, response.getStatus());
		return JsonObject.parseString((String) response.getEntity(), false);
	}

	/** The LDAP users, by uid. */
	private static final class Users implements ModelPersistence<LdapUser> {
		/**
		 * Keyed by uid: persist and update both put, and isExist checks only the key; the
		 * transaction methods do nothing.
		 */
		private final Map<String, LdapUser> users;

		Users(Map<String, LdapUser> users) {
			this.users = users;
		}

		@Override
		public void persist(LdapUser user) {
			users.put(user.getUid(), user);
		}

		@Override
		public boolean isExist(LdapUser user) {
			return users.containsKey(user.getUid());
		}

		@Override
		public void update(LdapUser user) {
			users.put(user.getUid(), user);
		}

		@Override
		public void delete(LdapUser user) {
			users.remove(user.getUid());
		}

		@Override
		public List<LdapUser> ListAll() {
			// A copy, so callers cannot change the map through the list.
			return new ArrayList<>(users.values());
		}

		@Override
		public LdapUser getById(String id) {
			return users.get(id);
		}

		@Override
		public void removeAll() {
			users.clear();
		}

		@Override
		public void transactionBegin() {
		}

		@Override
		public void transactionCommit() {
		}
	}
}
