/*
 * Blocks requests to resources marked with IAdminFilter unless the caller is an administrator.
 * filter fetches the caller's profile through getMe and admits system administrators, and also
 * tenant administrators when the effective annotation sets tenantAdmin. On success it records the
 * granted role as a request property for later stages. On failure it logs, and unless the
 * annotation sets abort to false, ends the request with a 403 plain-text response.
 */
package com.ibm.bi.rs;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.CommonsMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request filter that filters out requests for non-admin users.
 */
@Provider
@IAdminFilter()
public class AdminFilter extends BaseContainerRequestFilter implements ContainerRequestFilter {
    
    public static final String IS_SYSTEM_ADMIN = "isSystemAdmin";
    public static final String IS_TENANT_ADMIN = "isTenantAdmin";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminFilter.class);
    
    /**
     * Read once when the class loads, so changing the AdminFilter.disable system property later
     * has no effect.
     */
    private static final boolean disabled = Boolean.getBoolean("AdminFilter.disable");

    @Context
    protected ResourceInfo resourceInfo;
    
    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (!disabled) {
    
          // Method-level annotations win over class-level ones; with no annotation, tenant admins
          // are not accepted.
          boolean check4TA = hasTenantAnnotation();
          JsonObject me = getMe(requestContext);
          
          if (me != null) {
              // A system administrator passes even on tenant-only resources, because this test
              // comes first.
              if (me.getBoolean(IS_SYSTEM_ADMIN)) {
                  requestContext.setProperty(IS_SYSTEM_ADMIN, true);
                  return;
              } else if (check4TA && me.getBoolean(IS_TENANT_ADMIN)) {
                  requestContext.setProperty(IS_TENANT_ADMIN, true);
                  return;
              } else {
                  LOGGER.error("User {} is not a member of {} Administrators",
                               me.getString("userName"), (check4TA ? "Tenant" : "System"));
                  // With abort set to false the denial is only logged and the request continues,
                  // without any admin property set.
                  if (abort()) {
                      requestContext.abortWith(abortResponse(CommonsMessageKeys.administrator_user.buildMessage()
                              .getLocalizedMessage()));
                  }
              }
          } else {
              LOGGER.error("Error retrieving 'me' resource.");
              if (abort()) {
                  requestContext.abortWith(abortResponse(CommonsMessageKeys.error_user.buildMessage()
                          .getLocalizedMessage()));
              }
          }
      }
    }

    /**
     * Calls the platform's me endpoint with a client built from the current servlet request; any
     * exception is logged and turned into null, which filter treats as a lookup failure.
     */
    JsonObject getMe(ContainerRequestContext requestContext) {
        JsonObject me = null;
        try (RESTClient client = RESTClientFactory.getInstance().getClient(servletRequest)) {
            me = client.getResource("/bi/v1/me", "application/json");
        } catch (Exception e) {
            LOGGER.error("error", e);
        }
        return me;
    }
    
    protected Response abortResponse(String message) {
        return Response.status(Response.Status.FORBIDDEN).entity(message).
                header(HttpHeaders.CONTENT_TYPE, "text/plain").build();
    }
    
    /**
     * Defaults to true, so an unannotated resource is rejected on failure.
     */
    boolean abort() {
        IAdminFilter af = (IAdminFilter) getEffectiveAnnotation(IAdminFilter.class);
        if (af != null) {
            return af.abort();
        }
        return true;
    }

    boolean hasTenantAnnotation() {
        IAdminFilter af = (IAdminFilter) getEffectiveAnnotation(IAdminFilter.class);
        if (af != null) {
            return af.tenantAdmin();
        }
        return false;
    }
}
