/*
 * Answers annotation requests by loading definitions once, lazily through the loader, then passing
 * the request and those definitions to the generator. The resulting annotations are paired with a
 * caption per annotation type, taken from a locale-specific message bundle. The lazy initializer
 * caches whatever Optional the loader returns, so an empty result is also kept and the loader is
 * not asked again. When definitions are missing or initialization fails, the response holds no
 * annotations and no captions but still carries the bundle.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.domain.AnnotationDefinitions;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

public class DefinitionDrivenAnnotationService implements AnnotationService {
	private static final Logger logger = PredictLoggerFactory.getLogger(DefinitionDrivenAnnotationService.class);

	private final DefinitionLoader definitionLoader;
	private final AnnotationsGenerator annotationsGenerator;
	private final MessageService messages;

	/**
	 * The anonymous initializer reads definitionLoader only when get is first called, which
	 * happens after the constructor has assigned it.
	 */
	private LazyInitializer<Optional<AnnotationDefinitions>> definition = new LazyInitializer<Optional<AnnotationDefinitions>>() {
        @Override
        protected Optional<AnnotationDefinitions> initialize() {
            logger.debug("Initializing annotation definitions");
            return definitionLoader.load();
        }
    };


	/**
	 * Uses a default MessageServiceImpl when no message service is supplied.
	 */
	public DefinitionDrivenAnnotationService(DefinitionLoader defLoader, AnnotationsGenerator annotationsGenerator) {
		this(defLoader, annotationsGenerator, new MessageServiceImpl());
	}

	public DefinitionDrivenAnnotationService(DefinitionLoader defLoader, AnnotationsGenerator annotationsGenerator, MessageService messages) {
		this.definitionLoader = defLoader;
		this.annotationsGenerator = annotationsGenerator;
		this.messages = messages;
	}


	/**
	 * Only the first request is served and any others are ignored. The locale argument is not
	 * used; the request's own locale is used instead. A context that is not an AnnotationRequest
	 * causes a ClassCastException.
	 */
	@Override
	public PredictServiceResponse run(Collection<PredictServiceRequest> requests, Locale locale) {
		if (requests.isEmpty()) {
			throw new BadParametersException("No requests were provided to the annotations service");
		}
		PredictServiceRequest request = requests.iterator().next();
		return this.getSuitableAnnotations((AnnotationRequest)request.getContext(), request.getLocale());
	}

	@Override
	public Annotations getSuitableAnnotations(AnnotationRequest request, Locale locale) {
		// The bundle is fetched before the definitions so that the early empty response can still
		// carry it.
		MessageService.MessageBundle messageBundle = messages.getMessageBundle("Predict_Smart_Annotations", locale);
		Optional<AnnotationDefinitions> definitions = getDefinitions();

		if(!definitions.isPresent()) return new Annotations(Collections.emptyList(), Collections.emptyMap(), messageBundle);

		List<Annotation> annotations = annotationsGenerator.generateAnnotations(request, definitions.get());

		logger.debug("Completed generation of annotation suggestions - numSuggestions={}", annotations.size());

		Map<String, String> captions = getCaptions(annotations, messageBundle);

		return new Annotations(annotations, captions, messageBundle);
	}

	/**
	 * Keys captions by annotation type. When several annotations share a type, the first caption
	 * is kept, so two annotations of one type yield a single entry.
	 */
	private Map<String, String> getCaptions(List<Annotation> annotations, MessageService.MessageBundle captionBundle) {
		return annotations.stream()
			.collect(Collectors.toMap(
				Annotation::getType,
				a -> captionBundle.getMessage(a.getType()),
				(existingCaptionKey, newCaptionKey) -> existingCaptionKey
			));
	}

	/**
	 * A ConcurrentException from the initializer is logged and turned into an empty Optional, so
	 * callers never see it.
	 */
	private Optional<AnnotationDefinitions> getDefinitions() {
	    logger.debug("Getting annotation definitions");
	    final Optional<AnnotationDefinitions> def;
        try {
            def = definition.get();
            if(!def.isPresent()) {
                logger.warn("No annotation definitions found");
            }
            return def;
        } catch (ConcurrentException e) {
            logger.error("Error while getting annotation definitions - message={}", e.getMessage(), e);
            return Optional.empty();
        }

	}
}
