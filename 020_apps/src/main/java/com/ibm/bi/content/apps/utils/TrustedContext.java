package com.ibm.bi.content.apps.utils;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedContext extends SoapContext {
	private final String serviceID;
	private static final Logger LOGGER = LoggerFactory.getLogger(TrustedContext.class);

	/**
	 * Constructor that allows the runtime specification of the serviceID.
	 * 
	 * @param request
	 * @param serviceID
	 */
	public TrustedContext(HttpServletRequest request, String serviceID) {
		super(request);
		// use the supplied service ID
		this.serviceID = serviceID;
	}

    /* (non-Javadoc)
     * @see com.ibm.bi.soap.services.SoapContext#isTrusted()
     */
    @Override
    public boolean isTrusted() {
        // the point of this class is to be trusted
        return true;
    }
    
	@Override
	public byte[] setMessageTrust(byte[] request) {
		try {
			CAMFactory factory = new CAMFactory(this.serviceID);
			TrustedRequestSession session = factory.createTrustedSession();
			return session.setMessageTrust(this.serviceID, request);
		} catch (CAMCryptoException e) {
			LOGGER.error("Unable to set message trust", e);
			throw new RestException(e);
		} 
	}
    

}
