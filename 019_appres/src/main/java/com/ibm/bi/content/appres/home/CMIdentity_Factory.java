/*
 * Builds a new CMIdentity on every get(), drawing a ContentManager from the provider each time, so
 * instances share no cached session or account ID.
 */
package com.ibm.bi.content.appres.home;

import com.ibm.bi.soap.restful.ContentManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CMIdentity_Factory implements Factory<CMIdentity> {
  private final Provider<ContentManager> cmProvider;

  public CMIdentity_Factory(Provider<ContentManager> cmProvider) {  
    this.cmProvider = cmProvider;
  }

  @Override
  public CMIdentity get() {  
    return new CMIdentity(cmProvider.get());
  }

  public static CMIdentity_Factory create(Provider<ContentManager> cmProvider) {  
    return new CMIdentity_Factory(cmProvider);
  }
}
