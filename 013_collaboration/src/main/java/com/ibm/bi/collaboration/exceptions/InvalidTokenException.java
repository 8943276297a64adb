/*
 * Builds the error response for a rejected Slack token. The JSON body holds ok false, the error
 * code, the scopes to request, and the config's id, client id and workspace URL, and it is sent
 * with the status CustomStatus.TOKEN_INVALID.
 */
package com.ibm.bi.collaboration.exceptions;

import com.ibm.bi.collaboration.model.SlackConfig;
import com.ibm.bi.collaboration.utilities.CustomStatus;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class InvalidTokenException extends WebApplicationException {

	private static final long serialVersionUID = 3197884725736989431L;

	public InvalidTokenException(String error, SlackConfig slackConfig) {
		this(error, null, slackConfig);
	}

	public InvalidTokenException(String error, String scopeNeeded, SlackConfig slackConfig) {
		super(buildInvalidTokenResponse(error, scopeNeeded, slackConfig));
	}

	static Response buildInvalidTokenResponse(String error, String scopeNeeded, SlackConfig slackConfig) {
		// A null scopeNeeded selects the full default comma-separated list; any given value
		// replaces it entirely.
		String needed = (scopeNeeded != null) ? scopeNeeded : "mpim:write,chat:write:user,files:write:user,channels:read,users:read,groups:read,im:read";
		JsonObject entity = new JsonObject();
		entity.set("ok", false);
		entity.set("error", error);
		entity.set("authScope", needed);
		// slackConfig must be non-null, since its getters are called unconditionally.
		entity.set("authState", slackConfig.getId());
		entity.set("clientId", slackConfig.getClientId());
		entity.set("workspaceUrl", slackConfig.getWorkspaceUrl());
		return Response.status(CustomStatus.TOKEN_INVALID).type("application/json").entity(entity).build();
	}

}
