/*
 * Checks how updateItem merges changes into the item with the matching id and puts the result,
 * through an ItemStore that only records the last object put.
 */
package com.ibm.bi.userprofile.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.userprofile.itemStore.Item;
import com.ibm.bi.userprofile.itemStore.ItemStore;

import org.junit.jupiter.api.Test;

/**
 * Merging changes into a stored item (PUT /user_preferences).
 */
class CMItemStoreUpdaterTest {

	/** Keeps the last item put. */
	static class Store implements ItemStore {
		JsonObject put;

		@Override
		public String put(String type, String objectID, JsonObject object) {
			put = object;
			return objectID;
		}

		@Override
		public JsonObject get(String type, String objectID) {
			return null;
		}

		@Override
		public void delete(String type, String objectID) {
		}

		@Override
		public JsonArray getAllObjectsOfType(String type) {
			return null;
		}
	}

	@Test
	void nullRemovesOtherValuesReplaceAndUnnamedMembersStay() throws Exception {
		// The first item has another id and is skipped, so its a=9 must not leak into the result.
		JsonArray items = new JsonArray(new JsonObject().set("id", "other").set("a", 9L),
				new JsonObject().set("id", "data").set("a", 1L).set("b", 2L).set("c", 3L));
		Store store = new Store();
		Item item = new CMItemStoreUpdater(null).updateItem("user_preferences",
				new JsonObject().set("a", 10L).set("b", null).set("d", "x"), store, "data", items);

		// The Item returned is the very object handed to put.
		assertSame(item, store.put);
		assertEquals("data", item.getID());
		assertEquals(10L, item.getLong("a"));
		assertFalse(item.containsKey("b"));
		assertEquals(3L, item.getLong("c"));
		assertEquals("x", item.getString("d"));
	}
}
