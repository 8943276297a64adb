package com.ibm.bi.search.solr.queryparser;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Solr Query Parser plugin entry point for CM object hiding and security check. In the solrconfig, it is registered with an entry like
 * this:
 * <queryParser name="cmObjVisibility" class="com.ibm.bi.search.solr.queryparser.CmDocumentVisibilityQParserPlugin"/>
 *
 */
public class CmDocumentVisibilityQParserPlugin extends QParserPlugin {

   @Override
   public QParser createParser(String qstr, SolrParams localParams, SolrParams solrParams, SolrQueryRequest req) {
      return new QParser(qstr, localParams, solrParams, req) {
         @Override
         public Query parse() {
            // The query string and parameters are ignored. All filtering comes from the request
            // context while documents are collected.
            return new CmDocumentVisibilityQParser();
         }
      };
   }
}
