/*
 * Builds SolrJ queries and query strings from parameter maps and id lists. createSolrQuery copies
 * each map entry into a Solr parameter: Booleans stay booleans, Lists become multi-valued and
 * everything else goes through toString. It also defaults the field list to all fields plus score.
 * createSolrSecureQuery first adds a securedBy filter, built from the asset references the
 * security filter returns, to the map's fq entry, changing the caller's map. The remaining methods
 * turn id lists into escaped field clauses joined with OR, used as delete-by-query strings or as
 * the fq of ready-made parameter maps.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.params.CommonParams;

public class SolrQueryFactory {

    private static final String ALL_DOCUMENTS = "*";
    /**
     * Added to the id count for rows; see createQueryByField.
     */
    private static final Integer DEFAULT_ROWS = 100;
    private static final Integer NOT_PROCESSED_DEFAULT_ROWS = 10;
    private static final String ASSET_TYPES = "assetTypes";
    private static final String DEFAULT_QUERY_FIELD = FieldNames.ID.toString();
    private static final String OR = " OR ";

    private SolrDocumentSecurityFilter securityFilter;

    public SolrQueryFactory() {
        this(new SolrDocumentSecurityFilter());
    }

    protected SolrQueryFactory(SolrDocumentSecurityFilter filter) {
        securityFilter = filter;
    }

    public SolrQuery createSolrQuery(SolrQueryParameters qp) {
        SolrQuery solrQuery = new SolrQuery();
        setParams(solrQuery, qp);
        setDefaultQueryFields(solrQuery);
        return solrQuery;
    }

    public SolrQuery createSolrSecureQuery(SolrQueryParameters qp) {
        // When fq is already a List, the caller's own list object is returned, so the securedBy
        // clause is appended to it in place.
        final List<String> currentFilters = getCurrentFilterList(qp);
        String securedByFQ = createSecuredByFQ((String) qp.get(ASSET_TYPES));
        // With no allowed asset references the factory returns null, and the query runs with only
        // the existing filters.
        if (StringUtils.isNotEmpty(securedByFQ)) {
            currentFilters.add(securedByFQ);
        }
        // fq is always rewritten as a List here, even if it came in as a single String or was
        // absent.
        qp.put(CommonParams.FQ, currentFilters);
        return createSolrQuery(qp);
    }

    private String createSecuredByFQ(String assetFilter) {
        List<String> allowedAssetRefs = securityFilter.queryUserOwnedAssets(assetFilter);
        if (CollectionUtils.isNotEmpty(allowedAssetRefs)) {
            // For example, references ["a1","b2"] produce "{!securedBy assetRefs=a1,b2}".
            return String.format("{!securedBy assetRefs=%s}", String.join(",", allowedAssetRefs));
        } else {
            return null;
        }
    }

    private static List<String> getCurrentFilterList(SolrQueryParameters qp) {
        if (queryParamsContainsFQList(qp)) {
            // Any fq value that is neither a List nor a String falls through to a new empty list
            // and is dropped when fq is rewritten.
            return (List<String>) qp.get(CommonParams.FQ);
        } else if (queryParamsContainsSingleFQ(qp)) {
            List<String> filters = new ArrayList<>();
            filters.add((String) qp.get(CommonParams.FQ));
            return filters;
        }
        return new ArrayList<>();
    }

    private static boolean queryParamsContainsFQList(SolrQueryParameters qp) {
        return qp.containsKey(CommonParams.FQ) && qp.get(CommonParams.FQ) instanceof List;
    }

    private static boolean queryParamsContainsSingleFQ(SolrQueryParameters qp) {
        return qp.containsKey(CommonParams.FQ) && qp.get(CommonParams.FQ) instanceof String;
    }

    private static void setParams(SolrQuery solrQuery, SolrQueryParameters qp) {
        for (Map.Entry<String, Object> parameter : qp.entrySet()) {
            setParam(solrQuery, parameter.getKey(), parameter.getValue());
        }
    }

    private static void setParam(SolrQuery solrQuery, String name, Object value) {
        if (value instanceof Boolean) {
            solrQuery.setParam(name, ((Boolean) value).booleanValue());
        } else if (value instanceof List) {
            solrQuery.setParam(name, toList(value));
        } else {
            // Any other type is stringified, so the map must not hold null values, which would
            // throw here.
            solrQuery.setParam(name, value.toString());
        }
    }

    private static String[] toList(Object value) {
        return ((List<String>) value).toArray(new String[0]);
    }

    private static void setDefaultQueryFields(SolrQuery solrQuery) {
        // Only applies when the caller set no field list; "* score" returns all stored fields plus
        // the relevance score.
        if (solrQuery.getFields() == null) {
            solrQuery.setFields("* score");
        }
    }

    public String createDeleteByQuery(JsonArray deleteIds) {
        return createQueryValueFromIds(DEFAULT_QUERY_FIELD, deleteIds);
    }

    public String createDeleteByQuery(String field, JsonArray deleteIds) {
        return createQueryValueFromIds(field, deleteIds);
    }

    public String createDeleteByQuery(String field, List<String> deleteIds) {
        return createQueryValueFromIds(field, deleteIds);
    }

    public SolrQueryParameters createQueryByIds(List<String> ids) {
        return createQueryByField(ids, DEFAULT_QUERY_FIELD);
    }

    public SolrQueryParameters createQueryByField(List<String> values, String fieldName) {
        SolrQueryParameters qp = new SolrQueryParameters();
        qp.put(CommonParams.Q, ALL_DOCUMENTS);
        qp.put("defType", "edismax");
        qp.put(CommonParams.FQ, createQueryValueFromIds(fieldName, values));
        // Rows is the id count plus 100, e.g. 3 ids give 103, leaving room for more matches than
        // ids.
        qp.put(CommonParams.ROWS, values.size() + DEFAULT_ROWS);
        return qp;
    }

    private static String createQueryValueFromIds(final String field, final List<?> ids) {
        List<String> filters = new ArrayList<>();
        for (Object o : ids) {
            String id = o.toString();
            // Empty ids are skipped and the rest are escaped. For example, field "id" with ["a b",
            // ""] yields "id:a\ b", and an empty list yields "".
            if (StringUtils.isNotEmpty(id)) {
                filters.add(String.format("%s:%s", field, ClientUtils.escapeQueryChars(id)));
            }
        }

        return String.join(OR, filters);
    }

    public SolrQueryParameters createQueryForNotProcessedContent() {
        SolrQueryParameters qp = new SolrQueryParameters();
        qp.put(CommonParams.Q, ALL_DOCUMENTS);
        qp.put("defType", "edismax");
        qp.put(CommonParams.FQ, "content:_NOT_PROCESSED_");
        qp.put(CommonParams.ROWS, NOT_PROCESSED_DEFAULT_ROWS);
        return qp;
    }

}
