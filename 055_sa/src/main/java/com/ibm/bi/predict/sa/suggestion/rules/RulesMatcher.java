/*
 * Decides which predefined insights in Rules.INSIGHTS apply to an annotation request. match first
 * checks that the request holds exactly one data set, that no used slot is empty, that data item
 * ids are unique and that nested ids resolve. Request slots are then converted to RuleSlots,
 * keeping only the first response slot and dropping OTHER slots named "Heat". Insights are
 * filtered in turn by how well their summarization fits the response aggregations, by their
 * pattern and by whether they have any algorithms. Any failed check yields an empty list rather
 * than an exception.
 */
package com.ibm.bi.predict.sa.suggestion.rules;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.rules.domain.MatchedInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RulePattern;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleSlot;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleSummarization;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RulesMatcher {

    private static final Logger logger = PredictLoggerFactory.getLogger(RulesMatcher.class);

    private RulesMatcher() {}

    public static List<MatchedInsight> match(AnnotationRequest request) {
        if (!preconditions(request)) {
            return Collections.emptyList();
        }
        return doMatch(request);
    }

    /**
     * Called only after preconditions pass, which is what makes get(0) on the data list valid.
     */
    private static List<MatchedInsight> doMatch(AnnotationRequest request) {
        List<RuleSlot> slots = requestToSlots(request);
        String dataSetId = request.getData().get(0).getId();
        Set<AggregationType> summaryMethods = responseAggregationTypes(slots);
        // If any response data item has an UNKNOWN aggregate, no insight is offered at all.
        if (summaryMethods.contains(AggregationType.UNKNOWN)) {
            return Collections.emptyList();
        }
        // The cheap summarization filter runs before a MatchedInsight is built. The pattern is
        // then looked up from Rules by the insight's id. All matches share the same slots and data
        // set id, so distinct() only removes insights that are themselves equal.
        return Rules.INSIGHTS
            .stream()
            .filter(dataItemAggregationsMatchInsight(summaryMethods))
            .map(insight -> new MatchedInsight(slots,
                                               insight,
                                               dataSetId))
            .filter(match -> slotsMatchPattern(match.matchedPattern(), slots))
            .filter(RulesMatcher::nonEmptyInsight)
            .distinct()
            .collect(Collectors.toList());
    }

    private static boolean preconditions(AnnotationRequest request) {
        if (!onlyOneDataSet(request)) {
            logger.warn("No matching insights. Request contains {} datasets", request.getData().size());
            return false;
        }
        if (!validDataItems(request)) {
            logger.warn("No matching insights. Request contains invalid data items");
            return false;
        }
        return true;
    }

    /**
     * The slot check runs first, so an empty slot is reported even when the data items are also
     * bad.
     */
    private static boolean validDataItems(AnnotationRequest request) {
        Set<String> dataItemIds = new HashSet<>();
        Set<DataItem> nestedDataItems = new HashSet<>();
        for (Slot slot : request.getUse()) {
            if (slot.getDataItems().isEmpty()) {
                logger.warn("Found a slot containing no data items - name={}", slot.getName());
                return false;
            }
        }
        // The first repeated id fails the request. For ids a, b, a, the check returns false on the
        // second a.
        for (DataItem dataItem : request.getData().get(0).getDataItems()) {
            if (!dataItemIds.add(dataItem.getId())) {
                logger.warn("Found duplicate data item ID - id={}", dataItem.getId());
                return false;
            }
            if (dataItem.isNestedDataItem()) {
                nestedDataItems.add(dataItem);
            }
        }
        // Nest references are checked only after every id has been collected. A nested item may
        // therefore refer to an item that appears later in the list.
        for (DataItem nestedDataItem : nestedDataItems) {
            for (String nestedId : nestedDataItem.getNest()) {
                if (!dataItemIds.contains(nestedId)) {
                    logger.warn("Found invalid data item ID - id={}", nestedId);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Slot order from the request is preserved. Response slots after the first one are dropped
     * without any warning.
     */
    private static List<RuleSlot> requestToSlots(AnnotationRequest request) {
        AnnotationData data = request.getData().get(0);
        Map<String, DataItem> dataItemsById = dataItemsToMap(data.getDataItems());
        List<RuleSlot> slots = new ArrayList<>();
        boolean seenResponse = false;
        for (Slot slot : request.getUse()) {
            List<DataItem> dataItemsInSlot = dataItemsInSlot(slot, dataItemsById);
            if (slot.getRole() == RoleType.RESPONSE) {
                if (!seenResponse) {
                    slots.add(new RuleSlot(slot, dataItemsInSlot));
                    seenResponse = true;
                }
            } else if (!shouldIgnoreField(slot)) {
                slots.add(new RuleSlot(slot, dataItemsInSlot));
            }
        }
        return slots;
    }

    private static boolean shouldIgnoreField(Slot slot) {
        // The ignored slot must have the OTHER role and the exact, case-sensitive name "Heat". A
        // RESPONSE slot with that name is still kept.
        return (slot.getRole() == RoleType.OTHER && slot.getName().equals("Heat"));
    }

    private static List<DataItem> dataItemsInSlot(Slot slot, Map<String, DataItem> dataItemsById) {
        // Each slot id is resolved through DataItem.dataItemsById, which returns a list. The
        // results are concatenated in slot id order.
        return slot.getDataItems().stream()
            .flatMap(dataItemId -> DataItem.dataItemsById(dataItemId, dataItemsById).stream())
            .collect(Collectors.toList());
    }

    private static Map<String, DataItem> dataItemsToMap(List<DataItem> dataItems) {
        // On a duplicate id, the first item is kept and a warning is logged instead of throwing.
        // Through match, validDataItems has already rejected duplicates.
        return dataItems.stream()
            .collect(Collectors.toMap(
                DataItem::getId,
                Function.identity(),
                (di1, di2) -> {
                    logger.warn("Encountered duplicate data item ID: {}", di1.getId());
                    return di1;
                }));
    }

    /**
     * An ANY summarization accepts every request. Otherwise, every response aggregation type must
     * satisfy the summarization. An empty set passes, because allMatch on an empty stream is true.
     */
    private static Predicate<RuleInsight> dataItemAggregationsMatchInsight(Set<AggregationType> summaryMethods) {
        return insight -> {
            if (insight.summarization() == RuleSummarization.ANY) {
                return true;
            }
            return summaryMethods
                .stream()
                .allMatch(s -> insight.summarization().matchesAggregationType(s));
        };
    }

    private static boolean slotsMatchPattern(RulePattern pattern, List<RuleSlot> slots) {
        return pattern.matches(slots);
    }

    /**
     * Only data items in RESPONSE slots count. With no response slot the set is empty, and every
     * insight then passes the summarization filter.
     */
    private static Set<AggregationType> responseAggregationTypes(List<RuleSlot> slots) {
        return slots
            .stream()
            .filter(slot -> slot.role() == RoleType.RESPONSE)
            .flatMap(slot -> slot
                .dataItems()
                .stream()
                .map(DataItem::getAggregate))
            .collect(Collectors.toSet());
    }

    private static boolean onlyOneDataSet(AnnotationRequest request) {
        return request.getData().size() == 1;
    }

    /**
     * An insight with no algorithms would produce no annotations, so it is dropped from the
     * matches.
     */
    private static boolean nonEmptyInsight(MatchedInsight match) {
        return !match.insight().algorithms().isEmpty();
    }
}
