/*
 * Builds CACOSConnection and CACOSLocation records from JSON text through setSelf, then calls
 * validate. A valid record must pass, and each missing field, unknown type or disabled flag must
 * fail with its own status and message. Most failures arrive as a WebApplicationException, which
 * the failure helper turns into one "status message" string. The unknown connection type arrives
 * as a COSException, so only its message is compared. The last test checks how getPrefix
 * normalizes a prefix and how getTheObject picks the record out of an admin answer.
 */
package com.ibm.bi.cos.model.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.Test;

/**
 * The checks a connection and a location pass before the store is used, and how an admin answer gives the record.
 */
class CACOSObjectTest {

	/**
	 * Turns the checked IOException of parseString into an UncheckedIOException, so the builders
	 * below can be used inside method references and lambdas.
	 */
	private static JsonObject json(String json) {
		try {
			return JsonObject.parseString(json, false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The parsed JSON is the connection's whole state, and validate reads every field it checks
	 * from it.
	 */
	private static CACOSConnection connection(String json) {
		CACOSConnection connection = new CACOSConnection();
		connection.setSelf(json(json));
		return connection;
	}

	private static CACOSLocation location(String json) {
		CACOSLocation location = new CACOSLocation();
		location.setSelf(json(json));
		return location;
	}

	/**
	 * Requires a WebApplicationException and answers its status and message joined by a space,
	 * e.g. "500 COS-ERR-0004 The connection lacks the field connectionType."; no exception, or one
	 * of another type, fails the test.
	 */
	private static String failure(Runnable check) {
		WebApplicationException e = assertThrows(WebApplicationException.class, check::run);
		return e.getResponse().getStatus() + " " + e.getMessage();
	}

	@Test
	void connectionNeedsAKnownTypeBothKeysAndToBeEnabled() {
		// Type Other with both keys passes; nothing is asserted, so the call only has to return
		// without throwing.
		connection("{\"connectionType\":\"Other\",\"accessKey\":\"a\",\"secretKey\":\"s\"}").validate();
		assertEquals("500 COS-ERR-0004 The connection lacks the field connectionType.",
				failure(connection("{\"accessKey\":\"a\",\"secretKey\":\"s\"}")::validate));
		// S3 is rejected while AmazonS3 and Other are accepted, and this case throws COSException
		// instead of WebApplicationException.
		assertEquals("COS-ERR-0003 The connection type S3 is not known.", assertThrows(COSException.class,
				connection("{\"connectionType\":\"S3\",\"accessKey\":\"a\",\"secretKey\":\"s\"}")::validate).getMessage());
		// A missing key makes a connection fail with 500, whereas a missing location field below
		// fails with 400.
		assertEquals("500 COS-ERR-0004 The connection lacks the field secretKey.",
				failure(connection("{\"connectionType\":\"AmazonS3\",\"accessKey\":\"a\"}")::validate));
		// The disabled connection is named by its id, c1.
		assertEquals("400 COS-ERR-0009 The connection c1 is disabled.", failure(connection(
				"{\"id\":\"c1\",\"connectionType\":\"Other\",\"accessKey\":\"a\",\"secretKey\":\"s\",\"disabled\":true}")::validate));
		// a record that failed to load is answered with its status
		assertEquals("404 not found", failure(connection("{\"id\":\"c1\",\"error\":\"not found\",\"status\":404}")::validate));
	}

	@Test
	void locationNeedsBucketPrefixAndARegionUnlessOther() {
		// An AmazonS3 connection fragment, spliced by string concatenation into each location
		// below.
		String conn = "\"cosConnection\":{\"connectionType\":\"AmazonS3\",\"accessKey\":\"a\",\"secretKey\":\"s\"}";
		// An empty prefix still counts as present, and an AmazonS3 connection comes with a region
		// here.
		location("{" + conn + ",\"bucket\":\"b\",\"prefix\":\"\",\"region\":\"us-east-1\"}").validate();
		// With an Other connection the location needs no region.
		location("{\"cosConnection\":{\"connectionType\":\"Other\",\"accessKey\":\"a\",\"secretKey\":\"s\"},\"bucket\":\"b\",\"prefix\":\"\"}").validate();
		// Each case below drops exactly one field from an otherwise valid location, so the message
		// names that field.
		assertEquals("400 COS-ERR-0007 The location lacks the field cosConnection.",
				failure(location("{\"bucket\":\"b\",\"prefix\":\"p\",\"region\":\"r\"}")::validate));
		assertEquals("400 COS-ERR-0007 The location lacks the field bucket.",
				failure(location("{" + conn + ",\"prefix\":\"p\",\"region\":\"r\"}")::validate));
		assertEquals("400 COS-ERR-0007 The location lacks the field region.",
				failure(location("{" + conn + ",\"bucket\":\"b\",\"prefix\":\"p\"}")::validate));
		// A disabled location is named by its defaultName, Reports, not by an id.
		assertEquals("400 COS-ERR-0008 The location Reports is disabled.", failure(location("{" + conn
				+ ",\"bucket\":\"b\",\"prefix\":\"p\",\"region\":\"r\",\"defaultName\":\"Reports\",\"disabled\":true}")::validate));
	}

	@Test
	void prefixEndsInOneSlashAndAdminAnswersGiveOneRecord() throws Exception {
		// A blank prefix becomes empty, and a non-empty prefix ends in exactly one slash: "a/b"
		// gains one, while "a/" keeps the one it has.
		assertEquals("", location("{\"prefix\":\" \"}").getPrefix());
		assertEquals("a/b/", location("{\"prefix\":\"a/b\"}").getPrefix());
		assertEquals("a/", location("{\"prefix\":\"a/\"}").getPrefix());

		// getTheObject reads nothing from the location, so a bare instance is enough.
		CACOSLocation location = new CACOSLocation();
		JsonObject record = new JsonObject().set("id", "l1");
		// An answer with a data array yields its one element, a plain record is answered
		// unchanged, and an empty data array gives 404.
		assertEquals(record, location.getTheObject(new JsonObject().set("data", new JsonArray(record))));
		assertEquals(record, location.getTheObject(record));
		assertEquals(404, assertThrows(WebApplicationException.class,
				() -> location.getTheObject(new JsonObject().set("data", new JsonArray()))).getResponse().getStatus());
	}
}
