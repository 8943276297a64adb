package com.ibm.bi.manage.providers;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static factory that creates the activities providers for a request.
 * 
 */
public class ProviderFactory {

	private static final Logger logger = LoggerFactory.getLogger(ProviderFactory.class);

	private ProviderFactory() {
	}

	/**
	 * Returns an instance of ActivitiesProvider_CM that will serve the request for the given
	 * HttpServletRequest.
	 * 
	 * @param httpServletRequest the object that encapsulates the request
	 * @return an instance of ActivitiesProvider_CM
	 * @throws AdminException if a general error has occurred
	 */
	public static ActivitiesCMProvider getActivitiesCMProvider(
			HttpServletRequest httpServletRequest) throws AdminException {

		logger.debug("#getActivitiesCMProvider: return ActivitiesProvider_CM");
		SoapContext soapContext = new SoapContext(httpServletRequest);
		try {
			BiBus biBus = new BiBus(soapContext, "/");
			return new ActivitiesProvider_CM(biBus);
		} catch (Exception e) {
			logger.error("\n#getActivitiesCMProvider:\n{}\n{}", e.getClass(), e.getMessage());
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * Returns an instance of ActivitiesProvider_BI that will serve the request for the given
	 * HttpServletRequest.
	 * 
	 * @param httpServletRequest the object that encapsulates the request
	 * @return an instance of ActivitiesProvider_BI
	 * @throws AdminException if a general error has occurred
	 */
	public static ActivitiesProvider getActivitiesProvider(HttpServletRequest httpServletRequest)
			throws AdminException {

		logger.debug("#\ngetActivitiesProvider: return ActivitiesProviderBI");
		try {
			return new ActivitiesProvider_BI(httpServletRequest);
		} catch (Exception e) {
			logger.error("\n#getActivitiesProvider:\n{}\n{}", e.getClass(), e.getMessage());
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
}
