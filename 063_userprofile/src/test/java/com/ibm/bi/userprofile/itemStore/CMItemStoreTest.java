/*
 * Checks CMItemStore through a CMItemStoreUpdater subclass that keeps one type's items in memory
 * and counts loads and saves. Each test can queue SoapExceptions to make the next saves fail with
 * a chosen error code. This pins how many load-save rounds the store runs: codes CMUpdateUtilities
 * counts as retryable lead to a fresh load and another save, other codes are thrown at once, and
 * retrying ends after ten failed saves.
 */
package com.ibm.bi.userprofile.itemStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.exceptions.ObjectNotFoundException;
import com.ibm.bi.userprofile.utilities.CMItemStoreUpdater;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.Test;

/**
 * The per-user item store on the Content Manager: load-modify-save, retried when the save lost a race.
 */
class CMItemStoreTest {

	/** The items of one type kept in memory; a save first throws the queued faults. */
	static class Updater extends CMItemStoreUpdater {
		/**
		 * The last object saved for the type. While it is null, a load gives a new, empty CMItems.
		 */
		JsonObject stored;
		/**
		 * One fault is popped per save, oldest first; while any is left, a save throws it and
		 * stores nothing.
		 */
		final Deque<SoapException> faults = new ArrayDeque<>();
		int loads;
		int saves;

		Updater() throws Exception {
			super(null);
		}

		@Override
		public CMItems loadItemsFromCM(String type) {
			loads++;
			return stored == null ? new CMItems(type) : new CMItems(new JsonObject(stored));
		}

		@Override
		public JsonObject saveItemsToCM(String type, CMItems items) throws Exception {
			saves++;
			if (!faults.isEmpty()) {
				throw faults.pop();
			}
			// The saved object gets version 1, as if the Content Manager had stored it.
			stored = new JsonObject(items.getCMObject()).set("version", 1L);
			return stored;
		}
	}

	private static SoapException fault(String errorCode) {
		return new SoapException(400, errorCode, new JsonObject());
	}

	@Test
	void putAddsReplacesAndDeleteRemoves() throws Exception {
		Updater updater = new Updater();
		CMItemStore store = new CMItemStore(updater);
		store.put("reports", "a", new JsonObject().set("id", "a").set("n", 1L));
		store.put("reports", "b", new JsonObject().set("id", "b").set("n", 2L));
		store.put("reports", "a", new JsonObject().set("id", "a").set("n", 3L));
		JsonArray items = store.getAllObjectsOfType("reports");
		assertEquals(2, items.size());
		assertEquals(3L, store.get("reports", "a").getLong("n"));

		store.delete("reports", "a");
		assertThrows(ObjectNotFoundException.class, () -> store.get("reports", "a"));
		int saves = updater.saves;
		// Deleting an ID that is not there writes nothing, so the save count stays the same.
		store.delete("reports", "unknown");
		assertEquals(saves, updater.saves);
	}

	@Test
	void aSaveThatLostARaceIsRetriedOnFreshItems() throws Exception {
		Updater updater = new Updater();
		CMItemStore store = new CMItemStore(updater);
		updater.faults.add(fault("cmVersionMismatch"));
		updater.faults.add(fault("cmDuplicateName"));
		// Trace: load, save fails on cmVersionMismatch, load again, save fails on cmDuplicateName,
		// load a third time, save succeeds, hence three loads.
		store.put("reports", "a", new JsonObject().set("id", "a"));
		assertEquals(3, updater.loads);
		assertEquals(1, store.getAllObjectsOfType("reports").size());
	}

	@Test
	void otherFaultsAndTheLastRetryAreThrown() throws Exception {
		Updater updater = new Updater();
		CMItemStore store = new CMItemStore(updater);
		SoapException noWrite = fault("cmNoWrite");
		updater.faults.add(noWrite);
		// cmNoWrite is not retryable, so the same exception comes out after a single save.
		assertSame(noWrite, assertThrows(SoapException.class, () -> store.put("reports", "a", new JsonObject())));
		assertEquals(1, updater.saves);

		updater.saves = 0;
		for (int i = 0; i < 10; i++) {
			updater.faults.add(fault("cmVersionMismatch"));
		}
		// Ten queued failures outlast the retries, and an eleventh save would have succeeded, so
		// the throw together with ten saves pins the limit at exactly ten.
		assertThrows(SoapException.class, () -> store.put("reports", "a", new JsonObject()));
		assertEquals(10, updater.saves);
	}

	@Test
	void aDeleteWhoseEveryRetryFailsIsThrownAndTheItemStays() throws Exception {
		Updater updater = new Updater();
		CMItemStore store = new CMItemStore(updater);
		store.put("reports", "a", new JsonObject().set("id", "a"));
		for (int i = 0; i < 10; i++) {
			updater.faults.add(fault("cmVersionMismatch"));
		}
		assertThrows(SoapException.class, () -> store.delete("reports", "a"));
		// No save went through, so the stored object still holds the item.
		assertEquals("a", store.get("reports", "a").getString("id"));
	}
}
