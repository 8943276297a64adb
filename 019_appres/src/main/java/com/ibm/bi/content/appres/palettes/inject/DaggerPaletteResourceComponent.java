/*
 * Wires the palette resource object graph from four caller-supplied values: a servlet request, a
 * plain and a trusted BiBus supplier, and a DocTypeInfo. The Builder checks that each one was set,
 * and then initialize builds a chain of providers in dependency order, each wrapping the ones made
 * before it. The shown factory classes only store their providers when created, so the real work
 * starts when paletteResource calls get on the repository provider. Providers wrapped in
 * DoubleCheck cache their first result for the life of this component, so every palette resource
 * it returns shares one repository, identity, home folder, document store and searcher.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.home.CMIdentity_Factory;
import com.ibm.bi.content.appres.home.HomeFolder_Factory;
import com.ibm.bi.content.appres.home.IHomeFolder;
import com.ibm.bi.content.appres.home.Identity;
import com.ibm.bi.content.appres.palettes.CaRestGenDocSearcher_Factory;
import com.ibm.bi.content.appres.palettes.CmGenericDocStore_Factory;
import com.ibm.bi.content.appres.palettes.CmPaletteRepository_Factory;
import com.ibm.bi.content.appres.palettes.DocTypeInfo;
import com.ibm.bi.content.appres.palettes.GenericDocSearcher;
import com.ibm.bi.content.appres.palettes.GenericDocStore;
import com.ibm.bi.content.appres.palettes.PaletteRepository;
import com.ibm.bi.content.appres.palettes.PaletteResourceImpl;
import com.ibm.bi.content.appres.palettes.PaletteStorageAdapter_Factory;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.services.BiBus;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.function.Supplier;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerPaletteResourceComponent implements PaletteResourceComponent {
  private Provider<Supplier<BiBus>> biBusSupplierProvider;

  private Provider<HttpServletRequest> servletRequestProvider;

  // Plain REST content manager, shared by the identity, the home folder and the generic document
  // store.
  private Provider<ContentManager> provideRestCMProvider;

  private CMIdentity_Factory cMIdentityProvider;

  private Provider<Identity> provideIdentityProvider;

  // Reaches only the trusted REST content manager, which only the home folder uses.
  private Provider<Supplier<BiBus>> trustedBiBusSupplierProvider;

  private Provider<ContentManager> provideTrustedRestCMProvider;

  private HomeFolder_Factory homeFolderProvider;

  private Provider<IHomeFolder> provideHomeFolderProvider;

  private Provider<com.ibm.bi.soap.services.ContentManager> provideBibusContentManagerProvider;

  private CmGenericDocStore_Factory cmGenericDocStoreProvider;

  private Provider<GenericDocStore> provideGenericDocStoreProvider;

  private Provider<RESTClient> getRESTClientProvider;

  private Provider<DocTypeInfo> docTypeInfoProvider;

  private CaRestGenDocSearcher_Factory caRestGenDocSearcherProvider;

  private Provider<GenericDocSearcher> provideGenericDocSearcherProvider;

  private PaletteStorageAdapter_Factory paletteStorageAdapterProvider;

  private CmPaletteRepository_Factory cmPaletteRepositoryProvider;

  private Provider<PaletteRepository> providePaletteRepositoryProvider;

  // Same object that docTypeInfoProvider wraps, kept raw so paletteResource can pass it without a
  // provider lookup.
  private DocTypeInfo docTypeInfo;

  private DaggerPaletteResourceComponent(Builder builder) {
    initialize(builder);
  }

  public static PaletteResourceComponent.Builder builder() {
    return new Builder();
  }

  // Order matters: each create call captures the current field value, so a provider used before
  // its own assignment would be captured as null and fail on the first get.
  @SuppressWarnings("cast")
  private void initialize(final Builder builder) {

    // InstanceFactory wraps the builder values as providers that return the same object every
    // time; build has already rejected nulls.
    this.biBusSupplierProvider = InstanceFactory.create(builder.biBusSupplier);
    this.servletRequestProvider = InstanceFactory.create(builder.servletRequest);
    // On the first get this builds one ContentManager and calls biBusSupplier.get once; every
    // later get returns that cached instance.
    this.provideRestCMProvider =
        DoubleCheck.provider(
            ServiceClientModule_ProvideRestCMFactory.create(
                biBusSupplierProvider, servletRequestProvider));
    // Left unwrapped because it is read only through provideIdentityProvider, whose DoubleCheck
    // means CMIdentity is constructed once.
    this.cMIdentityProvider = CMIdentity_Factory.create(provideRestCMProvider);
    this.provideIdentityProvider =
        DoubleCheck.provider(PaletteRepositoryModule_ProvideIdentityFactory.create(cMIdentityProvider));
    this.trustedBiBusSupplierProvider =
        InstanceFactory.create(builder.trustedBiBusSupplier);
    this.provideTrustedRestCMProvider =
        DoubleCheck.provider(
            ServiceClientModule_ProvideTrustedRestCMFactory.create(
                trustedBiBusSupplierProvider, servletRequestProvider));
    this.homeFolderProvider =
        HomeFolder_Factory.create(
            provideIdentityProvider, provideRestCMProvider, provideTrustedRestCMProvider);
    this.provideHomeFolderProvider =
        DoubleCheck.provider(PaletteRepositoryModule_ProvideHomeFolderFactory.create(homeFolderProvider));
    // Takes the module instance because provideBibusContentManager is an instance method; it asks
    // the plain supplier for its own BiBus, separately from the REST content manager.
    this.provideBibusContentManagerProvider =
        DoubleCheck.provider(
            ServiceClientModule_ProvideBibusContentManagerFactory.create(
                builder.serviceClientModule, biBusSupplierProvider));
    this.cmGenericDocStoreProvider =
        CmGenericDocStore_Factory.create(
            provideBibusContentManagerProvider, provideRestCMProvider);
    this.provideGenericDocStoreProvider =
        DoubleCheck.provider(PaletteRepositoryModule_ProvideGenericDocStoreFactory.create(cmGenericDocStoreProvider));
    this.getRESTClientProvider =
        DoubleCheck.provider(
            ServiceClientModule_GetRESTClientFactory.create(
                builder.serviceClientModule, servletRequestProvider));
    this.docTypeInfoProvider = InstanceFactory.create(builder.docTypeInfo);
    this.caRestGenDocSearcherProvider =
        CaRestGenDocSearcher_Factory.create(getRESTClientProvider, docTypeInfoProvider);
    this.provideGenericDocSearcherProvider =
        DoubleCheck.provider(
            PaletteRepositoryModule_ProvideGenericDocSearcherFactory.create(
                caRestGenDocSearcherProvider));
    // Not cached itself; a new adapter is made whenever CmPaletteRepository is built, which the
    // DoubleCheck below limits to once.
    this.paletteStorageAdapterProvider =
        PaletteStorageAdapter_Factory.create(provideIdentityProvider, docTypeInfoProvider);
    this.cmPaletteRepositoryProvider =
        CmPaletteRepository_Factory.create(
            provideHomeFolderProvider,
            provideGenericDocStoreProvider,
            provideGenericDocSearcherProvider,
            provideIdentityProvider,
            paletteStorageAdapterProvider,
            docTypeInfoProvider);
    this.providePaletteRepositoryProvider =
        DoubleCheck.provider(
            PaletteRepositoryModule_ProvidePaletteRepositoryFactory.create(
                cmPaletteRepositoryProvider));
    this.docTypeInfo = builder.docTypeInfo;
  }

  @Override
  public PaletteResourceImpl paletteResource() {
    // Each call makes a new PaletteResourceImpl, but the repository is cached. For example, two
    // calls return two distinct resources that hold the same repository.
    return new PaletteResourceImpl(providePaletteRepositoryProvider.get(), docTypeInfo);
  }

  // Collects the four bound values; each setter replaces any earlier value and returns this for
  // chaining.
  private static final class Builder implements PaletteResourceComponent.Builder {
    private ServiceClientModule serviceClientModule;

    private HttpServletRequest servletRequest;

    private Supplier<BiBus> biBusSupplier;

    private Supplier<BiBus> trustedBiBusSupplier;

    private DocTypeInfo docTypeInfo;

    @Override
    public PaletteResourceComponent build() {
      // The builder has no setter for the module, so build always supplies a fresh
      // ServiceClientModule.
      if (serviceClientModule == null) {
        this.serviceClientModule = new ServiceClientModule();
      }
      // Checks run in a fixed order, so when several values are missing, only the first one found
      // is reported.
      if (servletRequest == null) {
        throw new IllegalStateException(HttpServletRequest.class.getCanonicalName() + " must be set");
      }
      if (biBusSupplier == null) {
        throw new IllegalStateException(Supplier.class.getCanonicalName() + " must be set");
      }
      if (trustedBiBusSupplier == null) {
        throw new IllegalStateException(Supplier.class.getCanonicalName() + " must be set");
      }
      if (docTypeInfo == null) {
        throw new IllegalStateException(DocTypeInfo.class.getCanonicalName() + " must be set");
      }
      return new DaggerPaletteResourceComponent(this);
    }

    @Override
    public Builder servletRequest(HttpServletRequest servletRequest) {
      // checkNotNull throws at once on null, so the checks in build catch only setters that were
      // never called.
      this.servletRequest = Preconditions.checkNotNull(servletRequest);
      return this;
    }

    @Override
    public Builder biBusSupplier(Supplier<BiBus> biBusSupplier) {
      this.biBusSupplier = Preconditions.checkNotNull(biBusSupplier);
      return this;
    }

    @Override
    public Builder trustedBiBusSupplier(Supplier<BiBus> trustedBiBusSupplier) {
      this.trustedBiBusSupplier = Preconditions.checkNotNull(trustedBiBusSupplier);
      return this;
    }

    @Override
    public Builder docTypeInfo(DocTypeInfo docTypeInfo) {
      this.docTypeInfo = Preconditions.checkNotNull(docTypeInfo);
      return this;
    }
  }
}
