package com.ibm.bi.notification.utils;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dispatcher {

	private static final Logger logger = LoggerFactory.getLogger(Dispatcher.class);

	private static final String internalBasePath = "/bi/v1";
	private static final String dispatcherPath = "/disp";
	/**
	 * Holds the default address after the first lookup and is shared by all callers.
	 */
	protected static URI dispatcherUri;

	private static String defaultAddress = null;
	/**
	 * Get the URI for Dispatcher.
	 * @return the Dispatcher URI
	 * @throws NotificationException if the URI cannot be built
	 */
	public static URI getURI() throws NotificationException {
        try {
            return new URI(getURLPath());
        } 
        catch (URISyntaxException e) { 
            throw new NotificationException(NotificationMessageKeys.dispatch_uri_failed, e);   
        }
	}

    /**
     * Get the URI path for Dispatcher.
     * @return the URI path 
     */
 protected static String getURLPath() {
     // The address is looked up only on the first call, or again after setAddress(null).
     defaultAddress = defaultAddress == null?getDefaultAddress():defaultAddress;
     String dispURLPath =  defaultAddress + getRelativeURL();
     logger.debug("Dispatcher URL path is: {}", dispURLPath );
     return dispURLPath;             
 }

    /**
     * Get the default address.
     * 
     * @return     String      the default address
     */
    protected static String getDefaultAddress() {        
        return HttpUtils.getDefaultAddress();
    }

	/**
	 * Get the relative URL for Dispatcher.
	 * @return the relative URL
	 */
	public static String getRelativeURL() {
		return Dispatcher.getPath(internalBasePath);
	}
	
	/**
	 * Appends "/disp", so "/bi/v1" becomes "/bi/v1/disp".
	 */
	public static String getPath(String basePath) {
		return basePath + dispatcherPath;
	}

    
    /**
     * Overrides the cached address for all later calls. Passing null makes the next call look up
     * the default again.
     */
    public static void setAddress( String defaultAddress ) {
        Dispatcher.defaultAddress = defaultAddress;
    }


}
