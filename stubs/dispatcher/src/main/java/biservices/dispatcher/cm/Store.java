/*
 * Stand-in for the Content Manager of the dispatcher: its object store.
 * Objects are JSON objects in the REST naming of the bus protocol (id = storeID, type = class, defaultName,
 * name {locale: text}, ...) plus internal members starting with '_' (never sent): _parent (storeID of the parent),
 * _camid (CAM identifier of directory objects), _transient (sessions: not written to the file).
 * The store is kept in one JSON file and written after every change; after each write it runs the action given to
 * onSave (the search indexer).
 */
package biservices.dispatcher.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.json.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

	public static final String ROOT_ID = "root";
	public static final String PARENT = "_parent";
	public static final String CAMID = "_camid";
	public static final String TRANSIENT = "_transient";

	/** The containers below the root, each selected by /<class>. */
	static final String[] ROOT_CLASSES = { "content", "adminFolder", "directory", "configuration", "capability", "portal", "catalog",
			"resourceFolder", "session" };

	private final File file;
	private final Map<String, JsonObject> objects = new LinkedHashMap<>();
	private final Map<String, List<String>> children = new LinkedHashMap<>();
	private Runnable onSave = () -> { };

	/** A store kept in the given file (created with the root objects if missing), or in memory only if null. */
	public Store(File file) throws IOException {
		this.file = file;
		if (file != null && file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				JsonObject saved = (JsonObject) new JsonParser().parse(in);
				for (Object o : saved.getArray("objects")) {
					index((JsonObject) o);
				}
			}
		} else {
			seed();
			save();
		}
	}

	private void seed() {
		JsonObject root = new JsonObject().set("id", ROOT_ID).set("type", "root").set("defaultName", "");
		stamp(root, true);
		index(root);
		for (String cls : ROOT_CLASSES) {
			add(root, new JsonObject().set("type", cls).set("defaultName", cls), null);
		}
		// the folder of the users' home folders (/folder[@name="home"]), where the content service keeps palettes
		add(root, new JsonObject().set("type", "folder").set("defaultName", "home"), null);
		JsonObject directory = childOfClass(root, "directory");
		// the built-in namespace, active
		JsonObject builtIn = addDirectoryObject(directory, "namespace", ":", "Norbevia");
		builtIn.put("active", true);
		addDirectoryObject(builtIn, "group", "::Everyone", "Everyone");
		addDirectoryObject(builtIn, "role", "::System Administrators", "System Administrators");
		addDirectoryObject(builtIn, "role", "::Tenant Administrators", "Tenant Administrators");
		addDirectoryObject(builtIn, "account", "::Anonymous", "Anonymous");
		// the tenants, the system-wide profile objects, an archive location and the folder of the COS connections
		add(directory, new JsonObject().set("type", "tenants").set("defaultName", "tenants"), null);
		JsonObject configuration = childOfClass(root, "configuration");
		add(configuration, new JsonObject().set("type", "role").set("defaultName", "System Profile Settings").set("tenantID", ""), null);
		// the model account whose folders, pages and preferences a new user's profile is copied from (copyAccount)
		JsonObject profile = add(configuration, new JsonObject().set("type", "account").set("defaultName", "User Profile").set("tenantID", ""), null);
		add(profile, new JsonObject().set("type", "folder").set("defaultName", "My Folders"), null);
		add(configuration, new JsonObject().set("type", "archiveLocation").set("defaultName", "Archive").set("uri", "file:archive"), null);
		add(childOfClass(root, "resourceFolder"), new JsonObject().set("type", "resourceFolder").set("defaultName", "cosConnections"), null);
	}

	/** The capability folder's secured functions, one per capability, executable by the system administrators. */
	public synchronized void seedCapabilities(java.util.Collection<String> capabilities) throws IOException {
		JsonObject folder = childOfClass(root(), "capability");
		if (!children(folder).isEmpty()) {
			return;
		}
		JsonObject admins = new JsonObject().set("type", "role").set("searchPath", "CAMID(\"::System Administrators\")");
		for (String capability : capabilities) {
			JsonArray permissions = new JsonArray(new JsonObject().set("name", "execute").set("access", "grant"),
					new JsonObject().set("name", "traverse").set("access", "grant"));
			add(folder, new JsonObject().set("type", "securedFunction").set("defaultName", capability).set("userCapability", capability)
					.set("policies", new JsonArray(new JsonObject().set("securityObject", admins).set("permissions", permissions))), null);
		}
		save();
	}

	/** Adds a directory object (namespace, account, group, role) whose storeID derives from its CAM id. */
	public synchronized JsonObject addDirectoryObject(JsonObject parent, String cls, String camid, String name) {
		JsonObject o = new JsonObject().set("id", directoryId(camid)).set("type", cls).set("defaultName", name).set(CAMID, camid);
		return add(parent, o, null);
	}

	/** The storeID of a directory object: "x" and its CAM id in base64 ('=' written as '_'). */
	public static String directoryId(String camid) {
		return "x" + Base64.getEncoder().encodeToString(camid.getBytes(StandardCharsets.UTF_8))
				.replace('=', '_').replace('+', '*').replace('/', '-');
	}

	public static String newId() {
		return "i" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** Adds the object below the parent: sets storeID (unless given), version, times and owner. */
	public synchronized JsonObject add(JsonObject parent, JsonObject o, String ownerID) {
		if (o.getString("id") == null) {
			o.put("id", newId());
		}
		o.put(PARENT, parent.getString("id"));
		if (ownerID != null && !o.containsKey("owner")) {
			o.put("owner", new JsonArray(new JsonObject().set("id", ownerID)));
		}
		stamp(o, true);
		index(o);
		return o;
	}

	/** Sets modificationTime and version (and creationTime for a new object). */
	public static void stamp(JsonObject o, boolean created) {
		String now = java.time.Instant.now().toString();
		if (created) {
			o.put("creationTime", now);
			o.put("version", 1L);
		} else {
			Long version = o.getLong("version");
			o.put("version", version == null ? 1L : version + 1);
		}
		o.put("modificationTime", now);
	}

	private void index(JsonObject o) {
		String id = o.getString("id");
		objects.put(id, o);
		String parent = o.getString(PARENT);
		if (parent != null) {
			List<String> siblings = children.computeIfAbsent(parent, k -> new ArrayList<>());
			if (!siblings.contains(id)) {
				siblings.add(id);
			}
		}
	}

	public synchronized JsonObject get(String id) {
		return id == null ? null : objects.get(id);
	}

	public JsonObject root() {
		return get(ROOT_ID);
	}

	public synchronized JsonObject parent(JsonObject o) {
		return get(o.getString(PARENT));
	}

	public synchronized List<JsonObject> children(JsonObject o) {
		List<JsonObject> result = new ArrayList<>();
		for (String id : children.getOrDefault(o.getString("id"), List.of())) {
			result.add(objects.get(id));
		}
		return result;
	}

	/** The descendants in document order (each object before its children). */
	public synchronized List<JsonObject> descendants(JsonObject o) {
		List<JsonObject> result = new ArrayList<>();
		for (JsonObject child : children(o)) {
			result.add(child);
			result.addAll(descendants(child));
		}
		return result;
	}

	public synchronized JsonObject childOfClass(JsonObject parent, String cls) {
		for (JsonObject child : children(parent)) {
			if (cls.equals(child.getString("type"))) {
				return child;
			}
		}
		return null;
	}

	public synchronized JsonObject byCamid(String camid) {
		return get(directoryId(camid));
	}

	/** True if the object is a descendant of (or is) the other one. */
	public synchronized boolean isWithin(JsonObject o, JsonObject ancestor) {
		for (JsonObject p = o; p != null; p = parent(p)) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** Moves the object below another parent. */
	public synchronized void reparent(JsonObject o, JsonObject newParent) {
		List<String> siblings = children.get(o.getString(PARENT));
		if (siblings != null) {
			siblings.remove(o.getString("id"));
		}
		o.put(PARENT, newParent.getString("id"));
		index(o);
	}

	/** Removes the object and its descendants. */
	public synchronized void remove(JsonObject o) {
		for (JsonObject child : children(o)) {
			remove(child);
		}
		String id = o.getString("id");
		objects.remove(id);
		children.remove(id);
		List<String> siblings = children.get(o.getString(PARENT));
		if (siblings != null) {
			siblings.remove(id);
		}
	}

	/** The search path of an object: CAMID("…") for directory objects, else its path of classes and names. */
	public synchronized String searchPath(JsonObject o) {
		String camid = o.getString(CAMID);
		if (camid != null) {
			return "CAMID(" + quote(camid) + ")";
		}
		if (Boolean.TRUE.equals(o.get(TRANSIENT))) {
			return "storeID(" + quote(o.getString("id")) + ")";
		}
		JsonObject parent = parent(o);
		if (parent == null) {
			return "/";
		}
		if (ROOT_ID.equals(parent.getString("id"))) {
			return "/" + o.getString("type");
		}
		return searchPath(parent) + "/" + o.getString("type") + "[@name=" + quote(o.getString("defaultName")) + "]";
	}

	/** A string literal of the search path language: double quotes, else single quotes, else doubled double quotes. */
	public static String quote(String value) {
		if (value == null) {
			value = "";
		}
		if (value.indexOf('"') < 0) {
			return '"' + value + '"';
		}
		if (value.indexOf('\'') < 0) {
			return '\'' + value + '\'';
		}
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	/** Runs the action after each write of the store to its file. */
	public void onSave(Runnable action) {
		onSave = action;
	}

	/** Writes the store (without transient objects) to its file, through a temporary file. */
	public synchronized void save() throws IOException {
		if (file == null) {
			return;
		}
		JsonArray list = new JsonArray();
		for (JsonObject o : objects.values()) {
			if (!Boolean.TRUE.equals(o.get(TRANSIENT))) {
				list.add(o);
			}
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
			new JsonWriter(false).write(out, new JsonObject().set("objects", list));
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		onSave.run();
	}
}
