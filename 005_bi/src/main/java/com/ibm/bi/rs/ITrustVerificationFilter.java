package com.ibm.bi.rs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Marker annotation used to denote resources specified to require Trusted filtering. 
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface ITrustVerificationFilter {
    
    public boolean abort() default true;
    /**
     * "any" accepts every verified service ID. Otherwise the token's ID must appear in this list.
     */
    public String[] services() default { "any" };
}
