/*
 * Builds a query that scores each query field separately and keeps the best field, in the style of
 * a multi-match. parse reads the qf parameter into a map of field to boost. It analyzes the query
 * string once per field with the schema's query analyzer, or splits it on single spaces when no
 * analyzer is available. Each field's terms become a boolean query of boosted SHOULD term clauses.
 * The field queries go into an ElasticSearchDisjunctionMaxQuery together with the space-split raw
 * query.
 */
package com.ibm.bi.search.solr.queryparser;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.solr.similarity.ElasticSearchDisjunctionMaxQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * A QParser that aims to reproduce Elastic Search's multi match query behavior. Each query field gets a boolean query of the
 * analyzed query terms, and the field queries are combined in a disjunction max query.
 *
 */
public class ElasticSearchDismaxQParser extends QParser {

   private static final String WHITESPACE = " ";
   /**
    * Escaped because String.split takes a regular expression and a bare caret is an anchor.
    */
   private static final String EXPONENT_REGEX = "\\^";
   /**
    * Only an entry splitting into exactly two parts carries its own boost; a bare name, a trailing
    * caret or a doubled caret such as title^2^3 gets the default.
    */
   private static final int EXPECTED_SIZE_WITH_PROPER_BOOST = 2;
   private static final Float DEFAULT_BOOST_VALUE = 1.0f;

   /**
    * Constructor
    * 
    * @param qstr The part of the query string specific to this parser
    * @param localParams The set of parameters which are specific to this QParser
    * @param params The rest of the {@link SolrParams}
    * @param req The original {@link SolrQueryRequest}.
    */
   public ElasticSearchDismaxQParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
      super(qstr, localParams, params, req);
   }

   @Override
   public Query parse() throws SyntaxError {
      Map<String, Float> fieldsAndBoosts = getQueryFieldsSplitByWhitespace();
      // Fields come from the boost map's keys, so a field repeated in qf is analyzed once and the
      // boost of its last occurrence wins.
      Map<String, List<String>> fieldsAndTerms = getQueryFieldsAndAnalyzedTerms(fieldsAndBoosts.keySet());
      return generateElasticDismaxQuery(fieldsAndTerms, fieldsAndBoosts);
   }

   private Map<String, List<String>> getQueryFieldsAndAnalyzedTerms(Set<String> fieldNames) {
      Map<String, List<String>> fieldsAndTerms = new HashMap<>();
      for (String fieldName : fieldNames) {
         fieldsAndTerms.put(fieldName, getAnalyzedQueryTerms(fieldName));
      }
      return fieldsAndTerms;
   }

   private List<String> getAnalyzedQueryTerms(String fieldName) {
      if (requestContainsSchemaWithAnalyzers()) {
         Analyzer analyzer = req.getSchema().getQueryAnalyzer();
         // The field name is passed to the schema's query analyzer, so the same query text can
         // produce different terms in different fields.
         return streamQueryToTokenizedTerms(analyzer, fieldName);
      }
      // Without an analyzer the raw tokens are used unchanged, with no lowercasing or stemming.
      return splitStringOnWhitespace(qstr);
   }

   private boolean requestContainsSchemaWithAnalyzers() {
      return req != null && req.getSchema() != null && req.getSchema().getQueryAnalyzer() != null;
   }

   private List<String> streamQueryToTokenizedTerms(Analyzer analyzer, String fieldName) {
      List<String> tokens = new ArrayList<>();
      // try-with-resources closes the stream; reset must come before incrementToken under the
      // TokenStream contract, and the term attribute is refilled on each step, so it is copied
      // with toString inside the loop.
      try (TokenStream ts = analyzer.tokenStream(fieldName, qstr)) {
         CharTermAttribute termAttribute = ts.getAttribute(CharTermAttribute.class);
         ts.reset();
         while (ts.incrementToken()) {
            tokens.add(termAttribute.toString());
         }
      } catch (IOException ioE) {
         // Wrapped in the unchecked SearchException, which parse does not declare.
         throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, ioE);
      }
      return tokens;
   }

   private Map<String, Float> getQueryFieldsSplitByWhitespace() {
      Map<String, Float> queryFields = new HashMap<>();
      // A missing or empty qf yields no fields and so a query with no field clauses. Example:
      // "title^2 body" maps title to 2.0 and body to 1.0.
      for (String qf : splitStringOnWhitespace(params.get("qf"))) {
         List<String> qfAndBoost = Arrays.asList(qf.split(EXPONENT_REGEX));
         queryFields.put(qfAndBoost.get(0), getBoostValue(qfAndBoost));
      }
      return queryFields;
   }

   private static Float getBoostValue(List<String> qfAndBoost) {
      // Float.valueOf throws NumberFormatException for a non-numeric boost such as title^x.
      return qfAndBoost.size() == EXPECTED_SIZE_WITH_PROPER_BOOST ? Float.valueOf(qfAndBoost.get(1)) : DEFAULT_BOOST_VALUE;
   }

   private static List<String> splitStringOnWhitespace(String str) {
      // isNotEmpty treats null and the empty string alike, both giving an immutable empty list.
      if (StringUtils.isNotEmpty(str)) {
         return Arrays.asList(str.split(WHITESPACE));
      }
      return Collections.emptyList();
   }

   private Query generateElasticDismaxQuery(Map<String, List<String>> fieldsAndTerms, Map<String, Float> fieldsAndBoosts) {
      Collection<Query> dismaxTermQueries = new ArrayList<>();
      for (Map.Entry<String, List<String>> entry : fieldsAndTerms.entrySet()) {
         String fieldName = entry.getKey();
         dismaxTermQueries.add(createBooleanQuery(fieldName, entry.getValue(), fieldsAndBoosts.get(fieldName)));
      }
      // The raw query split on spaces is handed over as well, independent of any per-field
      // analysis.
      return new ElasticSearchDisjunctionMaxQuery(dismaxTermQueries, splitStringOnWhitespace(qstr));
   }

   private static Query createBooleanQuery(String fieldName, List<String> terms, Float boost) {
      BooleanQuery.Builder boolQuery = new BooleanQuery.Builder();
      for (String term : terms) {
         // SHOULD lets a doc match on any one term; an empty term list builds a boolean query with
         // no clauses.
         boolQuery.add(createBoostQuery(fieldName, term, boost), BooleanClause.Occur.SHOULD);
      }
      return boolQuery.build();
   }

   private static BoostQuery createBoostQuery(String field, String term, Float boost) {
      return new BoostQuery(createTermQuery(field, term), boost);
   }

   private static TermQuery createTermQuery(String field, String term) {
      return new TermQuery(new Term(field, term));
   }

}
