package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.algorithm.Algorithm;
import com.ibm.bi.predict.fastpattern.result.AlgorithmResult;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;

/**
 * Finds the two way key drivers
 *
 */
public class TwoWayKeyDriverAlgorithm extends Algorithm<AlgorithmResult> {

    private final static Logger LOG = PredictLoggerFactory.getLogger(TwoWayKeyDriverAlgorithm.class);

    private final DataFrame dataFrame;

    /**
     * Construct an instance with given parameters
     *
     * @param dataPrep The data pre-processor
     * @param context  The system context
     * @param oneway   The list of one way key drivers
     */
    public TwoWayKeyDriverAlgorithm(DataPrep dataPrep, FastPatternContext context, List<OneWayKeyDriver> oneway) {
        super(dataPrep, context, oneway);
        // The frame is built once and used for both the statistics test and the target-type check
        // in filterKeyDrivers.
        this.dataFrame = dataPrep.makeFrame();
    }

    /**
     * @return List of Key Drivers results
     */
    public AlgorithmResult getResults() {
        LOG.perfStart();
        LOG.perfLog("Starting two way key drivers computation.");

        // Create two way subClass of statistics test
        final TwoWayStatisticsTest twoWay = KeyDriverStatisticsTestFactory.createTwoWayTest(dataFrame, dataPrep
            .targetColumn().getCategories(), context, oneway);

        // Compute two way drivers and filter
        final List<KeyDriver> topTwoWayDrivers = filterKeyDrivers(twoWay.getKeyDrivers());

        LOG.perfLog("Finished two way key drivers computation.");
        LOG.perfStop();

        // The result is always SUCCESS, and an empty list is a valid outcome when no pair passes.
        // An exception from the test or the filter propagates instead of becoming a FAILURE
        // result.
        return new AlgorithmResult(StatusCode.SUCCESS, topTwoWayDrivers);
    }

    /**
     * The target type picks the rule set. A categorical target is judged on accuracy plus p-value;
     * any other target is judged on adjusted R-squared alone.
     */
    private List<KeyDriver> filterKeyDrivers(List<TwoWayKeyDriver> keyDrivers) {
        TwoWayKeyDriverFilter filter = new TwoWayKeyDriverFilter(context);

        // Filter for either continuous or categorical target
        if (dataFrame.getFieldType(dataFrame.getTargetIndex()) == FieldType.CATEGORICAL) {
            return filter.filterCategorical(keyDrivers);
        }
        else {
            return filter.filterContinuous(keyDrivers);
        }
    }

}
