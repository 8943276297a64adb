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
 * Verifies whether current logged in user is system admin
 */
public class SysAdminAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(SysAdminAuthenticator.class);
    Supplier<RESTClientFactory> restClientFactorySupplier;

    SysAdminAuthenticator(Supplier<RESTClientFactory> restClientFactorySupplier) {
        this.restClientFactorySupplier = restClientFactorySupplier;
    }

    /**
    * Default constructor using the shared RESTClientFactory instance
     */
    public SysAdminAuthenticator() {
        this.restClientFactorySupplier =()-> RESTClientFactory.getInstance();
    }

    /**
     * Check if the user is system admin
     *
     * @param servletRequest - Servlet Request
     * @return If the result is true, the  user is system admin
     */
    public  boolean validateUserIdentityAsSysAdmin(HttpServletRequest servletRequest) {

        //Can be switched off via the ignore-user-identity system property
        if (Boolean.getBoolean("ignore-user-identity")){
            // Boolean.getBoolean needs the property to equal "true", ignoring case. Every user is
            // then treated as admin without a remote call.
            return true;
        }

        boolean isSysAdmin;
        // The client is built from the incoming request and closed on exit, including after the
        // early return.
        try (RESTClient client = restClientFactorySupplier.get().getClient(servletRequest)) {
            JsonObject obj = client.getResource("/bi/v1/identity", MediaType.JSON_UTF_8.toString());

            return obj == null ? false : isUserSysAdmin(obj);

        } catch (IOException e) {
            LOG.debug("Current user is not a System Administration. ", e);
            // I/O failure denies access and is logged only at debug level.
            isSysAdmin = false;
        }
        return isSysAdmin;

    }

    /**
     * @param obj - JSONObject
     * @return true if any identity in the "data" array is the System Administrators role
     */
    static boolean isUserSysAdmin(JsonObject obj){

        boolean isSysAdmin=false;
        try {
            JsonArray identityList = obj.getArray("data");
            for(Object identityObject:identityList )
            {
                // A non-object element throws here. The catch below then makes the whole check
                // false, even if another element would match.
                JsonObject user =(JsonObject)identityObject;
                // The assignment keeps the match result, and the loop stops at the first System
                // Administrators role.
                if(isSysAdmin = isSysAdmin(user)){
                    break;
                }

            }
            return isSysAdmin;
        } catch (Exception e) {
            LOG.debug("the user is not system administrator", e);
            return false;
        }

    }

    /**
     * @param identity - JSONObject
     * @return true if the identity is the System Administrators role
     */
    static boolean isSysAdmin(JsonObject identity) {
        boolean authorized = false;
        // A null identity is treated as not an administrator.
        if (identity != null) {
            String searchpath = identity.getString("searchPath");
            String type = identity.getString("type");
            if (searchpath != null && type != null) {
                // Both values must match exactly. The same searchPath with a type other than
                // "role" is rejected.
                if ("CAMID(\"::System Administrators\")".equals(searchpath) && "role".equals(type)) {
                    authorized = true;
                }
            }
        }
        return authorized;
    }

}
