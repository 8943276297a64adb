/*
 * Checks both ConfigAuditLogging message builders on a payload that holds the token signing
 * secret. Each message is the request line, " - ", the action text, ". Payload is: ", and then
 * compact JSON with the secret's value written as XXXXX.
 */
package com.ibm.bi.configweb.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

/** The audit line of a request masks its secret; the request that is then stored keeps the value sent. */
class ConfigAuditLoggingTest {

    @Test
    void theAuditLineIsMaskedAndTheRequestKeepsItsSecret() throws Exception {
        // The second entry shows that other values are written unchanged and that key order is
        // kept.
        JsonObject in = JsonObject.parseString("{\"Admin.tokenLoginTokenSigningSecret\":\"s3cret\",\"a\":\"1\"}", false);
        assertEquals("PUT /keys/global - is called. Payload is: {\"Admin.tokenLoginTokenSigningSecret\":\"XXXXX\",\"a\":\"1\"}",
                ConfigAuditLogging.buildRequestAuditMessageFromJson("PUT /keys/global", "is called", in));
        // After the message is built, the caller's object still holds the real secret.
        assertEquals("s3cret", in.getString("Admin.tokenLoginTokenSigningSecret"));

        // The array contains the same object used above plus one without a secret, so masking is
        // checked inside arrays too.
        JsonArray array = new JsonArray(in, JsonObject.parseString("{\"b\":\"2\"}", false));
        assertEquals("POST /namespaces/authProviders - is called. Payload is: [{\"Admin.tokenLoginTokenSigningSecret\":\"XXXXX\",\"a\":\"1\"},{\"b\":\"2\"}]",
                ConfigAuditLogging.buildRequestAuditMessageFromJsonArray("POST /namespaces/authProviders", "is called", array));
        // The original secret also remains after the array message is built.
        assertEquals("s3cret", in.getString("Admin.tokenLoginTokenSigningSecret"));
    }
}
