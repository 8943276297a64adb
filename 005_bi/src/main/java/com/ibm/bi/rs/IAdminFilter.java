package com.ibm.bi.rs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Marker annotation used to denote resources specified to require Admin filtering. 
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface IAdminFilter {
    
    /**
     * False lets non-admin requests through after the error is logged.
     */
    public boolean abort() default true;
    
    /**
     * True also admits tenant admins.
     */
    public boolean tenantAdmin() default false;
}
