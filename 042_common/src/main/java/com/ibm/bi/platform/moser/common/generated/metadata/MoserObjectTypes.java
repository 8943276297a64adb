/*
 * Holds the type name strings that getObjectType returns for each kind of model object. Code tells
 * object kinds apart by comparing an object's getObjectType result to these constants with equals,
 * and in the shown code a match on MODULE is followed by a cast to Module. Each constant is simply
 * a name string with no further data attached.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

/**
 * Only constants, no state or behaviour. As static final Strings they are compile-time constants
 * copied into the classes that read them, so changing a value requires recompiling those classes
 * as well.
 */
public class MoserObjectTypes
{
	/**
	 * Returned by the base MoserObject.getObjectType, so a subclass that does not override it
	 * reports this name.
	 */
	public static final String MOSER_OBJECT = "MoserObject";
	public static final String PARAMETER_VALUE_SET = "ParameterValueSet";
	public static final String TEXT_RESOURCE = "TextResource";
	public static final String PHYSICAL_OBJECT_TYPE = "PhysicalObjectType";
	public static final String VALIDATION_MESSAGE = "ValidationMessage";
	public static final String FACET_TYPE = "FacetType";
	public static final String PROMPT_INFO_TYPE = "PromptInfoType";
	public static final String ITEM_TYPE = "ItemType";
	public static final String QUERY_VALUE_SELECTOR = "QueryValueSelector";
	public static final String INDEX = "Index";
	public static final String PROPERTY_TYPE = "PropertyType";
	public static final String COLUMN_DEPENDENCY = "ColumnDependency";
	public static final String ITEM = "Item";
	public static final String SORT_ITEM = "SortItem";
	public static final String SECURITY_FILTER = "SecurityFilter";
	public static final String CALCULATION = "Calculation";
	public static final String QUERY_SUBJECT = "QuerySubject";
	public static final String SPLIT_RULE = "SplitRule";
	public static final String NAMED_SET = "NamedSet";
	public static final String FOLDER_TYPE = "FolderType";
	public static final String ITEM_HIERARCHY = "ItemHierarchy";
	public static final String PROJECTED_ITEM_TYPE = "ProjectedItemType";
	public static final String FOLDER_ITEM_TYPE = "FolderItemType";
	public static final String PARAMETER_VALUE = "ParameterValue";
	public static final String SPLIT_CONFIG = "SplitConfig";
	public static final String USE_SPEC = "UseSpec";
	public static final String PARAMETER_MAP = "ParameterMap";
	public static final String BASE_OBJECT_TYPE = "BaseObjectType";
	public static final String DATA_SOURCE = "DataSource";
	public static final String PARAMETER_FEEDBACK_INFO = "ParameterFeedbackInfo";
	public static final String SORT_EXPRESSION = "SortExpression";
	public static final String FOCUS = "Focus";
	public static final String JDBC = "Jdbc";
	public static final String TAXONOMY_TYPE = "TaxonomyType";
	public static final String LOCAL_REF_TYPE = "LocalRefType";
	/**
	 * MoserObject.getModuleObject and clone compare against this value and then cast to Module, so
	 * any class reporting this name must be a Module or those calls throw ClassCastException.
	 * Comparison is case-sensitive.
	 */
	public static final String MODULE = "Module";
	public static final String PARAMETER_MAP_ENTRY = "ParameterMapEntry";
	public static final String ERROR_DATA = "ErrorData";
	public static final String LINK = "Link";
	public static final String KEY = "Key";
	public static final String PARAMETER_CAPABILITIES_TYPE = "ParameterCapabilitiesType";
	public static final String ATTRIBUTE = "Attribute";
	public static final String DB_FUNCTION = "DbFunction";
	public static final String PRIMARY_KEY = "PrimaryKey";
	public static final String FOLDER = "Folder";
	public static final String SEGMENT = "Segment";
	public static final String STRUCT = "Struct";
	public static final String OBJECT_TYPE = "ObjectType";
	public static final String SQL_QUERY_TYPE = "SqlQueryType";
	public static final String ITEM_NORMALIZATION_TYPE = "ItemNormalizationType";
	public static final String FEEDBACK = "Feedback";
	public static final String COLUMN = "Column";
	public static final String SPLIT_TYPE = "SplitType";
	public static final String PROC_PARAMETER_TYPE = "ProcParameterType";
	public static final String DEF_LINK_TYPE = "DefLinkType";
	public static final String SORT_LIST_TYPE = "SortListType";
	public static final String QUERY_OPERATION = "QueryOperation";
	public static final String MSG = "Msg";
	public static final String CONTEXT = "Context";
	public static final String QUERY_ITEM = "QueryItem";
	public static final String TABLE = "Table";
	public static final String TABLE_ITEM_TYPE = "TableItemType";
	public static final String DRILL_GROUP = "DrillGroup";
	public static final String CALCULATED_MEMBER_TYPE = "CalculatedMemberType";
	public static final String VALUE_TYPE = "ValueType";
	public static final String CARDINALITY_TYPE = "CardinalityType";
	public static final String SECURITY_OBJECT = "SecurityObject";
	public static final String ITEM_NORMALIZATION_GROUP_TYPE = "ItemNormalizationGroupType";
	public static final String DATA = "Data";
	public static final String FK_COLUMN = "FkColumn";
	public static final String FOREIGN_KEY = "ForeignKey";
	public static final String ANCESTORS = "Ancestors";
	public static final String JOIN_OPERATION = "JoinOperation";
	public static final String PARAMETER_FAULT = "ParameterFault";
	public static final String STORED_PROCEDURE = "StoredProcedure";
	public static final String MEMBER_TYPE = "MemberType";
	public static final String FILTER = "Filter";
	public static final String QUERY_ITEM_MAP = "QueryItemMap";
	public static final String RELATIONSHIP = "Relationship";
	public static final String INDEXED_COLUMN = "IndexedColumn";
	/**
	 * Returned by Multiset.getObjectType.
	 */
	public static final String MULTISET = "Multiset";
	public static final String PROMPT = "Prompt";
	public static final String BASE_QUERY_ITEM_TYPE = "BaseQueryItemType";
}
