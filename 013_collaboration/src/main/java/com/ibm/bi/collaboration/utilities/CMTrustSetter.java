/*
 * Holds one process-wide CAMFactory for the service name and uses it to add message trust to
 * outgoing request bytes. Callers run startup before setMessageTrust and shutdown at the end. All
 * three synchronize on the single instance, so the factory cannot be replaced or terminated while
 * a request is being signed.
 */
package com.ibm.bi.collaboration.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMTrustSetter {
	private static final Logger LOGGER = LoggerFactory.getLogger(CMTrustSetter.class);
	
    public static final String SERVICE_NAME = "COLLAB-SERVICE";
    
    private static final CMTrustSetter instance = new CMTrustSetter();
    private CAMFactory camFactory;

    private CMTrustSetter() {
	}
    
    public static CMTrustSetter getInstance() {
        return instance;
    }
    
    public synchronized void startup() {
    	try {
			// If construction fails, the error is only logged and the field keeps its previous
			// value, so later calls may find no factory.
			this.camFactory = new CAMFactory(SERVICE_NAME);
		} catch (CAMCryptoException e) {
			LOGGER.error(e.getMessage(), e);
		}
    }
    
	public synchronized void shutdown() {
		if(this.camFactory != null) {
			this.camFactory.terminate();
			// Clearing the field makes a repeated shutdown do nothing and makes setMessageTrust
			// fall back to returning the request.
			this.camFactory = null;
		}
	}
    
    public synchronized byte[] setMessageTrust(byte[] request) {
    	if(this.camFactory == null) {
    		LOGGER.error("Cannot set message trust: CAMFactory is missing.");
    		// Without a factory the request is returned unchanged instead of raising an error.
    		return request;
    	} 
 		try {
			TrustedRequestSession session = this.camFactory.createTrustedSession();
			return session.setMessageTrust(SERVICE_NAME, request);
		} catch (CAMCryptoException e) {
			throw new IllegalStateException("Unable to set message trust", e);
		}
    }
    
}
