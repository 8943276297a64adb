/*
 * Turns each matched insight into Annotation objects, one per algorithm id listed in the insight's
 * algorithm map. Each annotation carries that algorithm's insight type, name, model options and
 * required statistic names, plus the matched slots' data item ids and roles and the data set id.
 * Algorithms are resolved by id through Rules.algorithm. The list overload flattens the per-match
 * results and drops annotations that are equal to one already seen.
 */
package com.ibm.bi.predict.sa.suggestion.rules;

import com.google.common.collect.Lists;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.rules.domain.MatchedInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleAlgorithm;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsightType;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleRequiredStatistics;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MatchedInsightMapper {

    private MatchedInsightMapper() {}

    public static List<Annotation> toAnnotations(List<MatchedInsight> matched) {
        // distinct() relies on Annotation equality and keeps the first occurrence, so the order of
        // the input matches decides the output order.
        return matched.stream()
            .map(MatchedInsightMapper::toAnnotations)
            .flatMap(Collection::stream)
            .distinct()
            .collect(Collectors.toList());
    }

    public static List<Annotation> toAnnotations(MatchedInsight matched) {
        List<Annotation> ann = new ArrayList<Annotation>();
        List<RuleSlot> matchedSlots = matched.slots();
        // Data item ids are gathered across all matched slots in slot order. The same list
        // instance is passed to every annotation built from this match.
        List<String> slotDataItems = matchedSlots.stream()
            .flatMap(s -> s.slot().getDataItems().stream())
            .collect(Collectors.toList());
        List<String> roles = matchedSlots.stream()
            .map(s -> s.slot().getRole().toString())
            .collect(Collectors.toList());
        // The map key is not used here: each annotation's type comes from the algorithm looked up
        // by id, not from the entry it was listed under.
        for (Map.Entry<RuleInsightType, List<String>> algorithm : matched.insight().algorithms().entrySet()) {
            List<String> algorithmIds = algorithm.getValue();
            for (String algoId : algorithmIds) {
                RuleAlgorithm algo = Rules.algorithm(algoId);
                ann.add(new Annotation(algo.insightType().toString(),
                                       Lists.newArrayList(algo.name()),
                                       requiredStatisticsForAlgorithm(algo),
                                       slotDataItems,
                                       roles,
                                       matched.dataSetId(),
                                       algo.modelOptions()));
            }
        
        }
        return ann;
    }

    /**
     * Converts the statistics to their string names, for example ROW_COUNT becomes "rowCount". The
     * result is a set, so the order of the names is not kept.
     */
    private static Set<String> requiredStatisticsForAlgorithm(RuleAlgorithm algorithm) {
        return algorithm.getRequiredStatistics().stream()
            .map(RuleRequiredStatistics::getName)
            .collect(Collectors.toSet());
    }
}
