/*
 * Computes one-way key drivers for every driver column of a prepared data frame and filters them
 * for reporting. The constructor does the work: it builds the frame, runs the one-way test with
 * the target's categories and keeps the full sorted list. getResults filters that list according
 * to the target's type, and getUnfilteredResults returns it without drivers whose accuracy is 1.0.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.algorithm.Algorithm;
import com.ibm.bi.predict.fastpattern.result.AlgorithmResult;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

public class OneWayKeyDriverAlgorithm extends Algorithm<AlgorithmResult> {


    private static final Logger LOG = PredictLoggerFactory.getLogger(OneWayKeyDriverAlgorithm.class);
    private final DataFrame dataFrame;
    private List<OneWayKeyDriver> unfiltered;

    public OneWayKeyDriverAlgorithm(DataPrep dataPrep, FastPatternContext context, List<OneWayKeyDriver> oneway) {
        super(dataPrep, context, oneway);
        this.dataFrame = dataPrep.makeFrame();
        // The factory picks a chi-square or ANOVA summarizer from the target type before any
        // drivers are computed.
        OneWayStatisticsTest oneWay = KeyDriverStatisticsTestFactory.createOneWayTest(dataFrame, dataPrep.targetColumn().getCategories(), context);
        unfiltered = oneWay.getKeyDrivers();
    }

    @Override
    public AlgorithmResult getResults() {
        LOG.perfStart();
        LOG.perfLog("Starting one way key driver computation.");
        List<KeyDriver> topOneWayDrivers = filterKeyDrivers(unfiltered);
        LOG.perfLog("Finished one way key driver computation.");
        LOG.perfStop();

        return new AlgorithmResult(StatusCode.SUCCESS, topOneWayDrivers);
    }

    public List<OneWayKeyDriver> getUnfilteredResults() {
        // Drops drivers that NumericUtils.equals finds equal to an accuracy of 1.0; the rest keep
        // their sorted order.
        return unfiltered.stream().filter(v -> !NumericUtils.equals(v.getAccuracy(), 1.0)).collect(Collectors.toList());
    }

    private List<KeyDriver> filterKeyDrivers(List<OneWayKeyDriver> drivers) {
        OneWayKeyDriverFilter filter = new OneWayKeyDriverFilter(context);
        // Only a CATEGORICAL target uses the categorical filter; any other type goes through the
        // continuous one.
        if (dataFrame.getFieldType(dataFrame.getTargetIndex()) == FieldType.CATEGORICAL) {
            return filter.filterCategorical(drivers);
        } else {
            return filter.filterContinuous(drivers);
        }
    }

}
