/*
 * Checks how AdminExceptionMapper turns exceptions into responses. An HttpException keeps its
 * status and gives an errors entry with the message code and localized text, and an AdminException
 * keeps its Response.Status. Any other exception becomes a 500 with two entries, and a
 * WebApplicationException hands back its own response. Each test builds a fresh mapper with a
 * proxy request set into it by reflection.
 */
package com.ibm.bi.admin.core.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/** How the admin service reports a failed request: status and {"errors":[...]} with the service's messages. */
class AdminExceptionMapperTest {

    private static AdminExceptionMapper mapper() throws Exception {
        // The proxy answers only getLocale, with English so the expected texts are English, and
        // getRequestURI; every other request method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AdminExceptionMapperTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getLocale":
                        return Locale.ENGLISH;
                    case "getRequestURI":
                        return "/admin-service/v1/test";
                    default:
                        return null;
                    }
                });
        AdminExceptionMapper mapper = new AdminExceptionMapper();
        // The request goes into the mapper's private field named request; renaming that field
        // makes this helper fail with NoSuchFieldException.
        Field field = AdminExceptionMapper.class.getDeclaredField("request");
        field.setAccessible(true);
        field.set(mapper, request);
        return mapper;
    }

    private static JsonArray errors(Response response) {
        // The entity must be a JsonObject holding an "errors" array; any other entity type fails
        // here with ClassCastException.
        return ((JsonObject) response.getEntity()).getArray("errors");
    }

    @Test
    void statusComesFromHttpExceptionsAndAnythingElseIsAnInternalError() throws Exception {
        // The id argument fills the message's placeholder, giving "The object ID i42 is not
        // valid." under the English locale.
        Response notFound = mapper().toResponse(new HttpException(404, new Message(MessageKeys.INVALID_OBJECT_ID, "i42")));
        assertEquals(404, notFound.getStatus());
        JsonObject error = errors(notFound).getObject(0);
        assertEquals("ADM-ERR-005", error.getString("code"));
        assertEquals("The object ID i42 is not valid.", error.getString("message"));

        // A plain exception is expected to give two entries: the internal error code first, then
        // the exception's own text.
        Response failed = mapper().toResponse(new IllegalStateException("disk gone"));
        assertEquals(500, failed.getStatus());
        assertEquals("ADM-ERR-001", errors(failed).getObject(0).getString("code"));
        assertEquals("disk gone", errors(failed).getObject(1).getString("message"));

        Response gone = Response.status(410).build();
        // assertSame: the response carried by the exception is returned as the very same object,
        // not rebuilt.
        assertSame(gone, mapper().toResponse(new WebApplicationException(gone)));
    }

    @Test
    void statusComesFromAdminExceptions() throws Exception {
        // NOT_FOUND becomes status 404, and the exception's text is the entry's message.
        Response notFound = mapper().toResponse(new AdminException(Response.Status.NOT_FOUND, "no gateway g1"));
        assertEquals(404, notFound.getStatus());
        assertEquals("no gateway g1", errors(notFound).getObject(0).getString("message"));
    }
}
