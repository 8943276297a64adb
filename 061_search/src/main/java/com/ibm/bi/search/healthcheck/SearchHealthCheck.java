/*
 * Health check for the search service, run asynchronously every 30 seconds with a fixed delay
 * after an initial 600-second delay, and reported healthy until the first run. It first asks
 * SearchService whether it is available. If so, it lists the Solr collections and records each one
 * as available or unknown in a collections detail. A SearchException while listing makes the
 * result unhealthy, with the exception message as the error detail.
 */
package com.ibm.bi.search.healthcheck;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.SearchService;
import com.ibm.bi.search.common.SearchException;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@Async(period = 30, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 600)
public class SearchHealthCheck extends HealthCheck {

    @Override
    protected Result check() throws Exception {
        ResultBuilder builder = Result.builder();

        if (!searchServiceAvailable()) {
            return builder.unhealthy().withMessage("Search-Service is not healthy!").build();
        }

        if (isSearchServiceHealthy(builder)) {
            return builder.healthy().withMessage("Search-Service is healthy!").build();
        } else {
            return builder.unhealthy().withMessage("Search-Service is not healthy!").build();
        }
    }

    /**
     * Only SearchException is caught; any other exception from addCollections propagates out of
     * check.
     */
    boolean isSearchServiceHealthy(ResultBuilder builder) {
        boolean healthy = true;
        try {
            addCollections(builder);
        } catch (SearchException e) {
            //not supposed to happen as search-service availability is checked at the beginning and is ok
            healthy = false;
            builder.withDetail("error", e.getMessage());
        }
        return healthy;
    }

    void addCollections(ResultBuilder builder) {
        List<String> collections = getSolrCollections();
        // A null or empty list adds no collections detail, yet the result is still healthy.
        if (CollectionUtils.isNotEmpty(collections)) {
            JsonArray colls = new JsonArray();
            for (String collName : collections) {
                // A null lookup marks the name unknown and any non-null object counts as
                // available, e.g. [a, b] with b missing gives [{a: available}, {b: unknown}].
                if (getCollection(collName) != null) {
                    colls.add(new JsonObject().set(collName, "available"));
                } else {
                    colls.add(new JsonObject().set(collName, "unknown"));
                }
            }
            builder.withDetail("collections", colls);
        }
    }

    JsonObject getCollection(String name) {
        return SearchService.getCollectionsController().getCollection(name);
    }

    List<String> getSolrCollections() {
        return SearchService.getCollectionsController().getCollectionsList();
    }

    boolean searchServiceAvailable() {
        return SearchService.isAvailable();
    }
}
