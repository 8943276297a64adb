/*
 * Marks a report SOAP context as trusted and signs the outgoing request bytes with a trusted
 * session for the fixed service ID "reportingService". Each setMessageTrust call creates a new
 * factory and session. A signing failure is logged and rethrown as an unchecked
 * IllegalStateException, so the method returns only signed bytes.
 */
package com.ibm.bi.report.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedReportSoapContext extends ReportSoapContext {

	private final static String serviceId = "reportingService";
	private final static Logger LOGGER = LoggerFactory.getLogger(TrustedReportSoapContext.class);

	public TrustedReportSoapContext(BusRequestContext busRequestContext){
		super(busRequestContext);
	}

	@Override
	public boolean isTrusted() { 
		return true;
	}

	@Override
	public byte[] setMessageTrust(byte[] request){


		try{

			// Get an instance of the CAM factory
			CAMFactory camFactory = new CAMFactory(serviceId);

			// Get a session object for trusted requests
			TrustedRequestSession trustedRequestSession = camFactory.createTrustedSession();

			// Sign the request bytes
			request = trustedRequestSession.setMessageTrust(serviceId, request);

		} catch(CAMCryptoException caf){
			LOGGER.error("Failed to sign trusted request.",caf);
			throw new IllegalStateException("Unable to set message trust for service " + serviceId, caf);
		}

		// The signed bytes returned by the session, not the array passed in.
		return request;
	}

}
