package com.ibm.bi.search.solr.queryparser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.IndexSearcher;
import org.apache.solr.search.DelegatingCollector;
import org.apache.solr.search.ExtendedQueryBase;
import org.apache.solr.search.PostFilter;

/**
 * Performance optimized parser class to perform a first-pass check to remove documents that is clear that the user does not have access
 * to. This parser works by passing in a set of asset references the user is allowed to access and comparing to the list of documents.
 *
 */
public class SecurityFilterQParser extends ExtendedQueryBase implements PostFilter {

   private static final String COMMA = ",";
   private static final String ASSET_REF = "assetRef";
   private static final int MAX_COST = 100;

   private final Set<String> assetRefs;

   public SecurityFilterQParser(String assetRefs) {
      // The comma-separated references become a set, so "a,b,a" gives {a, b}. Whitespace around
      // entries is kept.
      this.assetRefs = new HashSet<>(Arrays.asList(assetRefs.split(COMMA)));
   }

   @Override
   public boolean getCache() {
      return false;
   }

   @Override
   public int getCost() {
      // Uncached with a cost of at least 100, so Solr runs this as a post filter.
      return Math.max(super.getCost(), MAX_COST);
   }

   @Override
   public DelegatingCollector getFilterCollector(final IndexSearcher searcher) {

      return new DelegatingCollector() {

         SortedDocValues ids;

         @Override
         protected void doSetNextReader(LeafReaderContext context) throws IOException {
            ids = context.reader().getSortedDocValues(ASSET_REF);
            super.doSetNextReader(context);
         }

         @Override
         public void collect(int doc) throws IOException {
            // A document without an asset reference yields null, which a set built from split
            // never contains, so the document is dropped.
            String documentAssetRef = getAssetRef(doc);
            if (userHasPermissionToAssetRef(documentAssetRef)) {
               super.collect(doc);
            }
         }

         private String getAssetRef(int doc) throws IOException {
            // Documents without an asset reference yield null
            return ids != null && ids.advanceExact(doc) ? ids.binaryValue().utf8ToString() : null;
         }

         private boolean userHasPermissionToAssetRef(String documentAssetRef) {
            return assetRefs.contains(documentAssetRef);
         }
      };
   }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof SecurityFilterQParser) {
      SecurityFilterQParser other = (SecurityFilterQParser) o;
      // Equality rests on the reference set, so filters listing the same references match
      // regardless of order or duplicates.
      return this.assetRefs.equals(other.assetRefs);
    }
    return false;
  }

  @Override
   public int hashCode() {
      return assetRefs.hashCode();
   }
}
