/*
 * Adapts PaletteRepositoryModule.provideGenericDocSearcher to Dagger's Factory interface, so that
 * a CaRestGenDocSearcher provider can act as a GenericDocSearcher provider. The component wraps
 * this factory in DoubleCheck, so get runs once per component.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.palettes.CaRestGenDocSearcher;
import com.ibm.bi.content.appres.palettes.GenericDocSearcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PaletteRepositoryModule_ProvideGenericDocSearcherFactory
    implements Factory<GenericDocSearcher> {
  private final Provider<CaRestGenDocSearcher> restGenDocSearcherProvider;

  public PaletteRepositoryModule_ProvideGenericDocSearcherFactory(
      Provider<CaRestGenDocSearcher> restGenDocSearcherProvider) {
    this.restGenDocSearcherProvider = restGenDocSearcherProvider;
  }

  @Override
  public GenericDocSearcher get() {
    // Resolves the searcher on every call. Because the module returns its argument unchanged, the
    // null check fails only when the upstream provider yields null.
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideGenericDocSearcher(restGenDocSearcherProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PaletteRepositoryModule_ProvideGenericDocSearcherFactory create(
      Provider<CaRestGenDocSearcher> restGenDocSearcherProvider) {
    return new PaletteRepositoryModule_ProvideGenericDocSearcherFactory(restGenDocSearcherProvider);
  }

  /**
   * Gives the same binding to callers that already hold a searcher: it skips the provider lookup
   * but keeps the null check and its message.
   */
  public static GenericDocSearcher proxyProvideGenericDocSearcher(
      CaRestGenDocSearcher restGenDocSearcher) {
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideGenericDocSearcher(restGenDocSearcher),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
