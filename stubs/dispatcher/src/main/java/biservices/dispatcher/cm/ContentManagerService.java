/*
 * Stand-in for the Content Manager of the dispatcher: the contentManagerService operations on the object store.
 * Values are the JSON of the bus protocol (REST naming: id = storeID, type = class). A signed-in caller may read
 * and write everything except the root and the containers below it, which cannot be written (cmNoWrite).
 * An add whose name exists fails with cmDuplicateName, an update of a stale version with cmVersionMismatch. The
 * credentials of data source credentials and of credentials are kept encrypted. A query with the option schemaInfo answers each
 * requested property (null if unset) with its schema information (_meta.schemaInfo); a requested array property
 * an object lacks is answered as an empty array.
 */
package biservices.dispatcher.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.StructType;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentManagerService {

	/** Where the dispatcher answers the data of an object: this, its storeID and /content. */
	public static final String CONTENT_PATH = "/repository/sid/cm/oid/";

	/** The permissions every signed-in caller holds. */
	static final List<String> PERMISSIONS = List.of("read", "write", "execute", "setPolicy", "traverse");

	/** Properties the store computes: never taken from a request. */
	private static final Set<String> COMPUTED = new HashSet<>(Arrays.asList("id", "storeID", "searchPath", "objectClass",
			"version", "creationTime", "modificationTime", "parent", "ancestors", "permissions", "hasChildren", "shown"));

	/** User preferences copied by copyAccount. */
	private static final List<String> PREFERENCES = List.of("contentLocale", "productLocale", "timeZoneID", "format",
			"userProfileSettings", "options");

	private final Store store;

	public ContentManagerService(Store store) {
		this.store = store;
	}

	public Store getStore() {
		return store;
	}

	// ---------------------------------------------------------------- queries

	public List<JsonObject> query(Caller c, String searchPath, List<?> properties, List<?> sortBy, Map<?, ?> options) throws CmFault {
		synchronized (store) {
			List<JsonObject> found = select(c, searchPath);
			if (sortBy != null && !sortBy.isEmpty()) {
				found.sort(comparator(c, sortBy));
			}
			int skip = intOption(options, "skipObjects", 0);
			int max = intOption(options, "maxObjects", -1);
			List<JsonObject> result = new ArrayList<>();
			Map<String, List<?>> refProps = refProps(options);
			for (int i = skip; i < found.size() && (max < 0 || result.size() < max); i++) {
				List<?> props = allProperties(found.get(i), properties);
				result.add(present(c, found.get(i), props, refProps));
				if (props != null && booleanOption(options, "schemaInfo", false)) {
					schemaInfo(result.get(result.size() - 1), props);
				}
			}
			return result;
		}
	}

	public List<JsonObject> queryMultiple(Caller c, List<?> requests) throws CmFault {
		List<JsonObject> replies = new ArrayList<>();
		for (Object r : requests) {
			Map<?, ?> q = (Map<?, ?>) r;
			List<JsonObject> objects = query(c, (String) q.get("search"), (List<?>) q.get("properties"), (List<?>) q.get("sortBy"),
					(Map<?, ?>) q.get("options"));
			replies.add(new JsonObject().set("queryResult", new JsonArray(objects)));
		}
		return replies;
	}

	/**
	 * queryMultiple with a cache validator: when the given validator is still the one of the results, the reply holds
	 * no results, only the validator.
	 */
	public JsonObject queryMultipleCache(Caller c, List<?> requests, Map<?, ?> options) throws CmFault {
		synchronized (store) {
			StringBuilder paths = new StringBuilder();
			for (Object r : requests) {
				paths.append(((Map<?, ?>) r).get("search")).append('\n');
			}
			String validator = validator(c, paths.toString().split("\n"));
			String given = options == null ? null : (String) options.get("cacheValidator");
			JsonObject reply = new JsonObject().set("cacheValidator", validator);
			reply.put("replies", validator != null && validator.equals(given) ? new JsonArray() : new JsonArray(queryMultiple(c, requests)));
			return reply;
		}
	}

	/**
	 * The cache validator (entity tag) of what the search paths select: "42-" for paths that depend on the caller
	 * (~ and ~~), else "41-", and a digest of the objects' ids, versions and modification times (whatever path selects
	 * them: a validator got by one path is checked through another, e.g. a module's through its storeID). Null if nothing
	 * is selected.
	 */
	public String validator(Caller c, String... searchPaths) throws CmFault {
		synchronized (store) {
			StringBuilder b = new StringBuilder();
			boolean personal = false;
			int count = 0;
			for (String path : searchPaths) {
				personal |= path.trim().startsWith("~");
				for (JsonObject o : select(c, path)) {
					b.append(o.getString("id")).append(':').append(o.get("version")).append(':').append(o.get("modificationTime")).append(';');
					count++;
				}
			}
			if (count == 0) {
				return null;
			}
			try {
				StringBuilder hex = new StringBuilder(personal ? "42-" : "41-");
				for (byte x : MessageDigest.getInstance("SHA-1").digest(b.toString().getBytes(StandardCharsets.UTF_8))) {
					hex.append(String.format("%02x", x));
				}
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- writes

	public List<JsonObject> add(Caller c, String parentPath, List<?> objects, Map<?, ?> options) throws CmFault {
		synchronized (store) {
			JsonObject parent = one(c, parentPath);
			checkWritable(parent, false);
			String action = updateAction(options);
			boolean ignoreInvalid = booleanOption(options, "ignoreInvalidObjectReference", false);
			List<JsonObject> result = new ArrayList<>();
			for (Object item : objects) {
				JsonObject o = clean((Map<?, ?>) item);
				if (o.getString("type") == null) {
					throw new CmFault("cmInvalidClass", "CM-REQ-4001 The object to add has no class.");
				}
				names(o);
				protectCredentials(o, o.getString("type"));
				JsonObject existing = sibling(parent, o.getString("type"), o.getString("defaultName"), null);
				if (existing != null) {
					if ("update".equals(action)) {
						apply(c, existing, o, ignoreInvalid);
						result.add(present(c, existing, returnProperties(options), null));
						continue;
					}
					duplicate(action, existing);
					store.remove(existing);
				}
				resolveReferences(c, o, ignoreInvalid);
				if (c.writeTenant() != null && !o.containsKey("tenantID")) {
					o.put("tenantID", c.writeTenant());
				}
				if (Boolean.TRUE.equals(parent.get(Store.TRANSIENT))) {
					// the objects of a session (~~) end with it
					o.put(Store.TRANSIENT, true);
				}
				if ("namespace".equals(parent.getString("type")) && o.getString("camIdentity") != null) {
					// an account of a namespace is a directory object: its CAM id (@id) from the namespace's and its identity
					o.put(Store.CAMID, parent.getString(Store.CAMID) + ":u:" + o.getString("camIdentity"));
					o.put("id", Store.directoryId(o.getString(Store.CAMID)));
				}
				store.add(parent, o, c.account() == null ? null : c.account().getString("id"));
				result.add(present(c, o, returnProperties(options), null));
			}
			save();
			return result;
		}
	}

	public List<JsonObject> update(Caller c, List<?> objects, Map<?, ?> options) throws CmFault {
		synchronized (store) {
			boolean ignoreInvalid = booleanOption(options, "ignoreInvalidObjectReference", false);
			boolean tenantRecursive = booleanOption(options, "updateTenantIDRecursive", false);
			List<JsonObject> result = new ArrayList<>();
			for (Object item : objects) {
				Map<?, ?> m = (Map<?, ?>) item;
				List<JsonObject> targets = select(c, pathOf(m));
				if (targets.isEmpty()) {
					throw new CmFault("cmEmptySelection", "CM-REQ-4002 The search path " + pathOf(m) + " selects no object to update.");
				}
				for (JsonObject t : targets) {
					checkWritable(t, true);
					if (m.get("version") instanceof Number && t.get("version") instanceof Number
							&& ((Number) m.get("version")).longValue() != ((Number) t.get("version")).longValue()) {
						throw new CmFault("cmVersionMismatch", "CM-REQ-4009 " + store.searchPath(t) + " was changed since version " + m.get("version") + ".");
					}
					JsonObject changes = clean(m);
					changes.remove("type");
					protectCredentials(changes, t.getString("type"));
					apply(c, t, changes, ignoreInvalid);
					if (tenantRecursive && changes.containsKey("tenantID")) {
						for (JsonObject d : store.descendants(t)) {
							d.put("tenantID", changes.get("tenantID"));
						}
					}
					result.add(present(c, t, returnProperties(options), null));
				}
			}
			save();
			return result;
		}
	}

	/** Deletes what the objects' search paths select; answers how many objects were selected and deleted. */
	public long delete(Caller c, List<?> objects, Map<?, ?> options) throws CmFault {
		synchronized (store) {
			long count = 0;
			for (Object item : objects) {
				for (JsonObject t : select(c, pathOf((Map<?, ?>) item))) {
					if (store.get(t.getString("id")) == null) {
						continue;
					}
					checkWritable(t, true);
					if (options != null && Boolean.FALSE.equals(options.get("recursive")) && !store.children(t).isEmpty()) {
						throw new CmFault("cmDeleteFailed", "CM-REQ-4003 " + store.searchPath(t) + " has children and the delete is not recursive.");
					}
					store.remove(t);
					count++;
				}
			}
			save();
			return count;
		}
	}

	/** copy, copyRename (newNames), move and moveRename (move = true). */
	public List<JsonObject> copyOrMove(Caller c, List<?> objects, String targetPath, List<?> newNames, Map<?, ?> options, boolean move)
			throws CmFault {
		synchronized (store) {
			JsonObject target = one(c, targetPath);
			checkWritable(target, false);
			String action = updateAction(options);
			boolean recursive = booleanOption(options, "recursive", true);
			List<JsonObject> result = new ArrayList<>();
			for (int i = 0; i < objects.size(); i++) {
				String path = pathOf((Map<?, ?>) objects.get(i));
				List<JsonObject> sources = select(c, path);
				if (sources.isEmpty()) {
					throw new CmFault("cmEmptySelection", "CM-REQ-4002 The search path " + path + " selects no object.");
				}
				for (JsonObject s : sources) {
					checkWritable(s, true);
					String name = newNames != null && i < newNames.size() ? (String) newNames.get(i) : s.getString("defaultName");
					JsonObject existing = sibling(target, s.getString("type"), name, s);
					if (existing != null) {
						duplicate(action, existing);
						store.remove(existing);
					}
					JsonObject o;
					if (move) {
						if (store.isWithin(target, s)) {
							throw new CmFault("cmInvalidTarget", "CM-REQ-4004 An object cannot be moved into itself.");
						}
						store.reparent(s, target);
						o = s;
						rename(o, name);
						Store.stamp(o, false);
					} else {
						o = copyTree(s, target, recursive, c.account());
						rename(o, name);
						if (options != null && options.get("targetTenantID") != null) {
							// the copies belong to the target tenant
							for (JsonObject d : store.descendants(o)) {
								d.put("tenantID", options.get("targetTenantID"));
							}
							o.put("tenantID", options.get("targetTenantID"));
						}
					}
					result.add(present(c, o, null, null));
				}
			}
			save();
			return result;
		}
	}

	/** Copies folders, preferences and portal pages of one account to another, as the options choose. */
	public void copyAccount(Caller c, String sourcePath, String targetPath, List<?> options) throws CmFault {
		synchronized (store) {
			JsonObject source = one(c, sourcePath);
			JsonObject target = one(c, targetPath);
			checkWritable(target, true);
			for (Object item : options == null ? List.of() : options) {
				Map<?, ?> option = (Map<?, ?>) item;
				if (!Boolean.TRUE.equals(option.get("value"))) {
					continue;
				}
				switch (String.valueOf(option.get("name"))) {
				case "folders":
					for (JsonObject child : store.children(source)) {
						if (!"session".equals(child.getString("type"))) {
							JsonObject existing = sibling(target, child.getString("type"), child.getString("defaultName"), null);
							if (existing != null) {
								store.remove(existing);
							}
							copyTree(child, target, true, c.account());
						}
					}
					break;
				case "preferences":
					for (String p : PREFERENCES) {
						copyValue(source, target, p);
					}
					break;
				case "pages":
					copyValue(source, target, "portalPages");
					break;
				default:
					break;
				}
			}
			Store.stamp(target, false);
			save();
		}
	}

	/** Deletes every object that belongs to one of the tenants. */
	public void deleteTenants(Caller c, List<?> tenantIDs) throws CmFault {
		synchronized (store) {
			for (JsonObject o : store.descendants(store.root())) {
				if (store.get(o.getString("id")) != null && tenantIDs.contains(o.get("tenantID")) && !isFixed(o)) {
					store.remove(o);
				}
			}
			save();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The objects a search path selects; a malformed path is a fault. */
	public List<JsonObject> select(Caller c, String searchPath) throws CmFault {
		if (searchPath == null || searchPath.trim().isEmpty()) {
			throw new CmFault("cmInvalidSearchPath", "CM-REQ-4005 The search path is empty.");
		}
		try {
			return SearchPath.parse(searchPath).select(c);
		} catch (SearchPath.SyntaxException e) {
			throw new CmFault("cmInvalidSearchPath", "CM-REQ-4005 " + e.getMessage());
		}
	}

	private JsonObject one(Caller c, String searchPath) throws CmFault {
		List<JsonObject> found = select(c, searchPath);
		if (found.isEmpty()) {
			throw new CmFault("cmEmptySelection", "CM-REQ-4002 The search path " + searchPath + " selects no object.");
		}
		return found.get(0);
	}

	private static String pathOf(Map<?, ?> m) {
		Object path = m.get("searchPath");
		if (path == null && m.get("id") != null) {
			path = "storeID(" + Store.quote(String.valueOf(m.get("id"))) + ")";
		}
		return (String) path;
	}

	/** The root and the containers below it are fixed; objects may be added below the containers. */
	private boolean isFixed(JsonObject o) {
		JsonObject parent = store.parent(o);
		return parent == null || Store.ROOT_ID.equals(parent.getString("id"));
	}

	private void checkWritable(JsonObject o, boolean itself) throws CmFault {
		if (itself ? isFixed(o) : store.parent(o) == null) {
			throw new CmFault("cmNoWrite", "CM-REQ-4006 " + store.searchPath(o) + " cannot be written.");
		}
	}

	private static void duplicate(String action, JsonObject existing) throws CmFault {
		if ("fail".equals(action)) {
			throw new CmFault("cmDuplicateName", "CM-REQ-4007 An object named \"" + existing.getString("defaultName")
					+ "\" already exists in this location.");
		}
		// replace (and update, for copy and move): the existing object gives way
	}

	private JsonObject sibling(JsonObject parent, String cls, String name, JsonObject except) {
		if (name == null) {
			return null;
		}
		for (JsonObject child : store.children(parent)) {
			if (child != except && cls.equals(child.getString("type")) && name.equals(child.getString("defaultName"))) {
				return child;
			}
		}
		return null;
	}

	/** The credentials of a data source credential, a credential or a COS connection, encrypted: {@code <credential><encryptedValue>Base64</encryptedValue></credential>}. */
	private static void protectCredentials(JsonObject o, String cls) throws CmFault {
		Object credentials = o.get("credentials");
		if (("dataSourceCredential".equals(cls) || "credential".equals(cls) || "cosConnection".equals(cls)) && credentials instanceof String && !((String) credentials).contains("<encryptedValue>")) {
			try {
				byte[] encrypted = JCAMCrypto.createEncryptingSession().encryptData(((String) credentials).getBytes(StandardCharsets.UTF_8));
				o.put("credentials", "<credential><encryptedValue>" + Base64.getEncoder().encodeToString(encrypted) + "</encryptedValue></credential>");
			} catch (CAMCryptoException e) {
				throw new CmFault("cmSystemError", "CM-SYS-5002 The credentials cannot be encrypted: " + e.getMessage());
			}
		}
	}

	/** A copy of request values without computed properties and client-side members (_meta). */
	private static JsonObject clean(Map<?, ?> m) {
		JsonObject o = new JsonObject();
		for (Map.Entry<?, ?> e : m.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (!COMPUTED.contains(key) && !key.startsWith("_")) {
				o.put(key, copy(e.getValue()));
			}
		}
		return o;
	}

	/** A deep copy of a JSON value. */
	static Object copy(Object v) {
		if (v instanceof Map) {
			JsonObject o = new JsonObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put(String.valueOf(e.getKey()), copy(e.getValue()));
			}
			return o;
		}
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v) {
				a.add(copy(x));
			}
			return a;
		}
		return v;
	}

	/** Fills defaultName from name or name from defaultName (under the given or first locale). */
	static void names(JsonObject o) {
		Object name = o.get("name");
		String defaultName = o.getString("defaultName");
		if (defaultName == null && name instanceof Map && !((Map<?, ?>) name).isEmpty()) {
			Map<?, ?> m = (Map<?, ?>) name;
			Object en = m.get("en");
			o.put("defaultName", String.valueOf(en != null ? en : m.values().iterator().next()));
		} else if (defaultName != null && !(name instanceof Map)) {
			o.put("name", new JsonObject().set("en", defaultName));
		}
	}

	/** Renames an object: defaultName, and the names that were the old default name. */
	@SuppressWarnings("unchecked")
	private static void rename(JsonObject o, String newName) {
		String old = o.getString("defaultName");
		if (newName == null || newName.equals(old)) {
			return;
		}
		o.put("defaultName", newName);
		Object name = o.get("name");
		if (name instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) name;
			boolean replaced = false;
			for (Map.Entry<String, Object> e : m.entrySet()) {
				if (old != null && old.equals(e.getValue())) {
					e.setValue(newName);
					replaced = true;
				}
			}
			if (!replaced) {
				m.put("en", newName);
			}
		} else {
			o.put("name", new JsonObject().set("en", newName));
		}
	}

	/** Applies the changes of an update (null removes a property) and stamps the object. */
	private void apply(Caller c, JsonObject t, JsonObject changes, boolean ignoreInvalid) throws CmFault {
		resolveReferences(c, changes, ignoreInvalid);
		String newName = changes.getString("defaultName");
		Object name = changes.remove("name");
		changes.remove("defaultName");
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			if (e.getValue() == null) {
				t.remove(e.getKey());
			} else {
				t.put(e.getKey(), e.getValue());
			}
		}
		if (name instanceof Map) {
			t.put("name", name);
			if (newName == null) {
				t.remove("defaultName");
				names(t);
			}
		}
		if (newName != null) {
			rename(t, newName);
		}
		Store.stamp(t, false);
	}

	/**
	 * References (arrays of objects with a class and a search path or storeID) are kept as storeIDs; those that
	 * select nothing are dropped when ignoreInvalidObjectReference is set and kept as given otherwise.
	 */
	private void resolveReferences(Caller c, JsonObject o, boolean ignoreInvalid) throws CmFault {
		for (Map.Entry<String, Object> e : o.entrySet()) {
			if (!isReferenceArray(e.getValue())) {
				continue;
			}
			JsonArray resolved = new JsonArray();
			for (Object item : (List<?>) e.getValue()) {
				Map<?, ?> ref = (Map<?, ?>) item;
				String path = pathOf(ref);
				List<JsonObject> found = path == null ? List.of() : select(c, path);
				if (!found.isEmpty()) {
					for (JsonObject f : found) {
						resolved.add(new JsonObject().set("id", f.getString("id")));
					}
				} else if (!ignoreInvalid) {
					resolved.add(item);
				}
			}
			e.setValue(resolved);
		}
	}

	private static boolean isReferenceArray(Object v) {
		if (!(v instanceof List) || ((List<?>) v).isEmpty()) {
			return false;
		}
		for (Object item : (List<?>) v) {
			if (!(item instanceof Map)) {
				return false;
			}
			Map<?, ?> m = (Map<?, ?>) item;
			if (!m.containsKey("type") || !(m.containsKey("searchPath") || m.containsKey("id"))) {
				return false;
			}
		}
		return true;
	}

	private JsonObject copyTree(JsonObject s, JsonObject parent, boolean recursive, JsonObject owner) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, Object> e : s.entrySet()) {
			if (!e.getKey().startsWith("_") && !e.getKey().equals("id")) {
				o.put(e.getKey(), copy(e.getValue()));
			}
		}
		o.remove("owner");
		store.add(parent, o, owner == null ? null : owner.getString("id"));
		if (recursive) {
			for (JsonObject child : store.children(s)) {
				copyTree(child, o, true, owner);
			}
		}
		return o;
	}

	private static void copyValue(JsonObject from, JsonObject to, String p) {
		if (from.containsKey(p)) {
			to.put(p, copy(from.get(p)));
		}
	}

	private void save() throws CmFault {
		try {
			store.save();
		} catch (IOException e) {
			throw new CmFault("cmSystemError", "CM-SYS-5001 The content store cannot be written: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- results

	/**
	 * An object as a reply holds it: its class, its storeID and search path, and the requested properties
	 * (REST names). References are given as objects with class, storeID, search path and name, or with the
	 * properties refProps asks for.
	 */
	JsonObject present(Caller c, JsonObject o, List<?> properties, Map<String, List<?>> refProps) {
		JsonObject out = new JsonObject();
		out.put("type", o.getString("type"));
		out.put("id", o.getString("id"));
		if (properties == null) {
			out.put("searchPath", store.searchPath(o));
			out.put("defaultName", o.getString("defaultName"));
			return out;
		}
		for (Object p : properties) {
			String name = "storeID".equals(p) ? "id" : String.valueOf(p);
			Object value = property(c, o, name, refProps == null ? null : refProps.get(name));
			if (value != null) {
				out.put(name, value);
			}
		}
		// a reference property that refProps names is answered even when not asked for among the properties
		for (Map.Entry<String, List<?>> r : refProps == null ? Map.<String, List<?>>of().entrySet() : refProps.entrySet()) {
			Object value = out.containsKey(r.getKey()) ? null : property(c, o, r.getKey(), r.getValue());
			if (value != null) {
				out.put(r.getKey(), value);
			}
		}
		return out;
	}

	private Object property(Caller c, JsonObject o, String name, List<?> refProperties) {
		switch (name) {
		case "id":
			return o.getString("id");
		case "searchPath":
			return store.searchPath(o);
		case "objectClass":
			return o.getString("type");
		case "permissions":
			return new JsonArray(PERMISSIONS);
		case "hasChildren":
			return !store.children(o).isEmpty();
		case "shown":
			return !Boolean.TRUE.equals(o.get("hidden"));
		case "dataPathInfo":
			return o.get("data") != null ? CONTENT_PATH + o.getString("id") + "/content" : o.get(name);
		case "parent": {
			JsonObject parent = store.parent(o);
			return parent == null || Store.ROOT_ID.equals(parent.getString("id")) ? null
					: new JsonArray(reference(c, parent, refProperties));
		}
		case "ancestors": {
			JsonArray ancestors = new JsonArray();
			for (JsonObject p = store.parent(o); p != null && !Store.ROOT_ID.equals(p.getString("id")); p = store.parent(p)) {
				ancestors.add(0, new JsonObject().set("objectClass", p.getString("type")).set("storeID", p.getString("id"))
						.set("title", p.getString("defaultName")).set("searchPath", store.searchPath(p)));
			}
			return ancestors;
		}
		default:
			Object v = o.get(name);
			if (v == null && isArrayProperty(o.getString("type"), name)) {
				return new JsonArray();
			}
			if (isStoredReferenceArray(v)) {
				JsonArray refs = new JsonArray();
				for (Object item : (List<?>) v) {
					JsonObject target = store.get((String) ((Map<?, ?>) item).get("id"));
					refs.add(target != null ? reference(c, target, refProperties) : copy(item));
				}
				return refs;
			}
			return copy(v);
		}
	}

	/** The requested properties, with "*" standing for every property of the object's class in the type library. */
	private static List<?> allProperties(JsonObject o, List<?> properties) {
		if (properties == null || !properties.contains("*")) {
			return properties;
		}
		Type type = BiBus.getTypeLibrary().getSchemaByName("bus").getType(o.getString("type"));
		Set<Object> all = new java.util.LinkedHashSet<>(properties);
		all.remove("*");
		if (type instanceof StructType) {
			for (Property p : ((StructType) type).properties()) {
				all.add(p.getName());
			}
		}
		return new ArrayList<>(all);
	}

	/** True if the property of the class holds an array (an ...ArrayProp in the type library). */
	private static boolean isArrayProperty(String cls, String name) {
		Type type = cls == null ? null : BiBus.getTypeLibrary().getSchemaByName("bus").getType(cls);
		Property p = type instanceof StructType ? ((StructType) type).getProperty(name) : null;
		return p != null && p.getType().getName().endsWith("ArrayProp");
	}

	/** The schema information of each requested property (_meta.schemaInfo); unset properties are answered as null. */
	private static void schemaInfo(JsonObject out, List<?> properties) {
		JsonObject infos = new JsonObject();
		for (Object p : properties) {
			String name = String.valueOf(p);
			if (!"id".equals(name) && !"storeID".equals(name)) {
				out.putIfAbsent(name, null);
				infos.put(name, new JsonObject().set("acquirable", false).set("modifiable", !COMPUTED.contains(name)).set("searchable", true)
						.set("acquired", false));
			}
		}
		out.put("_meta", new JsonObject().set("schemaInfo", infos));
	}

	private JsonObject reference(Caller c, JsonObject target, List<?> refProperties) {
		if (refProperties != null) {
			return present(c, target, refProperties, null);
		}
		return new JsonObject().set("type", target.getString("type")).set("id", target.getString("id"))
				.set("searchPath", store.searchPath(target)).set("defaultName", target.getString("defaultName"));
	}

	private static boolean isStoredReferenceArray(Object v) {
		if (!(v instanceof List) || ((List<?>) v).isEmpty()) {
			return false;
		}
		for (Object item : (List<?>) v) {
			if (!(item instanceof Map) || !((Map<?, ?>) item).containsKey("id") || ((Map<?, ?>) item).size() != 1) {
				return false;
			}
		}
		return true;
	}

	private Comparator<JsonObject> comparator(Caller c, List<?> sortBy) {
		Comparator<JsonObject> result = null;
		for (Object s : sortBy) {
			Map<?, ?> sort = (Map<?, ?>) s;
			String prop = String.valueOf(sort.get("propName"));
			String name = "id".equals(prop) ? "storeID" : prop;
			Comparator<JsonObject> one = Comparator.comparing(o -> {
				List<String> values = SearchPath.propertyValues(c, o, name);
				return values.isEmpty() ? "" : values.get(0);
			}, ContentManagerService::compareValues);
			if ("descending".equals(sort.get("order"))) {
				one = one.reversed();
			}
			result = result == null ? one : result.thenComparing(one);
		}
		return result;
	}

	private static int compareValues(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static Map<String, List<?>> refProps(Map<?, ?> options) {
		if (options == null || !(options.get("refProps") instanceof List)) {
			return null;
		}
		Map<String, List<?>> result = new java.util.HashMap<>();
		for (Object r : (List<?>) options.get("refProps")) {
			Map<?, ?> refProp = (Map<?, ?>) r;
			result.put(String.valueOf(refProp.get("refPropName")), (List<?>) refProp.get("properties"));
		}
		return result;
	}

	private static List<?> returnProperties(Map<?, ?> options) {
		List<Object> props = new ArrayList<>(List.of("searchPath", "defaultName"));
		if (options != null && options.get("returnProperties") instanceof List) {
			props.addAll((List<?>) options.get("returnProperties"));
		}
		return props;
	}

	private static String updateAction(Map<?, ?> options) {
		Object action = options == null ? null : options.get("updateAction");
		return action == null ? "fail" : action.toString();
	}

	private static int intOption(Map<?, ?> options, String name, int dflt) {
		Object v = options == null ? null : options.get(name);
		return v instanceof Number ? ((Number) v).intValue() : dflt;
	}

	private static boolean booleanOption(Map<?, ?> options, String name, boolean dflt) {
		Object v = options == null ? null : options.get(name);
		return v instanceof Boolean ? (Boolean) v : v instanceof String ? Boolean.parseBoolean((String) v) : dflt;
	}
}
