/*
 * Supplies the trusted variant of the restful ContentManager. Each get() call resolves a BiBus
 * supplier and the current servlet request from its providers and passes them to the static
 * ServiceClientModule.provideTrustedRestCM. Its wiring matches the plain RestCM factory; only the
 * module method differs. proxyProvideTrustedRestCM applies the same call and null check to
 * already-resolved arguments.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.services.BiBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.function.Supplier;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

/**
 * Provides the Trusted RestCM service client factory
 */
public final class ServiceClientModule_ProvideTrustedRestCMFactory implements Factory<ContentManager> {
  private final Provider<Supplier<BiBus>> biBusSupplierProvider;
  private final Provider<HttpServletRequest> servletRequestProvider;

  public ServiceClientModule_ProvideTrustedRestCMFactory(Provider<Supplier<BiBus>> biBusSupplierProvider,
      Provider<HttpServletRequest> servletRequestProvider) {
    this.biBusSupplierProvider = biBusSupplierProvider;
    this.servletRequestProvider = servletRequestProvider;
  }

  @Override
  public ContentManager get() {
    // Both providers are consulted afresh on each call, and a null from the module method becomes
    // a NullPointerException with this message.
    return Preconditions.checkNotNull(ServiceClientModule.provideTrustedRestCM(biBusSupplierProvider.get(), servletRequestProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceClientModule_ProvideTrustedRestCMFactory create(
      Provider<Supplier<BiBus>> biBusSupplierProvider,
      Provider<HttpServletRequest> servletRequestProvider) {
    return new ServiceClientModule_ProvideTrustedRestCMFactory(biBusSupplierProvider, servletRequestProvider);
  }

  public static ContentManager proxyProvideTrustedRestCM(Supplier<BiBus> biBusSupplier,
      HttpServletRequest servletRequest) {
    return Preconditions.checkNotNull(ServiceClientModule.provideTrustedRestCM(biBusSupplier, servletRequest), "Cannot return null from a non-@Nullable @Provides method");
  }
}
