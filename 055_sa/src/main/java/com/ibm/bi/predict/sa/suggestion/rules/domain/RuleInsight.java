/*
 * Links a pattern id to a summarization requirement and to algorithm ids grouped by insight type.
 * id() returns the pattern id, which MatchedInsight uses to fetch the pattern from Rules.
 * RulesMatcher filters insights on summarization and pattern, and MatchedInsightMapper expands the
 * algorithm ids into annotations.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.types.Identifiable;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RuleInsight implements Identifiable {

    private String patternId;
    private RuleSummarization summarization;
    /**
     * Each id in these lists is resolved through Rules.algorithm. An empty map causes RulesMatcher
     * to drop the insight.
     */
    private Map<RuleInsightType, List<String>> algorithms;

    public RuleInsight(String patternId,
                       RuleSummarization summarization,
                       Map<RuleInsightType, List<String>> algorithms) {
        this.patternId = patternId;
        this.summarization = summarization;
        this.algorithms = algorithms;
    }

    @Override
    public String id() {
        return patternId;
    }

    public RuleSummarization summarization() {
        return summarization;
    }

    public Map<RuleInsightType, List<String>> algorithms() {
        return algorithms;
    }

    @Override
    public int hashCode() {
        // Equality covers all three fields. Two insights with the same pattern but different
        // algorithm maps are therefore distinct matches.
        return new HashCodeBuilder()
            .append(patternId)
            .append(summarization)
            .append(algorithms)
            .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RuleInsight)) {
            return false;
        }
        RuleInsight other = RuleInsight.class.cast(obj);
        return new EqualsBuilder()
            .append(patternId, other.patternId)
            .append(summarization, other.summarization)
            .append(algorithms, other.algorithms)
            .isEquals();
    }

}
