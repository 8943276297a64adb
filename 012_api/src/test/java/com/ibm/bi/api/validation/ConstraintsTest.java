/*
 * Runs a default Bean Validation validator over single fields of Input through validateValue. Each
 * constraint is applied by its real validator without building an Input object. It covers the id
 * forms, the ConfigKey pattern and namespace ids, member objects, and namespace objects against
 * the schema under the install directory.
 */
package com.ibm.bi.api.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.api.validation.constraints.ConfigKey;
import com.ibm.bi.api.validation.constraints.Member;
import com.ibm.bi.api.validation.constraints.NSID;
import com.ibm.bi.api.validation.constraints.Namespace;
import com.ibm.bi.api.validation.constraints.ObjectId;
import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The constraints as Hibernate Validator applies them through their validators. */
class ConstraintsTest {

	/**
	 * Built once in setUp and shared by all tests.
	 */
	static Validator validator;

	/**
	 * validateValue reads constraints from declared fields, so each field only carries one
	 * annotation. Its name is the string the tests pass to violations.
	 */
	static class Input {
		@ObjectId String object;
		@ConfigKey String key;
		@NSID String nsid;
		@Member JsonObject member;
		@Namespace JsonObject namespace;
	}

	@BeforeAll
	static void setUp() {
		// Points install.dir at ../install relative to the working directory, before any
		// validation runs; the namespace test relies on the schema found there.
		System.setProperty("install.dir", new File("../install").getAbsolutePath());
		validator = Validation.buildDefaultValidatorFactory().getValidator();
	}

	private static Set<String> violations(String field, Object value) {
		// A set of messages, so duplicate messages count once.
		return validator.validateValue(Input.class, field, value).stream()
				.map(ConstraintViolation::getMessage).collect(Collectors.toSet());
	}

	@Test
	void idsTakeTheXAndIFormsSpecialRootsAndTheConstraintsOwnPattern() {
		// A 32-character mixed-case id after i, an x id, and a name starting with a dot all pass
		// ObjectId.
		assertTrue(violations("object", "i0123456789abcdef0123456789ABCDEF").isEmpty());
		assertTrue(violations("object", "xAbc_1").isEmpty());
		assertTrue(violations("object", ".my_folders").isEmpty());
		// ObjectId's own pattern is empty, so a dotted key fails, and the message quotes the
		// value.
		assertEquals(Set.of("Invalid id: 'Glass.welcome'"), violations("object", "Glass.welcome"));
		assertTrue(violations("key", "Glass.welcome").isEmpty());
		// Two dots in a row leave an empty word, which the ConfigKey pattern refuses.
		assertEquals(1, violations("key", "Glass..welcome").size());
		// A leading dot and the slash both fall outside word characters and hyphens.
		assertEquals(1, violations("key", "../etc").size());
		assertTrue(violations("nsid", "LDAP").isEmpty());
		// A colon is what NSID refuses.
		assertEquals(1, violations("nsid", "a:b").size());
	}

	@Test
	void membersNeedIdAndAKnownType() {
		assertTrue(violations("member", new JsonObject().set("id", "x").set("type", "group")).isEmpty());
		assertEquals(Set.of("The member object is missing type."), violations("member", new JsonObject().set("id", "x")));
		// A type outside the known ones gives exactly one violation.
		assertEquals(1, violations("member", new JsonObject().set("id", "x").set("type", "alien")).size());
	}

	@Test
	void namespacesFollowTheInstalledSchema() {
		assertTrue(violations("namespace", new JsonObject().set("id", "LDAP")).isEmpty());
		// The schema needs id; a name alone is not enough.
		assertEquals(1, violations("namespace", new JsonObject().set("name", "LDAP")).size());
		// An id with a colon fails the schema too.
		assertEquals(1, violations("namespace", new JsonObject().set("id", "a:b")).size());
		// a missing namespace is left to @NotNull
		assertTrue(violations("namespace", null).isEmpty());
	}
}
