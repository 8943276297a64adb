/*
 * Starts the user profile REST service under the v1 application path and prepares shared services
 * when the web application starts. One class serves as both the JAX-RS Application and the servlet
 * context listener. The constructor initialises a cache manager. contextInitialized warms up the
 * crypto, SOAP, REST client and cache services, then publishes that cache manager as a servlet
 * context attribute. contextDestroyed shuts the REST client factory down. getPath builds resource
 * URLs from the fixed /bi/v1 base or from a base the caller supplies.
 */
package com.ibm.bi.userprofile.application;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapTransportFactory;
import com.ibm.bi.userprofile.exceptions.InvalidItemTypeException;
import com.ibm.bi.userprofile.itemStore.infinispan.TempServiceCacheManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationPath("v1")
@WebListener
public class UserProfileServiceApplication extends Application implements ServletContextListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserProfileServiceApplication.class);
    private static final String applicationContext = "/bi";
    private static final String applicationVersion = "v1";
    private static final String path = applicationContext + "/" + applicationVersion;
    private final TempServiceCacheManager cacheManager = new TempServiceCacheManager();


    public UserProfileServiceApplication() {
        cacheManager.init();
    }

    public static String getApplicationContext() {
        return applicationContext;
    }

    /**
     * @param baseURL  the base URL or null for the default path.
     * @param resource the resource.
     * @param id       The id of the object.
     * @return the URL for the resource
     */
    public static String getPath(String baseURL, String resource, String id) {
        String basePath = path;
        if (baseURL != null) {
            basePath = baseURL;
        }
        // UriBuilder joins segments with single slashes, so getPath(null, "users", "42") gives
        // "/bi/v1/users/42", while a baseURL of "/api" gives "/api/users/42".
        return UriBuilder.fromPath(basePath).path(resource).path(id).build().toString();
    }


    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Warm up the Crypto services here
        try {
            new CAMFactory("UPS_Warmup");
        }
        catch (CAMCryptoException e) {
            // A crypto warm-up failure is only logged, so the SOAP, REST and cache warm-up below
            // still run.
            LOGGER.error("Error initializing CAMCrypto {}", e.getMessage());
        }
        // Warm up the SoapTransportFactory.
        SoapTransportFactory.getInstance();
        // Drops the leading slash of the context path, so "/bi" becomes "bi"; for the root context
        // the empty path yields an empty string.
        RESTClientFactory.getInstance().startup(StringUtils.substring(event.getServletContext().getContextPath(), 1));

        try {
            // Warm up the TempServiceCacheManager
            cacheManager.getCache("UPS_Warmup");
        }
        catch (InvalidItemTypeException e) {
            // Cache warm-up failure is logged, and the manager is still published on the next
            // line.
            LOGGER.error("Error initializing TempServiceCacheManager {}", e.getMessage());
        }
        // Stored under the cache manager's canonical class name, so it can be fetched from the
        // servlet context by that key.
        event.getServletContext().setAttribute(TempServiceCacheManager.class.getCanonicalName(), cacheManager);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        RESTClientFactory.getInstance().shutdown();
    }

}
