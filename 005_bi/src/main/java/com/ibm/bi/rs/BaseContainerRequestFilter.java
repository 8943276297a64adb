/*
 * Looks up a filter's binding annotation for the resource the request matched, checking the
 * resource method first so a method-level annotation overrides the one on the class.
 */
package com.ibm.bi.rs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

public class BaseContainerRequestFilter {

    @Context
    protected ResourceInfo resourceInfo;
    
    public <T> Annotation getEffectiveAnnotation(@SuppressWarnings("rawtypes") Class clazz) {
        Method method = getMethod();
        if(method != null) {
            Annotation methodAnnotation = method.getAnnotation(clazz);
            if(methodAnnotation != null) {
                return methodAnnotation;
            }
        }
        // Null when neither carries it; subclasses then use their own defaults.
        return getResourceClass().getAnnotation(clazz);
    }
    
    Method getMethod() {
        return resourceInfo.getResourceMethod();
    }
    
    Class<?> getResourceClass() {
        return resourceInfo.getResourceClass();
    }
    
}
