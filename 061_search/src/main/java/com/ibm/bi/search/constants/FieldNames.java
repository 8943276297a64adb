package com.ibm.bi.search.constants;

import java.util.Locale;

/**
 * Constants defining field names in Solr index
 */
public enum FieldNames {
    
    // Common fields
    
    ID, //CM object ID
    CMID,
    ANCESTORS,

    PARENT_ID("parentId"),
    CONTENT, //copy field containing content from multiple fields below:
    COMBINED_CONTENT("combinedContent"),
	TYPE,
	HIDDEN,
	SELF_URL("selfUrl"),
    DEFAULT_NAME("defaultName"),
    DEFAULT_LOCALE("defaultLocale"),

    // fields in CM index
    
    NAME, //stemmed name for full text search
    NAME_EXACT("name_exact"), //name for exact match
    NAME_PARTIAL("name_partial"),
    NAME_WHITESPACE("name_whitespace"),
    DESCRIPTION, //stemmed description
    DESCRIPTION_PARTIAL,
    DESCRIPTION_WHITESPACE,
	IS_INTERNAL,
    USER_VISIBILITY, // For CM Group search: the visibility of a group which is owned by user
    PERMISSIONS, // This field is holding all the permission entries for a permission grouping [ "grant", "deny" ]
    PERMISSIONS_GRANT,
    GRANT, // permissions after collapsing
    PERMISSIONS_DENY,
    DENY, // permissions after collapsing
    USER_ID("userID"), // user ID for the principal that has permissions on the field
    TENANT_ID("tenantID"), // tenant ID
    OWNER,
    SCORE,
    SMARTS_MODULE_PART_REF("smartsModulePartRef"),
    VIRTUAL_PARENT("virtualParent"), //parent id for disabled modules
	VERSION,
	/**
	 * Matches Solr's reserved "_version_" field.
	 */
	INTERNAL_VERSION("_version_"),

	DISABLED,
    
    // fields in MO index for any object, using the same field names as the CM policies field. Depending on dynamic field extensions for different types of objects.

    READ,
    READ_GRANT,
    READ_DENY,

    WRITE,
    WRITE_GRANT,
    WRITE_DENY,

    EXECUTE,
    EXECUTE_GRANT,
    EXECUTE_DENY,
	
	SETPOLICY("setPolicy"),
	SETPOLICY_GRANT("setPolicy_grant"),
	SETPOLICY_DENY("setPolicy_deny"),
	
	TRAVERSE,
	TRAVERSE_GRANT,
	TRAVERSE_DENY;
    
    private String name;
    
    /**
     * Lowercases with Locale.ENGLISH so the Solr field name does not depend on the default locale;
     * e.g. DESCRIPTION_PARTIAL becomes "description_partial".
     */
    private FieldNames() {
        this.name = name().toLowerCase(Locale.ENGLISH);
    }
    
    /**
     * Used where the index field name is not the lowercased constant, e.g. PARENT_ID maps to
     * "parentId", not "parent_id".
     */
    private FieldNames(String name) {
        this.name = name;
    }

    /**
     * Returns the index field name; use toString, not name(), when building queries or documents.
     */
    @Override
    public String toString() {
        return name;
    }
}
