/*
 * Solr post filter that passes on only the documents the current request identity may see. For
 * each collected doc it reads the ID field's sorted doc value, builds a CmDocumentValidator for
 * that ID and forwards the doc only when validateAccess accepts it. A counter held by each
 * collector caps how many docs go through a policy check. A random UUID gives each instance its
 * own equality.
 */
package com.ibm.bi.search.solr.queryparser;

import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchConfig;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.UUID;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.search.DelegatingCollector;
import org.apache.solr.search.ExtendedQueryBase;
import org.apache.solr.search.PostFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform security check to determine if request identity can access the object in questions. Also check request's context to know if
 * the object should be hidden.
 *
 */
public class CmDocumentVisibilityQParser extends ExtendedQueryBase implements PostFilter {

   private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private static final int MAX_COST = 100;
   
   /**
    * Random per instance, so equals and hashCode match this exact object and no other parsed
    * instance.
    */
   private final String uuid = UUID.randomUUID().toString();

   @Override
   public DelegatingCollector getFilterCollector(final IndexSearcher searcher) {

      return new DelegatingCollector() {

         private SortedDocValues documents;
         // Counts only docs that needed a policy check; doSetNextReader does not reset it, so once
         // the limit is passed each later segment stops at its first such doc.
         private int collectCount = 0;

         @Override
         public void collect(int docID) throws IOException {

            Identity identity = RequestContext.getCurrentIdentity();

            if (documents.advanceExact(docID)) {
               int ord = documents.ordValue();
               BytesRef bytes = documents.lookupOrd(ord);
               String documentId = bytes.utf8ToString();
               CmDocumentValidator validator = new CmDocumentValidator(identity, documentId);
               // Checked before validation, so the doc that crosses the limit is never validated;
               // with a limit of 3, the fourth checked doc throws instead of being checked.
               if (maxCollectReached(validator)) {
                  LOG.debug("Max number of collect() calls reached ({}).", collectCount);
                  throw new CollectionTerminatedException();
               }
               if (validator.validateAccess()) {
                  super.collect(docID);
               }
            }
         }

         private boolean maxCollectReached(CmDocumentValidator validator) {
            // Short-circuit: when nothing is hidden for a system admin, the counter is not
            // advanced and no limit applies.
            return validator.needsToCheckPolicies() && ++collectCount > SearchConfig.getMaxCollectCount();
         }

         @Override
         public void doSetNextReader(LeafReaderContext context) throws IOException {
            documents = context.reader().getSortedDocValues(FieldNames.ID.toString());
            super.doSetNextReader(context);
         }
      };
   }

   @Override
   public boolean getCache() {
      return false;
   }

   @Override
   public int getCost() {
      // A cost of at least 100 makes Solr run this as a post filter after the main query and other
      // filters, so validation only sees docs that already match.
      return Math.max(super.getCost(), MAX_COST);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o instanceof CmDocumentVisibilityQParser) {
         CmDocumentVisibilityQParser other = (CmDocumentVisibilityQParser) o;
         return this.uuid.equals(other.uuid);
      }
      return false;
   }
   
   @Override
   public int hashCode() {
      return uuid.hashCode();
   }
}
