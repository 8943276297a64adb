package com.ibm.bi.platform.expressbus.routes;

import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransport;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Base route that creates the BiBus used by its subclasses.
 *
 */
public abstract class BusRoute {

	// Setup logging
    private static final Logger logger = LoggerFactory.getLogger(BusRoute.class);

    /**
     * Set by the base constructor before any subclass constructor body runs, so subclasses can
     * read its service fields in their own constructors.
     */
    protected BiBus biBus;


    /**
     * Builds the transport first, then a context from this request, then the BiBus that uses both.
     * An exception from the transport factory leaves the route unconstructed.
     */
    protected BusRoute(HttpServletRequest request) throws Exception {

		// Create SoapTransport, SoapContext
		SoapTransport soapTransport = createSoapTransport();
		SoapContext soapContext = createSoapContext(request);

		// Create BiBus
		this.biBus = createBiBus(soapTransport, soapContext);

		logger.debug("ExpressBus#ExpressBus: biBus initialized");
	}

	/**
	 * Factory method. Create SoapTransport per standard processing.
	 * 
	 * @return                                  Initialized SoapTransport.
	 * @throws Exception
	 *             If the SoapTransport cannot be created.
	 */
	private SoapTransport createSoapTransport() throws Exception {

		SoapTransport soapTransport = null;

		// Get SoapTransportFactory instance
		SoapTransportFactory soapTransportFactory = SoapTransportFactory.getInstance();

		// Use SoapTransportFactory instance to produce SoapTransport
		soapTransport = soapTransportFactory.create();

		return soapTransport;

	}

	/**
	 * Create SoapContext.
	 * 
	 * @param request               Incoming HTTP request.
	 * @return                     Initialized SoapContext.
	 */
	private SoapContext createSoapContext(HttpServletRequest request) {

		// Construct SoapContext
		SoapContext soapContext = new SoapContext(request);

		return soapContext;
	}

	/**
	 * Create BiBus per standard processing.
	 * 
	 * @param soapTransport         Value of SoapTransport to use to initialize BiBus.
	 * @param soapContext           Value of SoapContext to use to initialize BiBus.
	 * @return                     Initialized BiBus.
	 */
	private BiBus createBiBus(SoapTransport soapTransport, SoapContext soapContext) {

		// The BiBus is always created with URI path "/".
		BiBus biBus = null;

		// Construct initialized BiBus (set URI path to '/')
		biBus = new BiBus(soapTransport, soapContext, "/");

		return biBus;
	}
	
}
