/*
 * Statistics an algorithm needs, each tied to the string name written into annotations. fromString
 * performs the reverse lookup.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

public enum RuleRequiredStatistics {

    ROW_COUNT("rowCount"),
    SUM_SQR("sumSqr");

    private final String name;

    private RuleRequiredStatistics(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares against the string name, not the constant name, and is case-sensitive. "rowCount"
     * returns ROW_COUNT, while "ROW_COUNT" throws.
     */
    public static RuleRequiredStatistics fromString(String name) {
        for (RuleRequiredStatistics s : values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown statistic name: " + name);
    }

}
