/*
 * Adapts ServiceClientModule.getRESTClient to Dagger's Factory interface, so that a servlet
 * request provider becomes a RESTClient provider. It holds the module instance because the method
 * is not static, and the component caches its result with DoubleCheck for the generic document
 * searcher.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.rest.RESTClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

public final class ServiceClientModule_GetRESTClientFactory
    implements Factory<RESTClient> {
  private final ServiceClientModule module;

  private final Provider<HttpServletRequest> servletRequestProvider;

  public ServiceClientModule_GetRESTClientFactory(
      ServiceClientModule module, Provider<HttpServletRequest> servletRequestProvider) {
    this.module = module;
    this.servletRequestProvider = servletRequestProvider;
  }

  @Override
  public RESTClient get() {
    // Reads the request from its provider on each call and rejects a null client with the standard
    // non-null message.
    return Preconditions.checkNotNull(
        module.getRESTClient(servletRequestProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceClientModule_GetRESTClientFactory create(
      ServiceClientModule module, Provider<HttpServletRequest> servletRequestProvider) {
    return new ServiceClientModule_GetRESTClientFactory(module, servletRequestProvider);
  }

  /**
   * Same call for a caller holding a module and a request directly, bypassing the provider.
   */
  public static RESTClient proxyGetRESTClient(
      ServiceClientModule instance, HttpServletRequest servletRequest) {
    return Preconditions.checkNotNull(
        instance.getRESTClient(servletRequest),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
