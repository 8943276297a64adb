/*
 * Resolves the current user's identity from the content manager session on first use. The first
 * call to any Identity method queries the session once for its identity list and capabilities,
 * then keeps that JSON and the account ID for later calls. The account ID is the id of the first
 * identity entry whose type is account. If there is none, initialization throws and accountStoreID
 * stays null, so the next call queries again.
 */
package com.ibm.bi.content.appres.home;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.ContentManager;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMIdentity implements Identity {

	private final Logger LOG = LoggerFactory.getLogger(CMIdentity.class);
	private JsonObject sessionJson;
	private final ContentManager cm;
	private String accountStoreID;

	@Inject
	public CMIdentity(ContentManager cm) {
		this.cm = cm;
	}

	private void initialize()
	{
		// accountStoreID doubles as the initialized flag, so sessionJson is set before any method
		// reads it.
		if (accountStoreID == null) {
			sessionJson = querySession();
			accountStoreID = extractCAMID();
		}
	}

	/**
	 * get the identity object from the content manager session
	 */
	private JsonObject querySession()
	{
		try {
			final JsonObject res = cm.query("~~", new JsonArray("identity","userCapabilities"), null, true);
			// A missing objects array raises an exception here, which the catch turns into a
			// ContentException.
			return res.getArray("objects").getObject(0);
		} catch (Exception e) {
			LOG.debug("failed to get user identity", e);
			throw new ContentException("failed to query session", e);
		}
	}

	/**
	 * @return a String identifying the user
	 */
	@Override
	public String getAccountID()
	{
		initialize();
		return accountStoreID;
	}

	@Override
	public boolean userHasCapability(String capability)
	{
		initialize();
		JsonArray userCapabilities = sessionJson.getArray("userCapabilities");
		return (userCapabilities != null && userCapabilities.contains(capability));
	}

	@Override
	public boolean contains(String storeID)
	{
		initialize();
		JsonArray identities = sessionJson.getArray("identity");
		// Matches storeID against every entry's id, whatever its type field says.
		for (JsonObject ident : identities.items(JsonObject.class)) {
			if (StringUtils.equals(storeID, ident.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	private String extractCAMID() {
		String accountId = findAccountID(sessionJson.getArray("identity"));
		if (accountId == null) {
			throw new ContentException("failed to extract user identity");
		}
		return accountId;
	}

	private String findAccountID(JsonArray identities) {
		if (identities != null) {
			for (JsonObject ident : identities.items(JsonObject.class)) {
				if ("account".equals(ident.getString("type"))) {
					return ident.getString("id");
				}
			}
		}

		return null;
	}
}
