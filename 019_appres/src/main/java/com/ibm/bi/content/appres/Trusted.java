package com.ibm.bi.content.appres;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifier for a bind that is trusted
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Trusted {
}
