package biservices.dispatcher.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentManagerServiceTest {

	@TempDir
	Path dir;

	private ContentManagerService cm;
	private Caller caller;

	@BeforeEach
	void setUp() throws Exception {
		cm = new ContentManagerService(new Store(new File(dir.toFile(), "store.json")));
		caller = callerOf(cm.getStore());
	}

	private static Caller callerOf(Store store) {
		JsonObject namespace = store.byCamid(":");
		JsonObject account = store.byCamid("::Anonymous");
		return new Caller(store, account != null ? account : namespace, null);
	}

	private static JsonObject folder(String name) {
		return new JsonObject().set("type", "folder").set("defaultName", name);
	}

	private static JsonArray paths(String... paths) {
		JsonArray a = new JsonArray();
		for (String p : paths) {
			a.add(new JsonObject().set("type", "baseClass").set("searchPath", p));
		}
		return a;
	}

	private List<JsonObject> query(String path, String... props) throws CmFault {
		return cm.query(caller, path, new JsonArray((Object[]) props), null, null);
	}

	@Test
	void addQueryUpdateDelete() throws Exception {
		JsonObject added = cm.add(caller, "/content", new JsonArray(folder("A")), null).get(0);
		assertEquals("/content/folder[@name=\"A\"]", added.getString("searchPath"));
		String id = added.getString("id");

		JsonObject read = query("storeID(\"" + id + "\")", "defaultName", "version", "modificationTime", "parent", "owner").get(0);
		assertEquals("folder", read.getString("type"));
		assertEquals(1L, read.getLong("version"));
		assertEquals("content", read.getArray("parent").getObject(0).getString("type"));
		assertEquals("Anonymous", read.getArray("owner").getObject(0).getString("defaultName"));

		cm.update(caller, new JsonArray(new JsonObject().set("searchPath", added.getString("searchPath")).set("defaultName", "B")
				.set("description", new JsonObject().set("en", "d"))), null);
		JsonObject updated = query("storeID('" + id + "')", "defaultName", "name", "version", "description").get(0);
		assertEquals("B", updated.getString("defaultName"));
		assertEquals("B", updated.getObject("name").getString("en"));
		assertEquals(2L, updated.getLong("version"));
		assertEquals("d", updated.getObject("description").getString("en"));

		assertEquals(1L, cm.delete(caller, paths("/content/folder[@name='B']"), null));
		assertEquals(0L, cm.delete(caller, paths("/content/folder[@name='B']"), null));
		assertTrue(query("storeID('" + id + "')").isEmpty());
	}

	@Test
	void objectsSurviveARestart() throws Exception {
		cm.add(caller, "/content", new JsonArray(folder("Kept")), null);
		ContentManagerService reopened = new ContentManagerService(new Store(new File(dir.toFile(), "store.json")));
		assertEquals(1, reopened.query(callerOf(reopened.getStore()), "/content/folder[@name='Kept']", new JsonArray(), null, null).size());
	}

	@Test
	void nameConflictsFollowUpdateAction() throws Exception {
		cm.add(caller, "/content", new JsonArray(folder("A").set("hidden", true)), null);
		CmFault fault = assertThrows(CmFault.class, () -> cm.add(caller, "/content", new JsonArray(folder("A")), null));
		assertEquals("cmDuplicateName", fault.getErrorCode());

		cm.add(caller, "/content", new JsonArray(folder("A")), new JsonObject().set("updateAction", "replace"));
		assertEquals(1, query("/content/folder[@name='A']").size());
		assertNull(query("/content/folder[@name='A']", "hidden").get(0).get("hidden"));

		cm.add(caller, "/content", new JsonArray(folder("A").set("hidden", true)), new JsonObject().set("updateAction", "update"));
		assertEquals(true, query("/content/folder[@name='A']", "hidden").get(0).get("hidden"));
	}

	@Test
	void faultsCarryTheErrorCodesCallersMap() {
		assertEquals("cmEmptySelection", assertThrows(CmFault.class, () -> cm.update(caller,
				new JsonArray(new JsonObject().set("searchPath", "storeID('none')").set("defaultName", "x")), null)).getErrorCode());
		assertEquals("cmEmptySelection", assertThrows(CmFault.class,
				() -> cm.add(caller, "/content/folder[@name='none']", new JsonArray(folder("x")), null)).getErrorCode());
		assertEquals("cmNoWrite", assertThrows(CmFault.class, () -> cm.delete(caller, paths("/content"), null)).getErrorCode());
		assertEquals("cmInvalidSearchPath", assertThrows(CmFault.class, () -> query("/content[")).getErrorCode());
	}

	@Test
	void copyAndMove() throws Exception {
		cm.add(caller, "/content", new JsonArray(folder("Src"), folder("Dst")), null);
		cm.add(caller, "/content/folder[@name='Src']", new JsonArray(new JsonObject().set("type", "report").set("defaultName", "R")), null);

		JsonObject copy = cm.copyOrMove(caller, paths("/content/folder[@name='Src']"), "/content/folder[@name='Dst']", null, null, false).get(0);
		assertEquals("/content/folder[@name=\"Dst\"]/folder[@name=\"Src\"]", copy.getString("searchPath"));
		assertEquals(1, query("/content/folder[@name='Dst']/folder/report").size());

		cm.copyOrMove(caller, paths("/content/folder[@name='Src']/report"), "/content/folder[@name='Src']", new JsonArray("R2"), null, false);
		assertEquals(2, query("/content/folder[@name='Src']/report").size());

		cm.copyOrMove(caller, paths("/content/folder[@name='Src']/report[@name='R2']"), "/content/folder[@name='Dst']", new JsonArray("Moved"),
				null, true);
		assertEquals(List.of("R"), List.of(query("/content/folder[@name='Src']/report", "defaultName").get(0).getString("defaultName")));
		assertEquals(1, query("/content/folder[@name='Dst']/report[@name='Moved']").size());

		assertEquals("cmInvalidTarget", assertThrows(CmFault.class, () -> cm.copyOrMove(caller, paths("/content/folder[@name='Dst']"),
				"/content/folder[@name='Dst']/folder[@name='Src']", null, null, true)).getErrorCode());
	}

	@Test
	void referencesAreReturnedWithTheRequestedProperties() throws Exception {
		String accountPath = cm.getStore().searchPath(caller.account());
		cm.add(caller, "/content", new JsonArray(new JsonObject().set("type", "credential").set("defaultName", "c")
				.set("user", new JsonArray(new JsonObject().set("type", "account").set("searchPath", accountPath)))), null);
		JsonObject options = new JsonObject().set("refProps", new JsonArray(new JsonObject().set("refPropName", "user")
				.set("properties", new JsonArray("defaultName", "objectClass"))));
		JsonObject user = cm.query(caller, "/content/credential", new JsonArray("user"), null, options).get(0).getArray("user").getObject(0);
		assertEquals("Anonymous", user.getString("defaultName"));
		assertEquals("account", user.getString("objectClass"));
	}

	@Test
	void cacheValidatorChangesWithTheObjects() throws Exception {
		cm.add(caller, "/content", new JsonArray(folder("A")), null);
		JsonArray requests = new JsonArray(new JsonObject().set("search", "/content/*").set("properties", new JsonArray("defaultName")));
		JsonObject first = cm.queryMultipleCache(caller, requests, null);
		String validator = first.getString("cacheValidator");
		assertTrue(validator.startsWith("41-"));
		assertEquals(1, first.getArray("replies").getObject(0).getArray("queryResult").size());

		assertTrue(cm.queryMultipleCache(caller, requests, new JsonObject().set("cacheValidator", validator)).getArray("replies").isEmpty());
		cm.update(caller, new JsonArray(new JsonObject().set("searchPath", "/content/folder").set("hidden", true)), null);
		assertNotEquals(validator, cm.queryMultipleCache(caller, requests, null).getString("cacheValidator"));
	}
}
