/*
 * Holds the SOAP plumbing shared by the BI service wrappers: a soapContext built from the servlet
 * request, and a BiBus client built on a new transport and that context. The request constructor
 * creates them in a fixed order (transport, then context, then BiBus), because BiBus needs both.
 * The no-argument constructor leaves both fields null for subclasses that supply their own context
 * or stubs.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransport;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BiBusService {

    private static final Logger logger = LoggerFactory.getLogger(BiBusService.class);

    protected AsyncSoapContext soapContext;
    
    protected BiBus biBus;

    protected BiBusService(HttpServletRequest request) throws AdminException {
        // create soap transport
        SoapTransport soapTransport = createSoapTransport();

        // Create soap context to set up authentication.
        soapContext = createSoapContext(request);

        // create biBus instance
        biBus = createBiBus(soapTransport, soapContext);

        logger.debug("#Provider: biBus initialized");
    }

    protected BiBusService() {
    }

    private SoapTransport createSoapTransport() throws AdminException {
        try {
            return SoapTransportFactory.getInstance().create();
        } catch (Exception e) {
            // Any failure from the transport factory, checked or not, is rethrown wrapped in
            // AdminException.
            throw new AdminException(e);
        }
    }

    private AsyncSoapContext createSoapContext(HttpServletRequest request) {
        return new AsyncSoapContext(request);
    }

    private BiBus createBiBus(SoapTransport soapTransport, SoapContext soapContext) {
        return new BiBus(soapTransport, soapContext, "/");
    }

    public BiBus getBiBus() {
        return biBus;
    }

    public AsyncSoapContext getSoapContext() {
        return soapContext;
    }
}
