package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.dataaccess.types.AggregationType;

/**
 * Enumeration of possible summarizations defined in a rules file. Note that
 *
 * - "ANY" matches any type except "unknown"
 * - "NOT_NONE" matches any type except "none" and "unknown"
 *
 */
public enum RuleSummarization {
    COUNT,
    COUNT_DISTINCT,
    SUM,
    MIN,
    MAX,
    AVERAGE,
    ANY,
    NOT_NONE;

    public boolean matchesAggregationType(AggregationType aggType) {
        // ANY is answered before the switch, so the default branch is reached only by a constant
        // that the switch does not list.
        if (this == ANY) {
            return aggType != AggregationType.UNKNOWN;
        }
        switch (this) {
            case COUNT: return aggType == AggregationType.COUNT;
            case COUNT_DISTINCT: return aggType == AggregationType.COUNT_DISTINCT;
            case SUM: return aggType == AggregationType.SUM;
            case MIN: return aggType == AggregationType.MINIMUM;
            case MAX: return aggType == AggregationType.MAXIMUM;
            case AVERAGE: return aggType == AggregationType.AVERAGE;
            // A null aggType fails every exact case but passes ANY and NOT_NONE, since it equals
            // neither NONE nor UNKNOWN.
            case NOT_NONE: return (aggType != AggregationType.NONE) && (aggType != AggregationType.UNKNOWN);
            default: throw new IllegalStateException("Cannot convert '" + this + "' to an aggregation type");
        }
    }
}
