/*
 * Builds a HomeFolder on each get(), taking the Identity from its provider right away. Both
 * ContentManager providers are wrapped in DoubleCheck.lazy, so neither is obtained until
 * HomeFolder first calls get on it, and each Lazy then returns that same instance.
 */
package com.ibm.bi.content.appres.home;

import com.ibm.bi.soap.restful.ContentManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeFolder_Factory implements Factory<HomeFolder> {
  private final Provider<Identity> identityProvider;
  private final Provider<ContentManager> restCMProvider;
  private final Provider<ContentManager> trustedRestCMProvider;

  public HomeFolder_Factory(
      Provider<Identity> identityProvider,
      Provider<ContentManager> restCMProvider,
      Provider<ContentManager> trustedRestCMProvider) {  
    this.identityProvider = identityProvider;
    this.restCMProvider = restCMProvider;
    this.trustedRestCMProvider = trustedRestCMProvider;
  }

  @Override
  public HomeFolder get() {  
    // Argument order matters: the third provider fills the @Trusted-qualified parameter, so
    // swapping the two would give each role the other's client.
    return new HomeFolder(identityProvider.get(), DoubleCheck.lazy(restCMProvider), DoubleCheck.lazy(trustedRestCMProvider));
  }

  public static HomeFolder_Factory create(
      Provider<Identity> identityProvider,
      Provider<ContentManager> restCMProvider,
      Provider<ContentManager> trustedRestCMProvider) {  
    return new HomeFolder_Factory(identityProvider, restCMProvider, trustedRestCMProvider);
  }
}
