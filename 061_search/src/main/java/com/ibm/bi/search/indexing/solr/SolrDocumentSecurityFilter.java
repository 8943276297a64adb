/*
 * Asks the CM index for the IDs of assets of the given types and returns them as strings. Each
 * call overwrites the query parameters object this filter holds, builds a search query from it,
 * and runs it on a handler that the factory creates for that call. The number of IDs is capped by
 * a configured limit read once when the class loads.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SearchQueryParameters;
import com.ibm.bi.search.solr.query.AbstractQueryBuilder;
import com.ibm.bi.search.solr.query.SearchQueryBuilder;
import com.ibm.bi.search.util.SearchConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SolrDocumentSecurityFilter
{
    private final SolrHandlerFactory solrFactory;
    private final SearchQueryParameters qp;
    /**
     * The format is the field name followed by values, all separated by "|"; the six values here
     * are used when no filter is passed.
     */
    private static final String DEFAULT_ASSET_TYPES_FILTER = "type|uploadedFile|package|dataset2|module|dataSourceSchema";
    
    public SolrDocumentSecurityFilter()
    {
        this(new SolrHandlerFactory(),new SearchQueryParameters());
    }

    protected SolrDocumentSecurityFilter(SolrHandlerFactory solrFactory, SearchQueryParameters qp)
    {
        this.solrFactory = solrFactory;
        this.qp = qp;
    }
    
    /**
     * Read once when the class is loaded, so changes to the configuration after that do not affect
     * the cap.
     */
    private static final int MAX_NUMBER_OF_ASSET_REFS = SearchConfig.getCmAssetQueryResults();
    
    public List<String> queryUserOwnedAssets(String assetFilter)
    {
        qp.setIndexId(IndexNames.CM.toString());
        qp.setQueryTerm(null);
        qp.setFilters(Arrays.asList(getAssetTypesFilter(assetFilter)));
        qp.setHideInternal(HideInternal.DEFAULT);
        qp.setMaxResults(MAX_NUMBER_OF_ASSET_REFS);
        qp.setReturnFields(FieldNames.ID.toString());
        
        AbstractQueryBuilder queryBuilder = new SearchQueryBuilder(qp);

        QueryResult queryResult = solrFactory.createSolrHandler().query(IndexNames.CM.toString(),queryBuilder.build());

        return extractIdsFromSearchResults(queryResult.toJSON().getArray("results"));
    }
    
    private static String getAssetTypesFilter(String assetFilter)
    {
        // An assetFilter of "dataset2|module" becomes "type|dataset2|module"; a null filter
        // selects the six default types.
        return assetFilter != null ? StringUtils.join(new String[]{"type|",assetFilter}) : DEFAULT_ASSET_TYPES_FILTER;
    }

    private static List<String> extractIdsFromSearchResults(JsonArray results)
    {
        List<String> assetIds = new ArrayList<>();

        // Entries follow the order of the search results.
        for (Object o : results)
        {
            JsonObject searchResult = (JsonObject)o;

            // A result without an id adds a null entry to the list.
            assetIds.add((String)searchResult.get(FieldNames.ID.toString()));
        }

        return assetIds;
    }
}
