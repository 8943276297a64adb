/*
 * Rejects requests whose caller lacks the capabilities named by the effective ICapabilitiesFilter
 * annotation. filter reads the required list and match mode from the annotation, fetches the
 * caller's capabilities from the platform, and compares them with capabilitiesMatch. A mismatch or
 * a failed lookup ends the request with a 403 plain-text message unless abort is false, in which
 * case the request continues. The system property CapabilitiesFilter.disable turns the filter off.
 */
package com.ibm.bi.rs;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.CommonsMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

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
 * Request filter that filters out requests for users that do not have correct capabilities
 */
@Provider
@ICapabilitiesFilter()
public class CapabilitiesFilter extends BaseContainerRequestFilter implements ContainerRequestFilter {

    public enum MatchType {
        ANY, ALL
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(CapabilitiesFilter.class);

    private static final boolean disabled = Boolean.getBoolean("CapabilitiesFilter.disable");

    @Context
    protected ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest servletRequest;
    
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (!disabled) {
    
            MatchType matchType = getMatchType();
            
            final String[] capabilitiesToCheck = getCapabilitiesList();
            
            // No required capabilities means nothing to check, so the request passes without a
            // remote call.
            if (capabilitiesToCheck == null || capabilitiesToCheck.length <= 0) {
                return;
            }
            
            JsonArray userCapabilities = getUserCapabilities();
            
            if (userCapabilities != null) {
                // For example, a caller holding [read] against required [read, write] fails under
                // ALL but passes under ANY.
                if (!capabilitiesMatch(matchType, userCapabilities, capabilitiesToCheck)) {
                    if (abort()) {
                        requestContext.abortWith(abortResponse(CommonsMessageKeys.capabilities_required.buildMessage(
                                                                                        Arrays.toString(capabilitiesToCheck)).getLocalizedMessage()));
                  }
                }
                } else {
                // Lookup failure is treated as a denial when abort is true, since no capabilities
                // can be confirmed.
                LOGGER.error("error retrieving user capabilities");
                    if (abort()) {
                    requestContext.abortWith(abortResponse(CommonsMessageKeys.capabilities_check.buildMessage()
                            .getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * Returns early on the first decisive element: the first present capability for ANY, the first
     * missing one for ALL.
     */
    boolean capabilitiesMatch(MatchType matchType, JsonArray userCapabilities, String[] capabilitiesToCheck) {

        // Copying into a set makes each membership test constant time rather than a scan of the
        // array.
        HashSet<Object> ucs = new HashSet<>(userCapabilities);
        
        for (String capability : capabilitiesToCheck) {
            if (ucs.contains(capability)) {
                if (matchType.equals(MatchType.ANY)) {
                    return true;
                }
            } else if (matchType.equals(MatchType.ALL)) {
                return false;
            }
        }
        // Reached only when nothing decided early: under ALL every capability was present, so
        // true; under ANY none was, so false.
        return !matchType.equals((MatchType.ANY));
    }
    
    String[] getCapabilitiesList() {
        ICapabilitiesFilter icf = (ICapabilitiesFilter) getEffectiveAnnotation(ICapabilitiesFilter.class);
        if (icf != null) {
            return icf.capabilities();
        }
        return null;
    }

    /**
     * Falls back to ANY only when no annotation is found; an annotation that omits match gets ALL,
     * its declared default.
     */
    MatchType getMatchType() {
        MatchType annotation = null;
        ICapabilitiesFilter icf = (ICapabilitiesFilter) getEffectiveAnnotation(ICapabilitiesFilter.class);
        if (icf != null) {
            annotation = icf.match();
        }
        return (annotation == null ? MatchType.ANY : annotation);
    }

    /**
     * Returns null on any exception from the call; otherwise the userCapabilities array of the
     * response.
     */
    JsonArray getUserCapabilities() {
        JsonObject me = null;
        try (RESTClient client = RESTClientFactory.getInstance().getClient(servletRequest)) {
            me = client.getResource("/bi/v1/user_capabilities", "application/json");
        } catch (Exception e) {
            LOGGER.error("error", e);
            return null;
        }
        return me.getArray("userCapabilities");
    }
    
    protected Response abortResponse(String message) {
        return Response.status(Response.Status.FORBIDDEN).entity(message).
                header(HttpHeaders.CONTENT_TYPE, "text/plain").build();
    }

    boolean abort() {
        ICapabilitiesFilter icf = (ICapabilitiesFilter) getEffectiveAnnotation(ICapabilitiesFilter.class);
        if (icf != null) {
            return icf.abort();
        }
        return true;
    }

}
