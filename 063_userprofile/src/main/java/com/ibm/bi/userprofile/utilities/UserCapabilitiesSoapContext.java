package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;

/**
 * Our own SoapContext implementation that gives access to the values of
 * cookies set by a response.
 */
public class UserCapabilitiesSoapContext extends SoapContext {

    public UserCapabilitiesSoapContext(HttpServletRequest request) {
        super(request);
    }

    /**
     * Matches the cookie name ignoring case and returns the value of the first match. Returns null
     * when no cookies were set or none has that name.
     */
    public String getSetCookie(String name) {
        if (setCookies == null) {
            return null;
        }
        for (NewCookie nc : setCookies) {
            if (nc.getName().equalsIgnoreCase(name)) {
                return nc.getValue();
            }
        }
        return null;
    }
}
