/*
 * Describes one algorithm: its id, display name, description, the insight type it produces, its
 * model options and the statistics it needs. MatchedInsightMapper looks algorithms up by id and
 * copies the type, name, options and statistic names into annotations. All fields are final, and
 * the statistics set is built once in the constructor.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationParameter;
import com.ibm.bi.predict.types.Identifiable;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RuleAlgorithm implements Identifiable {

    private final String id;
    private final String name;
    private final String description;
    private final RuleInsightType insightType;
    private final List<AnnotationParameter> modelOptions;
    private final Set<RuleRequiredStatistics> requiredStatistics;

    public RuleAlgorithm(String id,
                         String name,
                         String description,
                         RuleInsightType insightType,
                         List<AnnotationParameter> modelOptions,
                         RuleRequiredStatistics... requiredStatistics) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.insightType = insightType;
        this.modelOptions = modelOptions;
        // The varargs are copied into an insertion-ordered set. Duplicates collapse and the
        // first-given order is kept, so (ROW_COUNT, SUM_SQR, ROW_COUNT) becomes {ROW_COUNT,
        // SUM_SQR}. With no arguments the set is empty.
        this.requiredStatistics = new LinkedHashSet<>(Arrays.asList(requiredStatistics));
    }

    @Override
    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public RuleInsightType insightType() {
        return insightType;
    }

    public List<AnnotationParameter> modelOptions() {
        return modelOptions;
    }

    public Set<RuleRequiredStatistics> getRequiredStatistics() {
        return requiredStatistics;
    }

    @Override
    public String toString() {
        // Produces text such as "a1[AVERAGE : name - desc]".
        return String.format("%s[%s : %s - %s]", id, insightType, name, description);
    }
}
