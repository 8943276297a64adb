/*
 * Stand-in for the dispatcher's sign-in (CAM): checks the user and password of a logon (form fields CAMNamespace,
 * CAMUsername, CAMPassword of the biBusHeader) against the settings, issues passports and keeps, for each, a
 * session object in the store (class session below /session, not written to the file) whose identity is the
 * account and the groups and roles it belongs to (signed in, also its namespace). A request names its passport in
 * the header (CAM/CAMPassport/id) or in the cam_passport cookie. The CAM actions of a signed-in request: generateTC
 * (a new trusted credential object below the account, ~/credential), generateCredential (a namespace credential for the reply header),
 * clonePassport (a new session of the same account; trusted requests only) and logonAs with a CAMCredentialPath
 * (a session of the credential's owner; trusted requests only). The one user is a system administrator and holds
 * every capability; its capabilities also go in a signed cookie (userCapabilitiesEx).
 */
package biservices.dispatcher.cam;

import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.SearchPath;
import biservices.dispatcher.cm.Store;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.soap.services.CAMCookie;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Cam {

	/** The outcome of the sign-in part of a request. */
	public static final class SignIn {
		public final Caller caller;
		/** The passport, when the request created it; it goes back in the cam_passport cookie. */
		public final String newPassport;
		public final boolean loggedOff;
		public final String passport;
		/** The credential a generateCredential request asked for (CAM/CAMCredential of the reply header), or null. */
		public String credential;

		SignIn(Caller caller, String passport, boolean created, boolean loggedOff) {
			this.caller = caller;
			this.passport = passport;
			this.newPassport = created ? passport : null;
			this.loggedOff = loggedOff;
		}
	}

	private final Store store;
	private final Settings settings;
	/** capability -> its bit in the capabilities cookie */
	private final Map<String, Integer> capabilities;
	/** passport id -> storeID of its session object */
	private final Map<String, String> passports = new ConcurrentHashMap<>();
	/** the session of trusted requests without a user */
	private volatile String trustedPassport;

	public Cam(Store store, Settings settings, Map<String, Integer> capabilities) {
		this.store = store;
		this.settings = settings;
		this.capabilities = capabilities;
	}

	public SignIn signIn(Map<?, ?> header, Map<String, String> cookies) throws CamFault {
		return signIn(header, cookies, null);
	}

	/**
	 * Signs the request in: logs on with the form fields, logs off (CAM/action logoff), or finds the session of the
	 * passport; without either, an anonymous session if the settings allow it. The trust token is the one of the
	 * request's trust header, or null.
	 */
	public SignIn signIn(Map<?, ?> header, Map<String, String> cookies, String trustToken) throws CamFault {
		Map<?, ?> cam = header == null ? null : (Map<?, ?>) header.get("CAM");
		String action = cam == null ? null : (String) cam.get("action");
		String passport = null;
		if (cam != null && cam.get("CAMPassport") instanceof Map) {
			passport = (String) ((Map<?, ?>) cam.get("CAMPassport")).get("id");
		}
		if (passport == null && cookies.get("cam_passport") != null) {
			passport = CAMCookie.createCookie(cookies.get("cam_passport")).getPassportID();
		}
		if ("logoff".equals(action)) {
			logoff(passport);
			return new SignIn(null, passport, false, true);
		}
		Map<String, String> form = formFields(header);
		if ("logonAs".equals(action) && cam.get("CAMCredentialPath") instanceof String) {
			checkTrusted(trustToken, action);
			return logonAs((String) cam.get("CAMCredentialPath"));
		}
		if (form.get("CAMUsername") != null) {
			return logon(form);
		}
		Caller caller = passport == null ? null : callerOf(passport);
		if (caller != null) {
			if ("clonePassport".equals(action)) {
				checkTrusted(trustToken, action);
				return newSession(caller.account(), passport.charAt(2) == '1');
			}
			SignIn signIn = new SignIn(caller, passport, false, false);
			if ("generateTC".equals(action)) {
				generateTC(caller.account());
			} else if ("generateCredential".equals(action)) {
				signIn.credential = generateCredential(form.get("CAMNamespace"));
			}
			return signIn;
		}
		if (passport == null && isTrusted(trustToken)) {
			// a trusted request of a service without a signed-in user: the session of the administrator of the settings
			Caller system = trustedPassport == null ? null : callerOf(trustedPassport);
			if (system != null) {
				return new SignIn(system, trustedPassport, false, false);
			}
			SignIn signIn = newSession(account(), true);
			trustedPassport = signIn.passport;
			return signIn;
		}
		if (settings.anonymous()) {
			return newSession(store.byCamid("::Anonymous"), false);
		}
		throw new CamFault("camAuthUserRecoverable", passport == null ? "Sign in to continue." : "The passport has expired. Sign in again.");
	}

	private SignIn logon(Map<String, String> form) throws CamFault {
		String namespace = form.get("CAMNamespace");
		if ((namespace != null && !namespace.isEmpty() && !namespace.equals(settings.namespace()))
				|| !settings.user().equals(form.get("CAMUsername")) || !settings.password().equals(form.get("CAMPassword"))) {
			throw new CamFault("camAuthUserRecoverable", "The provided credentials are invalid.");
		}
		return newSession(account(), true);
	}

	private static boolean isTrusted(String trustToken) {
		try {
			return trustToken != null && JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(trustToken) != null;
		} catch (CAMCryptoException | RuntimeException e) {
			return false;
		}
	}

	private static void checkTrusted(String trustToken, String action) throws CamFault {
		try {
			if (trustToken != null && JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(trustToken) != null) {
				return;
			}
		} catch (CAMCryptoException | RuntimeException e) {
			// not a valid trust token
		}
		throw new CamFault("camAuthUnrecoverable", "The action " + action + " needs a trusted request.");
	}

	/** A session of the owner of the credential object the path selects. */
	private SignIn logonAs(String credentialPath) throws CamFault {
		List<JsonObject> found;
		try {
			found = SearchPath.parse(credentialPath).select(new Caller(store, null, null));
		} catch (IllegalArgumentException e) {
			found = List.of();
		}
		Object owner = found.size() == 1 && "credential".equals(found.get(0).getString("type")) ? found.get(0).get("owner") : null;
		JsonObject account = null;
		if (owner instanceof List && !((List<?>) owner).isEmpty()) {
			account = store.get((String) ((Map<?, ?>) ((List<?>) owner).get(0)).get("id"));
		}
		if (account == null) {
			throw new CamFault("camAuthUserRecoverable", "The credential is not valid.");
		}
		return newSession(account, true);
	}

	/** Creates (or replaces) the trusted credential object of the account: ~/credential. */
	private void generateTC(JsonObject account) throws CamFault {
		synchronized (store) {
			for (JsonObject child : store.children(account)) {
				if ("credential".equals(child.getString("type"))) {
					store.remove(child);
				}
			}
			store.add(account, new JsonObject().set("type", "credential").set("defaultName", "credential"), account.getString("id"));
			try {
				store.save();
			} catch (IOException e) {
				throw new CamFault("camSystemError", "The credential cannot be stored: " + e.getMessage());
			}
		}
	}

	/**
	 * A credential of the namespace (the configured one): a bearer token, encrypted with the common symmetric key, as
	 * {@code <credential><encryptedValue>Base64</encryptedValue></credential>}.
	 */
	private String generateCredential(String namespace) throws CamFault {
		if (namespace != null && !namespace.isEmpty() && !namespace.equals(settings.namespace())) {
			throw new CamFault("camAuthUnrecoverable", "The namespace " + namespace + " is not configured.");
		}
		String token = "<credential><access_token>" + UUID.randomUUID() + "</access_token><token_type>Bearer</token_type></credential>";
		try {
			byte[] encrypted = JCAMCrypto.createEncryptingSession().encryptData(token.getBytes(StandardCharsets.UTF_8));
			return "<credential><encryptedValue>" + Base64.getEncoder().encodeToString(encrypted) + "</encryptedValue></credential>";
		} catch (CAMCryptoException e) {
			throw new CamFault("camCryptoError", "The credential cannot be encrypted: " + e.getMessage());
		}
	}

	/**
	 * The capabilities cookie (userCapabilitiesEx) of a signed-in caller: URL-encoded "bits&signature", bits the
	 * ';'-separated hex words of the capabilities' bits (the last word holds bits 0-31), signature the HMAC of the
	 * passport ID followed by the bits. Null if the keys to sign it are missing.
	 */
	public String capabilitiesCookie(Caller caller, String passport) throws CAMCryptoException {
		long[] words = new long[capabilities.isEmpty() ? 1 : Collections.max(capabilities.values()) / 32 + 1];
		for (Object name : (List<?>) caller.session().get("userCapabilities")) {
			Integer bit = capabilities.get(name);
			if (bit != null) {
				words[words.length - 1 - bit / 32] |= 1L << (bit % 32);
			}
		}
		StringJoiner bits = new StringJoiner(";");
		for (long word : words) {
			bits.add(Long.toHexString(word));
		}
		String signature = JCAMCrypto.createHMACSession().protectData((passport + bits).getBytes(StandardCharsets.UTF_8));
		return signature == null ? null : URLEncoder.encode(bits + "&" + signature, StandardCharsets.UTF_8);
	}

	/** The account of the configured user, created with its folder "My Folders" at its first logon. */
	private JsonObject account() {
		synchronized (store) {
			String camid = settings.namespace() + ":u:" + settings.user();
			JsonObject account = store.byCamid(camid);
			if (account == null) {
				JsonObject namespace = store.byCamid(settings.namespace());
				if (namespace == null) {
					namespace = store.addDirectoryObject(store.childOfClass(store.root(), "directory"), "namespace", settings.namespace(),
							settings.namespace());
				}
				account = store.addDirectoryObject(namespace, "account", camid, settings.user());
				account.put("userName", settings.user());
				store.add(account, new JsonObject().set("type", "folder").set("defaultName", "My Folders"), account.getString("id"));
			}
			return account;
		}
	}

	private SignIn newSession(JsonObject account, boolean named) {
		String passport = "1" + (settings.anonymous() ? "1" : "0") + (named ? "1" : "0") + ":" + UUID.randomUUID();
		JsonArray identity = new JsonArray(ref(account), ref(store.byCamid("::Everyone")));
		if (named) {
			identity.add(ref(store.byCamid("::System Administrators")));
			// the namespace the user signed in to
			identity.add(ref(store.get(account.getString(Store.PARENT))));
		}
		JsonObject session = new JsonObject().set("type", "session").set("defaultName", passport).set(Store.TRANSIENT, true)
				.set("identity", identity).set("userCapabilities", new JsonArray(named ? capabilities.keySet() : List.of()))
				.set("tenantID", "").set("_account", account.getString("id"));
		synchronized (store) {
			store.add(store.childOfClass(store.root(), "session"), session, account.getString("id"));
		}
		passports.put(passport, session.getString("id"));
		return new SignIn(new Caller(store, account, session), passport, true, false);
	}

	private static JsonObject ref(JsonObject o) {
		return new JsonObject().set("id", o.getString("id"));
	}

	/** The caller of a passport, or null if the passport is unknown. */
	public Caller callerOf(String passport) {
		JsonObject session = store.get(passports.get(passport));
		if (session == null) {
			return null;
		}
		return new Caller(store, store.get(session.getString("_account")), session);
	}

	private void logoff(String passport) {
		String id = passport == null ? null : passports.remove(passport);
		JsonObject session = store.get(id);
		if (session != null) {
			synchronized (store) {
				store.remove(session);
			}
		}
	}

	/** Ends the sessions a search path selects; answers how many. */
	public int terminateSessions(Caller caller, String searchPath) {
		int count = 0;
		synchronized (store) {
			for (JsonObject o : SearchPath.parse(searchPath).select(caller)) {
				if ("session".equals(o.getString("type")) && passports.remove(o.getString("defaultName")) != null) {
					store.remove(o);
					count++;
				}
			}
		}
		return count;
	}

	/** The identity of a caller: the search paths of its account, groups and roles. */
	public JsonObject identity(Caller caller) {
		JsonArray self = new JsonArray();
		for (Object ref : (List<?>) caller.session().get("identity")) {
			JsonObject o = store.get((String) ((Map<?, ?>) ref).get("id"));
			if (o != null) {
				self.add(store.searchPath(o));
			}
		}
		return new JsonObject().set("self", self);
	}

	/** Tenants of new objects (write) and of what is read. */
	public void selectTenants(Caller caller, String writeTenantID, String readTenantID) {
		caller.session().put("_writeTenantID", writeTenantID);
		caller.session().put("_readTenantID", readTenantID);
		caller.session().put("tenantID", writeTenantID == null ? "" : writeTenantID);
	}

	private static Map<String, String> formFields(Map<?, ?> header) {
		Map<String, String> fields = new java.util.HashMap<>();
		Map<?, ?> hdrSession = header == null ? null : (Map<?, ?>) header.get("hdrSession");
		Object vars = hdrSession == null ? null : hdrSession.get("formFieldVars");
		if (vars instanceof List) {
			for (Object v : (List<?>) vars) {
				Map<?, ?> var = (Map<?, ?>) v;
				fields.put(String.valueOf(var.get("name")), (String) var.get("value"));
			}
		}
		return fields;
	}
}
