/*
 * Dagger factory that builds a PaletteStorageAdapter from an Identity provider and a DocTypeInfo
 * provider.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.appres.home.Identity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaletteStorageAdapter_Factory implements Factory<PaletteStorageAdapter> {
  private final Provider<Identity> identityProvider;
  private final Provider<DocTypeInfo> docTypeInfoProvider;

  public PaletteStorageAdapter_Factory(
      Provider<Identity> identityProvider, 
      Provider<DocTypeInfo> docTypeInfoProvider) {  
    this.identityProvider = identityProvider;
    this.docTypeInfoProvider = docTypeInfoProvider;
  }

  @Override
  public PaletteStorageAdapter get() {    
    // Each get() asks both providers afresh, so the adapter sees the identity and type information
    // they supply at that call.
    return new PaletteStorageAdapter(identityProvider.get(), docTypeInfoProvider.get());
  }

  public static PaletteStorageAdapter_Factory create(
      Provider<Identity> identityProvider, 
      Provider<DocTypeInfo> docTypeInfoProvider) {    
    return new PaletteStorageAdapter_Factory(identityProvider, docTypeInfoProvider);
  }
}
