package com.ibm.bi.platform.expressbus;

import com.ibm.bi.platform.expressbus.resources.ContentManagerResource;
import com.ibm.bi.platform.expressbus.routes.ContentManagerRoute;
import com.ibm.bi.platform.expressbus.routes.EventManagementServiceRoute;
import com.ibm.bi.platform.expressbus.routes.MonitorServiceRoute;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for obtaining new instances of specific routes.
 */
public class ExpressBusFactory {

    private static final Logger logger = LoggerFactory.getLogger( ContentManagerResource.class );


    /**
     * Returns a ContentManagerRoute associated with the specified httpServletRequest.
     * A new ContentManagerRoute is created and returned for every unique httpServletRequest.
     * @param httpServletRequest The session of the user making the REST request
     *                     for which a ContentManagerRoute is to be obtained.
     * @return The ContentManagerRoute
     */
    public static ContentManagerRoute getContentManagerRoute(HttpServletRequest httpServletRequest ) throws Exception{
        logger.debug("ExpressBusFactory#getContentManagerRoute: httpServletRequest = {}", httpServletRequest );
        // A new route per call, with nothing cached, so a route never outlives or crosses
        // requests. Exceptions from the constructor propagate; the resources catch them and answer
        // 500.
        return new ContentManagerRoute(httpServletRequest);
    }

    /**
     * Returns a EventManagementServiceRoute associated with the specified httpServletRequest.
     * A new EventManagementServiceRoute is created and returned for every unique httpServletRequest.
     * @param httpServletRequest The session of the user making the REST request
     *                     for which a EventManagementServiceRoute is to be obtained.
     * @return The EventManagementServiceRoute
     */
    public static EventManagementServiceRoute getEventManagementServiceRoute(HttpServletRequest httpServletRequest ) throws Exception{
        // Same per-request rule as the content manager route. Any constructor failure reaches the
        // caller.
        return new EventManagementServiceRoute(httpServletRequest);
    }

    /**
     * Returns a MonitorServiceRoute associated with the specified httpServletRequest.
     * A new MonitorServiceRoute is created and returned for every unique
     * httpServletRequest.
     * @param httpServletRequest The session of the user making the REST request
     *                     for which a MonitorServiceRoute is to be obtained.
     * @return The MonitorServiceRoute
     */
    public static MonitorServiceRoute getMonitorServiceRoute(HttpServletRequest httpServletRequest ) throws Exception{
        // Built fresh for each call from the given request; nothing is shared between requests.
        return new MonitorServiceRoute(httpServletRequest);
    }

    /**
     * Returns an ExpressBusResponder to be used for handling responses to REST
     * API calls.
     * @return The ExpressBusResponder
     */
    public static ExpressBusResponder getExpressBusResponder()
    {
        // A fresh responder each call; the class holds no instance state.
        return new ExpressBusResponder();
    }


    /**
     * Private constructor so this class is not meant to be instantiated.
     */
    private ExpressBusFactory() {}
}
