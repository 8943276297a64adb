/*
 * Trusted context fixed to the ADM-TENANT-REST service that discards cookies and supplies an empty
 * object for its CAM section.
 */
package com.ibm.bi.admin.crypto.utilities;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ServiceTrustedContex extends TrustedContext {

    private static final String ADM_TENANT_REST = "ADM-TENANT-REST";

    public ServiceTrustedContex(HttpServletRequest request) {
        super(request, ADM_TENANT_REST);
    }
    
    @Override
    public void setCookies(List<HttpCookie> cookies) {
        // The given list is ignored; the parent always receives a new empty list.
        super.setCookies(new ArrayList<>());
    }
    
    protected Object createCamSection() {
    	return json.createObject();
    }
}
