/*
 * SOAP context that sets CAM message trust on request bytes for one service name, chosen at
 * construction. Each setMessageTrust call builds a new factory and trusted session for that
 * service, and isTrusted returns true unconditionally.
 */
package com.ibm.bi.admin.crypto.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedContext extends SoapContext {

    private static final String ADM_DS_REST = "ADM-DS-REST";
    
    private String trustedService;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TrustedContext.class);

    public TrustedContext(HttpServletRequest request, String service) {
        super(request);
        // A null service falls back to ADM-DS-REST, so trustedService is never null afterwards.
        this.trustedService = service != null ? service : ADM_DS_REST;
    }

    public boolean isTrusted() {
        return true;
    }    
    
    public byte[] setMessageTrust(byte[] request) {
        try {
            CAMFactory factory = new CAMFactory(trustedService);
            TrustedRequestSession session = factory.createTrustedSession();
            // The same service name configures the factory and is passed to setMessageTrust; a CAM
            // failure is logged and rethrown as IllegalStateException naming that service.
            return session.setMessageTrust(trustedService, request);
        } catch (CAMCryptoException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalStateException("Unable to set message trust for service " + trustedService, e);
        }
    }
}
