/*
 * Turns the documents and header of a Solr query response into the JSON results envelope. The
 * constructor converts every document at once and in place. Date values become UTC timestamp
 * strings, List values become JsonArray, and the highlighting field is rebuilt as an array of
 * objects that map each field name to an array of its values. The header and the query are only
 * kept until toJSON reads them. toJSON adds a params object holding the request parameters echoed
 * in the header, plus the query's string form. getResultsIds reads the id field back out of the
 * converted documents.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;

/**
 * Results object built from a Solr query response, using the bi json wrapper classes.
 */
public class QueryResult {
    /**
     * The literal Z suffix is accurate only because the formatter below is fixed to UTC.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String UTC_TIME_ZONE = "UTC";

    /**
     * Shared empty map for responses without params, so the copy loop in addQueryParamsTo runs
     * zero times instead of meeting null.
     */
    private static final SimpleOrderedMap<Object> NO_PARAMS = new SimpleOrderedMap<>();

    /**
     * FastDateFormat is thread-safe, so this single static instance serves every result.
     */
    private static final FastDateFormat UTC_DATE_FORMATTER =
                    FastDateFormat.getInstance(SIMPLE_DATE_FORMAT, TimeZone.getTimeZone(UTC_TIME_ZONE));

    private JsonArray results;
    private NamedList responseHeader;
    private SolrQuery solrQuery;

    /**
     * The documents are converted during construction; the SolrDocument objects passed in are
     * modified, not copied.
     */
    @SuppressWarnings("unchecked")
    public QueryResult(SolrDocumentList results, NamedList responseHeader, SolrQuery solrQuery) {
        this.results = getResults(results);
        this.responseHeader = responseHeader;
        this.solrQuery = solrQuery;
    }

    private static JsonArray getResults(SolrDocumentList solrDocuments) {
        JsonArray json = new JsonArray();
        addResultsTo(json, solrDocuments);
        return json;
    }

    /**
     * Add the solr query response documents to the given JsonArray. Converts all solr related date objects into
     * simple date format.
     *
     * @param json the array to add the results to
     * @param solrDocuments the solr documents
     */
    private static void addResultsTo(JsonArray json, SolrDocumentList solrDocuments) {
        // solrDocuments must not be null; the output array keeps the response's document order.
        for (SolrDocument doc : solrDocuments) {
            json.add(new JsonObject(convertSolrDocumentToJsonConvertible(doc)));
        }
    }

    /**
     * Convert a solr document retrieved in search results to one that can be convertible to JSON when being serialized.
     * <p>
     * This converts {@link Date} values into strings and the highlighting into JSON.
     *
     * @param doc the solr document
     * @return the solr document with its date fields and highlighting converted
     */
    private static SolrDocument convertSolrDocumentToJsonConvertible(SolrDocument doc) {
        // Each step mutates and returns the same document: dates first, then lists, then
        // highlighting.
        SolrDocument convertedDoc = convertSolrMultiValuedFieldsToJsonArray(convertSolrDateFieldsToString(doc));
        return convertSolrHighlightingToJson(convertedDoc);
    }

    /**
     * Multi-valued fields come back as plain lists; readers of the results take them with
     * JsonObject.getArray.
     */
    private static SolrDocument convertSolrMultiValuedFieldsToJsonArray(SolrDocument doc) {
        // Values are replaced with put while iterating, but only keys already present are written,
        // so no entries are added or removed during the loop.
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            // The JsonArray check leaves values that are already converted as they are.
            if (entry.getValue() instanceof List && !(entry.getValue() instanceof JsonArray)) {
                doc.put(entry.getKey(), new JsonArray((List<?>) entry.getValue()));
            }
        }
        return doc;
    }

    private static SolrDocument convertSolrDateFieldsToString(SolrDocument doc) {
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Object value = entry.getValue();

            // Only top-level Date values are converted. Dates inside a multi-valued list stay Date
            // objects, because the list conversion runs afterwards and does not look inside the
            // list.
            if (value instanceof Date) {
                doc.put(entry.getKey(), convertDateToSimpleDateFormat((Date) value));
            }
        }
        return doc;
    }

    private static String convertDateToSimpleDateFormat(Date date) {
        return UTC_DATE_FORMATTER.format(date);
    }

    @SuppressWarnings("unchecked")
    private static SolrDocument convertSolrHighlightingToJson(SolrDocument doc) {
        List<Object> highlighting = getHighlighting(doc);
        // The field is always written, so a document without highlighting gets an empty array.
        doc.put("highlighting", toJsonArray(highlighting));
        return doc;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> getHighlighting(SolrDocument doc) {
        Object highlighting = doc.get("highlighting");

        // A list is used as is, a single value becomes a one-element list, and a missing field
        // gives an empty list.
        if (highlighting instanceof List) {
            return (List<Object>) highlighting;
        }
        if (highlighting != null) {
            return Arrays.asList(highlighting);
        }
        return Collections.emptyList();
    }

    private static JsonArray toJsonArray(List<Object> highlighting) {
        JsonArray ja = new JsonArray();
        for (Object o : highlighting) {
            // Every highlighting element must be a SolrDocument; any other type throws
            // ClassCastException here.
            SolrDocument highlight = (SolrDocument) o;
            ja.add(toJSON(highlight));
        }
        return ja;
    }

    @SuppressWarnings("unchecked")
    private static JsonObject toJSON(SolrDocument highlight) {
        JsonObject json = new JsonObject();
        // Each highlighted field becomes a key whose value is an array of all its values, even
        // when there is only one.
        for (String fieldName : highlight.getFieldNames()) {
            Collection<Object> fieldValues = highlight.getFieldValues(fieldName);
            json.put(fieldName, toJsonArray(fieldValues));
        }
        return json;
    }

    /**
     * Overload for arbitrary collections; it copies the elements without converting them, unlike
     * the list version above.
     */
    private static JsonArray toJsonArray(Collection<Object> objects) {
        JsonArray array = new JsonArray();
        for (Object o : objects) {
            array.add(o);
        }
        return array;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public JsonObject toJSON() {
        // Builds a new object on each call; totalResults is the number of documents held here,
        // that is, the size of the returned list.
        JsonObject json = JSONBuilder.buildResultsJson(results);
        json.put("params", getQueryParams());
        return json;
    }

    private JsonObject getQueryParams() {
        JsonObject json = new JsonObject();
        addQueryParamsTo(json);
        addQueryStringTo(json);
        return json;
    }

    private void addQueryParamsTo(JsonObject json) {
        SimpleOrderedMap<Object> params = getParamsFromResponseHeader();
        // Header params are copied in the header's order, with values passed through unchanged.
        for (Iterator<Map.Entry<String, Object>> it = params.iterator(); it.hasNext();) {
            addParamTo(json, it.next());
        }
    }

    @SuppressWarnings("unchecked")
    private SimpleOrderedMap<Object> getParamsFromResponseHeader() {
        // A null header, or a header without params, gives the shared empty map. A params value of
        // another type fails the cast.
        Object params = (responseHeader != null) ? responseHeader.get("params") : null;
        return (params != null) ? (SimpleOrderedMap<Object>) params : NO_PARAMS;
    }

    private static void addParamTo(JsonObject json, Map.Entry<String, Object> param) {
        json.put(param.getKey(), param.getValue());
    }

    private void addQueryStringTo(JsonObject json) {
        // solrQuery is not checked in the constructor, so a null query only fails here, when
        // toJSON runs.
        json.put("queryString", solrQuery.toString());
    }

    public List<String> getResultsIds() {
        List<String> resultIds = new ArrayList<String>();
        // Ids come out in document order, one per converted result.
        for (Object o : results) {
            JsonObject result = (JsonObject) o;
            resultIds.add(result.getString(FieldNames.ID.toString()));
        }
        return resultIds;
    }
}
