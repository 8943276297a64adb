package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.Locale;
import java.util.Set;

/**
 * An annotation that is computed over the full dataset rather than from the rows passed to update().
 * Subclasses compute their result in {@link FullDataAnnotation#computeResult(DataAccessProvider, Locale)}.
 */
public abstract class FullDataAnnotation<T> extends Annotation<T> {

    /**
     * @param metadata - See {@link Annotation#Annotation(MetaDataAdapter)}
     */
    public FullDataAnnotation(MetaDataAdapter metadata){
        super(metadata);
    }

    /**
     * Computes the result of the Annotation directly from the source dataset
     *
     * @param provider - Access to full source dataset for analysis
     * @param locale - Locale containing readable labels
     * @return - The conditional responses that may occur during computation of the result
     */
    public abstract Set<ConditionalResponse> computeResult(DataAccessProvider provider, Locale locale);

    /**
     * This is a full data annotation - there's nothing to do here
     */
    @Override
    public void update(DataRowAdapter dataRow){}

    /**
     * This is a full data annotation - there's nothing to do after the rows passed to update(),
     * so this always succeeds.
     */
    @Override
    public ConditionalResponse postUpdate() {
        // Problems for this kind of annotation are reported through the set returned by
        // computeResult rather than here.
        return ConditionalResponses.SUCCESS;
    }

    /**
     * This is a full data annotation - there's nothing to decorate here.
     */
    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale ){}
}
