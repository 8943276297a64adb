/*
 * Servlet filter on FORWARD dispatches that checks an optional X-CA-Authorization header. When the
 * header is present, the token is verified through a JCAMCrypto request session and the returned
 * service ID is stored as a request attribute, which later code reads through getTrustedServiceId.
 * A request without the header continues with the attribute cleared. A token that fails
 * verification is answered with HTTP 400 and "bad trust token", and the chain is not called.
 */
package com.ibm.bi.content.apps.resources.filters;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(urlPatterns = { "/*" }, dispatcherTypes = { DispatcherType.FORWARD })
public class TrustVerificationFilter implements Filter
{
    private static final Logger LOG = LoggerFactory.getLogger(TrustVerificationFilter.class);

    // This is the request attribute key under which the verified service ID is stored and from
    // which getTrustedServiceId reads it.
    public static final String TRUSTED_SERVICE_ID = "TrustVerificationFilter.ServiceID";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
        throws IOException, ServletException
    {
        try
        {
            // verifyTrust reports rejection by throwing; the catch sends its response status and
            // entity as an HTTP error and returns without calling the chain.
            verifyTrust((HttpServletRequest) request);
        }
        catch (WebApplicationException e)
        {
            ((HttpServletResponse) response).sendError(e.getResponse().getStatus(), String.valueOf(e.getResponse().getEntity()));
            return;
        }
        filterChain.doFilter(request, response);
    }

    private void verifyTrust(HttpServletRequest request)
    {
        // clear any value set before the token is verified
        request.setAttribute(TRUSTED_SERVICE_ID, null);

        String token = request.getHeader("X-CA-Authorization");
        // StringUtils.isEmpty is true for both null and "", so a missing or blank header passes
        // through with the attribute left null.
        if (StringUtils.isEmpty(token))
            return;

        String serviceID = getServiceIDAndVerifyToken(token);
        // A null result covers both a token the session rejects and a CAMCryptoException, which
        // getServiceIDAndVerifyToken logs and turns into null.
        if (serviceID == null)
            throw new WebApplicationException(Response.status(400).entity("bad trust token").build());

        request.setAttribute(TRUSTED_SERVICE_ID, serviceID);
    }

    // A new request session is created for every call; a CAMCryptoException is logged at info
    // level and returned as null rather than propagated.
    protected String getServiceIDAndVerifyToken(String token)
    {
        try
        {
            return JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(token);
        }
        catch (CAMCryptoException e)
        {
            LOG.info("problem verifying trust token", e);
            return null;
        }
    }

    public static String getTrustedServiceId(HttpServletRequest request)
    {
        // Returns null when the request carried no token header or when this filter has not run
        // for it.
        return (String) request.getAttribute(TRUSTED_SERVICE_ID);
    }

    @Override
    public void init(FilterConfig filterConfig)
        throws ServletException
    {}

    @Override
    public void destroy()
    {}
}
