/*
 * Builds CmPaletteRepository instances for Dagger from six providers kept since construction. Each
 * get() asks every provider for an instance at that moment and passes them to a new repository.
 * Unlike the store and searcher factories, nothing is wrapped lazily, so all six dependencies are
 * resolved when the repository is built.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.appres.home.IHomeFolder;
import com.ibm.bi.content.appres.home.Identity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CmPaletteRepository_Factory implements Factory<CmPaletteRepository> {
  private final Provider<IHomeFolder> homeFolderProvider;

  private final Provider<GenericDocStore> genericDocStoreProvider;

  private final Provider<GenericDocSearcher> genDocSearcherProvider;

  private final Provider<Identity> identityProvider;

  private final Provider<PaletteStorageAdapter> storageAdapterProvider;

  private final Provider<DocTypeInfo> docTypeInfoProvider;

  public CmPaletteRepository_Factory(
      Provider<IHomeFolder> homeFolderProvider,
      Provider<GenericDocStore> genericDocStoreProvider,
      Provider<GenericDocSearcher> genDocSearcherProvider,
      Provider<Identity> identityProvider,
      Provider<PaletteStorageAdapter> storageAdapterProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {
    this.homeFolderProvider = homeFolderProvider;
    this.genericDocStoreProvider = genericDocStoreProvider;
    this.genDocSearcherProvider = genDocSearcherProvider;
    this.identityProvider = identityProvider;
    this.storageAdapterProvider = storageAdapterProvider;
    this.docTypeInfoProvider = docTypeInfoProvider;
  }

  @Override public CmPaletteRepository get() {
    // Order must match the CmPaletteRepository constructor exactly: home folder, store, searcher,
    // identity, storage adapter, then document type info.
    return new CmPaletteRepository(
        homeFolderProvider.get(),
        genericDocStoreProvider.get(),
        genDocSearcherProvider.get(),
        identityProvider.get(),
        storageAdapterProvider.get(),
        docTypeInfoProvider.get());
  }

  /**
   * Static alternative to the constructor, taking the same six providers in the same order.
   */
  public static CmPaletteRepository_Factory create(
      Provider<IHomeFolder> homeFolderProvider,
      Provider<GenericDocStore> genericDocStoreProvider,
      Provider<GenericDocSearcher> genDocSearcherProvider,
      Provider<Identity> identityProvider,
      Provider<PaletteStorageAdapter> storageAdapterProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {
    return new CmPaletteRepository_Factory(
        homeFolderProvider,
        genericDocStoreProvider,
        genDocSearcherProvider,
        identityProvider,
        storageAdapterProvider,
        docTypeInfoProvider);
  }
}
