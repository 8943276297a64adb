package com.ibm.bi.platform.commons.shared;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * Which calls to a service's own context the blocking filter turns away: those from outside this machine.
 */
class BIBlockingFilterTest {

    /** A call to the account service's users from the address, with the proxy header. */
    private static HttpServletRequest proxiedCallFrom(String remoteAddr) {
        return (HttpServletRequest) Proxy.newProxyInstance(BIBlockingFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getContextPath":
                        return "/account";
                    case "getPathInfo":
                        return "/v1/users";
                    case "getHeader":
                        return "X-CA-Proxy".equals(args[0]) ? "true" : null;
                    case "getLocalName":
                        return "bi.example";
                    case "getRemoteAddr":
                        return remoteAddr;
                    default:
                        return null;
                    }
                });
    }

    @Test
    void theProxyHeaderOpensNothingToOutsideCallers() {
        BIBlockingFilter filter = new BIBlockingFilter();
        assertTrue(filter.blockedRequest(proxiedCallFrom("192.0.2.10")));
        assertFalse(filter.blockedRequest(proxiedCallFrom("127.0.0.1")));
    }
}
