/*
 * Binds five interfaces used by the palette code to their content-manager and REST-backed
 * implementations by returning the injected object unchanged. Each method is static and
 * singleton-scoped, so the component calls them without a module instance and caches each result
 * per component.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.home.CMIdentity;
import com.ibm.bi.content.appres.home.HomeFolder;
import com.ibm.bi.content.appres.home.IHomeFolder;
import com.ibm.bi.content.appres.home.Identity;
import com.ibm.bi.content.appres.palettes.CaRestGenDocSearcher;
import com.ibm.bi.content.appres.palettes.CmGenericDocStore;
import com.ibm.bi.content.appres.palettes.CmPaletteRepository;
import com.ibm.bi.content.appres.palettes.GenericDocSearcher;
import com.ibm.bi.content.appres.palettes.GenericDocStore;
import com.ibm.bi.content.appres.palettes.PaletteRepository;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class PaletteRepositoryModule {
    
    /**
     * The component passes the resulting IHomeFolder only to the palette repository, and the scope
     * makes it one instance per component.
     */
    @Provides
    @Singleton
    static IHomeFolder provideHomeFolder(HomeFolder homeFolder) {
        return homeFolder;
    }

    @Provides
    @Singleton
    static GenericDocStore provideGenericDocStore(CmGenericDocStore docStore) {
        return docStore;
    }

    @Provides
    @Singleton
    static GenericDocSearcher provideGenericDocSearcher(CaRestGenDocSearcher restGenDocSearcher) {
        return restGenDocSearcher;
    }

    @Provides
    @Singleton
    static PaletteRepository providePaletteRepository(CmPaletteRepository paletteRepository) {
        return paletteRepository;
    }

    @Provides
    @Singleton
    static Identity provideIdentity(CMIdentity identity) {
        return identity;
    }
}
