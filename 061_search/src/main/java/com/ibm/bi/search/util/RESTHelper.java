/*
 * Instance wrapper whose methods each delegate to the matching static RESTHandlerUtil method. Test
 * values set on RESTHandlerUtil, such as the test identity, capability and preferences, therefore
 * apply through this class as well.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.search.common.Identity;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * This helper consolidates access to the RESTHandlerUtil methods.
 */
public class RESTHelper {

    public UserPreferences getTestUserPreferences() {
        return RESTHandlerUtil.getTestUserPreferences();
    }

    public boolean getUserCapability(HttpServletRequest request, String capability) {
        return RESTHandlerUtil.getUserCapability(request, capability);
    }

    public Identity getUserIdentity(HttpServletRequest request) {
        return RESTHandlerUtil.getUserIdentity(request);
    }

    /**
     * Returns null when lastModified is null or the preconditions pass; otherwise it returns the
     * built response.
     */
    public Response checkRequestPreconditions(Request request, Date lastModified) {
        return RESTHandlerUtil.checkRequestPreconditions(request, lastModified);
    }
}
