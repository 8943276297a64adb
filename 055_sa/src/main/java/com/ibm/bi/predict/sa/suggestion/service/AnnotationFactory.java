/*
 * Functional contract that turns an annotation request into a collection of annotations, so a
 * lambda can implement it.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;

import java.util.Collection;

@FunctionalInterface
public interface AnnotationFactory {
    Collection<Annotation> getAnnotations(AnnotationRequest request);
}
