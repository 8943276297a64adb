/*
 * Supplies a restful ContentManager for dependency injection. Each get() call asks its two
 * providers for a BiBus supplier and the current servlet request, passes both to the static
 * ServiceClientModule.provideRestCM, and returns the result only if it is non-null.
 * proxyProvideRestCM makes the same module call and null check on values the caller has already
 * resolved.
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
 * Provides the RestCM service client factory
 */
public final class ServiceClientModule_ProvideRestCMFactory implements Factory<ContentManager> {
  private final Provider<Supplier<BiBus>> biBusSupplierProvider;
  private final Provider<HttpServletRequest> servletRequestProvider;

  public ServiceClientModule_ProvideRestCMFactory(Provider<Supplier<BiBus>> biBusSupplierProvider,
      Provider<HttpServletRequest> servletRequestProvider) {
    this.biBusSupplierProvider = biBusSupplierProvider;
    this.servletRequestProvider = servletRequestProvider;
  }

  @Override
  public ContentManager get() {
    // The providers are queried on every call rather than cached, so each client is built from
    // whatever request the servlet provider yields at that moment. A null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ServiceClientModule.provideRestCM(biBusSupplierProvider.get(), servletRequestProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceClientModule_ProvideRestCMFactory create(
      Provider<Supplier<BiBus>> biBusSupplierProvider,
      Provider<HttpServletRequest> servletRequestProvider) {
    return new ServiceClientModule_ProvideRestCMFactory(biBusSupplierProvider, servletRequestProvider);
  }

  public static ContentManager proxyProvideRestCM(Supplier<BiBus> biBusSupplier,
      HttpServletRequest servletRequest) {
    return Preconditions.checkNotNull(ServiceClientModule.provideRestCM(biBusSupplier, servletRequest), "Cannot return null from a non-@Nullable @Provides method");
  }
}
