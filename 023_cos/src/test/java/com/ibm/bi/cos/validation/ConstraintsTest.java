/*
 * Validates a small bean whose three fields carry ObjectID, ObjectKey and COSAttachmentList, using
 * the default bean validation factory. Violations come back as a map from property path to
 * message. One test gives values that every constraint accepts, the other gives values that each
 * constraint rejects and checks the messages.
 */
package com.ibm.bi.cos.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.cos.validation.constraints.COSAttachmentList;
import com.ibm.bi.cos.validation.constraints.ObjectID;
import com.ibm.bi.cos.validation.constraints.ObjectKey;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;

/**
 * The constraints of the resources' parameters, checked by bean validation with their validators and messages.
 */
class ConstraintsTest {

	/**
	 * Built once and shared by both tests.
	 */
	private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

	static class Request {
		@ObjectID
		String id;
		@ObjectKey
		String key;
		@COSAttachmentList
		List<IAttachment> attachments;

		Request(String id, String key, IAttachment... attachments) {
			this.id = id;
			this.key = key;
			this.attachments = Arrays.asList(attachments);
		}
	}

	/**
	 * Keyed by property path (id, key or attachments) in sorted order; when a property has two
	 * violations the first one seen is kept.
	 */
	private static Map<String, String> violations(Request request) {
		return VALIDATOR.validate(request).stream().collect(Collectors.toMap(v -> v.getPropertyPath().toString(),
				ConstraintViolation::getMessage, (a, b) -> a, TreeMap::new));
	}

	/**
	 * An attachment with one header; getDataHandler answers null because these tests supply no
	 * content.
	 */
	private static IAttachment attachment(String name, String value) {
		MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
		headers.add(name, value);
		return new IAttachment() {
			public MultivaluedMap<String, String> getHeaders() {
				return headers;
			}

			public String getHeader(String header) {
				return headers.getFirst(header);
			}

			public DataHandler getDataHandler() {
				return null;
			}
		};
	}

	@Test
	void storeIdsJsonFilesKeysAndNamedAttachmentsAreValid() {
		// An id of i plus 32 hex digits in mixed case passes, and each attachment names its file
		// in one of the two accepted ways.
		assertTrue(violations(new Request("i0123456789abcdefABCDEF0123456789", "a/b.csv",
				attachment("X-CA-Filename", "a.csv"), attachment("Content-Disposition", "form-data; filename=\"b.csv\""))).isEmpty());
		// A .json name passes as an id, and é takes 2 bytes in UTF-8, so 512 of them make exactly
		// 1024 bytes, the limit.
		assertTrue(violations(new Request("conn.json", "\u00e9".repeat(512))).isEmpty());
	}

	@Test
	void badIdsLongKeysAndUnnamedAttachmentsAreRejected() {
		// "i0123" is neither a store id nor a .json name, 513 é make 1026 bytes, and the second
		// attachment's Content-Disposition has a name but no filename.
		Map<String, String> v = violations(new Request("i0123", "\u00e9".repeat(513),
				attachment("X-CA-Filename", "a.csv"), attachment("Content-Disposition", "form-data; name=\"file\"")));
		assertEquals("The object ID is not valid.", v.get("id"));
		assertEquals("The object key is longer than 1024 bytes.", v.get("key"));
		assertTrue(v.get("attachments").startsWith("Each attachment needs a file name"), v.toString());
		// A blank id is rejected as well.
		assertEquals("The object ID is not valid.", violations(new Request(" ", null)).get("id"));
	}
}
