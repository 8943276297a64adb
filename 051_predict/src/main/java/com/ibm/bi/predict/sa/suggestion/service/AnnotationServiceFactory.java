/*
 * Assembles an AnnotationService from a JSON-file definition loader and an annotations generator.
 * Each call to getAnnotationService builds new instances of all three objects.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import java.io.Serializable;

import javax.ws.rs.Produces;

public class AnnotationServiceFactory implements Serializable {

	private static final long serialVersionUID = 5515485927700917504L;

	@Produces
	public AnnotationService getAnnotationService() {
		
		final DefinitionLoader defLoader = new JsonFileDefinitionLoader();
		final AnnotationsGenerator annotationsGenerator = new AnnotationsGenerator();
		
		return new DefinitionDrivenAnnotationService(defLoader, annotationsGenerator);
	}
}
