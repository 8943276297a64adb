/*
 * Stand-in for the Content Manager's indexer: keeps the search service's index of the store (cm) current. After a
 * write of the store it sends, in the background, the index documents of the stored objects (sessions aside) that
 * changed since it last sent them, and the ids of the objects that are gone, as one batch of the search service's
 * /bi/v1/indices API (a trusted request); where the index is missing it creates it and sends every object. A document
 * holds the object's id, its ancestors (the path of storeIDs below the root), the properties its readers query and
 * filter on (references as the storeIDs they name; the names and descriptions by locale) and, as the stand-in grants
 * every permission to a signed-in caller, every permission granted to Everyone. While the search service cannot be reached
 * it tries again every 10 seconds; a write of the store never waits for it.
 */
package biservices.dispatcher.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SearchIndexer implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(SearchIndexer.class);

	private static final String JSON = "application/json";

	/** The stored properties an index document holds. */
	private static final List<String> FIELDS = List.of("type", "defaultName", "name", "defaultDescription", "owner", "tenantID",
			"hidden", "disabled", "creationTime", "modificationTime", "version", "user", "status", "dispatcherID",
			"requestedExecutionTime", "active", "priority", "credential", "documentID", "documentType", "tags", "references");

	private final Store store;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "cm-indexer");
		t.setDaemon(true);
		return t;
	});
	private final AtomicBoolean pending = new AtomicBoolean();
	/** The hash of the document last sent, by id. */
	private final Map<String, Integer> sent = new HashMap<>();
	private boolean failing;

	public SearchIndexer(Store store) {
		this.store = store;
	}

	/** Sends the changes of the store soon (once, however many writes come before). */
	public void changed() {
		if (pending.compareAndSet(false, true)) {
			executor.execute(this);
		}
	}

	@Override
	public void run() {
		pending.set(false);
		try {
			send();
			failing = false;
		} catch (IOException | RuntimeException e) {
			if (!failing) {
				LOG.warn("The store's objects cannot be indexed yet (trying again every 10 seconds): {}", e.toString());
			}
			failing = true;
			if (pending.compareAndSet(false, true)) {
				executor.schedule(this, 10, TimeUnit.SECONDS);
			}
		}
	}

	private void send() throws IOException {
		Map<String, JsonObject> documents = documents();
		if (changes(documents) == null) {
			return;
		}
		try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig("dispatcher"))) {
			client.makeTrusted("dispatcher");
			if (client.getResource("/bi/v1/indices/cm", JSON).isEmpty()) {
				check(client, client.createResource("/bi/v1/indices", JSON, new JsonObject().set("instance", "p2pd").set("version", "1")));
				sent.clear();
			}
			JsonObject batch = changes(documents);
			check(client, client.createResource("/bi/v1/indices/cm/objects/batch", JSON, new JsonObject().set("batch", new JsonArray(batch))));
			for (Object id : batch.getArray("delete")) {
				sent.remove(id);
			}
			for (Object document : batch.getArray("update")) {
				sent.put(((JsonObject) document).getString("id"), document.toString().hashCode());
			}
		}
	}

	/** The batch command of the documents that changed and the ids that are gone, or null if there are none. */
	private JsonObject changes(Map<String, JsonObject> documents) {
		JsonArray update = new JsonArray();
		for (JsonObject document : documents.values()) {
			if (!Integer.valueOf(document.toString().hashCode()).equals(sent.get(document.getString("id")))) {
				update.add(document);
			}
		}
		JsonArray delete = new JsonArray();
		for (String id : sent.keySet()) {
			if (!documents.containsKey(id)) {
				delete.add(id);
			}
		}
		return update.isEmpty() && delete.isEmpty() ? null : new JsonObject().set("update", update).set("delete", delete);
	}

	private static void check(RESTClient client, int status) throws IOException {
		if (status >= 300) {
			throw new IOException("The search service answered " + status + ": " + client.getErrorResponseString());
		}
	}

	/** The index documents of the stored objects, each after its ancestors. */
	private Map<String, JsonObject> documents() {
		Map<String, JsonObject> documents = new LinkedHashMap<>();
		JsonArray everyone = new JsonArray("CAMID(\"::Everyone\")");
		JsonObject grant = new JsonObject();
		for (String permission : ContentManagerService.PERMISSIONS) {
			grant.put(permission, everyone);
		}
		synchronized (store) {
			for (JsonObject o : store.descendants(store.root())) {
				if (Boolean.TRUE.equals(o.get(Store.TRANSIENT))) {
					continue;
				}
				StringBuilder ancestors = new StringBuilder();
				for (JsonObject p = store.parent(o); p != null && !Store.ROOT_ID.equals(p.getString("id")); p = store.parent(p)) {
					ancestors.insert(0, "/" + p.getString("id"));
				}
				JsonObject document = new JsonObject().set("id", o.getString("id")).set("ancestors", ancestors.length() == 0 ? "/" : ancestors.toString());
				for (String field : FIELDS) {
					if (o.get(field) != null) {
						document.put(field, ContentManagerService.copy(storeIDs(o.get(field))));
					}
				}
				// the names and descriptions by locale, which the index answers defaultName and defaultDescription from (the
				// store may hold only those: the objects the stand-in makes itself)
				ContentManagerService.names(document);
				Object description = o.get("description") instanceof Map ? ContentManagerService.copy(o.get("description"))
						: o.get("defaultDescription") == null ? null : new JsonObject().set("en", o.get("defaultDescription"));
				if (description != null) {
					document.put("description", description);
				}
				documents.put(o.getString("id"), document.set("permissions", new JsonObject().set("grant", grant)));
			}
		}
		return documents;
	}

	/** A reference array as the storeID it names (or the storeIDs); another value as it is. */
	private static Object storeIDs(Object value) {
		if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
			return value;
		}
		JsonArray ids = new JsonArray();
		for (Object item : (List<?>) value) {
			if (!(item instanceof Map) || !(((Map<?, ?>) item).get("id") instanceof String)) {
				return value;
			}
			ids.add(((Map<?, ?>) item).get("id"));
		}
		return ids.size() == 1 ? ids.get(0) : ids;
	}
}
