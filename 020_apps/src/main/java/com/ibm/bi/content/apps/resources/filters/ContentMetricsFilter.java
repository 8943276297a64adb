/*
 * Servlet filter on FORWARD dispatches for every URL that records each request into the
 * ContentMetrics object stored in the servlet context under "ContentServiceMetrics". Each request
 * is counted and timed before the chain runs. If the chain throws, the timer is stopped, a failure
 * is counted and the exception is rethrown. Otherwise the timer is stopped and a 5xx status counts
 * as a failure.
 */
package com.ibm.bi.content.apps.resources.filters;

import com.codahale.metrics.Timer;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletResponse;

@WebFilter(urlPatterns = { "/*" }, dispatcherTypes = { DispatcherType.FORWARD })
public class ContentMetricsFilter implements Filter
{
    private ContentMetrics contentRequestsMetrics;

    @Override
    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        // The attribute must be set before init runs; if it is missing the field stays null and
        // the first doFilter throws a NullPointerException.
        this.contentRequestsMetrics = (ContentMetrics) filterConfig.getServletContext().getAttribute(
            "ContentServiceMetrics");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        Timer.Context timer = updateRequestMetrics();
        try
        {
            chain.doFilter(request, response);
        }
        catch (IOException | ServletException | RuntimeException | Error e)
        {
            // When the chain throws, updateResponseMetrics is never reached, so the timer is
            // stopped and the failure counted here instead.
            timer.stop();
            contentRequestsMetrics.incFailure();
            throw e;
        }
        // The cast assumes an HTTP response.
        updateResponseMetrics((HttpServletResponse) response, timer);
    }

    protected Timer.Context updateRequestMetrics()
    {
        contentRequestsMetrics.incRequest();
        Timer.Context timer = contentRequestsMetrics.startTimer();

        return timer;
    }

    protected void updateResponseMetrics(HttpServletResponse response, Timer.Context timer)
    {
        timer.stop();
        
        // Only server errors count as failures; a 404, for example, adds to the total but not to
        // the failures.
        if (response.getStatus() >= 500)
            contentRequestsMetrics.incFailure();
    }

    @Override
    public void destroy()
    {}
}
