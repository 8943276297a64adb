package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.response.Conditional;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;

import java.util.List;

/**
 * Annotation that requires exactly one explanatory (groupBy/categorical) field.
 */
public abstract class OneWayAnnotation<T> extends Annotation<T> implements Conditional {

    /**
     * @param metaData - See {@link Annotation#Annotation(MetaDataAdapter)}
     */
    public OneWayAnnotation(MetaDataAdapter metaData) {
        super(metaData);
    }

    @Override
    public ConditionalResponse assertPreconditions() {
        List<Integer> explIndices = metadata.getFieldIndicesByRole(FieldRole.EXPLANATORY);
        // Both no explanatory field and more than one explanatory field give the unspecified-field
        // response.
        if (explIndices.size() != 1) {
            return ConditionalResponses.INVALID_FIELD_UNSPECIFIED();
        }
        int explIndex = explIndices.get(0);
        // The threshold comes from the subclass, so each annotation sets its own minimum category
        // count.
        if (metadata.getCountOfFieldCategories(explIndex) < minNumberOfCategories()) {
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata.getNameOfField(explIndex));
        }
        return ConditionalResponses.SUCCESS;
    }

    /**
     * @return The minimum number of categories that the explanatory field must have
     * in order for the implementing class to compute a result.
     */
    protected abstract int minNumberOfCategories();
}
