package com.ibm.bi.search.solr.queryparser;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * This is a plugin that creates an {@link ElasticSearchDismaxQParser} returning Elasticsearch-like results.
 */
public class ElasticSearchDismaxQParserPlugin extends QParserPlugin {

   @Override
   public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
      // A new parser is created for each request and holds that request's query string and
      // parameters.
      return new ElasticSearchDismaxQParser(qstr, localParams, params, req);
   }

}
