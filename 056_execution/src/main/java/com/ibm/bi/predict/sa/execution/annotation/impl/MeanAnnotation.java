/*
 * Computes the mean of the target over all rows passed to update and reports it with the response
 * name. assertPreconditions requires at least one explanatory field whose first entry has two or
 * more categories. update keeps a running mean, buildResult packages it, and decorate adds an
 * average decoration only when the result is not empty.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.AverageDecoration;
import com.ibm.bi.predict.sa.execution.annotation.response.Conditional;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeanResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.List;
import java.util.Locale;

public class MeanAnnotation extends Annotation<MeanResult.MeanData> implements Conditional {

    private static final int MIN_CATS = 2;

    private int count     = 0;
    /**
     * Stays 0.0 if no rows arrive; a single NaN target makes it NaN for all later rows.
     */
    protected double mean = 0.0;

    /**
     * @param metadata - See {@link Annotation#Annotation(MetaDataAdapter)}
     */
    public MeanAnnotation(MetaDataAdapter metadata) { super(metadata); }


    @Override
    public ConditionalResponse assertPreconditions() {
        List<Integer> explIndices = metadata.getFieldIndicesByRole(FieldRole.EXPLANATORY);
        if (explIndices.isEmpty())
            return ConditionalResponses.INVALID_FIELD_UNSPECIFIED();

        // Only the first explanatory field is checked; any further ones are ignored here.
        int explIndex = explIndices.get(0);
        if (metadata.getCountOfFieldCategories(explIndex) < MIN_CATS)
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata.getNameOfField(explIndex));

        return ConditionalResponses.SUCCESS;
    }


    @Override
    public void update(DataRowAdapter dataRow) {
        double value = dataRow.getTargetValue();
        count += 1;
        // The incremental form needs no running sum. Example with targets 2, 4, 9: the mean
        // becomes 2, then 2 + (4 − 2)/2 = 3, then 3 + (9 − 3)/3 = 5.
        mean += (value - mean) / count;
    }


    @Override
    public ConditionalResponse postUpdate(){
        return ConditionalResponses.SUCCESS;
    }


    @Override
    public AnnotationResult<MeanResult.MeanData> buildResult(){
        return new MeanResult(new MeanResult.MeanData(mean, metadata.getResponseName()));
    }


    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale ){
        AnnotationResult<MeanResult.MeanData> result = getResult();
        if (!result.isEmpty())
            new AverageDecoration(annotationSuggestion.indexOfTarget, new MessageServiceImpl()).decorate(decorator, result, locale);
    }

}
