package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Factory for analyses to return correct instances of classes.
 */
public interface AnnotationFactory {
	/**
	 * Method is used to create instances of annotation objects for the passed in names. An empty {@link Optional} will be returned if no such annotation
	 * could be found. <br>
	 * The names are defined in {@link AlgorithmStatisticName}.
	 * 
	 * @param algorithmName
	 *            Name of the algorithm generating the statistic.
	 * @param metadata
	 *            Metadata for the annotation.
	 * 
	 * @return Optional of the instance or an empty optional.
	 * 
	 * @throws InstantiationException
	 *             in case the creation of the object is not possible.
	 */
	Optional<Annotation<?>> getAnnotation(String algorithmName, MetaDataAdapter metadata) throws InstantiationException, IllegalAccessException;

	/**
	 * Method is used to create instances of annotation objects for a set of suggestions. Suggestions for which no annotation could be created are
	 * logged and skipped.
	 * 
	 * @param suggestions
	 *            Set of suggested annotations.
	 * @param metadata
	 *            Meta data
	 * 
	 * @return Map of suggestion to annotation instance.
	 * 
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	Map<SuggestedAnnotation, Annotation<?>> getAnnotationsFromSuggestions(Set<SuggestedAnnotation> suggestions, MetaData metadata)
			throws InstantiationException, IllegalAccessException;
}
