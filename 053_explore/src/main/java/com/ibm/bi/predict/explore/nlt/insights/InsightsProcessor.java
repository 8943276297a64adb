/*
 * Configures the processor that builds chart insights by choosing its detectors from a context
 * flag and installing one redundancy filter.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Detector;
import com.ibm.bi.predict.explore.nlt.framework.Filter;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Processor;
import com.ibm.bi.predict.explore.nlt.insights.detectors.CountByExplanatoryDetector;
import com.ibm.bi.predict.explore.nlt.insights.detectors.OverallCountDetector;
import com.ibm.bi.predict.explore.nlt.insights.detectors.RangeDetector;
import com.ibm.bi.predict.explore.nlt.insights.detectors.SmartAnnotationDetector;
import com.ibm.bi.predict.explore.nlt.insights.detectors.SumAndAverageDetector;
import com.ibm.bi.predict.explore.nlt.insights.detectors.TreeDetector;

import java.util.Arrays;
import java.util.List;

/**
 * Top level processor for creating insights.
 * <p>
 * This Processor has {@link Detector}s and those are registered in {@link #getDetectors(Context)}.  The
 * {@link Detector}s do all of the work of creating the insights.
 */
public class InsightsProcessor extends Processor<ChartInsight> {

	public InsightsProcessor(Context context) {
		super(context);
	}

	@Override
	public List<Detector<ChartInsight>> getDetectors(Context context) {
		// The flag defaults to true when it is unset; the two lists differ only by
		// SmartAnnotationDetector, and the other detectors keep the same order.
		if (context.getBoolean("insights-config.do_smart_annotations", true)) {
			return Arrays.asList(
					new OverallCountDetector(),
					new SumAndAverageDetector(),
					new CountByExplanatoryDetector(),
					new RangeDetector(),
					new SmartAnnotationDetector(),
					new TreeDetector());
		}
		else {
			return Arrays.asList(
					new OverallCountDetector(),
					new SumAndAverageDetector(),
					new CountByExplanatoryDetector(),
					new RangeDetector(),
					new TreeDetector());
		}
	}

	@Override
	protected List<Filter<Operation<ChartInsight>>> getFilters() {
		// The only filter, which drops insight operations whose semantics another operation
		// subsumes.
		return Arrays.asList(
			new RedundantInsightOperationsFilter()
		);
	}

	@Override
	protected String purpose() {
		// Gives the base Processor its description of the work.
		return "creating insights";
	}
}
