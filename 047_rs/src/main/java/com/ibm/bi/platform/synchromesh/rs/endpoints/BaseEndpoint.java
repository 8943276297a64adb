/*
 * Shared base for the endpoints. It builds a per-request environment on first use and turns any
 * failure into a localized error response after logging the stack.
 */
package com.ibm.bi.platform.synchromesh.rs.endpoints;

import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshError;
import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshException;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;

import javax.ws.rs.core.Response;

public abstract class BaseEndpoint extends BIResource {
	private RequestEnvironment requestEnv;

	/**
	 * Built lazily, then reused for the life of this endpoint instance; the lock keeps two callers
	 * from creating it twice.
	 */
	protected synchronized RequestEnvironment getRequestEnv() {
		if (requestEnv == null) {
			requestEnv = new RequestEnvironment(this.httpServletRequest, getExecService(), getUserPreferences(), buildBaseURL());
		}
		return requestEnv;
	}

	protected Response handleSynchromeshException(SynchromeshException e) {
		LogAdapter.errorExceptionStack(this, e);
		return e.getResponse(this.getRequestEnv().getProductLocale());
	}

	protected Response handleException(Throwable e) {
		LogAdapter.errorExceptionStack(this, e);
		// Any failure that is not a SynchromeshException is reported as a generic internal error,
		// with the cause kept attached.
		SynchromeshException me = new SynchromeshException(SynchromeshError.GEN_INTERNAL_ERROR, e);
		return me.getResponse(this.getRequestEnv().getProductLocale());
	}
}
