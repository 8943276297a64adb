/*
 * Checks PaletteStorageAdapter's mapping between the API's palette JSON and a Content Manager
 * generic document. The Identity used has account ID "acct" and contains only the store ID "acct".
 * The stored form is given an owner and read back with fromStorageJson, so one test covers the
 * round trip and the isMine flag.
 */
package com.ibm.bi.content.appres.palettes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.content.appres.home.Identity;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How a palette of the REST API is stored as a generic document of the Content Manager, and read back for its user. */
class PaletteStorageAdapterTest {

	/**
	 * userHasCapability always answers false here.
	 */
	private final PaletteStorageAdapter adapter = new PaletteStorageAdapter(new Identity() {
		@Override
		public String getAccountID() {
			return "acct";
		}

		@Override
		public boolean userHasCapability(String capability) {
			return false;
		}

		@Override
		public boolean contains(String storeID) {
			return "acct".equals(storeID);
		}
	}, DocTypeInfo.make("palettes"));

	@Test
	void paletteIsStoredAsGenericDocumentAndReadBack() throws Exception {
		JsonObject stored = adapter.toStorageJson(JsonObject.parseString(
				"{\"id\":\"d1\",\"defaultName\":\"Warm\",\"name\":{\"en\":\"Warm\"},\"public\":true,\"tags\":[\"t\"],\"content\":{\"colors\":[\"#f00\"]}}", true));
		assertEquals("genericDocument", stored.getString("type"));
		assertEquals("ibm.bi.cm.genericDocument.palette", stored.getString("documentType"));
		assertEquals("d1", stored.getString("documentID"));
		// The stored defaultName is the id, while the palette's defaultName, Warm, moves to
		// defaultScreenTip.
		assertEquals("d1", stored.getString("defaultName"));
		assertEquals("Warm", stored.getString("defaultScreenTip"));
		// The public flag is kept as an extra tag, __public_true__, placed after the palette's own
		// tags.
		assertEquals(List.of("t", "__public_true__"), stored.getArray("tags"));
		// The content object is stored as its JSON text.
		assertEquals("{\"colors\":[\"#f00\"]}", stored.getString("content"));

		// isMine is decided by whether the Identity contains the owner's id.
		stored.put("owner", new JsonArray(new JsonObject().set("id", "acct")));
		JsonObject read = adapter.fromStorageJson(stored);
		assertEquals("d1", read.getString("id"));
		assertEquals("ibm.bi.cm.genericDocument.palette", read.getString("type"));
		// Reading back turns the extra tag into the public value again, drops it from tags, and
		// parses content back into an object.
		assertEquals(Boolean.TRUE, read.get("public"));
		assertEquals(List.of("t"), read.getArray("tags"));
		assertEquals(List.of("#f00"), read.getObject("content").getArray("colors"));
		assertTrue(read.getBoolean("isMine"));

		// An owner id that the Identity does not contain gives isMine false.
		stored.put("owner", new JsonArray(new JsonObject().set("id", "other")));
		assertFalse(adapter.fromStorageJson(stored).getBoolean("isMine"));
	}

	@Test
	void contentMustBeAnObject() throws Exception {
		// Content given as an array is refused with ContentException.
		assertThrows(ContentException.class, () -> adapter.toStorageJson(JsonObject.parseString("{\"content\":[1]}", true)));
	}
}
