/*
 * Admits requests only from trusted services named by the effective ITrustVerificationFilter
 * annotation. filter reads the X-CA-Authorization header and verifies the token to obtain a
 * service ID. It accepts the request when the allowed set contains that ID or the wildcard any,
 * storing the ID under TRUSTED_SERVICE_ID for later stages. Each failure yields a message that is
 * logged as an error and returned as a 400 when abort is true, or logged as a warning while the
 * request continues.
 */
package com.ibm.bi.rs;

import com.ibm.bi.platform.commons.CommonsMessageKeys;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request filter that filters out requests for tokens for invalid services.
 */
@Provider
@ITrustVerificationFilter()
public class TrustVerificationFilter extends BaseContainerRequestFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrustVerificationFilter.class);

    /**
     * Request property key under which the verified service ID is published.
     */
    public static final String TRUSTED_SERVICE_ID = "TrustVerificationFilter.ServiceID";

    private static final boolean disabled = Boolean.getBoolean("TrustVerificationFilter.disable");

    @Context
    protected ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (!disabled) {
    
            Message msg = null;
            String trustHeader = requestContext.getHeaderString("X-CA-Authorization");
            if (StringUtils.isEmpty(trustHeader)) {
                msg = CommonsMessageKeys.trust_header_required.buildMessage();
            } else {
                    String serviceID = getServiceIDAndVerifyToken(trustHeader);
                    // A verification failure and an empty ID both lead here, since
                    // getServiceIDAndVerifyToken returns null on error.
                    if (StringUtils.isEmpty(serviceID)) {
                        msg = CommonsMessageKeys.bad_trust_header.buildMessage();
                    } else {
                        Set<String> services = getServiceNames();
                        // For example, services {reporting} admits a token for reporting and
                        // rejects one for any other ID.
                        if (services.contains("any") || services.contains(serviceID)) {
                            requestContext.setProperty(TRUSTED_SERVICE_ID, serviceID);
                            return;
                        } else {
                            msg = CommonsMessageKeys.service_not_trusted.buildMessage(serviceID);
                        }
                }  
            }
            
            // msg is non-null here, because every path that does not return sets it.
            if (abort()) {
                LOGGER.error(msg.getMessage());
                    requestContext.abortWith(abortResponse(msg.getLocalizedMessage()));
            } else {
              LOGGER.warn(msg.getMessage());
            }
        }
    }

    /**
     * Crypto failures are logged at info level and reported as null rather than thrown.
     */
    protected String getServiceIDAndVerifyToken(String token) {
        try {
            return JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(token);
        } catch (CAMCryptoException e) {
             LOGGER.info("problem verifying trust token", e);
        }
        return null;
    }

    /**
     * Trust failures answer 400, unlike the 403 used by the admin and capability filters.
     */
    protected Response abortResponse(String message) {
        return Response.status(Response.Status.BAD_REQUEST).entity(message).
                header(HttpHeaders.CONTENT_TYPE, "text/plain").build();
    }

    Set<String> getServiceNames() {
        ITrustVerificationFilter itvf = (ITrustVerificationFilter) getEffectiveAnnotation(ITrustVerificationFilter.class);
        if (itvf != null) {
            return new HashSet<>(Arrays.asList(itvf.services()));
        }
        // Without an annotation every verified service is accepted.
        return new HashSet<>(Arrays.asList("any"));
    }

    boolean abort() {
        ITrustVerificationFilter itvf = (ITrustVerificationFilter) getEffectiveAnnotation(ITrustVerificationFilter.class);
        if (itvf != null) {
            return itvf.abort();
        }
        return true;
    }


}
