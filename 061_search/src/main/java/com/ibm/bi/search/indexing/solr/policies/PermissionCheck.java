/*
 * Narrows search hits to the ids the current user may access. It sends the ids, comma-separated,
 * to a content-manager "accessible_objects" endpoint and reads back a comma-separated list of
 * permitted ids. The endpoint's base URL is derived once, statically, from the configured CM URL
 * and shared by all instances, while the REST client comes from the current HTTP request. An empty
 * list is returned when the check is disabled or fails, and system administrators get every hit's
 * id without a remote call.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for checking for permission with CM. Used as post query filtering.
 */
public class PermissionCheck {

    private static final String CM_V1_PATH = "cm/1.0/";
    private static final int CM_PATH_SUBLENGTH = 7;
    private static final String CM_BATCH_ID_CHECK_PATH = "accessible_objects";
    private static final String COMMA = ",";
    private static final String ID_FIELD = FieldNames.ID.toString();
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private RESTClient restClient;
    /**
     * Set during class initialization, and setCMBaseUrl replaces it for every instance.
     */
    private static String cmBaseUrl = buildCMBaseURL();

    public PermissionCheck() {
        this(RESTClientFactory.getInstance().getClient(RequestContext.getHttpRequest()));
    }

    protected PermissionCheck(RESTClient client) {
        this.restClient = client;
    }

    private static String buildCMBaseURL() {
        String cmUrl = SearchConfig.getCMUrl();
        // Drops the last seven characters of the configured URL and appends "cm/1.0/", so a
        // 20-character URL keeps its first 13 characters. A URL shorter than seven characters
        // makes substring throw during class initialization.
        return cmUrl.substring(0, cmUrl.length() - CM_PATH_SUBLENGTH) + CM_V1_PATH;
    }

    /**
     * Returns list of ids that are valid for current user. Used as post filtering.
     */

    public List<String> getValidBatch(JsonArray hits) {
        if (!SearchConfig.isPostFilterPermissionCheckEnabled()) {
            // An empty list here means no hit is reported as valid.
            return Collections.emptyList();
        }
        List<String> ids = extractIdsFromHits(hits);
        Identity identity = RequestContext.getCurrentIdentity();
        if (identity != null && identity.isSystemAdmin()) {
            LOG.trace("Skipping post filter check because user is System Admin.");
            return ids;
        }
        try {
            return batchGet(String.join(COMMA, ids));
        } catch (Exception e) {
            LOG.debug("Failed to check permissions: ", e);
            return Collections.emptyList();
        }
    }

    private List<String> extractIdsFromHits(JsonArray hits) {
        List<String> ids = new ArrayList<>();
        // Each hit must be a JsonObject, and its id value is taken as is, so a missing id is
        // joined into the request as "null".
        for (Object hitObject : hits) {
            JsonObject hit = (JsonObject)hitObject;
            ids.add(hit.getString(ID_FIELD));
        }
        return ids;
    }

    private List<String> batchGet(String ids) throws IOException {
        String reqUrl = buildCMBatchUrl(ids);
        try (InputStream response = restClient.getResourceStream(reqUrl, "text/plain")) {
            return getResponseIds(response);
        }
    }

    private String buildCMBatchUrl(String ids) {
        return cmBaseUrl +
            CM_BATCH_ID_CHECK_PATH +
            "?ids=" +
            ids;
    }

    private List<String> getResponseIds(InputStream response) throws IOException {
        List<String> valid = new ArrayList<>();
        if (response != null) {
            // Splits on commas, and StringTokenizer skips empty tokens between consecutive commas.
            // A null stream yields an empty list.
            StringTokenizer st = new StringTokenizer(IOUtils.toString(response, StandardCharsets.UTF_8), COMMA);
            while (st.hasMoreTokens()) {
                valid.add(st.nextToken());
            }
        }
        return valid;
    }

    protected static void setCMBaseUrl(String s) {
        PermissionCheck.cmBaseUrl = s;
    }
}
