/*
 * Checks deleteAuthProviders on an AAA parameter that holds one LDAP instance with id NS1, which
 * nests another instance with id IN1. Only an instance listed directly under authProvider is
 * removed by its id.
 */
package com.ibm.bi.config.startupbridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Deleting an auth provider from the AAA settings by its namespace id. */
class StartupXMLTest {

    /**
     * The nested instance has its own id parameter in the same shape, so the test can tell a
     * listed provider from a deeper instance.
     */
    private static final String AAA = "<crn:parameter xmlns:crn=\"urn:t\" name=\"AAA\"><crn:value><crn:instances name=\"authProvider\">"
            + "<crn:instance name=\"LDAP1\" class=\"LDAP\"><crn:parameter name=\"id\"><crn:value>NS1</crn:value></crn:parameter>"
            + "<crn:instance name=\"inner\"><crn:parameter name=\"id\"><crn:value>IN1</crn:value></crn:parameter></crn:instance>"
            + "</crn:instance>"
            + "</crn:instances></crn:value></crn:parameter>";

    @Test
    void onlyAProviderOfTheListIsDeleted() {
        StartupXML startupXML = new StartupXML();
        // IN1 belongs only to the nested instance, so nothing is deleted and null comes back.
        assertNull(startupXML.deleteAuthProviders(AAA, "IN1"));
        // Deleting NS1 removes the LDAP1 instance but keeps the authProvider instances element.
        String left = startupXML.deleteAuthProviders(AAA, "NS1");
        assertFalse(left.contains("LDAP1"));
        assertTrue(left.contains("authProvider"));
    }
}
