/*
 * Checks the text helpers of the admin core. It covers PathBuilder search paths, FieldsQueryParam
 * parsing and equality, HttpUtils.unquoteString, and Utils.parseDateTime under a default zone
 * other than UTC. It also covers Utils.getPassport on a request without cookies.
 */
package com.ibm.bi.admin.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.admin.core.exceptions.AdminException;

import java.lang.reflect.Proxy;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The search paths, fields, tags and times the admin services read from and write for a client. */
class QueryTextTest {

    @Test
    void searchPathsStayBalancedAndQuoted() {
        // children prefixes "/", equalsTo adds a bracketed predicate with the value in double
        // quotes, and last() adds [last()].
        assertEquals("/account[@a=\"1\"][last()]", new PathBuilder().children("account").equalsTo("@a", "1").last().toString());
        // An or group puts both conditions in one bracket joined by " or ".
        assertEquals("[a=\"1\" or b=\"2\"]", new PathBuilder().beginOrGroup().equalsTo("a", "1").equalsTo("b", "2").endGroup().toString());
        // An id filter made only of commas is expected to add no predicate, leaving "//account".
        assertEquals("//account", new PathBuilder().addAccount().addIDSearchFilter(",,").toString());
        // A double quote in the value is doubled and a single quote kept, so x"y'z becomes
        // "x""y'z".
        assertEquals("[a=\"x\"\"y'z\"]", new PathBuilder().equalsTo("a", "x\"y'z").toString());
    }

    @Test
    void fieldsRejectABraceWithoutAParentAndCompareBothWays() {
        // Both are expected to throw AdminException: a brace with no name before it, and a brace
        // after a dotted name.
        assertThrows(AdminException.class, () -> new FieldsQueryParam("{a}"));
        assertThrows(AdminException.class, () -> new FieldsQueryParam("a.b{c}"));
        // Equality is checked both ways, so neither a subset nor a superset of fields counts as
        // equal.
        assertFalse(new FieldsQueryParam("a,b").equals(new FieldsQueryParam("a")));
        assertFalse(new FieldsQueryParam("a").equals(new FieldsQueryParam("a,b")));
        assertEquals(new FieldsQueryParam("a,c{d}"), new FieldsQueryParam("a,c{d}"));
    }

    @Test
    void tagsTimesAndPassports() {
        assertEquals("abc", HttpUtils.unquoteString("\"abc\""));
        // Only a single fully quoted value is unquoted; a list with a wildcard comes back
        // unchanged.
        assertEquals("\"a\", *", HttpUtils.unquoteString("\"a\", *"));

        TimeZone zone = TimeZone.getDefault();
        // New York is hours away from UTC, so the result is 0 only if the trailing Z decides the
        // zone. The finally block restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(0L, Utils.parseDateTime("1970-01-01T00:00:00.000Z").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }

        // Every method returns null, so getCookies gives null, and getPassport is expected to
        // return null rather than fail.
        HttpServletRequest noCookies = (HttpServletRequest) Proxy.newProxyInstance(QueryTextTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
        assertNull(Utils.getPassport(noCookies));
    }
}
