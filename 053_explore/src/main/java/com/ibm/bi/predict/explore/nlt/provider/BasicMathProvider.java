package com.ibm.bi.predict.explore.nlt.provider;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.explore.nlt.math.Sum;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Optional;

/**
 * Provides basic arithmetic operations over fields.
 */
public class BasicMathProvider {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(BasicMathProvider.class);

    /**
     * Sum the values of a field
     *
     * @param provider to access data
     * @param fieldIdx field to sum over
     * @return sum of the values of the field, or empty if the operation failed
     */
    public Optional<Double> sum(DataAccessProvider provider, int fieldIdx) {
        Sum sum = new Sum();
        try {
            return Optional.of(sum.compute(provider, fieldIdx));
        } catch (Exception e) {
            // Any exception from Sum.compute is logged at warn level and swallowed. Callers get an
            // empty Optional instead, so a failure never reaches them.
            LOGGER.warn("BasicMathProvider ignoring operation: " + e.getMessage());
            return Optional.empty();
        }
    }

}
