/*
 * Checks the LoggingSessions duration parser and the byte cap of SizeLimitedInputStream by their
 * results at and around their limits.
 */
package com.ibm.bi.logging.glug.rs.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.logging.glug.rs.internal.SizeLimitedInputStream;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** The limits the service puts on its input: session durations and the size of uploaded configurations and topics. */
class GlugInputRulesTest {

    private static int duration(String json) throws IOException {
        return LoggingSessions.readDuration(JSONObject.parse(json));
    }

    @Test
    void sessionDurationsAreReadInSecondsOrMinutesAndClamped() throws Exception {
        // 10 seconds is raised to 30.
        assertEquals(30, duration("{\"durationSec\": 10}"));
        // Minutes may be a decimal string: 1.5 min gives 90 s.
        assertEquals(90, duration("{\"durationMin\": \"1.5\"}"));
        // 90 min is 5400 s, which is clamped down to 3600.
        assertEquals(3600, duration("{\"durationMin\": 90}"));
        // An unparseable durationSec falls back to durationMin, and 2 min gives 120 s.
        assertEquals(120, duration("{\"durationSec\": \"abc\", \"durationMin\": 2}"));
        // With neither key present the parser throws.
        assertThrows(IllegalArgumentException.class, () -> duration("{\"durationHours\": 1}"));
    }

    @Test
    void inputBeyondTheLimitIsRefused() throws Exception {
        byte[] limit = new byte[200 * 1024];
        // Exactly the limit, 200 × 1024 = 204800 bytes, reads through whole; one byte more throws
        // SizeLimitException.
        assertEquals(limit.length, IOUtils.toByteArray(new SizeLimitedInputStream(new ByteArrayInputStream(limit), limit.length)).length);
        assertThrows(SizeLimitedInputStream.SizeLimitException.class,
                () -> IOUtils.toByteArray(new SizeLimitedInputStream(new ByteArrayInputStream(new byte[limit.length + 1]), limit.length)));
    }
}
