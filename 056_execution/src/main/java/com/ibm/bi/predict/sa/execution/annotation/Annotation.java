package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.Locale;

/**
 * Superclass for annotations. Inheriting classes need to supply a constructor that takes a single {@link MetaDataAdapter} instance as
 * parameter.
 */
public abstract class Annotation<T> {
	/** Meta data for the current execution */
	protected MetaDataAdapter metadata;

	/** Result. Initially set to reflect empty result, will reflect the actual result of the annotation after {@link #setResult()} has been called. */
	private AnnotationResult<T> result = new EmptyResult<>();

	/**
	 * Subclasses must keep a public constructor with exactly this one parameter. The factory looks
	 * it up by reflection and skips the annotation if it is missing.
	 */
	public Annotation(MetaDataAdapter metaData) {
		metadata = metaData;
	}

	/**
	 * Update statistics with a data row.
	 * 
	 * @param dataRow Data row to process
	 */
	public abstract void update(DataRowAdapter dataRow);

	/**
	 * This method is called after all rows of the data set are processed. Needs to update statistical properties.
	 * 
	 * @return Conditional response describing the outcome
	 */
	public abstract ConditionalResponse postUpdate();

	/**
	 * <b>PRIVATE INTERNAL USE ONLY</b>
	 * 
	 * @return Result of this annotation
	 */
	public abstract AnnotationResult<T> buildResult();

	/**
	 * <b>PRIVATE INTERNAL USE ONLY</b>
	 */
	public final void setResult() {
		// buildResult runs before the field is assigned. If it throws, the earlier result
		// (initially the empty one) stays in place.
		AnnotationResult<T> result = buildResult();
		this.result = result;
	}

	/**
	 * <b>PRIVATE INTERNAL USE ONLY</b>
	 */
	public final void setEmptyResult() {
		// Discards any built result, so getResult reports an empty result again.
		this.result = new EmptyResult<T>();
	}
	
	/**
	 * Returns the result of this annotation.
	 * 
	 * @return {@link AnnotationResult} or an {@link EmptyResult} if no result has been set
	 */
	public final AnnotationResult<T> getResult() {
		// The field starts as an EmptyResult, so this is null only if buildResult returned null.
		return result;
	}

	/**
	 * Decorates the deployment model with the output of the single annotation implementations.
	 * 
	 * @param decorator Decorator to use
	 * @param annotationSuggestion Suggestion of annotation to execute
	 * @param locale Locale of the user
	 */
	public abstract void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale);

	/**
	 * Adds data to the deployment model.
	 * 
	 * @param decorator Decorator to use
	 * @param annotationSuggestion Suggestion of annotation to execute
	 * @param locale Locale of the user
	 */
	public void addData(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
		// do nothing by default
	}

	/**
	 * Sorts the data picked up by the data provider after execution.
	 * 
	 * @param provider Data access provider
	 * @param locale Locale of the user
	 * 
	 * @return Whether or not sorting was successful
	 */
	public boolean sort(DataAccessProvider provider, Locale locale) {
		// do nothing by default
		return false;
	}
}
