/*
 * Field types that a pattern role can demand of its slots. toSlotType maps them onto the coarser
 * SlotType.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.types.SlotType;

public enum RuleFieldType {

    CONTINUOUS,
    CATEGORICAL,
    DATETIME,
    ANY,
    NOT_ALLOWED,
    CATEGORICAL_NONDATETIME;

    public SlotType toSlotType() {
        // DATETIME and CATEGORICAL_NONDATETIME both become CATEGORICAL, matching how RulePattern
        // treats datetime data as categorical. NOT_ALLOWED has no slot type and throws.
        switch (this) {
            case CONTINUOUS:
                return SlotType.CONTINUOUS;
            case CATEGORICAL:
                return SlotType.CATEGORICAL;
            case CATEGORICAL_NONDATETIME:
                return SlotType.CATEGORICAL;
            case DATETIME:
                return SlotType.CATEGORICAL;
            case ANY:
                return SlotType.ANY;
            default:
                throw new IllegalStateException("Cannot convert '" + this + "' to a slot type");
        }
    }
}
