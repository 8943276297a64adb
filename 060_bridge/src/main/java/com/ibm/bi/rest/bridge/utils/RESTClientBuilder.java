/*
 * Builds a RESTClient whose settings come from the incoming servlet request, with cookies copied
 * from the SOAP request envelope and headers that ask for uncached JSON. The client is obtained
 * from the RESTClientFactory singleton.
 */
package com.ibm.bi.rest.bridge.utils;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.net.HttpCookie;

import javax.servlet.http.HttpServletRequest;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RESTClientBuilder {

    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( RESTClientBuilder.class.getName() );

    public static RESTClient createClient(HttpServletRequest httpServletRequest, BIBusEnvelope requestEnvelope) {
        logger.debug( "Calling createClient(HttpServletRequest, BIBusEnvelope)" );
        
        RESTClientConfig rcc = new RESTClientConfig(httpServletRequest);
        // The passport and user session cookies are copied by name from the SOAP envelope, so REST
        // calls carry the same cookie values the SOAP caller sent.
        rcc.setPassportCookie( requestEnvelope.getCookieValue( "cam_passport" ) );
        
        rcc.setCookie( new HttpCookie( "usersessionid", requestEnvelope.getCookieValue( "usersessionid" ) ) );

        // Ensure proper response type.
        rcc.setRequestHeader( "Accept", "application/json" );

        // Ensure non-cache
        rcc.setRequestHeader( "Cache-Control", "no-cache, no-store" );

        return RESTClientFactory.getInstance().getClient(rcc);
    }

}
