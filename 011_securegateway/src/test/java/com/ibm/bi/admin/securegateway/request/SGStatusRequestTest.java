package com.ibm.bi.admin.securegateway.request;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayBaseResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The limits on secure gateways and on destinations per gateway, by user type (no limit is configured, so the
 * defaults hold: trial 1 and 1, full 2 and 5); system administrators are not limited.
 */
class SGStatusRequestTest {

    private static final EndpointProperty END_POINT = new EndpointProperty("POST", "/securegateways");

    /** Whether a caller of the user type (null: /digitalcontext does not answer) may add one more to what exists. */
    private static boolean canCreate(boolean sysAdmin, String userType, int gateways, String gatewayStoreID, int destinations) throws Exception {
        CMRequest cm = new CMRequest() {
            @Override
            public JsonObject queryCMForSGs(String storeID, EndpointProperty endpoint) {
                return objects(gateways);
            }

            @Override
            public JsonObject queryCMForDestinations(String gatewayStoreID, String destStoreID, EndpointProperty endpoint) {
                return objects(destinations);
            }
        };
        SecureGatewayBaseResource caller = new SecureGatewayBaseResource() {
            @Override
            public boolean isSysAdmin(EndpointProperty endPoint) {
                return sysAdmin;
            }

            @Override
            public JsonObject getCAResource(String pathInfo) {
                if (userType == null) {
                    throw new RuntimeException("no digital context");
                }
                return new JsonObject().set("type", userType);
            }
        };
        return new SGStatusRequest(cm).canCreateSG(caller, gatewayStoreID, END_POINT);
    }

    private static JsonObject objects(int count) {
        JsonArray objects = new JsonArray();
        for (int i = 0; i < count; i++) {
            objects.add(new JsonObject().set("id", "o" + i).set("specification", "{}"));
        }
        return new JsonObject().set("objects", objects);
    }

    @Test
    void trialUsersKeepOneGatewayWithOneDestination() throws Exception {
        assertTrue(canCreate(false, "Trial", 0, null, 0));
        assertFalse(canCreate(false, "Trial", 1, null, 0));
        assertTrue(canCreate(false, "trial", 1, "g1", 0));
        assertFalse(canCreate(false, "trial", 1, "g1", 1));
        // without a digital context (and no SG.usertype) the caller counts as a trial user
        assertFalse(canCreate(false, null, 1, null, 0));
    }

    @Test
    void fullUsersKeepTwoGatewaysWithFiveDestinationsEach() throws Exception {
        assertTrue(canCreate(false, "Standard", 1, null, 0));
        assertFalse(canCreate(false, "Standard", 2, null, 0));
        assertTrue(canCreate(false, "Standard", 2, "g1", 4));
        assertFalse(canCreate(false, "Standard", 2, "g1", 5));
    }

    @Test
    void systemAdministratorsAreNotLimited() throws Exception {
        assertTrue(canCreate(true, "Trial", 7, null, 0));
        assertTrue(canCreate(true, "Trial", 7, "g1", 9));
    }
}
