/*
 * Dagger factory that constructs a PaletteResourceImpl from a repository provider and a
 * DocTypeInfo provider.
 */
package com.ibm.bi.content.appres.palettes;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaletteResourceImpl_Factory implements Factory<PaletteResourceImpl> {
  private final Provider<PaletteRepository> paletteRepositoryProvider;
  private final Provider<DocTypeInfo> docTypeInfoProvider;

  public PaletteResourceImpl_Factory(
      Provider<PaletteRepository> paletteRepositoryProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {  
    this.paletteRepositoryProvider = paletteRepositoryProvider;
    this.docTypeInfoProvider = docTypeInfoProvider;
  }

  @Override
  public PaletteResourceImpl get() {    
    // Both providers are asked on every get(), so each instance receives whatever they supply at
    // that moment rather than a cached pair.
    return new PaletteResourceImpl(paletteRepositoryProvider.get(), docTypeInfoProvider.get());
  }

  public static PaletteResourceImpl_Factory create(
      Provider<PaletteRepository> paletteRepositoryProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {    
    return new PaletteResourceImpl_Factory(paletteRepositoryProvider, docTypeInfoProvider);
  }
}
