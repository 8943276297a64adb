package com.ibm.bi.search.solr.query;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.indexing.solr.SolrQueryFactory;
import com.ibm.bi.search.indexing.solr.policies.PoliciesCacheFactory;
import com.ibm.bi.search.indexing.solr.policies.SearchPolicyObject;
import com.ibm.bi.search.language.SolrLanguageHandler;
import com.ibm.bi.search.util.Ancestors;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchFieldUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the result document as JsonArray from Solr results.
 * 
 * Specifically, this will keep only the requested returnable fields, build
 * derived fields as necessary and drop results that must not be shown.
 */
public class ResultBuilder {

    // Class Variables
    /** The logger instance */
    private static final Logger LOG =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /** The fields separator */
    private static final String FIELDS_SEPARATOR = "[\\|\\,]";

    /** The self url template */
    private static final String SELF_URL_TEMPLATE = "%s/%s/%s";

    /** The default parent ID value */
    private static final String NO_PARENT_ID = "";

    /** The permissions field name */
    private static final String PERMISSIONS = FieldNames.PERMISSIONS.toString();

    /** The hidden field name */
    private static final String HIDDEN = FieldNames.HIDDEN.toString();

    // Instance Variables
    /** The language handler instance */
    private final SolrLanguageHandler languageHandler = new SolrLanguageHandler();

    /** The Solr Handler Factory instance */
    private final SolrHandlerFactory solrFactory;

    /** The query factory */
    private final SolrQueryFactory queryFactory;

    /** The policies factory */
    private final PoliciesCacheFactory policiesFactory;

    // Constructors
    /**
     * Create builder with default dependencies.
     */
    public ResultBuilder() {
        this(new SolrHandlerFactory(), new SolrQueryFactory(), new PoliciesCacheFactory());
    }

    /**
     * Create builder with given dependencies.
     * 
     * @param solrFactory the factory to create Solr handlers
     * @param queryFactory the factory to create new queries
     * @param policiesFactory the factory to retrieve policies
     */
    protected ResultBuilder(SolrHandlerFactory solrFactory, SolrQueryFactory queryFactory,
            PoliciesCacheFactory policiesFactory) {
        this.solrFactory = solrFactory;
        this.queryFactory = queryFactory;
        this.policiesFactory = policiesFactory;
    }

    // Methods
    /**
     * Build search JSON objects to comply with the output API.
     * 
     * @param indexId the Solr core identifier
     * @param fullResults the result documents from a Solr query
     * @param fields the requested fields from a user's search
     * @return the documents normalized to comply with the output API
     */
    public JsonArray buildSearchResults(String indexId, JsonArray fullResults, String fields) {
        // Create return objects
        JsonArray finalResults = new JsonArray();
        // The field set is worked out once per call and shared by every result, so each built
        // result has the same keys.
        Set<String> returnFields = getReturnFieldsSet(indexId, fields);

        // Build results
        for (Object o : fullResults) {
            // Every element of fullResults must be a JsonObject; any other element makes this cast
            // throw a ClassCastException.
            JsonObject result = (JsonObject) o;

            // The first check runs on the raw Solr document, because it reads the isInternal and
            // userVisibility values, which may not be among the returned fields.
            if (canBuildResult(result)) {
                JsonObject builtResult = buildResultFields(indexId, result, returnFields);
                // The second check sees ancestors and permissions whether or not those fields are
                // among returnFields.
                if (canIncludeResult(buildCheckFields(indexId, result, builtResult))) {
                    finalResults.add(builtResult);
                }
            }
        }

        return finalResults;
    }

    /**
     * Collect the ancestors and permissions needed to decide whether a result is included.
     * 
     * @param indexId the Solr core identifier
     * @param result the document from a Solr query
     * @param builtResult the already built result
     * @return an object holding the ancestors and permissions fields
     */
    private JsonObject buildCheckFields(String indexId, JsonObject result, JsonObject builtResult) {
        String ancestorsField = FieldNames.ANCESTORS.toString();
        JsonObject checkResult = new JsonObject();
        checkResult.put(ancestorsField, builtResult.containsKey(ancestorsField)
                ? builtResult.get(ancestorsField) : buildAncestorsOutputField(indexId, result));
        checkResult.put(PERMISSIONS, builtResult.containsKey(PERMISSIONS)
                ? builtResult.get(PERMISSIONS) : buildPermissions(result));
        checkResult.put(FieldNames.ID.toString(), result.get(FieldNames.ID.toString()));
        return checkResult;
    }

    /**
     * Get the fields that should be returned in the response.
     * 
     * @param indexId the Solr core identifier
     * @param originalReturnFields the fields requested from the user
     * @return the set containing requested and returnable fields
     */
    private Set<String> getReturnFieldsSet(String indexId, String originalReturnFields) {
        Set<String> returnableFields = SearchFieldUtils.getReturnableFields(indexId);

        // Return all fields if there is no requested fields lists
        if (StringUtils.isEmpty(originalReturnFields)) {
            // A null or empty field list means every returnable field for the index is returned.
            return returnableFields;
        }

        // Otherwise return the set of requested and returnable fields
        Set<String> returnFieldsSet =
                new HashSet<>(Arrays.asList(originalReturnFields.split(FIELDS_SEPARATOR)));
        // Requested names may be separated by "|" or ",". For example, "id,type|id" becomes {id,
        // type}: duplicates collapse, order is lost, and names that are not returnable are
        // dropped.
        return returnFieldsSet.stream().filter(returnableFields::contains).collect(Collectors.toSet());
    }

    /**
     * Whether we can build the result. Results should not be built if we are
     * hiding unknown results and any of the required internal fields are unknown
     * 
     * @param result the result to check
     * @return boolean whether we can build the result
     */
    private boolean canBuildResult(JsonObject result) {
        // Unknown values only cause a result to be skipped when the request asks to hide unknown
        // results.
        return !RequestContext.shouldHideUnknown() || !hasUnknownFields(result);
    }

    /**
     * Whether the result has any unknown fields that are critical in building the
     * result.
     * 
     * @param result the result to check
     * @return boolean whether the result has unknown fields
     */
    private boolean hasUnknownFields(JsonObject result) {
        return isUnknown(result, FieldNames.IS_INTERNAL)
                || isUnknown(result, FieldNames.USER_VISIBILITY);
    }

    /**
     * Whether the passed in field is unknown in the given result
     * 
     * @param result the result to check
     * @param fieldName the field to check (must be a JSON field with String value)
     * @return boolean whether the result is unknown for the given field
     */
    private boolean isUnknown(JsonObject result, FieldNames fieldName) {
        // The value must be a String or absent; any other type makes this cast throw. An absent
        // value is never treated as unknown.
        String fieldValue = (String) result.get(fieldName.toString());
        // The comparison is exact and case-sensitive, so only the literal lowercase "unknown"
        // counts.
        if ("unknown".equals(fieldValue)) {
            LOG.debug("Removing object from search results because its {} field is unknown: {}",
                    fieldName, result);
            return true;
        }
        return false;
    }

    /**
     * Checks that the search result can be included in final results
     * 
     * @param result
     * @return boolean that indicates if the search result can be included
     */
    private boolean canIncludeResult(JsonObject result) {
        JsonArray ancestors = result.getArray(FieldNames.ANCESTORS.toString());

        // If there is a hidden ancestor, skip the result
        if (RequestContext.hasHiddenAncestor(ancestors)) {
            LOG.debug("Removing object from search results because it has a hidden ancestor: {}",
                    result);
            return false;
        }

        // When internal objects are hidden and the document's permissions
        // could not be retrieved
        if (RequestContext.getHideInternal() != HideInternal.NONE && hasNullPermissions(result)) {
            LOG.debug("Removing object from search results because we couldn't retrieve its permissions: {}",
                    result);
            return false;
        }

        return true;
    }

    /**
     * Checks if a search result has null security
     * 
     * @param result
     * @return whether the result has a permissions field with a null value
     */
    private boolean hasNullPermissions(JsonObject result) {
        // A missing key and a key mapped to null are different cases here: only a key that is
        // present with a null value drops the result.
        return result.containsKey(PERMISSIONS) && result.get(PERMISSIONS) == null;
    }

    /**
     * Build the individual search result according to the requested fields.
     * 
     * @param indexId the Solr core identifier
     * @param result the document from a Solr query
     * @param returnFields the fields returned from a user's search
     * @return the document normalized to comply with the output API
     */
    private JsonObject buildResultFields(String indexId, JsonObject result, Set<String> returnFields) {
        // Create return object
        JsonObject builtResult = new JsonObject();

        // Build Fields
        for (String field : returnFields) {
            // Every requested field is put even when its value is null, which is what lets
            // hasNullPermissions see a null permissions entry.
            builtResult.put(field, buildField(indexId, result, field));
        }

        return builtResult;
    }

    /**
     * Build the field according to the requested name and result.
     * 
     * @param indexId the Solr core identifier
     * @param result the document from a Solr query
     * @param field the requested field name
     * @return the field value normalized to comply with the output API
     */
    private Object buildField(String indexId, JsonObject result, String field) {
        // A switch on a String throws a NullPointerException if no type is known for the field.
        String fieldType = SearchFieldUtils.getSearchFieldType(indexId, field);

        switch (fieldType) {
            case "parentId":
                return buildParentIdField(result);
            case "ancestors":
                return buildAncestorsOutputField(indexId, result);
            case "selfURL":
                return buildSelfUrlOutputField(result);
            case "multilingual":
                return buildMultilingualOutputField(result, field);
            case "default":
                return buildDefaultLocaleField(result, field);
            case "stringArray":
                return buildStringArrayField(result, field);
            case "grantPermission":
                return buildPermissions(result);
            case "highlighting":
                // This writes a "highlighting" entry into the raw Solr document itself (an empty
                // array when it is absent), then reads the requested field from it.
                return buildHighlightingResult(result).get(field);
            default:
                // Fields without a special type are copied unchanged from the Solr document, and
                // are null when absent.
                return result.get(field);
        }
    }

    /**
     * Builds the parentId field for a result.
     * 
     * @param result indexed document from Solr
     * @return the parent id for the given object
     */
    private String buildParentIdField(JsonObject result) {
        // Get ancestors and other ancestor values
        List<String> ancestorIds = Ancestors.getAncestorIds(result);
        return getParentId(ancestorIds);
    }

    /**
     * Get the parent ID value for the given list.
     * 
     * @param ancestorIds the ancestors list to get the ID from
     * @return the parent ID from the list
     */
    private static String getParentId(List<String> ancestorIds) {
        // The last ancestor id is the direct parent. For example, [a, b, c] gives "c", and an
        // empty list gives "".
        return ancestorIds.isEmpty() ? NO_PARENT_ID : ancestorIds.get(ancestorIds.size() - 1);
    }

    /**
     * Builds the ancestor outputField for a result.
     * 
     * @param indexId the Solr core identifier
     * @param result
     * @return the ancestor outputField for a solr result
     */
    private JsonArray buildAncestorsOutputField(String indexId, JsonObject result) {
        // Get ancestors and other ancestor values
        String ancestorPath = Ancestors.getAncestorPath(result);

        // Obtain documents from SOLR and build the result
        return queryAncestorDocuments(indexId, ancestorPath);
    }

    /**
     * Query ancestors from the solr collection by id
     * 
     * @param indexId the Solr core identifier
     * @param ancestorPath the ancestors path from the desired result
     * @return the ancestor JsonObjects for a given result
     */
    private JsonArray queryAncestorDocuments(String indexId, String ancestorPath) {
        List<String> ancestorIds = Ancestors.getAncestorIds(ancestorPath);
        SolrQueryParameters qp = queryFactory.createQueryByIds(ancestorIds);
        // Each result that requests ancestors costs one extra Solr query to fetch the ancestor
        // documents by id.
        return buildAncestors(getSortedAncestors(solrFactory.createSolrHandler().query(indexId, qp), ancestorPath));
    }

    /**
     * Retrieve the Ancestors documents and sort them by using the path
     * 
     * @param result the result from the Solr query
     * @param ancestorPath the path from the desired result
     * @return the sorted ancestor documents for a given result
     */
    private static Map<String, JsonObject> getSortedAncestors(QueryResult result, String ancestorPath) {
        // Only the "results" array of the query response is used, and it is ordered according to
        // ancestorPath.
        return Ancestors.sortByPath(ancestorPath,
                ((JsonArray) result.toJSON().get("results")));
    }

    /**
     * Builds the ancestor outputField for a result.
     * 
     * @param ancestorResults the map with the sorted ancestors
     * @return the ancestor JsonArray
     */
    private JsonArray buildAncestors(Map<String, JsonObject> ancestorResults) {
        JsonArray builtAncestors = new JsonArray();
        JsonObject builtAncestor;

        // The output order is the iteration order of the map returned by sortByPath.
        for (JsonObject ancestor : ancestorResults.values()) {
            builtAncestor = new JsonObject();

            builtAncestor.put(FieldNames.ID.toString(), ancestor.getString(FieldNames.ID.toString()));
            builtAncestor.put(FieldNames.TYPE.toString(),
                    ancestor.getString(FieldNames.TYPE.toString()));
            builtAncestor.put(FieldNames.SELF_URL.toString(), buildSelfUrlOutputField(ancestor));
            builtAncestor.put(FieldNames.DEFAULT_NAME.toString(),
                    buildDefaultLocaleField(ancestor, FieldNames.DEFAULT_NAME.toString()));
            // Whether the ancestor is hidden is evaluated for the current request and written as
            // the string "true" or "false".
            builtAncestor.put(HIDDEN, getObjectHiddenValue(ancestor.getString(HIDDEN)));

            builtAncestors.add(builtAncestor);
        }
        return builtAncestors;
    }

    /**
     * Builds the multilingual outputField for a result.
     * 
     * @param result
     * @param fieldName
     * @return the multilingual outputField object for a solr result
     */
    private static JsonObject buildMultilingualOutputField(JsonObject result, String fieldName) {
        JsonObject localeMap = new JsonObject();

        // Iterate through the multilingual name fields
        for (String multilingualField : result.keySet()) {
            if (multilingualField.startsWith(fieldName)) {
                // Keys are expected in the form "<fieldName>_<locale>". For example, "name_en"
                // maps to locale "en"; only the text between the first and second "_" is kept as
                // the locale.
                localeMap.put(getMultilingualLocale(multilingualField),
                        result.get(multilingualField));
            }
        }
        return localeMap;
    }

    /**
     * Get the locale from the multilingualField
     * 
     * @param multilingualField
     * @return the locale from the multilingual field
     */
    private static String getMultilingualLocale(String multilingualField) {
        // Get the part of the field name after the "_" + 'fieldName' term
        // creates a List containing 2 strings, fieldName and locale
        List<String> fieldNameAndLocale =
                new ArrayList<>(Arrays.asList(multilingualField.split("_")));
        // Return the second value in the List, the locale
        return fieldNameAndLocale.get(1);
    }

    /**
     * Builds the self-url outputField for a result.
     * 
     * @param result
     * @return the selfUrl outputField object for a solr result
     */
    private static String buildSelfUrlOutputField(JsonObject result) {
        // The URL has the form "<base URL>/<objects segment>/<id>". A missing id is formatted as
        // the text "null".
        return String.format(SELF_URL_TEMPLATE, RequestContext.getBaseURL(), SchemaProperties.OBJECTS.toString(),
                result.getString(FieldNames.ID.toString()));
    }

    /**
     * Builds the default outputField for a result.
     * 
     * @param result
     * @param fieldName
     * @return the default outputField object for a solr result
     */
    private String buildDefaultLocaleField(JsonObject result, String fieldName) {
        // For example, "defaultName" gives the base field "name", which then reads keys such as
        // "name_en" and "defaultLocale_name".
        String baseFieldName = getBaseField(fieldName);
        JsonObject multilingualField = buildMultilingualOutputField(result, baseFieldName);
        String defaultLocale = getDefaultLocale(result, baseFieldName);
        // The available locales are passed as a sorted TreeSet, so the choice does not depend on
        // the document's key order.
        String preferredLocale = getPreferredLocale(multilingualField, defaultLocale);
        return getDefaultFieldValue(multilingualField, preferredLocale);
    }

    /**
     * Builds the highlighting outputField for a result.
     * 
     * @param result
     * @return the highlighting outputField object for a solr result
     */
    private JsonObject buildHighlightingResult(JsonObject result) {
        // The Solr document is modified in place, so later reads of "highlighting" from it always
        // find an array.
        result.put("highlighting", getHighlightingResult(result));
        return result;
    }

    /**
     * Builds the highlighting outputField for a result.
     * 
     * @param highlight
     * @return the highlighting outputField array for a solr result
     */
    private JsonArray getHighlightingResult(JsonObject highlight) {
        if (highlight.get("highlighting") != null) {
            return (JsonArray) highlight.get("highlighting");
        } else {
            return new JsonArray();
        }
    }

    /**
     * Gets the base field
     * 
     * @param fieldName
     * @return the name of the base field
     */
    private static String getBaseField(String fieldName) {
        // The field name must be at least as long as "default" (7 characters), or substring
        // throws. The first 7 characters are dropped whatever they are, then the rest is
        // lowercased.
        return fieldName.substring("default".length()).toLowerCase();
    }

    /**
     * Gets the default locale
     * 
     * @param result
     * @param baseFieldName
     * @return the default field's locale
     */
    private static String getDefaultLocale(JsonObject result, String baseFieldName) {
        // The result is null when the document has no "defaultLocale_<base>" entry.
        return (String) result.get("defaultLocale_" + baseFieldName);
    }

    /**
     * Gets the preferred locale
     * 
     * @param multilingualField
     * @param defaultLocale
     * @return the user's preferred locale
     */
    private String getPreferredLocale(JsonObject multilingualField, String defaultLocale) {
        return languageHandler.getUserPreferredLocale(new TreeSet<>(multilingualField.keySet()), defaultLocale);
    }

    /**
     * Gets the value for the default field
     * 
     * @param multilingualField
     * @param preferredLocale
     * @return the value of the default field
     */
    private static String getDefaultFieldValue(JsonObject multilingualField, String preferredLocale) {
        // A null or empty preferred locale yields null here and therefore "" below.
        Object defaultField = getField(multilingualField, preferredLocale);
        if (defaultField instanceof String) {
            return (String) defaultField;
        } else if (defaultField instanceof JsonArray) {
            JsonArray values = (JsonArray) defaultField;
            if (!values.isEmpty()) {
                // For an array value only the first element is used, and it must be a String or
                // this cast throws.
                return (String) values.get(0);
            }
        }

        // Missing values, empty arrays and other types all fall back to an empty string rather
        // than null.
        return "";
    }

    /**
     * Get the value at fieldName
     * 
     * @param multilingualField
     * @param preferredLocale
     * @return the value at field name in multilingualField
     */
    private static Object getField(JsonObject multilingualField, String preferredLocale) {
        return StringUtils.isEmpty(preferredLocale) ? null : multilingualField.get(preferredLocale);
    }

    /**
     * Whether the object should be hidden in the current request, as a string.
     * 
     * @param hidden string, either "true", "false", or "unknown"
     * @return boolean value that is included in the final result
     */
    private static String getObjectHiddenValue(String hidden) {
        return Boolean.toString(RequestContext.hideObject(hidden));
    }

    /**
     * Build the output field for string array properties by obtaining the default
     * value
     * 
     * @param result
     * @param fieldName
     * @return a JSONArray of the string array values for a given field
     */
    private static JsonArray buildStringArrayField(JsonObject result, String fieldName) {
        // A missing string array property yields an empty array
        if (result.getArray(fieldName) == null) {
            // A missing array is returned as an empty array, so this field is never null in the
            // output.
            return new JsonArray();
        } else {
            return result.getArray(fieldName);
        }
    }

    /**
     * Build suggest result list.
     * <p>
     * Specifically, creates the output containing only the distinct default
     * names, in the order they were returned.
     * 
     * @param results the documents from the client
     * @return the documents to return to the client
     */
    public JsonArray buildSuggestResults(JsonArray results) {
        // Create return objects
        Set<String> suggestResults = new LinkedHashSet<>();
        // LinkedHashSet keeps the first occurrence and drops later duplicates. For example, names
        // [a, b, a] give [a, b].
        JsonArray builtResults = new JsonArray();

        // Build results
        for (Object o : results) {
            JsonObject result = (JsonObject) o;
            suggestResults.add(result.getString(FieldNames.DEFAULT_NAME.toString()));
        }

        // Add the default names to final results
        for (String result : suggestResults) {
            builtResults.add(result);
        }

        return builtResults;
    }

    /**
     * Build permissions.
     * <p>
     * Specifically, this will retrieve the permissions the current user is granted
     * on the object specified by the result.
     * 
     * @param result the result to build off
     * @return the permissions field, or null if no policies were found
     */
    private JsonArray buildPermissions(JsonObject result) {
        // The policy is looked up by the result's id. A miss returns null, which canIncludeResult
        // may then use to drop the result.
        SearchPolicyObject object =
                policiesFactory.getPoliciesCache().retrieve(result.getString(FieldNames.ID.toString()));
        Identity currIdentity = RequestContext.getCurrentIdentity();
        return (object != null ? object.getGrantedPermissions(currIdentity) : null);
    }

}
