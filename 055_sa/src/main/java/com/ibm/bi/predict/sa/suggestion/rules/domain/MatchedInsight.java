/*
 * Pairs the request's rule slots with one candidate insight and the data set id. Equality and hash
 * cover all three fields, which lets RulesMatcher drop repeated matches with distinct(). The
 * pattern is not stored but looked up from Rules by the insight id each time it is asked for.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.sa.suggestion.rules.Rules;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MatchedInsight {

    private List<RuleSlot> slots;
    private RuleInsight insight;
    private String dataSetId;

    public MatchedInsight(List<RuleSlot> slots, RuleInsight insight, String dataSetId) {
        this.slots = slots;
        this.insight = insight;
        this.dataSetId = dataSetId;
    }

    public List<RuleSlot> slots() {
        return slots;
    }

    public RulePattern matchedPattern() {
        // The insight's id is its pattern id, so this lookup finds the pattern the insight was
        // defined against.
        return Rules.pattern(insight.id());
    }

    public RuleInsight insight() {
        return insight;
    }

    public String dataSetId() {
        return dataSetId;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, which keeps the hash consistent with
        // equality.
        return new HashCodeBuilder()
            .append(slots)
            .append(insight)
            .append(dataSetId)
            .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null.
        if (!(obj instanceof MatchedInsight)) {
            return false;
        }
        MatchedInsight other = MatchedInsight.class.cast(obj);
        return new EqualsBuilder()
            .append(slots, other.slots)
            .append(insight, other.insight)
            .append(dataSetId, other.dataSetId)
            .isEquals();
    }
}
