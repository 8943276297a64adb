/*
 * Checks that P2PDRequestWrapper returns null for a transaction cookie whose value cannot be
 * decoded. The request is a dynamic proxy, so no servlet container is needed.
 */
package com.ibm.bi.logging.glug.support.web;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.logging.glug.support.LoggingConstants;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class P2PDRequestWrapperTest {

    /** A request without the transaction header, carrying the given cookies. */
    private static HttpServletRequest request(Cookie... cookies) {
        // getCookies returns the given cookies, and every other method returns false, 0 or null
        // according to its return type, so header lookups come back null.
        return (HttpServletRequest) Proxy.newProxyInstance(P2PDRequestWrapperTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getCookies".equals(method.getName()) ? cookies
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? 0 : null);
    }

    @Test
    void aTransactionCookieThatCannotBeDecodedIsIgnored() {
        // %zz is not a valid percent escape, so decoding the value fails.
        HttpServletRequest request = request(new Cookie(LoggingConstants.TRANSACTIONCOOKIENAME, "abc%zz"));
        assertNull(new P2PDRequestWrapper(request).getIncomingValue(request));
    }
}
