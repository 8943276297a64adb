/*
 * Builds the service clients from the bound servlet request and BiBus suppliers: REST and SOAP
 * content managers, each in a plain and a @Trusted variant, and a REST client. Every binding is
 * singleton-scoped, so a component asks a supplier for a BiBus at most once per binding.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.Trusted;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.services.BiBus;

import dagger.Module;
import dagger.Provides;

import java.util.function.Supplier;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

@Module
public class ServiceClientModule {
    
    /**
     * Static, so its factory needs no module instance; it pairs the request with a BiBus taken
     * from the plain supplier.
     */
    @Provides
    @Singleton
    static ContentManager provideRestCM(Supplier<BiBus> biBusSupplier, HttpServletRequest servletRequest) {
        return new ContentManager(servletRequest, biBusSupplier.get());
    }

    @Provides
    @Singleton
    @Trusted
    static ContentManager provideTrustedRestCM(@Trusted Supplier<BiBus> biBusSupplier, HttpServletRequest servletRequest) {
        return new ContentManager(servletRequest, biBusSupplier.get());
    }

    /**
     * Instance methods like this one are why the component keeps a ServiceClientModule object; the
     * supplier is called again here, separately from the REST content manager's call.
     */
    @Provides
    @Singleton
    public com.ibm.bi.soap.services.ContentManager provideBibusContentManager(Supplier<BiBus> biBusSupplier) {
        return new com.ibm.bi.soap.services.ContentManager(biBusSupplier.get());
    }

    @Provides
    @Singleton
    @Trusted
    public com.ibm.bi.soap.services.ContentManager provideTrustedBibusContentManager(@Trusted Supplier<BiBus> biBusSupplier) {
        return new com.ibm.bi.soap.services.ContentManager(biBusSupplier.get());
    }

    /**
     * Delegates to the RESTClientFactory singleton with the current request; the scope caches the
     * client for the life of the component.
     */
    @Provides
    @Singleton
    public RESTClient getRESTClient(HttpServletRequest servletRequest) {
        return RESTClientFactory.getInstance().getClient(servletRequest);         
    }
}
