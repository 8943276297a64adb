/*
 * Chooses a backend on each call: an empty or null Solr server URL in the configuration gives an
 * embedded handler, and any other value gives a CloudSolrHandler for that URL.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.search.util.SearchConfig;

import org.apache.commons.lang.StringUtils;

public class SolrHandlerFactory
{
    public SolrHandler createSolrHandler()
    {
        // The URL is read on every call, so a change in configuration affects the next handler
        // created.
        String solrServerUrl = SearchConfig.getSolrServerURL();

        if (isEmbedded(solrServerUrl))
        {
            return new EmbeddedSolrHandler();
        } 
        else
        {
            return new CloudSolrHandler(solrServerUrl);
        }
    }

    private static boolean isEmbedded(String solrServerUrl)
    {
        return StringUtils.isEmpty(solrServerUrl);
    }
}
