/*
 * Stand-in for the dispatcher's sign-in (CAM): a namespace whose accounts are the users of an LDAP server (the
 * built-in LDAP of the account service). Settings: ldap.namespace (its id), ldap.url, ldap.base (the folder of
 * the users), ldap.user and ldap.password (the bind). sync() brings the namespace object (active) and one account
 * per user entry (CAM id "<namespace>:u:uid=<uid>"; userName, givenName, surname, email, defaultName from uid,
 * givenName, sn, mail, cn) in line with the server; accounts of users no longer there are removed. A server that
 * does not answer leaves the namespace as it is.
 */
package biservices.dispatcher.cam;

import biservices.dispatcher.cm.Store;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public final class LdapNamespace {

	private final Store store;
	private final String namespace;
	private final Hashtable<String, String> env = new Hashtable<>();
	private final String base;

	public LdapNamespace(Store store, Settings settings) {
		this.store = store;
		java.util.Properties p = settings.getProperties();
		namespace = p.getProperty("ldap.namespace");
		base = p.getProperty("ldap.base", "");
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, p.getProperty("ldap.url", ""));
		env.put(Context.SECURITY_PRINCIPAL, p.getProperty("ldap.user", ""));
		env.put(Context.SECURITY_CREDENTIALS, p.getProperty("ldap.password", ""));
		env.put("com.sun.jndi.ldap.connect.timeout", "1000");
	}

	/** Brings the namespace in line with the LDAP server (nothing if no namespace is set or the server does not answer). */
	public void sync() throws IOException {
		if (namespace == null || namespace.isEmpty()) {
			return;
		}
		Set<String> users = new HashSet<>();
		JsonObject[] entries;
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				NamingEnumeration<SearchResult> found = ctx.search(base, "(uid=*)", controls);
				List<JsonObject> list = new ArrayList<>();
				while (found.hasMore()) {
					Attributes a = found.next().getAttributes();
					list.add(new JsonObject().set("userName", value(a, "uid")).set("givenName", value(a, "givenName"))
							.set("surname", value(a, "sn")).set("email", value(a, "mail")).set("defaultName", value(a, "cn")));
				}
				entries = list.toArray(new JsonObject[0]);
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			return;
		}
		synchronized (store) {
			boolean changed = false;
			JsonObject ns = store.byCamid(namespace);
			if (ns == null) {
				ns = store.addDirectoryObject(store.childOfClass(store.root(), "directory"), "namespace", namespace, namespace);
				ns.put("active", true);
				changed = true;
			}
			for (JsonObject entry : entries) {
				String camid = namespace + ":u:uid=" + entry.getString("userName");
				users.add(camid);
				if (entry.getString("defaultName") == null) {
					entry.put("defaultName", entry.getString("userName"));
				}
				JsonObject account = store.byCamid(camid);
				if (account == null) {
					account = store.addDirectoryObject(ns, "account", camid, entry.getString("defaultName"));
					changed = true;
				}
				for (String key : entry.keySet()) {
					if (!Objects.equals(account.get(key), entry.get(key))) {
						account.put(key, entry.get(key));
						Store.stamp(account, false);
						changed = true;
					}
				}
			}
			for (JsonObject child : store.children(ns)) {
				if ("account".equals(child.getString("type")) && !users.contains(child.getString(Store.CAMID))) {
					store.remove(child);
					changed = true;
				}
			}
			if (changed) {
				store.save();
			}
		}
	}

	private static String value(Attributes attributes, String name) throws NamingException {
		Attribute a = attributes.get(name);
		return a == null || a.get() == null ? null : String.valueOf(a.get());
	}
}
