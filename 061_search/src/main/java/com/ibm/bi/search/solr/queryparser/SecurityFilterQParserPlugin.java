package com.ibm.bi.search.solr.queryparser;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.apache.solr.search.SyntaxError;

/**
 * Performance optimized Solr Query Parser plugin entry point for first-pass check to remove documents that is clear that the user does
 * not have access to. This plugin receives a set of asset references to search against and compare it to the documents' reference ID.
 */
public class SecurityFilterQParserPlugin extends QParserPlugin {

   private static final String ASSET_REFS_LOCAL_PARAM = "assetRefs";

   @Override
   public QParser createParser(String qstr, SolrParams localParams, SolrParams solrParams, SolrQueryRequest req) {
      return new QParser(qstr, localParams, solrParams, req) {
         @Override
         public Query parse() throws SyntaxError {
            // The references come only from the assetRefs local parameter, for example
            // assetRefs=a,b. The query string itself is ignored.
            String assetRefs = this.localParams == null ? null : this.localParams.get(ASSET_REFS_LOCAL_PARAM);
            if (assetRefs == null) {
               throw new SyntaxError("Missing local parameter: " + ASSET_REFS_LOCAL_PARAM);
            }
            return new SecurityFilterQParser(assetRefs);
         }
      };
   }

}
