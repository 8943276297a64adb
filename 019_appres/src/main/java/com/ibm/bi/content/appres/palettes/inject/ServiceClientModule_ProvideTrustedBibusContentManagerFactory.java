/*
 * Supplies a SOAP services ContentManager built from a BiBus supplier by an instance method of a
 * held ServiceClientModule. Unlike the restful factories, it needs the module object and takes no
 * servlet request. get() resolves the supplier from its provider on each call and rejects a null
 * result. The static proxy method does the same with a module and supplier the caller passes in.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ContentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.function.Supplier;

import javax.inject.Provider;

/**
 * Provides the Trusted BIBus content manager factory
 */
public final class ServiceClientModule_ProvideTrustedBibusContentManagerFactory implements Factory<ContentManager> {
  /**
   * Kept because provideTrustedBibusContentManager is an instance method, so each get() call runs
   * against this module object.
   */
  private final ServiceClientModule module;
  private final Provider<Supplier<BiBus>> biBusSupplierProvider;

  public ServiceClientModule_ProvideTrustedBibusContentManagerFactory(ServiceClientModule module,
      Provider<Supplier<BiBus>> biBusSupplierProvider) {
    this.module = module;
    this.biBusSupplierProvider = biBusSupplierProvider;
  }

  @Override
  public ContentManager get() {
    // checkNotNull throws NullPointerException carrying this message when the module returns null,
    // so a caller never receives a null client.
    return Preconditions.checkNotNull(module.provideTrustedBibusContentManager(biBusSupplierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceClientModule_ProvideTrustedBibusContentManagerFactory create(
      ServiceClientModule module, Provider<Supplier<BiBus>> biBusSupplierProvider) {
    return new ServiceClientModule_ProvideTrustedBibusContentManagerFactory(module, biBusSupplierProvider);
  }

  public static ContentManager proxyProvideTrustedBibusContentManager(ServiceClientModule instance,
      Supplier<BiBus> biBusSupplier) {
    return Preconditions.checkNotNull(instance.provideTrustedBibusContentManager(biBusSupplier), "Cannot return null from a non-@Nullable @Provides method");
  }
}
