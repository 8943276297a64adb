/*
 * Drops every insight operation whose semantics some other operation subsumes, judged with the
 * metadata of the shared original request. The input list is consumed, and the operations kept
 * retain their relative order.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.InsightsOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public class RedundantInsightOperationsFilter extends InsightsOperationsFilter {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(RedundantInsightOperationsFilter.class);

	@Override
	protected Collection<InsightsOperation> filterInsights(LinkedList<InsightsOperation> inputs) {
		List<InsightsOperation> validated = new ArrayList<>();
		Request original = getUniqueOriginal(inputs);
		BiPredicate<InsightSemantics, InsightSemantics> subsumeFunc = InsightSemantics.subsumeFunctionGivenRequest(original);

		// Keep an operation only if no already kept or still pending operation subsumes it.
		while (!inputs.isEmpty()) {
			// A trial is compared with the operations already kept and those still pending, never
			// with ones already discarded; for two identical semantics the earlier one is dropped
			// because the pending later one subsumes it, and the later one is then kept.
			InsightsOperation trial = inputs.removeFirst();

			Optional<InsightsOperation> better = Stream.concat(
					validated.stream(), inputs.stream()
			).filter(op -> subsumeFunc.test(op.semantics(), trial.semantics())).findAny();

			if (better.isPresent()) {
				LOGGER.debug("Removing " + trial + " because " + better.get() + " makes it redundant");
			} else {
				validated.add(trial);
			}
		}
		return validated;
	}
}
