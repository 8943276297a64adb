/*
 * Each test opens a provider on a fresh copy of the install's schema folder, so the install's own
 * data is never written. prepare runs once before any provider is built, because the LDAP library
 * must initialize under a "1.x" Java version. The provider is stopped in finally, so a failed
 * assertion still releases the server.
 */
package com.ibm.bi.admin.account.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in LDAP server on the schema and data folder of the install (install/ldapschema, copied): users are
 * created below ou=cognos,dc=ibm,dc=com with the account class and flag of the custom schema, a second user of the
 * same name is refused, and the export leaves those internal markers out.
 */
class LdapServiceProviderTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void prepare() {
		ApacheDSJavaVersion.prepare();
	}

	@Test
	void createExportAndConflict() throws Exception {
		File folder = copyOfInstallSchema();
		LdapServiceProvider provider = new LdapServiceProvider(folder.getPath());
		try {
			provider.createUserAccount("jdoe", "Pa55word");
			assertTrue(provider.isExist("uid=jdoe,ou=cognos,dc=ibm,dc=com"));
			assertFalse(provider.isExist("uid=other,ou=cognos,dc=ibm,dc=com"));

			// The name alone decides the conflict; a different password does not help.
			CreateUserException conflict = assertThrows(CreateUserException.class, () -> provider.createUserAccount("jdoe", "x"));
			assertEquals(Constants.CONFLICT_USER, conflict.getErrorCode());

			File export = new File(dir.toFile(), "users.ldif");
			provider.exportUsers(export.getPath());
			String ldif = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
			assertTrue(ldif.contains("dn: uid=jdoe,ou=cognos,dc=ibm,dc=com"));
			assertTrue(ldif.contains("dn: uid=admin,ou=system"));
			// The export leaves out the custom schema's account class.
			assertFalse(ldif.contains("norbeviaAccount"));
		} finally {
			provider.stopLdap();
		}
	}

	@Test
	void folderMustExist() {
		// The constructor itself throws, so there is no provider to stop.
		CreateUserException e = assertThrows(CreateUserException.class,
				() -> new LdapServiceProvider(new File(dir.toFile(), "missing").getPath()));
		assertEquals(Constants.INVALID_SCHEMA_ROOT_PATH, e.getErrorCode());
	}

	private static File copyOfInstallSchema() throws IOException {
		// Resolved against the working directory, so the test must run from the module folder for
		// ../install/ldapschema to be found.
		Path source = new File("../install/ldapschema").getAbsoluteFile().toPath().normalize();
		Path target = dir.resolve("ldapschema");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each directory before its contents, starting with the source root,
			// so Files.copy creates every folder before the files copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, target.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target.toFile();
	}
}
