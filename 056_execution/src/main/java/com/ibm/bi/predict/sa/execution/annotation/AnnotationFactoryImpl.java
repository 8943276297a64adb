/*
 * Maps statistic names to annotation classes and creates annotation instances by reflection. The
 * constructor fills an EnumMap once. getAnnotation parses the algorithm name into an
 * AlgorithmStatisticName, looks up the matching class and invokes its constructor that takes a
 * MetaDataAdapter. getAnnotationsFromSuggestions calls getAnnotation once per suggestion, wrapping
 * the shared MetaData together with that suggestion, and leaves out any suggestion for which no
 * instance came back. Lookup and construction failures inside getAnnotation are logged as warnings
 * and become empty results.
 */
package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.sa.execution.annotation.impl.AnovaAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.CategoricalTargetChiSquareAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.FitLineAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.FitRatioAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.MeanAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.ModeAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.OneWayChiSquareAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.StudentizedResidualsAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.TwoWayAnovaAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.TwoWayChiSquareAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.UnivariateTimeSeriesAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.UnusualCellDetectionAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.impl.WeightedMeanAnnotation;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.sa.execution.statistic.AlgorithmStatisticName;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link AnnotationFactory} interface.<br>
 */
public class AnnotationFactoryImpl implements AnnotationFactory {

	/** Logger */
	private static final Logger log = PredictLoggerFactory.getLogger(AnnotationFactoryImpl.class);

	/** Map of annotation classes by algorithm statistic name */
	private Map<AlgorithmStatisticName, Class<? extends Annotation<?>>> annotations = new EnumMap<>(AlgorithmStatisticName.class);

	/**
	 * Registers thirteen names, one class each. A name that parses but has no entry here makes
	 * annotations.get return null, and the catch in getAnnotation turns that into an empty
	 * Optional. Adding an annotation therefore needs a line here and a constructor that takes a
	 * single MetaDataAdapter.
	 */
	public AnnotationFactoryImpl() {
		annotations.put(AlgorithmStatisticName.MEAN, MeanAnnotation.class);
		annotations.put(AlgorithmStatisticName.ONE_WAY_CHI_SQUARE, OneWayChiSquareAnnotation.class);
		annotations.put(AlgorithmStatisticName.WEIGHTED_MEAN, WeightedMeanAnnotation.class);
		annotations.put(AlgorithmStatisticName.ANOVA, AnovaAnnotation.class);
		annotations.put(AlgorithmStatisticName.UNUSUAL_CELL_DETECTION, UnusualCellDetectionAnnotation.class);
		annotations.put(AlgorithmStatisticName.CATEGORICAL_TARGET_CHISQUARE, CategoricalTargetChiSquareAnnotation.class);
		annotations.put(AlgorithmStatisticName.TWO_WAY_CHI_SQUARE, TwoWayChiSquareAnnotation.class);
		annotations.put(AlgorithmStatisticName.FIT_LINE, FitLineAnnotation.class);
		annotations.put(AlgorithmStatisticName.STUDENTIZED_RESIDUALS, StudentizedResidualsAnnotation.class);
		annotations.put(AlgorithmStatisticName.FIT_RATIO, FitRatioAnnotation.class);
		annotations.put(AlgorithmStatisticName.TWO_WAY_ANOVA, TwoWayAnovaAnnotation.class);
		annotations.put(AlgorithmStatisticName.MODE, ModeAnnotation.class);
		annotations.put(AlgorithmStatisticName.UNIVARIATE_TIME_SERIES, UnivariateTimeSeriesAnnotation.class);
	}

	@Override
	public Optional<Annotation<?>> getAnnotation(String algorithmName, MetaDataAdapter metadata) throws InstantiationException, IllegalAccessException {
		// A null type means the string matched no known name, so this path returns empty without
		// touching the map.
		AlgorithmStatisticName type = AlgorithmStatisticName.fromString(algorithmName);
		if (type == null) {
			log.warn("Unknown annotation type. Cannot create annotation - type={}", algorithmName);
			return Optional.empty();
		}

		try {
			// getDeclaredConstructor asks for exactly the (MetaDataAdapter) signature, so a class
			// lacking it throws NoSuchMethodException. That exception, an exception thrown inside
			// the constructor (wrapped as InvocationTargetException) and a null class from the map
			// all reach the catch below, which logs the stack trace and returns empty.
			return Optional.of(annotations.get(type).getDeclaredConstructor(MetaDataAdapter.class).newInstance(metadata));
		} catch (Exception e) {
			log.warn("Could not generate annotation for {} due to error: {}", type, e.getMessage(), e);
			return Optional.empty();
		}
	}

	@Override
	public Map<SuggestedAnnotation, Annotation<?>> getAnnotationsFromSuggestions(Set<SuggestedAnnotation> suggestions, MetaData metadata)
			throws InstantiationException, IllegalAccessException {
		log.debug("Generating annotations from suggestions");

		// LinkedHashMap keeps the entries in the iteration order of the suggestions set.
		Map<SuggestedAnnotation, Annotation<?>> map = new LinkedHashMap<>();
		for (SuggestedAnnotation suggested : suggestions) {
			// Each annotation gets its own MetaDataAdapter, which pairs the shared metadata with
			// that annotation's suggestion.
			Optional<Annotation<?>> ann = getAnnotation(suggested.algorithm, new MetaDataAdapter(metadata, suggested));
			if (!ann.isPresent()) {
				log.warn("Received empty annotation. Cannot execute annotation - algorithm={}", suggested.algorithm);
				continue;
			}
			map.put(suggested, ann.get());
		}

		// Joins simple class names with commas. For example, MEAN and MODE suggestions give
		// "MeanAnnotation,ModeAnnotation". Skipped suggestions do not appear.
		final String annotationNames = map.values().stream().map(a -> a.getClass().getSimpleName()).collect(Collectors.joining(","));
		log.debug("Preparing to execute annotations - annotations={}", annotationNames);

		return map;
	}
}
