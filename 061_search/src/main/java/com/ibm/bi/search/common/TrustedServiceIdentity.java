package com.ibm.bi.search.common;

import java.util.Collections;
import java.util.List;

/**
 * A special identity reserved for service-originated requests, which acts as a system administrator.
 * 
 * The trusted identity has no associated tenant and no CAM ids.
 */
public class TrustedServiceIdentity extends UnauthenticatedIdentity {

	/**
	 * Grants system admin rights while still inheriting isUnauthenticated() as true, so code
	 * checking either flag sees it.
	 */
	@Override
	public boolean isSystemAdmin() {
		return true;
	}

	@Override
	public List<String> getCAMIds() {
		return Collections.emptyList();
	}
}
