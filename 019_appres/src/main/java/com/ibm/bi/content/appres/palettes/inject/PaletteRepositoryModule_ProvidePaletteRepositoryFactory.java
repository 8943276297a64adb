/*
 * Exposes a CmPaletteRepository provider as a PaletteRepository factory through
 * PaletteRepositoryModule.providePaletteRepository. Its cached value is the repository that the
 * component passes to every PaletteResourceImpl it creates.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.palettes.CmPaletteRepository;
import com.ibm.bi.content.appres.palettes.PaletteRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PaletteRepositoryModule_ProvidePaletteRepositoryFactory
    implements Factory<PaletteRepository> {
  private final Provider<CmPaletteRepository> paletteRepositoryProvider;

  public PaletteRepositoryModule_ProvidePaletteRepositoryFactory(
      Provider<CmPaletteRepository> paletteRepositoryProvider) {
    this.paletteRepositoryProvider = paletteRepositoryProvider;
  }

  @Override
  public PaletteRepository get() {
    // Each get pulls the repository from upstream, which builds it from the home folder, the
    // store, the searcher, the identity, the storage adapter and the doc type info; only a null
    // from that provider trips the check.
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.providePaletteRepository(paletteRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PaletteRepositoryModule_ProvidePaletteRepositoryFactory create(
      Provider<CmPaletteRepository> paletteRepositoryProvider) {
    return new PaletteRepositoryModule_ProvidePaletteRepositoryFactory(paletteRepositoryProvider);
  }

  /**
   * Applies the binding to a repository the caller has already built, with the same non-null
   * guarantee.
   */
  public static PaletteRepository proxyProvidePaletteRepository(
      CmPaletteRepository paletteRepository) {
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.providePaletteRepository(paletteRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
