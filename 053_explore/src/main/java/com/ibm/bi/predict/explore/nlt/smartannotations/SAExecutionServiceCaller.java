package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.google.common.collect.ImmutableMap;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.api.ExecutionContext;
import com.ibm.bi.predict.sa.execution.api.ExecutionResponse;
import com.ibm.bi.predict.sa.execution.api.ExecutionServiceImpl;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.sa.execution.service.ExecutionServiceFactoryImpl;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsightType;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Calls the execution service from smart annotations.
 *
 * <p>
 * When it runs, it calls the execution service, which returns
 * the feedback messages and the execution responses associated with the algorithms.
 *
 */
public class SAExecutionServiceCaller {

	/**
	 * getLocale adds this variant to select the NLT message bundles.
	 */
	public static final String NLT_LOCALE_VARIANT = "NLT";

	private final Locale locale;

	private final PredictServiceFramework executionService;

	/**
	 * Using locale, a new Execution service will be created. Can be used in tests.
	 *
	 * @param locale Locale for calling the service
	 */
	public SAExecutionServiceCaller(Locale locale) {
		// Each instance made this way gets its own new execution service.
		this(new ExecutionServiceFactoryImpl().make(), locale);
	}

	/**
	 * As this constructor will keep its own reference to the execution service, this class
	 * can't be a singleton if dependency injection is being employed. If it is desired keep
	 * static reference, that must be done elsewhere.
	 * Can be used in tests, along with locale.
	 *
	 * @param executionService Execution service to pass in
	 * @param locale Locale to pass into this object
	 */
	public SAExecutionServiceCaller(PredictServiceFramework executionService, Locale locale) {
		this.executionService = executionService;
		this.locale = locale;
	}

	/**
	 * Call the execution service for SA.
	 *
	 * @param dataAccessProvider dataAccess provider for SA
	 * @param annotations Input for the execution
	 * @return Output of executing annotations. (execution responses, execution results).
	 */
	public ExecutionResponse callExecutionService(DataAccessProvider dataAccessProvider, Annotations annotations) {
		Set<PredictServiceRequest> request = makeExecutionRequest(dataAccessProvider, annotations);
		// The request itself is built in English, but the response is formatted in the NLT-variant
		// locale.
		return (ExecutionResponse) executionService.run(request, getLocale());
	}

	/**
	 * Manually execute each Predict service in SA. Leave processing of the
	 * execution responses up to some one else.
	 *
	 * @param dataAccessProvider dataAccess provider for SA
	 * @param annotations		 Input for the execution
	 * @return List of execution results from the execution
	 */
	@SuppressWarnings("This should be refactored more fully in SA and any method like this removed.")
	public List<ExecutionResult> executeAllRequests(DataAccessProvider dataAccessProvider, Annotations annotations) {
		Set<PredictServiceRequest> request = makeExecutionRequest(dataAccessProvider, annotations);
		// This cast requires the service to be an ExecutionServiceImpl. Any other
		// PredictServiceFramework passed to the constructor throws ClassCastException here.
		return ((ExecutionServiceImpl)executionService).executeAll(request);
	}

	/**
	 * Convert execution results for response. Used in tandem with executeAllRequests, this allows
	 * execution of services (allowing to change parameters...) from the NLT.
	 *
	 * @param execResults Process a list of execution results and return a response.
	 * @return Response from the Predict service.
	 */
	@SuppressWarnings("This should be refactored more fully in SA and any method like this removed.")
	public ExecutionResponse processExecutionResults(List<ExecutionResult> execResults) {
		// This needs the same ExecutionServiceImpl as executeAllRequests. Its results are
		// formatted in the NLT-variant locale.
		return ((ExecutionServiceImpl)executionService).getExecutionResponse(execResults, getLocale());
	}

	/**
	 * Sets up the Execution service request needed for the SA execution, built from
	 * the SuggestedAnnotations. Returns it as a Set of PredictServiceRequests.
	 *
	 * @param dataAccessProvider Data access provider associated with an SA instance
	 * @param annotations        Projected request.
	 * @return The request.
	 */
	@SuppressWarnings("{NoGetSet}")
	private Set<PredictServiceRequest> makeExecutionRequest(DataAccessProvider dataAccessProvider, Annotations annotations) {
		MetaData metadata = dataAccessProvider.getMetaData();
		// Collecting into a Set drops suggestions that are equal and does not keep annotation
		// order.
		Set<SuggestedAnnotation> suggestions = annotations.annotations.stream()
			.map(annotation -> makeSuggestedAnnotation(annotation, metadata))
			.collect(Collectors.toSet());
		ExecutionContext context = new ExecutionContext();
		context.setSuggestedAnnotations(suggestions);
		// the request itself is always made in English
		return Collections.singleton(new PredictServiceRequest(dataProviderFromDataAccessProvider(dataAccessProvider), context, Locale.ENGLISH, Collections.emptyMap()));
	}


	/**
	 * Constructs a {@link SuggestedAnnotation} from an {@link Annotation}. Needed for the execution
	 * service request.
	 *
	 * @param annotation annotation to convert to SuggestedAnnotation
	 * @param metadata metadata used to provide a mapping in the method to get fieldIndex
	 * @return converted SuggestedAnnotation associated with the execution
	 */
	private SuggestedAnnotation makeSuggestedAnnotation(Annotation annotation, MetaData metadata) {
		List<String> dataItems = annotation.getDataItems();
		List<String> roles = annotation.getRoles();
		// roles and dataItems are read as parallel lists. An annotation without a "response" role
		// makes indexOf return -1, and get(-1) throws. A response id missing from the metadata
		// gives a target index of -1.
		int targetIndex = getFieldIndex(metadata, dataItems.get(roles.indexOf("response")));
		// Explanatory indexes follow role order. Unknown ids are kept as -1 rather than dropped.
		List<Integer> allExplIndexes = IntStream.range(0, roles.size())
			.boxed()
			.filter(i -> "explanatory".equals(roles.get(i)))
			.map(i -> getFieldIndex(metadata, dataItems.get(i)))
			.collect(Collectors.toList());
		// Only the first part is passed on as the algorithm; it is null when there are no parts.
		String algorithm = annotation.getParts().isEmpty() ? null : annotation.getParts().get(0);
		return new SuggestedAnnotation(dataItems, roles, annotation.getType(), algorithm, targetIndex,
				allExplIndexes, annotation.getRequirements().stream().collect(Collectors.toList()),
				makeModelOptions(annotation)
		);
	}

	/**
	 * Make model options based on the annotation type. Needed for the execution
	 * service request.
	 *
	 * @param annotation annotation to check against
	 * @return model options
	 */
	private Map<String, Object> makeModelOptions(Annotation annotation) {
		String annType = annotation.getType();
		if (annType.equals(RuleInsightType.TIME_SERIES.toString())) {
			// Only time-series annotations get model options, and only includeOutliers.
			return ImmutableMap.of("includeOutliers", true);
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Return the index of a given fieldId String, based on the MetaData object.
	 *
	 * @param metadata metadata to search with
	 * @param fieldId fieldId to find the index for
	 * @return the fieldIndex, or -1 if not found
	 */
	private int getFieldIndex(MetaData metadata, String fieldId) {
		// This is a linear scan on each call, and the first matching identifier wins.
		return IntStream.range(0, metadata.fieldCount())
			.filter(i -> fieldId.equals(metadata.getFieldIdentifier(i)))
			.findFirst()
			.orElse(-1);
	}

	/**
	 * Generate a locale, using variant "NLT". For message bundle filtering.
	 * @return The Locale to use for message bundle filtering.
	 */
	Locale getLocale() {
		// Language and country are kept, and any variant of the configured locale is replaced by
		// "NLT".
		return new Locale(locale.getLanguage(), locale.getCountry(), NLT_LOCALE_VARIANT);
	}

	private static Supplier<DataProvider> dataProviderFromDataAccessProvider(DataAccessProvider dataProvider) {
		// The Supplier defers building the DataProvider until the service asks for it.
		return () -> DataProvider.fromDataAccessProvider(dataProvider);
	}


}
