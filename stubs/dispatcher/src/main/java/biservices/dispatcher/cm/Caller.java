/*
 * Stand-in for the Content Manager of the dispatcher: the signed-in caller of a request (its account and session
 * objects in the store). The stand-in grants every permission on every object to a signed-in caller.
 */
package biservices.dispatcher.cm;

import com.ibm.bi.json.JsonObject;

public class Caller implements SearchPath.Context {

	private final Store store;
	private final JsonObject account;
	private final JsonObject session;

	public Caller(Store store, JsonObject account, JsonObject session) {
		this.store = store;
		this.account = account;
		this.session = session;
	}

	@Override
	public Store store() {
		return store;
	}

	@Override
	public JsonObject account() {
		return account;
	}

	@Override
	public JsonObject session() {
		return session;
	}

	@Override
	public boolean permission(JsonObject o, String permission) {
		return account != null;
	}

	/** The tenant new objects are written to (selectTenants), or null. */
	public String writeTenant() {
		return session == null ? null : session.getString("_writeTenantID");
	}
}
