package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.utils.Tuple;

import java.util.List;

/**
 * Interface for various  label types
 * helps create label for a particular {@link com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension}
 */
public interface TimeLabel {

    /** Returns the list for a particular factor and starting index
     * populates it with forecasted output labels
     * @return generated list of label of size
     */
    List<Tuple<String,TimeDelta>> getNextNLabels(int startIndex, int numberOfLabels, List<TimeDelta> carryOverList);


}
