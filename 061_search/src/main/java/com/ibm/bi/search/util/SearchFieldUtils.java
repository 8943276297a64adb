/*
 * Classifies the field names of a search index into category strings and derives the sets of
 * fields used for searching, phrase searching and returning results. A static block fills
 * name-to-category tables and registers the content-manager table under the index id "cm" in
 * INDEX_FIELDS_MAP. Every index-based lookup goes through getFieldsMap, which throws
 * SearchException with UNKNOWN_INDEX for any id not registered. Each is*Field predicate compares a
 * field's category with one constant, so an unknown field name yields false. The set builders
 * filter the chosen table's key set with private predicates that combine category checks, name
 * checks against FieldNames values and a "_partial" suffix pattern.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.FieldNames;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SearchFieldUtils {

    /**
     * Category values held in the field tables; each is*Field predicate compares a field's
     * category with one of these.
     */
    public final static String ANCESTORS_FIELD = "ancestors";
    public final static String PARENT_ID_FIELD = "parentId";
    public final static String CONTENT_FIELD = "content";
    public final static String CONTRIBUTED_FIELD = "contributed";
    public final static String DATE_FIELD = "date";
    public final static String MULTILINGUAL_FIELD = "multilingual";
    public final static String SECURITY_POLICY_FIELD = "policy";
    public final static String PERMISSIONS_FIELD = "grantPermission";
    public final static String SELF_URL_FIELD = "selfURL";
    public final static String STRING_ARRAY_FIELD = "stringArray";
    public final static String STRING_FIELD = "string";
    public final static String INT_FIELD = "int";
    public final static String TENANT_FIELD = "tenant";
    public final static String DEFAULT_LOCALE_FIELD = "default";
    public final static String HIGHLIGHTING_FIELD = "highlighting";

    /**
     * The only index id registered in INDEX_FIELDS_MAP.
     */
    private final static String CM_ID = "cm";

    /**
     * Created at its declaration, which runs before the static block, so the block can fill it;
     * the other tables are created inside the block.
     */
    private final static Map<String, String> CM_QUERY_FIELDS = new HashMap<String, String>();
    /**
     * Second name-to-category table; unlike CM_QUERY_FIELDS, "cmid" is a plain string here and
     * "permissions" is a policy field rather than grantPermission.
     */
    private final static Map<String, String> MO_QUERY_FIELDS;
    /**
     * Holds the toString values of ten FieldNames grant and deny constants;
     * isFlattenedPermissionsField checks membership without any index id.
     */
    private final static Set<String> FLATTENED_PERMISSIONS;

    /**
     * Maps an index id to its table; the stored tables are the same map instances, so the set
     * builders read their key sets directly.
     */
    private final static Map<String, Map<String, String>> INDEX_FIELDS_MAP;

    static {
        // Keys are field names and values are categories; several names can share one category,
        // for example read, write, execute, setPolicy and traverse all map to policy.
        CM_QUERY_FIELDS.put("id", SearchFieldUtils.STRING_FIELD);
        // "cmid" is the only field of the int category in this table, so isIntField is true for no
        // other name.
        CM_QUERY_FIELDS.put("cmid", SearchFieldUtils.INT_FIELD);
        CM_QUERY_FIELDS.put("type", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("selfUrl", SearchFieldUtils.SELF_URL_FIELD);
        CM_QUERY_FIELDS.put("name", SearchFieldUtils.MULTILINGUAL_FIELD);
        CM_QUERY_FIELDS.put("description", SearchFieldUtils.MULTILINGUAL_FIELD);
        CM_QUERY_FIELDS.put("permissions", SearchFieldUtils.PERMISSIONS_FIELD);
        CM_QUERY_FIELDS.put("read", SearchFieldUtils.SECURITY_POLICY_FIELD);
        CM_QUERY_FIELDS.put("write", SearchFieldUtils.SECURITY_POLICY_FIELD);
        CM_QUERY_FIELDS.put("execute", SearchFieldUtils.SECURITY_POLICY_FIELD);
        CM_QUERY_FIELDS.put("setPolicy", SearchFieldUtils.SECURITY_POLICY_FIELD);
        CM_QUERY_FIELDS.put("traverse", SearchFieldUtils.SECURITY_POLICY_FIELD);
        CM_QUERY_FIELDS.put("modificationTime", SearchFieldUtils.DATE_FIELD);
        CM_QUERY_FIELDS.put("owner", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("tenantID", SearchFieldUtils.TENANT_FIELD);
        CM_QUERY_FIELDS.put("ancestors", SearchFieldUtils.ANCESTORS_FIELD);
        CM_QUERY_FIELDS.put("parentId", SearchFieldUtils.PARENT_ID_FIELD);
        // Both "combinedContent" and "content" are of the content category, so isContentField is
        // true for either.
        CM_QUERY_FIELDS.put("combinedContent", SearchFieldUtils.CONTENT_FIELD);
        CM_QUERY_FIELDS.put("content", SearchFieldUtils.CONTENT_FIELD);
        CM_QUERY_FIELDS.put("hidden", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("disabled", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("credential", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("active", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("priority", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("requestedExecutionTime", SearchFieldUtils.DATE_FIELD);
        CM_QUERY_FIELDS.put("dispatcherID", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("status", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("user", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("history", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("snapShotEnabled", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("references", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("iconURI", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("defaultScreenTip", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("routingHints", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("externalReferences", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("tags", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("documentID", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("documentType", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("defaultName", SearchFieldUtils.DEFAULT_LOCALE_FIELD);
        CM_QUERY_FIELDS.put("defaultDescription", SearchFieldUtils.DEFAULT_LOCALE_FIELD);
        // These three contributed fields are dropped from both the searchable and the returnable
        // sets by their category.
        CM_QUERY_FIELDS.put("is_internal", SearchFieldUtils.CONTRIBUTED_FIELD);
        CM_QUERY_FIELDS.put("user_visibility", SearchFieldUtils.CONTRIBUTED_FIELD);
        CM_QUERY_FIELDS.put("suggest_tags", SearchFieldUtils.CONTRIBUTED_FIELD);
        CM_QUERY_FIELDS.put("virtualParent", SearchFieldUtils.STRING_FIELD);
        CM_QUERY_FIELDS.put("creationTime", SearchFieldUtils.DATE_FIELD);
        CM_QUERY_FIELDS.put("version", SearchFieldUtils.STRING_FIELD);
        // Stored as string arrays; the two "_partial" names are also dropped from returnable
        // fields by the suffix pattern.
        CM_QUERY_FIELDS.put("name_exact", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("name_partial", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("description_partial", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("name_whitespace", SearchFieldUtils.STRING_ARRAY_FIELD);
        CM_QUERY_FIELDS.put("score", SearchFieldUtils.STRING_FIELD);
        // Highlighting maps to itself, a category of its own; isHighlightingField tests the name,
        // not the category.
        CM_QUERY_FIELDS.put(HIGHLIGHTING_FIELD, HIGHLIGHTING_FIELD);
        MO_QUERY_FIELDS = new HashMap<String, String>();
        MO_QUERY_FIELDS.put("id", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("cmid", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("parentcmid", SearchFieldUtils.STRING_FIELD); //cmid of the parent container. No-Fk Parent may not exist in solr
        MO_QUERY_FIELDS.put("name", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("type", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("path", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("Usage", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("Concept", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("CoveredText", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("KeyType", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("Statistics", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("DataType", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("DefaultAggregateType", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("permissions", SearchFieldUtils.SECURITY_POLICY_FIELD);
        MO_QUERY_FIELDS.put("tenantID", SearchFieldUtils.TENANT_FIELD);
        MO_QUERY_FIELDS.put("owner", SearchFieldUtils.STRING_FIELD);
        MO_QUERY_FIELDS.put("is_internal", SearchFieldUtils.CONTRIBUTED_FIELD);
        MO_QUERY_FIELDS.put("user_visibility", SearchFieldUtils.CONTRIBUTED_FIELD);
        FLATTENED_PERMISSIONS = new HashSet<String>();
        FLATTENED_PERMISSIONS.add(FieldNames.READ_GRANT.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.READ_DENY.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.WRITE_GRANT.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.WRITE_DENY.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.EXECUTE_GRANT.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.EXECUTE_DENY.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.SETPOLICY_GRANT.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.SETPOLICY_DENY.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.TRAVERSE_GRANT.toString());
        FLATTENED_PERMISSIONS.add(FieldNames.TRAVERSE_DENY.toString());
        INDEX_FIELDS_MAP = new HashMap<String, Map<String, String>>();
        // Registered only after CM_QUERY_FIELDS is filled, so lookups by "cm" see the full table.
        INDEX_FIELDS_MAP.put(CM_ID, CM_QUERY_FIELDS);
    }

    /**
     * Private constructor; all members are static.
     */
    private SearchFieldUtils() { }

    public static String getSearchFieldType(String indexId, String fieldName) {
        // Returns null for a field absent from the table, and throws SearchException for an
        // unknown index.
        return getFieldsMap(indexId).get(fieldName);
    }

    public static boolean isAncestorsField(String indexId, String fieldName) {
        // isAncestorsField("cm", "ancestors") is true; isAncestorsField("cm", "parentId") is false
        // because parentId maps to its own category.
        return ANCESTORS_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isContentField(String indexId, String fieldName) {
        return CONTENT_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isContributedField(String indexId, String fieldName) {
        return CONTRIBUTED_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isDateField(String indexId, String fieldName) {
        return DATE_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isIntField(String indexId, String fieldName) {
        return INT_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isMultilingualField(String indexId, String fieldName) {
        return MULTILINGUAL_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isSecurityField(String indexId, String fieldName) {
        return SECURITY_POLICY_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isPermissionsField(String indexId, String fieldName) {
        return PERMISSIONS_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isSelfUrlField(String indexId, String fieldName) {
        return SELF_URL_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isStringArrayField(String indexId, String fieldName) {
        return STRING_ARRAY_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isStringField(String indexId, String fieldName) {
        return STRING_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }
    
    public static boolean isTenantField(String indexId, String fieldName) {
        return TENANT_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }

    public static boolean isDefaultLocaleField(String indexId, String fieldName) {
        return DEFAULT_LOCALE_FIELD.equals(getFieldsMap(indexId).get(fieldName));
    }
    
    private static boolean isParentIdField(String fieldName) {
        // Compares the name with the FieldNames.PARENT_ID text, whatever the index or the
        // category.
        return FieldNames.PARENT_ID.toString().equals(fieldName);
    }
    
    private static boolean isHighlightingField(String fieldName) {
        return HIGHLIGHTING_FIELD.equals(fieldName);
    }

    /**
     * @param indexId
     *        - index Id
     * @return a set containing the names of all phrase searchable fields in the
     *         specified index.
     */
    public static Set<String> getPhraseSearchableFields(String indexId) {
        Set<String> fields = getFieldsMap(indexId).keySet();
        // Only names listed in the index table can appear; the result is collected into a new set,
        // and the table is left unchanged.
        return fields.stream().filter(field -> isPhraseSearchableField(indexId, field)).collect(Collectors.toSet());
    }

    private static boolean isPhraseSearchableField(String indexId, String fieldName) {
        // Phrase-searchable means searchable, minus names equal to the FieldNames NAME,
        // NAME_PARTIAL, DESCRIPTION or DESCRIPTION_PARTIAL text.
        return isSearchableField(indexId, fieldName) && !isNameOrDescription(fieldName);
    }

    private static boolean isNameOrDescription(String fieldName) {
        return FieldNames.NAME.toString().equals(fieldName) || FieldNames.NAME_PARTIAL.toString().equals(fieldName) 
        		|| FieldNames.DESCRIPTION.toString().equals(fieldName) || FieldNames.DESCRIPTION_PARTIAL.toString().equals(fieldName);
    }

    /**
     * 
     * @param indexId
     * @return a set containing the names of all searchable fields in the
     *         specified index.
     */
    public static Set<String> getSearchableFields(String indexId) {
        Set<String> fields = getFieldsMap(indexId).keySet();
        return fields.stream().filter(field -> isSearchableField(indexId, field)).collect(Collectors.toSet());
    }

    private static boolean isSearchableField(String indexId, String fieldName) {
        // Rejected when the category is contributed, policy, grantPermission or tenant, or the
        // name matches FieldNames PARENT_ID, TYPE or SCORE, or the name is highlighting; so "read"
        // (policy) and "tenantID" (tenant) are out, while the date category is not excluded.
        return !(isContributedField(indexId, fieldName) || isSecurityField(indexId, fieldName) || isPermissionsField(indexId, fieldName) ||
        		isTenantField(indexId, fieldName) || isParentIdField(fieldName) || isHighlightingField(fieldName)
                || FieldNames.TYPE.toString().equals(fieldName) || FieldNames.SCORE.toString().equals(fieldName));
    }

    public static Set<String> getReturnableFields(String indexId) {
        Set<String> fields = getFieldsMap(indexId).keySet();
        // The exclusions differ from those for searchable fields: the tenant, grantPermission and
        // highlighting categories are not excluded here.
        return fields.stream().filter(field -> isReturnableField(indexId, field)).collect(Collectors.toSet());
    }

    private static boolean isReturnableField(String indexId, String fieldName) {
        // Rejected when the category is contributed or policy, the name matches the FieldNames
        // NAME_EXACT, NAME_PARTIAL or NAME_WHITESPACE text, or the name ends in "_partial".
        return !(isContributedField(indexId, fieldName) || isSecurityField(indexId, fieldName) ||  isAlternativeNameField(fieldName) ||
        		isPartialMatchField(fieldName));
    }
    
    private static boolean isAlternativeNameField(String fieldName) {
        return FieldNames.NAME_EXACT.toString().equals(fieldName) || FieldNames.NAME_PARTIAL.toString().equals(fieldName) ||
        		FieldNames.NAME_WHITESPACE.toString().equals(fieldName);
    }
    
    private static boolean isPartialMatchField(String fieldName) {
    	// String.matches must match the whole string, so this means "ends with _partial";
    	// "description_partial" matches, "name_partial_x" does not, and null gives false.
    	return fieldName != null && fieldName.matches("(.*)_partial");
    }

    private static Map<String, String> getFieldsMap(String indexId) {
        // A null or unregistered id throws instead of returning null, so callers never receive a
        // null table.
        if (INDEX_FIELDS_MAP.containsKey(indexId)) {
            return INDEX_FIELDS_MAP.get(indexId);
        }
        throw new SearchException(SearchMessageKeys.UNKNOWN_INDEX, indexId);
    }

    public static boolean isFlattenedPermissionsField(String name) {
        // Needs no index id; a null name gives false, since HashSet accepts null lookups.
        return FLATTENED_PERMISSIONS.contains(name);
    }

}
