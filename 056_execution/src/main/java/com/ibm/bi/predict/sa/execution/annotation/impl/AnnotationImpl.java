package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.response.Conditional;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;

/**
 * Base class for One-phase annotations. Handles online statistics. This class is meant for One-phase
 * algorithms, i.e., algorithms in which modeling and scoring are combined into one cohesive process.
 *
 * Even if a One-phase algorithm is not conditional, it must implement the {@link Conditional} interface.
 * Online calculations of algorithms typically accumulate the data as they arrive and make the prediction at the end
 * of the stream. Hence, there is usually a 'postUpdate' step. In the case of unconditional algorithms, these will
 * always return {@link ConditionalResponses#SUCCESS}.
 *
 * @param <T> The expected result type
 */
public abstract class AnnotationImpl<T> extends Annotation<T> implements Conditional {

    /**
     * Both fields start at zero and are updated together, one step per update call.
     */
    protected double mean = 0.0; // running mean of the target values
    protected int count = 0; // the number of inputs recieved

    public AnnotationImpl(MetaDataAdapter metaData) {
        super(metaData);
    }

    @Override
    public void update(DataRowAdapter dataRow) {
        // handle the target record
        double record = dataRow.getTargetValue();
        count++;
        // This is the incremental mean m += (x - m) / n, so no running sum is kept. For example,
        // mean 4 over 2 values plus a new value 10 gives 4 + 6/3 = 6. count is incremented first,
        // so the division is never by zero.
        mean += (record - mean)/count;
    }

}
