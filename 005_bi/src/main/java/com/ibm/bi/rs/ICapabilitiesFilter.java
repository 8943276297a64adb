package com.ibm.bi.rs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Marker annotation used to denote resources specified to require Capabilities to be present 
 * for filtering.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface ICapabilitiesFilter {
    
    public boolean abort() default true;
    
    /**
     * The default is a one-element array holding an empty string, not an empty array.
     */
    public String[] capabilities() default "";
    
    /**
     * This default applies only when the annotation is present but omits match.
     */
    public CapabilitiesFilter.MatchType match() default CapabilitiesFilter.MatchType.ALL;
}
