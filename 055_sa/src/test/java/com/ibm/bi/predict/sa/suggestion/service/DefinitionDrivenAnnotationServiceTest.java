/*
 * Builds a request for data set ds1 with Region as the categorical explanatory in slot x and Sales
 * as the continuous response in slot y. Only the aggregation of Sales varies between tests. The
 * service combines a JsonFileDefinitionLoader with an AnnotationsGenerator, and each suggestion is
 * compared as a "TYPE/part,part" string.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.types.SlotType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Suggestions come from the rule tables and from the definitions in annotations.json.
 */
class DefinitionDrivenAnnotationServiceTest {

    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own
     * service.
     */
    private final AnnotationService service = new DefinitionDrivenAnnotationService(new JsonFileDefinitionLoader(), new AnnotationsGenerator());

    private static AnnotationRequest request(AggregationType responseAggregate) {
        AnnotationRequest request = new AnnotationRequest();
        request.setVersion("1");
        request.setData(Collections.singletonList(new AnnotationData("ds1", Arrays.asList(
                new DataItem("Region", "Region", null, DataItemType.CATEGORICAL, null, null),
                new DataItem("Sales", "Sales", null, DataItemType.CONTINUOUS, null, responseAggregate)))));
        request.setUse(Arrays.asList(
                new Slot("x", Collections.singletonList("Region"), SlotType.CATEGORICAL, RoleType.EXPLANATORY),
                new Slot("y", Collections.singletonList("Sales"), SlotType.CONTINUOUS, RoleType.RESPONSE)));
        return request;
    }

    private List<String> suggested(AggregationType responseAggregate) {
        // Worked example: an annotation of type PREDICTIVE_STRENGTH with the single part ANOVA
        // becomes "PREDICTIVE_STRENGTH/ANOVA".
        return service.getSuitableAnnotations(request(responseAggregate), Locale.ENGLISH).annotations.stream()
                .map(a -> a.getType() + "/" + String.join(",", a.getParts()))
                .collect(Collectors.toList());
    }

    @Test
    void distinctCountsAreSuggestedByTheCategoryCountsDefinition() {
        // A distinct count yields exactly this one suggestion and nothing else.
        assertEquals(Collections.singletonList("MEANINGFUL_DIFFERENCES/ONE_WAY_CHI_SQUARE"), suggested(AggregationType.COUNT_DISTINCT));
    }

    @Test
    void averagesAreSuggestedOnceByTheRules() {
        List<String> suggested = suggested(AggregationType.AVERAGE);
        // List equality checks both the order and that no suggestion appears twice.
        assertEquals(Arrays.asList("AVERAGE/WEIGHTED_MEAN", "MEANINGFUL_DIFFERENCES/MEAN_BASED_UNUSUAL_CELL_DETECTION", "PREDICTIVE_STRENGTH/ANOVA"), suggested);
    }

    @Test
    void unknownAggregationSuggestsNothing() {
        // An UNKNOWN aggregation matches neither the rules nor the definitions, so the list is
        // empty.
        List<Annotation> annotations = service.getSuitableAnnotations(request(AggregationType.UNKNOWN), Locale.ENGLISH).annotations;
        assertTrue(annotations.isEmpty());
    }

    @Test
    void aSlotWithoutDataItemsCountsAgainstTheDefinitionInsteadOfFailing() {
        AnnotationRequest request = request(AggregationType.COUNT_DISTINCT);
        // The use list set in request() comes from Arrays.asList, which has a fixed size, so it is
        // copied before a slot is added.
        List<Slot> use = new ArrayList<>(request.getUse());
        // The slot has no data items and a null type, a case the service must handle without
        // failing.
        use.add(new Slot("z", Collections.emptyList(), null, RoleType.EXPLANATORY));
        request.setUse(use);
        // the empty slot is a second explanatory, beyond the CategoryCounts definition's maximum of one
        List<String> suggested = service.getSuitableAnnotations(request, Locale.ENGLISH).annotations.stream()
                .map(a -> a.getType() + "/" + String.join(",", a.getParts()))
                .collect(Collectors.toList());
        // The failure message shows everything that was suggested.
        assertFalse(suggested.contains("MEANINGFUL_DIFFERENCES/ONE_WAY_CHI_SQUARE"), suggested.toString());
    }
}
