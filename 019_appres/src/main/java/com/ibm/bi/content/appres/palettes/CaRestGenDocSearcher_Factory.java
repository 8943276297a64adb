/*
 * Builds CaRestGenDocSearcher instances for Dagger from the two providers it was given. Each get()
 * makes a new searcher: the DocTypeInfo is resolved from its provider right away, while the
 * RESTClient is only fetched when the searcher first uses it.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.rest.RESTClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class CaRestGenDocSearcher_Factory implements Factory<CaRestGenDocSearcher> {
  private final Provider<RESTClient> restClientProvider;

  private final Provider<DocTypeInfo> docTypeInfoProvider;

  public CaRestGenDocSearcher_Factory(
      Provider<RESTClient> restClientProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {
    this.restClientProvider = restClientProvider;
    this.docTypeInfoProvider = docTypeInfoProvider;
  }

  @Override public CaRestGenDocSearcher get() {
    // DoubleCheck.lazy asks the provider once, on the first Lazy.get(), and returns that same
    // client on every later call.
    return new CaRestGenDocSearcher(DoubleCheck.lazy(restClientProvider), docTypeInfoProvider.get());
  }

  public static CaRestGenDocSearcher_Factory create(
      Provider<RESTClient> restClientProvider,
      Provider<DocTypeInfo> docTypeInfoProvider) {
    return new CaRestGenDocSearcher_Factory(restClientProvider, docTypeInfoProvider);
  }
}
