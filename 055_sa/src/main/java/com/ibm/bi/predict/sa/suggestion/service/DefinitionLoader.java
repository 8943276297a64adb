/*
 * Supplies annotation definitions wrapped in an Optional, so callers can handle their absence.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.sa.suggestion.domain.AnnotationDefinitions;

import java.util.Optional;

@FunctionalInterface
public interface DefinitionLoader {
	Optional<AnnotationDefinitions> load();
}
