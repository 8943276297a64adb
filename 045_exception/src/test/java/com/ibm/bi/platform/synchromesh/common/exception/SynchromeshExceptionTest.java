package com.ibm.bi.platform.synchromesh.common.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Locale;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * The error responses the sync endpoints answer with: a failure wrapped as GEN_INTERNAL_ERROR (its
 * text from the events/errors bundle), and a failed sync request's own status and body.
 */
class SynchromeshExceptionTest {

    @Test
    void wrappedFailureAnswers500WithBundleMessageCodeAndCause() {
        Response response = new SynchromeshException(SynchromeshError.GEN_INTERNAL_ERROR, new IOException("Unexpected character"))
                .getResponse(Locale.FRENCH);

        assertEquals(500, response.getStatus());
        JSONObject entity = (JSONObject) response.getEntity();
        assertEquals("The synchronization service encountered an internal error.", entity.get("msg"));
        assertEquals("SYN-GEN-0001", entity.get("code"));
        assertEquals("Unexpected character", entity.get("exceptionCauseMsg"));
    }

    @Test
    void genericExceptionAnswersWithTheGivenStatusAndEntity() {
        JSONObject error = new JSONObject();
        error.put("title", "conflict");

        Response response = new GenericException(409, error).getResponse(Locale.ENGLISH);

        assertEquals(409, response.getStatus());
        assertSame(error, response.getEntity());
    }
}
