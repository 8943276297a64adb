/*
 * Checks BaseResource.validatePutPayload with defaultName and disabled as the allowed keys and
 * defaultName as mandatory. It returns null for an accepted payload and otherwise a message. The
 * checks run in order: empty payload, then keys outside the allowed list, then a blank mandatory
 * value.
 */
package com.ibm.bi.admin.core.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

/** The checks every PUT of the admin resources makes on its payload before it updates anything. */
class PutPayloadRulesTest {

    private final BaseResource resource = new BaseResource();

    private String check(String json) throws Exception {
        return resource.validatePutPayload(JsonObject.parseString(json, false), new String[] { "defaultName", "disabled" }, "defaultName");
    }

    @Test
    void emptyUnsupportedAndBlankMandatoryPayloadsAreRefusedInThatOrder() throws Exception {
        assertEquals("EMPTY_PAYLOAD", check("{}"));
        // The empty defaultName is not reported because the unsupported tenantID is found first.
        String unsupported = check("{\"defaultName\":\"\",\"tenantID\":\"t\"}");
        assertTrue(unsupported.contains("tenantID"), unsupported);
        // A name of spaces only counts as blank, and its message differs from the unsupported-key
        // one.
        String blank = check("{\"defaultName\":\"  \"}");
        assertTrue(blank.contains("defaultName") && !blank.equals(unsupported), blank);
        // The mandatory key is checked only when present, so a payload without it passes.
        assertNull(check("{\"disabled\":true}"));
        assertNull(check("{\"defaultName\":\"T\",\"disabled\":false}"));
    }
}
