/*
 * Exposes a CMIdentity provider as an Identity factory through
 * PaletteRepositoryModule.provideIdentity. The cached result is shared by the home folder, the
 * storage adapter and the palette repository.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.home.CMIdentity;
import com.ibm.bi.content.appres.home.Identity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PaletteRepositoryModule_ProvideIdentityFactory
    implements Factory<Identity> {
  private final Provider<CMIdentity> identityProvider;

  public PaletteRepositoryModule_ProvideIdentityFactory(
      Provider<CMIdentity> identityProvider) {
    this.identityProvider = identityProvider;
  }

  @Override
  public Identity get() {
    // Each call asks the upstream provider; the module returns its input unchanged, so null means
    // that provider returned null.
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideIdentity(identityProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PaletteRepositoryModule_ProvideIdentityFactory create(
      Provider<CMIdentity> identityProvider) {
    return new PaletteRepositoryModule_ProvideIdentityFactory(identityProvider);
  }

  /**
   * Runs the binding on an identity already in hand, keeping the same null check.
   */
  public static Identity proxyProvideIdentity(CMIdentity identity) {
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideIdentity(identity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
