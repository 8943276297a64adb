/*
 * Adapts PaletteRepositoryModule.provideGenericDocStore so that a CmGenericDocStore provider
 * serves GenericDocStore requests. In the component it sits behind DoubleCheck, so the palette
 * repository always sees one store.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.palettes.CmGenericDocStore;
import com.ibm.bi.content.appres.palettes.GenericDocStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PaletteRepositoryModule_ProvideGenericDocStoreFactory
    implements Factory<GenericDocStore> {
  private final Provider<CmGenericDocStore> docStoreProvider;

  public PaletteRepositoryModule_ProvideGenericDocStoreFactory(
      Provider<CmGenericDocStore> docStoreProvider) {
    this.docStoreProvider = docStoreProvider;
  }

  @Override
  public GenericDocStore get() {
    // Fetches the store afresh on each call; the non-null check can fail only if the
    // CmGenericDocStore provider returns null, since the module hands back its argument.
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideGenericDocStore(docStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PaletteRepositoryModule_ProvideGenericDocStoreFactory create(
      Provider<CmGenericDocStore> docStoreProvider) {
    return new PaletteRepositoryModule_ProvideGenericDocStoreFactory(docStoreProvider);
  }

  /**
   * Variant for an already-built store that runs the same binding and check without going through
   * a provider.
   */
  public static GenericDocStore proxyProvideGenericDocStore(CmGenericDocStore docStore) {
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideGenericDocStore(docStore),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
