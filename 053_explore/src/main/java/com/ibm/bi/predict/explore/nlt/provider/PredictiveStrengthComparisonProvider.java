/*
 * Compares how well two explanatory fields predict a response, using the three PREDICTIVE_STRENGTH
 * insights of a chart. The insight covering both explanatory fields supplies the joint strength
 * and the response field. The two insights covering one field each supply the individual
 * strengths. process() must run first, since it fills the instance fields that isValid(),
 * getMessageKey() and getInsight() read. Those fields are never reset, so reusing one instance can
 * carry values over from an earlier call.
 */
package com.ibm.bi.predict.explore.nlt.provider;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.data.RecordingDecorator;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides insights based on the comparison of the predictive strength of combined explanatory features.
 */
public class PredictiveStrengthComparisonProvider {

    // location of the insight key in the resource bundle
    public static final String INSIGHT_PREDICTIVE_STRENGTH_COMPARISON = "INSIGHT_PREDICTIVE_STRENGTH_COMPARISON";

    // location of the insight keys in the resource bundle
    public static final String NO_EFFECT = "PREDICTIVE_STRENGTH_COMPARISON_NO_EFFECT";
    /**
     * getMessageKey picks ONE_SIGNIFICANT when exactly one of the two individual strengths differs
     * from the joint strength by more than WEAK_CUTOFF.
     */
    public static final String ONE_SIGNIFICANT = "PREDICTIVE_STRENGTH_COMPARISON_ONE_SIGNIFICANT";
    public static final String TWO_SIGNIFICANT_STRONGLY = "PREDICTIVE_STRENGTH_COMPARISON_TWO_SIGNIFICANT_STRONGLY";
    public static final String TWO_SIGNIFICANT_MODERATELY = "PREDICTIVE_STRENGTH_COMPARISON_TWO_SIGNIFICANT_MODERATELY";
    public static final String TWO_SIGNIFICANT_WEAKLY = "PREDICTIVE_STRENGTH_COMPARISON_TWO_SIGNIFICANT_WEAKLY";

    // cut-off values over strength of effects
    private final static double STRONG_CUTOFF = 0.66;
    /**
     * The cut-offs are compared with the absolute difference between the joint strength and each
     * individual strength, using a strict greater-than.
     */
    private final static double MODERATE_CUTOFF = 0.33;
    private final static double WEAK_CUTOFF = 0.1;

    // the joint strength for both explanatory fields
    private double jointStrength;
    // holds each explanatory strength, in descending order (first one is the winner)
    private double[] individualStrength = new double[2];

    // holds the order of explanatory field identifiers in descending order of predictive strength
    private String[] explanatoryFieldIds = new String[2];
    /**
     * Display names parallel explanatoryFieldIds index by index, so index 0 is always the stronger
     * field.
     */
    private String[] explanatoryFieldNames = new String[2];
    // identifier and name of response field
    private String responseFieldId;
    /**
     * Holds the field's display label from the metadata, or the identifier itself when no label
     * matches.
     */
    private String responseFieldName;

    /**
     * Process a collection of insights, filtering for the predictive strength insights.
     * If the number of insights is exactly 3 process them for predictive strength comparison.
     *
     * @param chartInsightList list of insights
     */
    public void process(List<ChartInsight> chartInsightList) {
        // Matches the insight type exactly and is case sensitive.
        List<ChartInsight> predictiveStrengthsInsight = chartInsightList.stream()
                .filter(insight -> "PREDICTIVE_STRENGTH".equals(insight.getType())).collect(Collectors.toList());

        // With any other count, nothing is set and the state from any earlier call stays in place.
        if (predictiveStrengthsInsight.size() == 3) {
            // Keyed by explanatory field identifier, so two single-field insights for the same
            // field collapse into one entry and the size check below fails.
            Map<String, FieldWithStrength> explanatoryStrengthMap = new HashMap<>();
            predictiveStrengthsInsight.forEach(insight -> {
                Request serviceParam = insight.getParams();
                // An insight with no recorded predictive_strength call is skipped without any
                // message, which can leave the map with fewer than two entries.
                Optional<RecordingDecorator.Deco> strengthDeco = findPredictiveStrengthDeco(serviceParam);
                strengthDeco.ifPresent(deco -> {
                    // A value that does not parse as a double throws NumberFormatException, which
                    // propagates out of process().
                    double strength = Double.parseDouble(deco.value.toString());
                    setFieldNameAndStrength(strength, serviceParam, explanatoryStrengthMap);
                });
            });
            // responseFieldId is set only by the joint insight, so both the joint insight and two
            // distinct individual ones are required.
            if (responseFieldId != null && explanatoryStrengthMap.size() == 2) {
                sortAndSetExplanatoryAndStrength(explanatoryStrengthMap);
            }
        }
    }

    /**
     * Sorts an insight by how many fields have the EXPLANATORY role: two means the joint strength,
     * one means an individual strength, and any other count is ignored.
     */
    private void setFieldNameAndStrength(double strength, Request serviceParam, Map<String, FieldWithStrength> explanatoryStrengthMap) {
        ChartInsightsContext param = serviceParam.get(ChartInsightsContext.class);
        Set<String> vars = param.keySet();
        MetaData metaData = serviceParam.get(DataAccessProvider.class).getMetaData();
        List<String> explanatoryFields = vars.stream().filter(var -> param.getRole(var) == RoleType.EXPLANATORY).collect(Collectors.toList());
        Optional<String> responseField = vars.stream().filter(var -> param.getRole(var) == RoleType.RESPONSE).findFirst();

        if (explanatoryFields.size() == 2) { // joint strength
            jointStrength = strength;
            // Throws NoSuchElementException if the joint insight has no field with the RESPONSE
            // role.
            responseFieldId = responseField.get();
            responseFieldName = getFieldNameForIdentifiers(metaData, responseFieldId);
        } else if (explanatoryFields.size() == 1) { // individual strength
            String fieldId = explanatoryFields.get(0);
            String fieldName = getFieldNameForIdentifiers(metaData, fieldId);
            FieldWithStrength fieldWithStrength = new FieldWithStrength(fieldName, strength);
            explanatoryStrengthMap.put(explanatoryFields.get(0), fieldWithStrength);
        }
    }

    // get field name for the given field identifier
    private String getFieldNameForIdentifiers(MetaData metaData, String fieldIdentifier) {
        // Linear scan over the metadata fields; the first matching identifier wins.
        for (int i = 0; i < metaData.fieldCount(); i++) {
            if (fieldIdentifier.equals(metaData.getFieldIdentifier(i)))
                return metaData.getFieldDisplayLabel(i);
        }
        // Falls back to the raw identifier so the message always has a name to show.
        return fieldIdentifier;
    }

    // get predictive strength calls from recorded decorator
    private Optional<RecordingDecorator.Deco> findPredictiveStrengthDeco(Request serviceParam) {
        // The cast requires the provider's decorator to be a RecordingDecorator, otherwise a
        // ClassCastException is thrown.
        RecordingDecorator decorator = (RecordingDecorator) serviceParam.get(DataAccessProvider.class).getDecorator();
        List<RecordingDecorator.Deco> decos = decorator.getCalls();
        // Only the first recorded predictive_strength call is used.
        return decos.stream().filter(deco -> "predictive_strength".equals(deco.key)).findFirst();
    }

    // sort in descending order of individual strength and set explanatory field ids, names and individual strength
    private void sortAndSetExplanatoryAndStrength(Map<String, FieldWithStrength> explanatoryStrengthMap) {
        // Reverse natural order of FieldWithStrength sorts by strength, highest first, and
        // LinkedHashMap keeps that order. For example, {A: 0.2, B: 0.5} gives ids [B, A] and
        // strengths [0.5, 0.2]. Keys are already unique, so the merge function never runs.
        Map<String, FieldWithStrength> sortedExplanatoryStrengthMap = explanatoryStrengthMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Collections.reverseOrder()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
        // process() guarantees exactly two entries, which fills indexes 0 and 1 of the fixed
        // arrays.
        int i = 0;
        for (Map.Entry<String, FieldWithStrength> entry : sortedExplanatoryStrengthMap.entrySet()) {
            explanatoryFieldIds[i] = entry.getKey();
            FieldWithStrength fieldWithStrength = entry.getValue();
            explanatoryFieldNames[i] = fieldWithStrength.getFieldName();
            individualStrength[i] = fieldWithStrength.getStrength();
            i++;
        }
    }

    /**
     * whether predictive strength has been processed for valid data
     *
     * @return true if the response and both explanatory field identifiers are non-null
     */
    public boolean isValid() {
        // Both explanatory ids are written together, so in practice this checks that process()
        // found a valid set of three insights.
        return responseFieldId != null && explanatoryFieldIds[0] != null && explanatoryFieldIds[1] != null;
    }

    // Accessor functions

    public String getResponseFieldId() {
        return responseFieldId;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes this provider's
     * state.
     */
    public String[] getExplanatoryFieldIds() {
        return explanatoryFieldIds;
    }

    public String getResponseFieldName() {
        return responseFieldName;
    }

    public String[] getExplanatoryFieldNames() {
        return explanatoryFieldNames;
    }

    /**
     * Example: joint 0.8 with individual strengths 0.1 and 0.05 gives differences 0.7 and 0.75,
     * both above 0.66, so the key is TWO_SIGNIFICANT_STRONGLY. Joint 0.5 with 0.45 and 0.2 gives
     * differences 0.05 and 0.3, so only one is significant and the key is ONE_SIGNIFICANT.
     */
    public String getMessageKey() {
        if (isSignificant(jointStrength, individualStrength[0]) && isSignificant(jointStrength, individualStrength[1])) {
            // Both differences must pass the same cut-off. With differences 0.7 and 0.2 the strong
            // and moderate tests fail, so the result is TWO_SIGNIFICANT_WEAKLY.
            if (isStrong(jointStrength, individualStrength[0]) && isStrong(jointStrength, individualStrength[1]))
                return TWO_SIGNIFICANT_STRONGLY;
            else if (isModerate(jointStrength, individualStrength[0]) && isModerate(jointStrength, individualStrength[1]))
                return TWO_SIGNIFICANT_MODERATELY;
            else
                return TWO_SIGNIFICANT_WEAKLY;
        } else if (!isSignificant(jointStrength, individualStrength[0]) && !isSignificant(jointStrength, individualStrength[1])) {
            return NO_EFFECT;
        } else {
            return ONE_SIGNIFICANT;
        }
    }

    private boolean isStrong(double a, double b) {
        return Math.abs(a - b) > STRONG_CUTOFF;
    }

    private boolean isModerate(double a, double b) {
        return Math.abs(a - b) > MODERATE_CUTOFF;
    }

    private boolean isSignificant(double a, double b) {
        return Math.abs(a - b) > WEAK_CUTOFF;
    }

    /**
     * Provide a comparison of predictive strength for a chart
     *
     * @param request params
     * @return insight describing a comparison of the predictive strength between the explanatory features
     */
    public List<ChartInsight> getInsight(Request request) {
        // The TextProvider is fetched before the validity check, even when no insight is produced.
        TextProvider textProvider = request.get(TextProvider.class);

        if (isValid()) {
            // Placeholder order is the stronger explanatory name, then the weaker one, then the
            // response name.
            Object[] args = {getExplanatoryFieldNames()[0], getExplanatoryFieldNames()[1], getResponseFieldName()};
            // The semantics use field identifiers, while the message arguments use display names.
            InsightSemantics semantics = InsightSemantics.makeFor(OperationType.UNIQUE, getResponseFieldId(),
                    getExplanatoryFieldIds());
            ChartInsight insight = textProvider.humanize(request, INSIGHT_PREDICTIVE_STRENGTH_COMPARISON, getMessageKey(), args, semantics);
            return Collections.singletonList(insight);
        } else {
            // Returns an empty list when process() did not set the response and both explanatory
            // fields.
            return Collections.emptyList();
        }
    }

    /**
     * Keeps strength information for a field.
     */
    private static class FieldWithStrength implements Comparable<FieldWithStrength> {
        final String fieldName;
        final double strength;

        public FieldWithStrength(String fieldName, double strength) {
            this.fieldName = fieldName;
            this.strength = strength;
        }

        /**
         * Ordering looks at strength only, while equals also compares the field name.
         */
        @Override
        public int compareTo(FieldWithStrength o) {
            return Double.compare(strength, o.strength);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FieldWithStrength)) return false;
            FieldWithStrength other = (FieldWithStrength) o;
            return this.fieldName.equals(other.fieldName) && Double.compare(this.strength, other.strength) == 0;
        }

        @Override
        public int hashCode() {
            // Combines the name hash and the strength's bit pattern in the usual 31-multiplier
            // way, matching the two fields that equals compares.
            int result = 17;
            result = 31 * result + this.fieldName.hashCode();
            long strengthLong = Double.doubleToLongBits(this.strength);
            result = 31 * result + (int) (strengthLong ^ (strengthLong >>> 32));
            return result;
        }

        public String getFieldName() {
            return fieldName;
        }

        public double getStrength() {
            return strength;
        }
    }
}
