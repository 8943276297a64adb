package com.ibm.bi.flipper.auth;

import com.google.common.net.MediaType;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies whether current logged in user has a capability
 */
public class CapabilityChecker {

    private static final Logger LOG = LoggerFactory.getLogger(CapabilityChecker.class);
    private final Supplier<RESTClientFactory> restClientFactorySupplier;

    CapabilityChecker(Supplier<RESTClientFactory> restClientFactorySupplier) {
        this.restClientFactorySupplier = restClientFactorySupplier;
    }

    /**
     * Default constructor using the shared RESTClientFactory instance
     */
    public CapabilityChecker() {
        this.restClientFactorySupplier =()-> RESTClientFactory.getInstance();
    }

    /**
     * Check if the user has any of the given capabilities
     *
     * @param servletRequest - Servlet Request
     * @param capabilities - capabilities to look for
     * @return If the result is true, the  user is capable
     */
    public  boolean hasAnyCapability(HttpServletRequest servletRequest, String... capabilities) {

        //Can be switched off via the ignore-user-identity system property
        if (Boolean.getBoolean("ignore-user-identity")){
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. All
            // checks then pass without a remote call.
            return true;
        }

        boolean isSysAdmin;
        // The client is built from the incoming request and closed on leaving the block, whether
        // the call returns or throws.
        try (RESTClient client = restClientFactorySupplier.get().getClient(servletRequest)) {
            JsonObject obj = client.getResource("/bi/v1/users/~/capabilities", MediaType.JSON_UTF_8.toString());

            // A null response counts as not capable.
            return obj == null ? false : isUserCapable(obj,capabilities);

        } catch (IOException e) {
            // Request or close failures deny access and are only logged at debug level.
            LOG.debug("Current user is not a System Administration. ", e);
            isSysAdmin = false;
        }
        return isSysAdmin;

    }

    /**
     * @param obj - JSONObject
     * @param capabilities - capabilities to look for
     * @return true if the "userCapabilities" array contains any of the given capabilities
     */
    static boolean isUserCapable(JsonObject obj,String... capabilities){

        // Any exception while reading the response counts as not capable, so a malformed body
        // denies rather than fails.
        try {
            boolean isCapable =false;
            JsonArray capabilitiesList = obj.getArray("userCapabilities");
            for(Object capability:capabilitiesList )
            {
               for(String requestedCapability: capabilities){
                   // A match needs an exact equals hit. With no requested capabilities the result
                   // is always false.
                   if(capability.equals(requestedCapability)){
                       isCapable = true;
                       // This leaves only the inner loop. Later elements are still scanned, but
                       // the result stays true.
                       break;
                   }
               }

            }
            return isCapable;
        } catch (Exception e) {
            LOG.debug("the user is not system administrator", e);
            return false;
        }

    }

}
