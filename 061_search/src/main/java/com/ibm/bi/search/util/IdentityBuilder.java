/*
 * Fetches the current user's identity from the internal identity REST resource. It turns the JSON
 * response into an Identity made of the self IDs, the session tenant ID and the readable tenant
 * IDs. The RESTClient holds state between steps: the header is set, then the request is made, then
 * the response or error string is read back from the same client, so these calls must stay in that
 * order.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.search.common.Identity;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class to create an identity for the user.
 */

public class IdentityBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String TENANCY = "tenancy";
    private static final String SELF = "self";
    private static final String TENANTID = "tenantID";
    private static final String READTENANTIDS = "readTenantIDs";
    private static final String UPS_INTERNAL_IDENTITY_PATH = "identity/internal";

    private RESTClient client;

    /**
     * Constructor with client
     *
     * @param client
     */
    public IdentityBuilder(RESTClient client) {
        this.client = client;
    }

    /** Creates a user identity for the current user against the UPS.
     *
     * @return A Identity instance.
     */
    public Identity createUserIdentity() throws IOException {
        // The header is set before getResource so that it applies to this request.
        client.setRequestHeader("If-Modified-Since", null);
        final int status = client.getResource(BIService.getPath(UPS_INTERNAL_IDENTITY_PATH));
        List<String> camIds = null;
        String tenantID = null;
        List<String> listOfReadTenantIds = null;
        Identity identity = null;

        // Only a 200 status with a JSON body gives an Identity. Any other status, or a null body,
        // logs the client's error string and returns null, so callers must handle null as well as
        // IOException.
        if (status == 200) {
            JsonObject object = client.getResponseAsJsonObject();
            if (object != null) {
                camIds = getTheListOfIdentityCAMIds(object);
                tenantID = getSessionTenantId (object);
                listOfReadTenantIds = getTheListOfReadTenantIds(object);
                identity = new Identity(camIds, tenantID, listOfReadTenantIds);
                return identity;
            }
        }
        LOG.error("Error retrieving identity - {}", client.getErrorResponseString());
        return null;
    }

    /**
     * A missing tenancy or readTenantIDs gives an immutable empty list. Each element is cast to
     * String, so an entry that is not a string throws ClassCastException.
     */
    private static List<String> getTheListOfReadTenantIds(JsonObject saCamIdentity) {
        JsonObject tenancy = saCamIdentity.getObject(TENANCY);
        if(tenancy == null) {
            return Collections.emptyList();
        }
        JsonArray readTenantIds = tenancy.getArray(READTENANTIDS);
        if (readTenantIds == null) {
            return Collections.emptyList();
        }
        List<String> listOfReadTenantIds = new ArrayList<>();
        for (Object readTenantId: readTenantIds) {
            listOfReadTenantIds.add((String)readTenantId);
        }
        return listOfReadTenantIds;
    }

    /**
     * Returns a fixed-size list from Arrays.asList, or an immutable empty list when self is
     * absent.
     */
    private static List<String> getTheListOfIdentityCAMIds(JsonObject saCamIdentity) {
        JsonArray objArray = saCamIdentity.getArray(SELF);
        if (objArray != null) {
            return Arrays.asList(objArray.toArray(new String[0]));
        }
        return Collections.emptyList();
    }

    private static String getSessionTenantId(JsonObject saCamIdentity) {
        JsonObject tenancy = saCamIdentity.getObject(TENANCY);
        // Unlike the list helpers, a missing tenancy gives an empty string, but a tenancy without
        // tenantID gives null.
        return tenancy != null? (String)tenancy.get(TENANTID) : "";
    }
}
