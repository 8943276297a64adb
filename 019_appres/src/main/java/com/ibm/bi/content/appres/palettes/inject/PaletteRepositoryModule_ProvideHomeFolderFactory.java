/*
 * Exposes a HomeFolder provider as an IHomeFolder factory through
 * PaletteRepositoryModule.provideHomeFolder. The component caches it with DoubleCheck before
 * giving it to the palette repository.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.home.HomeFolder;
import com.ibm.bi.content.appres.home.IHomeFolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PaletteRepositoryModule_ProvideHomeFolderFactory
    implements Factory<IHomeFolder> {
  private final Provider<HomeFolder> homeFolderProvider;

  public PaletteRepositoryModule_ProvideHomeFolderFactory(
      Provider<HomeFolder> homeFolderProvider) {
    this.homeFolderProvider = homeFolderProvider;
  }

  @Override
  public IHomeFolder get() {
    // Each call pulls a HomeFolder from the upstream provider; the module passes it through, so
    // null here means that provider returned null.
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideHomeFolder(homeFolderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PaletteRepositoryModule_ProvideHomeFolderFactory create(
      Provider<HomeFolder> homeFolderProvider) {
    return new PaletteRepositoryModule_ProvideHomeFolderFactory(homeFolderProvider);
  }

  /**
   * Applies the binding to a HomeFolder the caller already has, with the same null check.
   */
  public static IHomeFolder proxyProvideHomeFolder(HomeFolder homeFolder) {
    return Preconditions.checkNotNull(
        PaletteRepositoryModule.provideHomeFolder(homeFolder),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
