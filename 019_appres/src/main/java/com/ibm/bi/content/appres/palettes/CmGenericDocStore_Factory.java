/*
 * Builds CmGenericDocStore instances for Dagger from providers of the SOAP and RESTful
 * ContentManager clients. Each get() returns a new store whose two clients are wrapped with
 * DoubleCheck.lazy. Each client is therefore fetched from its provider only when that store first
 * uses it, and is reused afterwards.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.soap.services.ContentManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class CmGenericDocStore_Factory implements Factory<CmGenericDocStore> {
  private final Provider<ContentManager> soapCMProvider;

  private final Provider<com.ibm.bi.soap.restful.ContentManager> restCMProvider;

  public CmGenericDocStore_Factory(
      Provider<ContentManager> soapCMProvider,
      Provider<com.ibm.bi.soap.restful.ContentManager> restCMProvider) {
    this.soapCMProvider = soapCMProvider;
    this.restCMProvider = restCMProvider;
  }

  @Override public CmGenericDocStore get() {
    return new CmGenericDocStore(
        DoubleCheck.lazy(soapCMProvider),
        DoubleCheck.lazy(restCMProvider));
  }

  public static CmGenericDocStore_Factory create(
      Provider<ContentManager> soapCMProvider,
      Provider<com.ibm.bi.soap.restful.ContentManager> restCMProvider) {
    return new CmGenericDocStore_Factory(soapCMProvider, restCMProvider);
  }
}
