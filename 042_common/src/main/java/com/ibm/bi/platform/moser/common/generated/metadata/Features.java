/*
 * Assigns each metadata property name a distinct int feature ID, running without gaps from 1 to
 * 251. Model classes such as Feedback and its nested Data and Msg use these IDs in two ways. Their
 * generic get, set, add and remove methods switch on them to reach a concrete accessor. Their
 * setters and list mutators pass them to setAndNotify, addAtAndNotify and removeAtAndNotify to say
 * which property changed. getFeatureList pairs each ID with the property's element name, for
 * example DATA with "data", so fromJSONHelper can map JSON fields onto features.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

/**
 * Holds only static constants and has no instance state, so callers read the IDs directly, as in
 * Features.MSG.
 */
public class Features {

	/**
	 * Numbering starts at 1, so 0 never names a feature. Each value must stay unique: two equal
	 * constants used as case labels in the same switch fail to compile, and in separate switches
	 * they would dispatch one ID to two different properties.
	 */
	public static final int PARAMETER_VALUE               = 1;
	public static final int CONTEXT                       = 2;
	public static final int ITEM                          = 3;
	/**
	 * The blank line that follows does not skip a number; NAME continues the sequence at 5.
	 */
	public static final int RESOURCE_LANGUAGE            = 4;
	
	/**
	 * Because these are static final ints with constant initializers, the compiler inlines their
	 * values into every using class. Renumbering an existing ID therefore needs every user
	 * recompiled, or old class files keep the old number and reach the wrong property.
	 */
	public static final int NAME                          = 5;
	public static final int ORIGINAL_NAME                 = 6;
	public static final int DESCRIPTION                   = 7;
	public static final int HIDDEN                        = 8;
	/**
	 * In Feedback this is the multi-valued msg list. addMsgAt and removeMsgAt notify with it, and
	 * getFeatureList registers it with the first flag true, marking it as a list. Adding a message
	 * at the end uses the list size as the position, so a list of 2 gets the new item at index 2.
	 */
	public static final int MSG                           = 9;
	/**
	 * In Feedback.Msg, setSeverity notifies with this ID and set(SEVERITY, value) casts value to
	 * String. A non-String value throws ClassCastException before any change is recorded.
	 */
	public static final int SEVERITY                      = 10;
	public static final int DETAIL_MSG                    = 11;
	public static final int ERROR_CODE                    = 12;
	public static final int LOCATION                      = 13;
	public static final int RULE_ID                       = 14;
	public static final int TYPE                          = 15;
	/**
	 * A name that appears nowhere in this file's numbering rules; like every other entry, its
	 * meaning comes only from the class that switches on it.
	 */
	public static final int ERROR_DATA                    = 16;
	public static final int ENABLED                       = 17;
	public static final int SORT_LIST                     = 18;
	public static final int PROMPT_TYPE                   = 19;
	public static final int PROMPT_CASCADE_ON_REF         = 20;
	public static final int PROMPT_FILTER_ITEM_REF        = 21;
	public static final int PROMPT_USE_ITEM_REF           = 22;
	public static final int PROMPT_DISPLAY_ITEM_REF       = 23;
	public static final int FILTER                        = 24;
	public static final int CALCULATION                   = 25;
	public static final int NAMED_SET                     = 26;
	public static final int ITEM_HIERARCHY                = 27;
	public static final int QUERY_ITEM                    = 28;
	public static final int FOLDER                        = 29;
	public static final int USE_EXPRESSION                = 30;
	public static final int DISPLAY_EXPRESSION            = 31;
	public static final int SORT_EXPRESSION               = 32;
	public static final int IS_UNIQUE                     = 33;
	public static final int INDEXED_COLUMN                = 34;
	public static final int VALUE                         = 35;
	public static final int REF                           = 36;
	public static final int KEY_REF                       = 37;
	public static final int IDENTIFIER                    = 38;
	/**
	 * Feedback.Msg reuses this ID for its text field, so the same number names a property by
	 * position in whichever class handles it, not one global field.
	 */
	public static final int TEXT                          = 39;
	public static final int NULL_PLACEMENT                = 40;
	public static final int ORDER                         = 41;
	public static final int SECURITY_OBJECT               = 42;
	public static final int EXPRESSION                    = 43;
	public static final int SECURITY_FILTER               = 44;
	public static final int GENERATE_SQL                  = 45;
	public static final int SOURCE_CATEGORY               = 46;
	public static final int QUERY_OPERATION               = 47;
	public static final int SHORTCUT_TARGET_QUERY_SUBJECT_REF = 48;
	public static final int QUERY_SUBJECT_USAGE           = 49;
	public static final int SELECT_LIST_CONTROL           = 50;
	public static final int USE_IN_JOIN_PATH              = 51;
	public static final int CLASSIFIER                    = 52;
	public static final int ROW_COUNT                     = 53;
	public static final int ITEM_NORMALIZATION            = 54;
	public static final int USE_LOCAL_CACHE               = 55;
	public static final int SQL_QUERY                     = 56;
	public static final int COLUMN_DEPENDENCY             = 57;
	public static final int INSTANCE_TYPE                 = 58;
	public static final int JOIN_OPERATION                = 59;
	public static final int ORIGINAL_REF                  = 60;
	public static final int NUMBER_OF_ROWS                = 61;
	public static final int DATA_CACHE_EXPIRY             = 62;
	public static final int LOOKUP_TABLE_ID               = 63;
	/**
	 * DATATYPE (64) and DATA_TYPE (82) are separate IDs, so a class that handles one will reject
	 * the other in its switch with "The feature N is not valid."
	 */
	public static final int DATATYPE                      = 64;
	public static final int COLUMN_NAME_PATTERN           = 65;
	public static final int LOOKUP_MODULE                 = 66;
	public static final int LOOKUP_COLUMN_ID              = 67;
	public static final int JOIN_RELATIONSHIP             = 68;
	public static final int NUMBER_OF_DISTINCT_VALUES     = 69;
	public static final int REF_TO_HIERARCHY              = 70;
	public static final int FOLDER_ITEM                   = 71;
	public static final int CALCULATED_MEMBER             = 72;
	public static final int LOCAL_REF                     = 73;
	public static final int NULLABLE                      = 74;
	public static final int HIGHLEVEL_DATATYPE            = 75;
	public static final int EXTERNAL_NAME                 = 76;
	public static final int USAGE                         = 77;
	public static final int REGULAR_AGGREGATE             = 78;
	public static final int DEF_LINK                      = 79;
	public static final int PARAMETER_NAME                = 80;
	public static final int INVERT                        = 81;
	public static final int DATA_TYPE                     = 82;
	public static final int VALUES                        = 83;
	public static final int SPLIT_RULES                   = 84;
	public static final int IMPORTS                       = 85;
	public static final int SEARCH_PATH                   = 86;
	public static final int PROPERTY                      = 87;
	public static final int STORE_ID                      = 88;
	public static final int ANCESTORS                     = 89;
	public static final int LOAD_AS_NEEDED                = 90;
	public static final int PARAMETER_MAP_ENTRY           = 91;
	public static final int FRESHNESS                     = 92;
	public static final int QUERY_ITEM_MAP                = 93;
	/**
	 * When a model class throws "The feature N is not valid.", N is one of these values, and this
	 * list maps it back to a name. For example, 94 is DEFAULT_VALUE, which Feedback does not
	 * handle.
	 */
	public static final int DEFAULT_VALUE                 = 94;
	public static final int ID_FOR_EXPRESSION             = 95;
	public static final int CONNECTION_STRING             = 96;
	public static final int SCHEMA                        = 97;
	public static final int STORED_PROCEDURE              = 98;
	public static final int CATALOG                       = 99;
	public static final int CUBE_PATH                     = 100;
	public static final int JDBC                          = 101;
	public static final int CUBE_DATA_UPDATED_ON          = 102;
	public static final int CUBE_CREATED_ON               = 103;
	public static final int CUBE_DEFAULT_MEASURE          = 104;
	public static final int DATABASE_TYPE                 = 105;
	public static final int CUBE_SCHEMA_UPDATED_ON        = 106;
	public static final int CM_DATA_SOURCE                = 107;
	public static final int CSV_URL                       = 108;
	public static final int PASSWORD                      = 109;
	public static final int CUBE_DESCRIPTION              = 110;
	public static final int CUBE_IS_OPTIMIZED             = 111;
	public static final int DB_FUNCTION                   = 112;
	public static final int CUBE                          = 113;
	public static final int CUBE_CURRENT_PERIOD           = 114;
	public static final int USER                          = 115;
	public static final int TABLE                         = 116;
	public static final int CAPABILITIES                  = 117;
	public static final int MODEL_FILTER_ITEM             = 118;
	public static final int DIRECTION                     = 119;
	public static final int SIGNIFICANT                   = 120;
	public static final int INTENT                        = 121;
	public static final int INFLUENTIAL                   = 122;
	public static final int JDBC_URL                      = 123;
	public static final int DRIVER_CLASS_NAME             = 124;
	public static final int CONNECTION_PROPERTIES         = 125;
	public static final int FAMILY                        = 126;
	/**
	 * CLAZZ is spelled this way as it stands.
	 */
	public static final int CLAZZ                         = 127;
	public static final int DOMAIN                        = 128;
	public static final int CONTAINER                     = 129;
	/**
	 * USE (130) and USE2 (204), like DISPLAY (182) and DISPLAY2 (205), are distinct IDs, and each
	 * must be matched separately in any switch.
	 */
	public static final int USE                           = 130;
	public static final int FM_MODEL                      = 131;
	public static final int USE_SPEC                      = 132;
	public static final int RELATIONSHIP                  = 133;
	public static final int PARAMETER_MAP                 = 134;
	public static final int METADATA_TREE_VIEW_FOCUS      = 135;
	public static final int REF_ACTIVE_PARAMETER_VALUE_SET = 136;
	public static final int EXPRESSION_LOCALE             = 137;
	public static final int DRILL_GROUP                   = 138;
	public static final int VERSION                       = 139;
	public static final int PARAMETER_VALUE_SET           = 140;
	public static final int DATA_RETRIEVAL_MODE           = 141;
	public static final int TEXT_RESOURCE                 = 142;
	public static final int QUERY_SUBJECT                 = 143;
	public static final int DATA_SOURCE                   = 144;
	public static final int PROMPT                        = 145;
	public static final int METADATA_TREE_VIEW            = 146;
	public static final int KEY                           = 147;
	public static final int LINE                          = 148;
	public static final int CHARACTER                     = 149;
	public static final int LEFT_REF                      = 150;
	public static final int RIGHT_REF                     = 151;
	public static final int COMPARISON_OPERATOR           = 152;
	public static final int ITEM_REF                      = 153;
	public static final int KEY_CONSTRAINT                = 154;
	public static final int KEY_COMPOSITION               = 155;
	public static final int BOUND_RANGE                   = 156;
	public static final int OPTIONAL                      = 157;
	public static final int DISCRETE_VALUE                = 158;
	public static final int UNBOUNDED_RANGE               = 159;
	public static final int MULTIVALUED                   = 160;
	public static final int SQL_OPERATOR                  = 161;
	public static final int PROC_PARAMETER                = 162;
	public static final int RESULT_DATATYPE               = 163;
	public static final int KEYED_COLUMN                  = 164;
	public static final int TABLE_ITEM                    = 165;
	public static final int PROPERTY_OVERRIDE             = 166;
	public static final int EDIT_MODE                     = 167;
	public static final int COMMENT                       = 168;
	public static final int LABEL                         = 169;
	public static final int SCREEN_TIP                    = 170;
	public static final int DATASOURCE_REF                = 171;
	public static final int SQL_TEXT                      = 172;
	public static final int SQL_TYPE                      = 173;
	public static final int PROJECTED_ITEM                = 174;
	public static final int ITEM_NORMALIZATION_GROUP      = 175;
	/**
	 * Feedback.setData notifies with this ID. getFeatureList registers it with the first flag
	 * false, unlike the list features, and with the concrete class returned by
	 * factory.createFeedbackData(), or null when no factory is passed.
	 */
	public static final int DATA                          = 176;
	public static final int VENDOR_TYPE                   = 177;
	public static final int VENDOR_FORMAT                 = 178;
	public static final int FOLDER_LABEL                  = 179;
	public static final int RELATIONSHIP_REF              = 180;
	public static final int COLUMN_TREATMENT              = 181;
	/**
	 * Feedback.Msg.basicGet and get both return the raw field for scalar IDs. Only list IDs
	 * differ: get creates an empty list on first use, while basicGet may return null.
	 */
	public static final int DISPLAY                       = 182;
	public static final int MODE                          = 183;
	public static final int SORT_ITEM                     = 184;
	public static final int SET_OPERATION                 = 185;
	public static final int DUPLICATES                    = 186;
	public static final int QUERY_REF                     = 187;
	public static final int MINIMUM_VALUE                 = 188;
	public static final int NUMBER_OF_NULL_VALUES         = 189;
	public static final int ROOT_MEMBER                   = 190;
	public static final int CONCEPTS                      = 191;
	public static final int HIERARCHY_HAS_MULTIPLE_ROOTS  = 192;
	public static final int MEMBERS                       = 193;
	public static final int ORDERED_VALUES                = 194;
	public static final int MAXIMUM_VALUE                 = 195;
	public static final int TABLE_TYPE                    = 196;
	public static final int COLUMN                        = 197;
	public static final int INDEX                         = 198;
	public static final int FOREIGN_KEY                   = 199;
	public static final int PRIMARY_KEY                   = 200;
	public static final int STRUCT                        = 201;
	public static final int MULTISET                      = 202;
	public static final int SEGMENT                       = 203;
	public static final int USE2                          = 204;
	public static final int DISPLAY2                      = 205;
	public static final int OPERATOR                      = 206;
	public static final int MINCARD                       = 207;
	/**
	 * Feedback.Data uses this as its only own feature. Its set method rejects every ID, this one
	 * included, so the list is changed through add, addAt, remove and removeAt, or replaced
	 * wholesale through setList.
	 */
	public static final int MAXCARD                       = 208;
	public static final int CM_SEARCH_PATH                = 209;
	public static final int DISPLAY_PATH                  = 210;
	public static final int PARENT_GROUP_REF              = 211;
	public static final int ATTRIBUTE                     = 212;
	public static final int CARDINALITY                   = 213;
	/**
	 * Feature IDs are plain ints rather than an enum, so the compiler cannot check that a caller
	 * passes a valid one. Any int outside a class's switch cases fails at run time with a
	 * RuntimeException.
	 */
	public static final int VALIDATION_MESSAGE            = 214;
	public static final int PK_CATALOG                    = 215;
	public static final int PK_SCHEMA                     = 216;
	public static final int PK_COLUMN                     = 217;
	public static final int PK_TABLE                      = 218;
	public static final int COLUMN_NAME                   = 219;
	public static final int FK_COLUMN                     = 220;
	public static final int DEFAULT_NAME                  = 221;
	public static final int LEVEL_LABEL                   = 222;
	public static final int DIMENSION_UNIQUE_NAME         = 223;
	public static final int PARENT_UNIQUE_NAME            = 224;
	public static final int MEMBER_CAPTION                = 225;
	public static final int LEVEL_NUMBER                  = 226;
	public static final int LEVEL_UNIQUE_NAME             = 227;
	public static final int PARENT_LEVEL                  = 228;
	public static final int HIERARCHY_UNIQUE_NAME         = 229;
	public static final int POST_AUTO_AGGREGATION         = 230;
	public static final int VALUE_REF                     = 231;
	/**
	 * The casing and spelling of these names appear only here; the element names used in JSON and
	 * XML come from the strings passed to createFeature, not from these constant names.
	 */
	public static final int LEFT                          = 232;
	public static final int LINK                          = 233;
	public static final int RIGHT                         = 234;
	public static final int JOIN_FILTER_TYPE              = 235;
	public static final int SHORTCUT_TARGET_RELATIONSHIP_REF = 236;
	public static final int SORT_ORDER                    = 237;
	public static final int UI_CONTROL_REFERENCE          = 238;
	public static final int QUERY_VALUE_SELECTOR          = 239;
	public static final int REF_DRILL_GROUP               = 240;
	public static final int UPPER_LIMIT                   = 241;
	public static final int LOWER_LIMIT                   = 242;
	public static final int STATIC_VALUE_SELECTOR         = 243;
	/**
	 * Related names such as DATATYPE_CATEGORY and HIGHLEVEL_DATATYPE still get their own numbers,
	 * so grouping by name implies nothing about the values.
	 */
	public static final int ROLE                          = 244;
	public static final int FORMAT                        = 245;
	public static final int TAXONOMY                      = 246;
	public static final int AGGREGATE_MODE                = 247;
	public static final int SPLIT_DEFINITION              = 248;
	public static final int FACET_DEFINITION              = 249;
	public static final int DATATYPE_CATEGORY             = 250;
	/**
	 * The highest ID in use is 251. A new feature can take 252 to keep the sequence gap-free and
	 * unique, and the classes that own it must add matching cases to their get, set, basicGet and
	 * list switches as well as a createFeature entry.
	 */
	public static final int PROMPT_INFO                   = 251;
}
