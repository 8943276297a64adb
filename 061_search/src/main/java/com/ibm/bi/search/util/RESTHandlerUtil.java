package com.ibm.bi.search.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.rest.UserProfile;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Utility methods for REST API services
 */
public class RESTHandlerUtil {
    /**
     * These static overrides are shared by all threads; any non-null one short-circuits the real
     * REST lookup until reset.
     */
    private static Identity testIdentity = null;
    private static Boolean testHasUserCapability = null;
    private static UserPreferences testUserPreferences = null;
    private static RESTClientFactory clientFactory = RESTClientFactory.getInstance();
    private static boolean isIntegrationTest = false;

    private RESTHandlerUtil() {
    }

    /**
     * Only to be used in Unit Tests
     */
    public static void reset() {
        setTestIdentity(null, null);
        setTestHasUserCapability(null);
        setTestUserPreferences(null);
        // Restores the shared factory so a substitute set by one test does not carry into later
        // ones.
        setClientFactoryForTesting(RESTClientFactory.getInstance());
        setIntegrationTestFlag(false);
    }

    /**
     * Parse json to a JSON Object
     *
     * @param jsonString a String containing json
     * @return Return the json String as a JSON object
     */
    public static JsonObject parseJSONObject(String jsonString) {

        JsonParser parser = new JsonParser();
        JsonObject sentDocumentObj = null;

        try {
            // Only IOException becomes INVALID_DATA_FORMAT; input that parses to a non-object
            // fails this cast with ClassCastException, and a null string throws
            // NullPointerException.
            sentDocumentObj = (JsonObject) parser.parse(new StringReader(jsonString));
        } catch (IOException e) {
            throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, e);
        }
        return sentDocumentObj;
    }

    /**
     * Parse json to a JSON Array
     *
     * @param jsonString a String containing json
     * @return Return the json String as a JSON Array
     */
    public static JsonArray parseJSONArray(String jsonString) {

        JsonParser parser = new JsonParser();
        JsonArray sentDocumentObj = null;

        try {
            // Same rule as parseJSONObject: a non-array result fails the cast rather than mapping
            // to INVALID_DATA_FORMAT.
            sentDocumentObj = (JsonArray) parser.parse(new StringReader(jsonString));
        } catch (IOException e) {
            throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, e);
        }
        return sentDocumentObj;
    }

    /**
     * Gets the user capabilities by the current user making the request.
     *
     * @param request        <code>HttpServletRequest</code>
     * @param capability The <code>String</code> full name capability
     * @return Boolean Flag indicating whether user has capability
     */
    public static boolean getUserCapability(HttpServletRequest request, String capability) {
        // If we ever decide to set test values then return it
        if (testHasUserCapability != null) {
            // The override gives the same answer for every capability name.
            return testHasUserCapability;
        }
        try (RESTClient client = clientFactory.getClient(request)) {

            UserProfile userCapabilities = new UserProfile(client);

            JsonArray capabilities = userCapabilities.getUserCapabilities();

            // A null capability list counts as not having the capability.
            return capabilities != null && capabilities.contains(capability);
        } catch (Exception e) {
            // Any failure, not only IOException, is wrapped here, whereas getUserIdentity maps
            // only IOException.
            throw SearchException.wrap(e, "Failed to get user capability");
        }
    }

    /**
     * Returns the user information associated with the servlet request
     *
     * @param theRequest the servlet request
     * @return the user identity; throws if the user is not authenticated
     */
    public static Identity getUserIdentity(HttpServletRequest theRequest) {
        // we don't want to go through the overhead of querying for user details in unit test mode;
        // just return the testIdentity value when one is set
        if (testIdentity != null) {
            // An unauthenticated override yields the same 401 as the real path.
            if (testIdentity.isUnauthenticated()) {
                throw new SearchException(SearchMessageKeys.AUTHENTICATON_REQUIRED, HttpServletResponse.SC_UNAUTHORIZED);
            }

            return testIdentity;
        } else {
            try (RESTClient client = clientFactory.getClient(theRequest)) {
                IdentityBuilder identityBuilder = new IdentityBuilder(client);
                Identity identity = identityBuilder.createUserIdentity();
                // A null identity from the builder means the user is not authenticated, reported
                // as 401.
                if (identity == null) {
                    throw new SearchException(SearchMessageKeys.AUTHENTICATON_REQUIRED, HttpServletResponse.SC_UNAUTHORIZED);
                }
                // set the user's locales
                UserProfile userProfile = new UserProfile(client);
                // Both lookups share this one client, which try-with-resources closes after the
                // return.
                identity.setUpLocales(userProfile.getProductLocale(), userProfile.getContentLocale());
                identity.setUserStoreID(userProfile.getUserID());
                return identity;

            } catch (IOException e) {
                // An IOException from either lookup is reported as 401, not as an internal error.
                throw new SearchException(SearchMessageKeys.AUTHENTICATON_REQUIRED, HttpServletResponse.SC_UNAUTHORIZED, e);
            }
        }
    }

    /**
     * Sets the identity used as the return value for {@link #getUserIdentity(HttpServletRequest)}
     *
     * @param identity the identity (which can be null) to return
     * @param storeID name of the store
     */
    public static void setTestIdentity(Identity identity, String storeID) {
        setTestIdentity(identity, storeID, null);
    }

    /**
     * Sets the identity used as the return value for {@link #getUserIdentity(HttpServletRequest)}
     *
     * @param identity the identity (which can be null) to return
     * @param storeID name of the store
     * @param contentLocale content locale to use for the identity
     */
    public static void setTestIdentity(Identity identity, String storeID, String contentLocale) {
        testIdentity = identity;
        if (testIdentity != null) {
            // These setters change the passed identity object itself, so the caller's instance
            // carries the store ID and locale afterward.
            testIdentity.setUserStoreID(storeID);
            testIdentity.setContentLocale(contentLocale);
        }
    }

    /**
     * Sets the return value for {@link #getUserCapability(HttpServletRequest, String)}
     *
     * @param hasUserCapability whether or not the user has the capability
     */
    public static void setTestHasUserCapability(Boolean hasUserCapability) {
        testHasUserCapability = hasUserCapability;
    }

    /**
     * Sets the user preferences
     *
     * @param userPreferences User preferences
     */
    public static void setTestUserPreferences(UserPreferences userPreferences) {
        testUserPreferences = userPreferences;
    }

    /**
     * Gets the test user preferences
     *
     * @return userPreferences User preferences
     */
    public static UserPreferences getTestUserPreferences() {
        return testUserPreferences;
    }

    public static Response checkRequestPreconditions(Request request, Date lastModified) {
        if (lastModified != null) {
            // A null date skips the check. JAX-RS returns a builder only when the conditional
            // headers call for a short response such as 304 or 412; null means proceed.
            ResponseBuilder responseBuilder = request.evaluatePreconditions(lastModified);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
        }
        // Null tells the caller to build the full response.
        return null;
    }

    /**
     * Tells this class that the REST APIs are being called from Integration tests.
     *
     * @param isIT true if integration test
     */
    public static void setIntegrationTestFlag(boolean isIT) {
        isIntegrationTest = isIT;
    }

    public static boolean isIntegrationTest() {
        return isIntegrationTest;
    }

    /**
     * Gets the current REST Client factory.
     */
    public static RESTClientFactory getClientFactory() {
        return clientFactory;
    }

    /**
     * Sets the test Client factory.
     *
     * @param factory The test factory
     */
    public static void setClientFactoryForTesting(RESTClientFactory factory) {
        // Static, so the new factory serves every thread until reset.
        clientFactory = factory;
    }

}
