/*
 * Servlet filter on every URL that answers HTTP requests with 403 and an "x-bi-blocking: blocked"
 * header unless the request meets an exception. init decides once whether blocking is active. It
 * is turned off by the disable-blocking-filter system property, by a /bi context that is not
 * reachable, or by the same key set to true in config.properties on the classpath. doFilter then
 * asks blockedRequest for each request, which tests context path, api-docs path, proxy header,
 * local name, remote address and health path in that order.
 */
package com.ibm.bi.platform.commons.shared;

import com.ibm.bi.platform.commons.http.util.LocalAddresses;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Filter} implementation that blocks all services from outside the JVM except those listed as
 * exceptions.
 */
@WebFilter(urlPatterns = { "/*" })
public class BIBlockingFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BIBlockingFilter.class);

    // Overwritten by init before any request arrives and read by blockedRequest on every call.
    private boolean enabled = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
        // Non-HTTP requests are never checked and go straight to the chain.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            if (blockedRequest(req)) {
                ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
                ((HttpServletResponse) response).setHeader("x-bi-blocking", "blocked");
                LOGGER.info("Blocked call to {} from {}", req.getRequestURI(), req.getRemoteAddr());
                // Returning without calling the chain ends the request with the 403 response.
                return;
            }
        }

        chain.doFilter(request, response);
    }

    boolean blockedRequest(HttpServletRequest req) {
        if (!enabled)
            return false;

        String contextPath = req.getContextPath();

        // A prefix test, so a context such as /bidata also passes unblocked.
        if(contextPath.startsWith("/bi") || contextPath.startsWith("/flipper-service")) {
            return false;
        }
        else if (contextPath.startsWith("/dataset-service")) {
            return false;
        }

        // For /api-docs paths this decides the outcome, even for local callers: with the api-docs
        // property unset, a local request is still blocked. A null path info does not match.
        if (StringUtils.startsWith(req.getPathInfo(), "/api-docs"))
            return !getDocsProp();

        if (req.getHeader("X-CA-Proxy") != null && LocalAddresses.isLocal(req.getRemoteAddr()))
            return false;

        // A request received on a host named localhost passes whatever its remote address.
        if ("localhost".equalsIgnoreCase(req.getLocalName()))
            return false;

        if (LocalAddresses.isLocal(req.getRemoteAddr()))
            return false;

        // Health paths pass for any remote caller.
        if (StringUtils.startsWith(req.getPathInfo(), "/health"))
            return false;

        return true;
    }

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case; an
    // absent property gives false.
    boolean getDocsProp() {
        LOGGER.debug("system property api-docs {}", Boolean.getBoolean("api-docs"));
        return Boolean.getBoolean("api-docs");
    }

    boolean disabled() {
        LOGGER.debug("system property disable-blocking-filter {}", Boolean.getBoolean("disable-blocking-filter"));
        return Boolean.getBoolean("disable-blocking-filter");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        final String context = getContext(config);

        // When either test fails, the properties file is never read and blocking stays off.
        enabled = !disabled() && hasBIContext(config);

        if (enabled) {
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("config.properties");) {

                if (in != null) {
                    Properties props = new Properties();
                    props.load(in);
                    // A file without the key leaves blocking on, since parseBoolean(null) is
                    // false.
                    enabled = !Boolean.TRUE.equals(Boolean.parseBoolean(props.getProperty("disable-blocking-filter")));
                    LOGGER.debug("{} disable-blocking-filter={}", context, props.getProperty("disable-blocking-filter"));
                } else {
                    LOGGER.info("{} No properties file found", context);
                }
            } catch (IOException ex) {
                // After a read failure, enabled keeps the value set from the system property and
                // context checks.
                LOGGER.warn("{} Error loading properties file: {}", context, ex.getMessage());
            }
        }

        if (!enabled)
            LOGGER.info("{} BIBlockingFilter disabled.", context);

        LOGGER.info("{} BIBlockingFilter initialized.", context);
    }

    /**
     * Returns <code>true</code> if the <code>/bi</code> context is reachable from this servlet context.
     */
    private boolean hasBIContext(FilterConfig config) {
        final ServletContext context = config.getServletContext();
        // getContext returns null when /bi does not exist or the container denies cross-context
        // access.
        return context != null && context.getContext("/bi") != null;
    }

    String getContext(FilterConfig config) {
        return config.getServletContext().getContextPath();
    }

    boolean isEnabled() {
        return enabled;
    }
}
