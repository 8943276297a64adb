package biservices.dispatcher.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchPathTest {

	private Store store;
	private Caller caller;
	private JsonObject folder;
	private JsonObject report;

	@BeforeEach
	void setUp() throws Exception {
		store = new Store(null);
		JsonObject namespace = store.addDirectoryObject(store.childOfClass(store.root(), "directory"), "namespace", "BI", "BI");
		JsonObject account = store.addDirectoryObject(namespace, "account", "BI:u:admin", "admin");
		store.add(account, new JsonObject().set("type", "folder").set("defaultName", "My Folders"), null);
		JsonObject session = new JsonObject().set("type", "session").set(Store.TRANSIENT, true).set("tenantID", "t1");
		store.add(store.root(), session, null);
		caller = new Caller(store, account, session);

		JsonObject content = store.childOfClass(store.root(), "content");
		folder = store.add(content, new JsonObject().set("type", "folder").set("defaultName", "Sales").set("name",
				new JsonObject().set("en", "Sales").set("fr", "Ventes")), account.getString("id"));
		report = store.add(folder, new JsonObject().set("type", "report").set("defaultName", "Q1 \"final\"").set("priority", 3L), null);
		store.add(folder, new JsonObject().set("type", "report").set("defaultName", "Q2").set("hidden", true).set("priority", 12L), null);
		store.add(report, new JsonObject().set("type", "output").set("defaultName", "o1"), null);
		store.add(report, new JsonObject().set("type", "output").set("defaultName", "o2"), null);
		store.add(content, new JsonObject().set("type", "genericDocument").set("defaultName", "doc").set("documentID", "d-1")
				.set("credential", new JsonArray(new JsonObject().set("id", folder.getString("id")))), null);
	}

	private List<String> names(String path) {
		List<String> out = new ArrayList<>();
		for (JsonObject o : SearchPath.parse(path).select(caller)) {
			out.add(o.getString("defaultName"));
		}
		return out;
	}

	@Test
	void startsOfPaths() {
		assertEquals(List.of("content"), names("/content"));
		assertEquals(List.of("Sales"), names("storeID(\"" + folder.getString("id") + "\")"));
		assertEquals(List.of("admin"), names("~"));
		assertEquals(List.of("My Folders"), names("~/folder"));
		assertEquals(List.of("t1"), List.of(SearchPath.parse("~~").select(caller).get(0).getString("tenantID")));
		assertEquals(List.of("System Administrators"), names("CAMID(\"::System Administrators\")"));
		assertEquals(List.of("o2"), names("defaultOutput(storeID('" + report.getString("id") + "'))"));
		assertEquals(List.of("content", "configuration"), names("/content|/configuration"));
	}

	@Test
	void stepsAndAxes() {
		assertEquals(List.of("Q1 \"final\"", "Q2"), names("/content/folder[@name='Ventes']/report"));
		assertEquals(List.of("Sales", "doc"), names("/content/*"));
		assertEquals(List.of("o1", "o2"), names("//output"));
		assertEquals(List.of("Q1 \"final\"", "o1", "o2", "Q2"), names("/content/folder/descendant::*"));
		assertEquals(List.of("Sales"), names("/content/folder/report/.."));
		assertEquals(List.of("doc"), names("//genericDocument[@documentID=\"d-1\"]"));
	}

	@Test
	void predicates() {
		assertEquals(List.of("Q1 \"final\""), names("/content/folder/report[@defaultName=\"Q1 \"\"final\"\"\"]"));
		assertEquals(List.of("Q1 \"final\""), names("/content/folder/report[@shown='true']"));
		assertEquals(List.of("Q2"), names("/content/folder/report[@priority > 5]"));
		assertEquals(List.of("Q1 \"final\"", "Q2"), names("/content/folder/*[@objectClass=\"report\" or @objectClass=\"query\"]"));
		assertEquals(List.of("Q2"), names("/content/folder/report[last()]"));
		assertEquals(List.of("Q1 \"final\""), names("/content/folder/report[1]"));
		assertEquals(List.of("Q2"), names("/content/folder/report[not(isNull('hidden'))]"));
		assertEquals(List.of("Sales", "doc"), names("/content/*[permission('read') and permission('write')]"));
		assertEquals(List.of("doc"), names("/content/*[containsReferences(@credential, storeID(\"" + folder.getString("id") + "\"))]"));
		assertEquals(List.of("doc"), names("/content/*[hasProperty('documentID')]"));
		assertEquals(List.of(), names("/content/folder[@name='Nothing']"));
	}

	@Test
	void searchPathsOfObjectsSelectThem() {
		for (JsonObject o : List.of(folder, report, caller.account())) {
			assertEquals(List.of(o), SearchPath.parse(store.searchPath(o)).select(caller));
		}
	}

	@Test
	void malformedPaths() {
		assertThrows(SearchPath.SyntaxException.class, () -> SearchPath.parse("/content/folder[@name='x'"));
		assertThrows(SearchPath.SyntaxException.class, () -> SearchPath.parse("/content/folder[@name=\"x]"));
		assertThrows(SearchPath.SyntaxException.class, () -> SearchPath.parse("unknown(\"x\")"));
	}
}
