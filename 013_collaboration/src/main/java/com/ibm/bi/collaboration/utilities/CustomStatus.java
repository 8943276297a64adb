package com.ibm.bi.collaboration.utilities;

import javax.ws.rs.core.Response;

/**
 * Status codes of the collaboration service beyond the standard ones, so that clients can tell its own error cases
 * apart: a provider token the user must authorize again, a provider API call refused as not authorized, an error
 * answered by the provider's service, and a provider configuration that cannot be read.
 */
public enum CustomStatus implements Response.StatusType {

	TOKEN_INVALID(460, "Token Invalid"),
	API_NOT_AUTHORIZED(461, "API Not Authorized"),
	SERVICE_ERROR(560, "Service Error"),
	PROVIDER_CONFIG_ERROR(561, "Provider Configuration Error");

	private final int code;
	private final String reason;

	CustomStatus(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	@Override
	public int getStatusCode() {
		return code;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.familyOf(code);
	}

	@Override
	public String getReasonPhrase() {
		return reason;
	}
}
