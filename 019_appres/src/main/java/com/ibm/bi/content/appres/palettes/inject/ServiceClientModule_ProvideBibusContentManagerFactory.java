/*
 * Adapts ServiceClientModule.provideBibusContentManager so that a plain BiBus supplier provider
 * yields a SOAP ContentManager. It keeps the module instance because the provider method is not
 * static. The component wraps it in DoubleCheck and hands the result to the generic document
 * store.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ContentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.function.Supplier;

import javax.inject.Provider;

public final class ServiceClientModule_ProvideBibusContentManagerFactory
    implements Factory<ContentManager> {
  private final ServiceClientModule module;

  private final Provider<Supplier<BiBus>> biBusSupplierProvider;

  public ServiceClientModule_ProvideBibusContentManagerFactory(
      ServiceClientModule module, Provider<Supplier<BiBus>> biBusSupplierProvider) {
    this.module = module;
    this.biBusSupplierProvider = biBusSupplierProvider;
  }

  @Override
  public ContentManager get() {
    // Each call gets the supplier from its provider and lets the module build a new ContentManager
    // from one BiBus; the DoubleCheck around it limits this to the first request.
    return Preconditions.checkNotNull(
        module.provideBibusContentManager(biBusSupplierProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceClientModule_ProvideBibusContentManagerFactory create(
      ServiceClientModule module, Provider<Supplier<BiBus>> biBusSupplierProvider) {
    return new ServiceClientModule_ProvideBibusContentManagerFactory(module, biBusSupplierProvider);
  }

  /**
   * Builds the ContentManager from a supplier the caller already holds, with the same null check.
   */
  public static ContentManager proxyProvideBibusContentManager(
      ServiceClientModule instance, Supplier<BiBus> biBusSupplier) {
    return Preconditions.checkNotNull(
        instance.provideBibusContentManager(biBusSupplier),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
