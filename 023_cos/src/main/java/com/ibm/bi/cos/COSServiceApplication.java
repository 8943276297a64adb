/*
 * Registers the JAX-RS application at the root path. When the container starts it, the SOAP
 * transport factory singleton is obtained and the REST client factory is started under
 * "cos-service". That factory is shut down when the application is destroyed.
 */
package com.ibm.bi.cos;

import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("")
public class COSServiceApplication extends Application {
    public static final String SERVICEID = "COS-SERVICE";

    @PostConstruct
    public void init()
    {
        // The result is discarded; the call is made only to obtain the singleton at startup.
        SoapTransportFactory.getInstance();
        RESTClientFactory.getInstance().startup("cos-service");
    }
    
    @PreDestroy
    public void destroy()
    {
        RESTClientFactory.getInstance().shutdown();
    }

}
