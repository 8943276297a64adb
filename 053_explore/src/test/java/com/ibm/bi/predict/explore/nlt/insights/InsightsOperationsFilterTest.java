/*
 * Checks that insight filters pass through operations that are not InsightsOperations.
 * RedundantInsightOperationsFilter returns a lone plain operation unchanged. A filter whose
 * filterInsights returns its input keeps a plain and an insight operation in their original order.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.InsightsOperation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class InsightsOperationsFilterTest {

    /**
     * The request carries only an English Locale, which is all these operations need to be
     * constructed.
     */
    private static final Request REQUEST = Request.create(Collections.singletonMap(Locale.class, Locale.ENGLISH));

    /**
     * Builds an Operation that is not an InsightsOperation and has no results, so only its type
     * matters to the filters.
     */
    private static Operation<ChartInsight> plain() {
        return new Operation<ChartInsight>(REQUEST) {
            @Override
            public List<ChartInsight> getResults() {
                return Collections.emptyList();
            }
        };
    }

    @Test
    void operationsThatAreNotInsightsOperationsPassThrough() {
        Operation<ChartInsight> plain = plain();
        assertEquals(Collections.singletonList(plain), new RedundantInsightOperationsFilter().filter(Collections.singletonList(plain)));

        // Its makeSemantics gives null and it has no results, because the test needs only an
        // instance of the InsightsOperation type.
        InsightsOperation insight = new InsightsOperation(REQUEST, -1, false) {
            @Override
            protected InsightSemantics makeSemantics() {
                return null;
            }

            @Override
            public List<ChartInsight> getResults() {
                return Collections.emptyList();
            }
        };
        InsightsOperationsFilter keepAll = new InsightsOperationsFilter() {
            @Override
            protected Collection<InsightsOperation> filterInsights(LinkedList<InsightsOperation> inputs) {
                return inputs;
            }
        };
        // The list comparison also checks order, so the plain operation must stay ahead of the
        // insight.
        assertEquals(Arrays.asList(plain, insight), keepAll.filter(Arrays.asList(plain, insight)));
    }
}
