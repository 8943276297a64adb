/*
 * Declares the singleton-scoped component that assembles a PaletteResourceImpl from the two
 * modules plus four values bound through its Builder. Every Builder method must be called before
 * build, which rejects a missing value with IllegalStateException.
 */
package com.ibm.bi.content.appres.palettes.inject;

import com.ibm.bi.content.appres.Trusted;
import com.ibm.bi.content.appres.palettes.DocTypeInfo;
import com.ibm.bi.content.appres.palettes.PaletteResourceImpl;
import com.ibm.bi.soap.services.BiBus;

import dagger.BindsInstance;
import dagger.Component;

import java.util.function.Supplier;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

@Singleton
@Component(modules = {PaletteRepositoryModule.class, ServiceClientModule.class})
public interface PaletteResourceComponent {

    PaletteResourceImpl paletteResource();

    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder servletRequest(HttpServletRequest servletRequest);

        @BindsInstance
        Builder biBusSupplier(Supplier<BiBus> biBusSupplier);

        @BindsInstance
        Builder trustedBiBusSupplier(@Trusted Supplier<BiBus> biBusSupplier);

        @BindsInstance
        Builder docTypeInfo(DocTypeInfo docTypeInfo);

        PaletteResourceComponent build();
    }
}
