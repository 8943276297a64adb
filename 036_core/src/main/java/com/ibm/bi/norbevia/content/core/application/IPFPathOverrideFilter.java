/*
 * A runtime-retained JAX-RS name-binding annotation, carried by the public-folders path filter.
 */
package com.ibm.bi.norbevia.content.core.application;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface IPFPathOverrideFilter {
}
