/*
 * Splits a list of operations into InsightsOperation instances, which go to the subclass's
 * filterInsights, and all other operations, which are logged and passed through unchanged. The
 * survivors come back in their input order. getUniqueOriginal lets subclasses demand that all
 * items share one original request.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Filter;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.framework.RequestProvider;
import com.ibm.bi.predict.explore.nlt.insights.operations.InsightsOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class InsightsOperationsFilter implements Filter<Operation<ChartInsight>> {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(InsightsOperationsFilter.class);

	protected static <T extends RequestProvider> Request getUniqueOriginal(Collection<T> items) {
		List<Request> roots = items.stream()
				.map(RequestProvider::getRequest)
				.map(Request::original)
				.distinct()
				.collect(Collectors.toList());

		// An empty collection gives zero roots and throws just as mixed originals do.
		if (roots.size() != 1) {
			LOGGER.error("Attempt to filter items from different original requests");
			throw new IllegalArgumentException("Cannot compare insights from different original requests");
		}
		return roots.get(0);
	}

	@Override
	public List<Operation<ChartInsight>> filter(List<Operation<ChartInsight>> input) {
		if (input.isEmpty()) {
			return Collections.emptyList();
		}

		List<Operation<ChartInsight>> notInsightOps = new ArrayList<>();
		LinkedList<InsightsOperation> insightOps = collectItemsToEvaluate(input, notInsightOps);
		// With no insight operations there is nothing to judge, so a copy of the input is
		// returned.
		if (insightOps.isEmpty()) {
			return new ArrayList<>(input);
		}

		Collection<Operation<ChartInsight>> filtered = filterInsights(insightOps).stream()
				.<Operation<ChartInsight>>map(x -> x)
				.collect(Collectors.toList());
		filtered.addAll(notInsightOps);

		// Re-sort output to have same sorting as input
		List<Operation<ChartInsight>> results = new ArrayList<>(input);
		// retainAll keeps the input elements that survived, matched by equals, in input order; for
		// input [a, b, c] and filtered {c, a} the result is [a, c]. Anything filtered that was not
		// in the input is then appended at the end.
		results.retainAll(filtered);
		filtered.removeAll(results);
		results.addAll(filtered);
		return results;
	}

	protected abstract Collection<InsightsOperation> filterInsights(LinkedList<InsightsOperation> inputs);


	/**
	 * cannotEvaluate is an out-parameter that receives every operation that is not an
	 * InsightsOperation.
	 */
	private static LinkedList<InsightsOperation> collectItemsToEvaluate(List<Operation<ChartInsight>> input, List<Operation<ChartInsight>> cannotEvaluate) {
		LinkedList<InsightsOperation> toProcess = new LinkedList<>();
		for (Operation<ChartInsight> op : input) {
			if (op instanceof InsightsOperation) {
				toProcess.add((InsightsOperation) op);
			} else {
				LOGGER.warn("Cannot filter an operation that was not an InsightsOperation: " + op);
				cannotEvaluate.add(op);
			}
		}
		return toProcess;
	}
}
