package com.ibm.bi.search.common;

import java.util.Collections;
import java.util.List;

/**
 * An Identity which represents unauthenticated users in general ("nobody").
 */
public class UnauthenticatedIdentity extends Identity {

	//no tenant
    private static final String NO_TENANT_ID = null;
    
    private static final List<String> NO_READ_TENANT_IDS = Collections.emptyList();

	/**
	 * Passes no CAM ids, a null tenant id and an empty read-tenant list; callers must allow for
	 * the null tenant.
	 */
	public UnauthenticatedIdentity() {
		super(Collections.<String>emptyList(), NO_TENANT_ID, NO_READ_TENANT_IDS);
	}

	@Override
	public boolean isUnauthenticated() {
		return true;
	}

}
