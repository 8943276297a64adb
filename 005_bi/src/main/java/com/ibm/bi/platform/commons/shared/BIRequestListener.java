/*
 * Stores the web application's name under the SLF4J MDC key "serviceName" as each request starts,
 * so log lines on that thread carry it.
 */
package com.ibm.bi.platform.commons.shared;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.MDC;

@WebListener
public class BIRequestListener implements ServletRequestListener {

    /**
     * Unused.
     */
    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        updateServiceNameinMDC(sre);
    }

    /**
     * Adds the service name taken from the servlet context path to the MDC
     */
    private void updateServiceNameinMDC(ServletRequestEvent sre) {
        String contextPath = sre.getServletContext().getContextPath();
        
        // Strips the leading slash, so "/bi" becomes "bi"; the root context "" is blank and yields
        // "unknown".
        MDC.put("serviceName", StringUtils.isNotBlank(contextPath) ? contextPath.substring(1) : "unknown");
    }
}
