/*
 * Turns parsed JSON objects into metadata model objects, with one creator method per model type,
 * each passing the JSON and the one ObjectFactory held since construction to that type's static
 * fromJSON. As ItemType and Jdbc show, fromJSON asks the factory for an empty instance, collects
 * that instance's feature descriptors, and lets MoserObject.fromJSONHelper fill it from the JSON.
 * Module is the only type given extra steps after parsing: override mode is switched on and
 * ReferenceResolver.resolve runs on the result. Every other creator returns the parsed object
 * unchanged.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ReferenceResolver;
import com.ibm.json.java.JSONObject;

/**
 * Creates model objects from their JSON representation, using the given
 * {@link ObjectFactory} to instantiate them.
 */
public class JSONObjectFactory {
    /**
     * Shared by every creator and passed into each fromJSON call. The same factory therefore
     * decides which concrete class is instantiated for the top-level object and which target
     * classes are recorded in its feature descriptors.
     */
    private final ObjectFactory _objectFactory;
    /**
     * The factory is stored as given and must be non-null for parsing to work. ItemType.fromJSON
     * and Jdbc.fromJSON call create methods on it directly, so with a null factory those creators
     * throw NullPointerException.
     */
    public JSONObjectFactory(final ObjectFactory objectFactory) {
        _objectFactory = objectFactory;
    }
    /**
     * Like the creators after it, this adds no logic of its own. The JSON goes straight to the
     * type's fromJSON, and any exception raised while parsing reaches the caller unchanged, since
     * nothing here catches it.
     */
    public Index createIndex(JSONObject json) {
        return Index.fromJSON(json, _objectFactory);
    }
    public ForeignKey createForeignKey(JSONObject json) {
        return ForeignKey.fromJSON(json, _objectFactory);
    }
    public QuerySubject createQuerySubject(JSONObject json) {
        return QuerySubject.fromJSON(json, _objectFactory);
    }
    public SecurityFilter createSecurityFilter(JSONObject json) {
        return SecurityFilter.fromJSON(json, _objectFactory);
    }
    public Relationship createRelationship(JSONObject json) {
        return Relationship.fromJSON(json, _objectFactory);
    }
    public ParameterMap createParameterMap(JSONObject json) {
        return ParameterMap.fromJSON(json, _objectFactory);
    }
    public DrillGroup createDrillGroup(JSONObject json) {
        return DrillGroup.fromJSON(json, _objectFactory);
    }
    public QueryValueSelector createQueryValueSelector(JSONObject json) {
        return QueryValueSelector.fromJSON(json, _objectFactory);
    }
    public Module createModule(JSONObject json) {
        // The module is parsed exactly like any other type first, so the whole object exists
        // before the two extra steps below run.
        Module result = Module.fromJSON(json, _objectFactory);
        // Override mode is turned on only after fromJSON has populated the module. Population
        // itself therefore runs in whatever mode a new instance starts in, while the resolve step
        // and any later changes see the mode on.
        result.setOverrideMode(true);
        // Runs on the fully built module, after override mode is set. Calling Module.fromJSON
        // directly skips both this call and the override-mode step, so this method is the path
        // that yields a module with both applied.
        ReferenceResolver.resolve(result);
        return result;
    }
    public ValidationMessage createValidationMessage(JSONObject json) {
        return ValidationMessage.fromJSON(json, _objectFactory);
    }
    public Feedback createFeedback(JSONObject json) {
        return Feedback.fromJSON(json, _objectFactory);
    }
    public ItemNormalizationGroupType createItemNormalizationGroupType(JSONObject json) {
        return ItemNormalizationGroupType.fromJSON(json, _objectFactory);
    }
    public TextResource createTextResource(JSONObject json) {
        return TextResource.fromJSON(json, _objectFactory);
    }
    /**
     * A UseSpec parsed here is nested in Module but gets neither override mode nor reference
     * resolution, because only createModule adds those steps.
     */
    public Module.UseSpec createModuleUseSpec(JSONObject json) {
        return Module.UseSpec.fromJSON(json, _objectFactory);
    }
    public SortListType createSortListType(JSONObject json) {
        return SortListType.fromJSON(json, _objectFactory);
    }
    /**
     * ItemType.fromJSON builds the instance through the factory's createItemType. It then lists
     * descriptors for queryItem, namedSet, filter, folder, itemHierarchy and calculation, in that
     * order, followed by the inherited features. Each descriptor's target class comes from an
     * object that the same factory creates.
     */
    public ItemType createItemType(JSONObject json) {
        return ItemType.fromJSON(json, _objectFactory);
    }
    public FacetType createFacetType(JSONObject json) {
        return FacetType.fromJSON(json, _objectFactory);
    }
    public DataSource createDataSource(JSONObject json) {
        return DataSource.fromJSON(json, _objectFactory);
    }
    public PhysicalObjectType createPhysicalObjectType(JSONObject json) {
        return PhysicalObjectType.fromJSON(json, _objectFactory);
    }
    public BaseObjectType createBaseObjectType(JSONObject json) {
        return BaseObjectType.fromJSON(json, _objectFactory);
    }
    /**
     * Jdbc describes jdbcUrl, driverClassName and connectionProperties as features with a null
     * target class, ahead of its inherited features. fromJSONHelper therefore gets no
     * factory-created class for these three string values.
     */
    public Jdbc createJdbc(JSONObject json) {
        return Jdbc.fromJSON(json, _objectFactory);
    }
    public Table createTable(JSONObject json) {
        return Table.fromJSON(json, _objectFactory);
    }
    public Column createColumn(JSONObject json) {
        return Column.fromJSON(json, _objectFactory);
    }
    /**
     * Creators for nested types are named by joining the outer and inner class names, so
     * Index.IndexedColumn becomes createIndexIndexedColumn. Each still delegates to the nested
     * class's own fromJSON.
     */
    public Index.IndexedColumn createIndexIndexedColumn(JSONObject json) {
        return Index.IndexedColumn.fromJSON(json, _objectFactory);
    }
    public PrimaryKey createPrimaryKey(JSONObject json) {
        return PrimaryKey.fromJSON(json, _objectFactory);
    }
    public ForeignKey.FkColumn createForeignKeyFkColumn(JSONObject json) {
        return ForeignKey.FkColumn.fromJSON(json, _objectFactory);
    }
    public TableItemType createTableItemType(JSONObject json) {
        return TableItemType.fromJSON(json, _objectFactory);
    }
    public StoredProcedure createStoredProcedure(JSONObject json) {
        return StoredProcedure.fromJSON(json, _objectFactory);
    }
    public ProcParameterType createProcParameterType(JSONObject json) {
        return ProcParameterType.fromJSON(json, _objectFactory);
    }
    public DbFunction createDbFunction(JSONObject json) {
        return DbFunction.fromJSON(json, _objectFactory);
    }
    public Struct createStruct(JSONObject json) {
        return Struct.fromJSON(json, _objectFactory);
    }
    public Multiset createMultiset(JSONObject json) {
        return Multiset.fromJSON(json, _objectFactory);
    }
    public ObjectType createObjectType(JSONObject json) {
        return ObjectType.fromJSON(json, _objectFactory);
    }
    public PropertyType createPropertyType(JSONObject json) {
        return PropertyType.fromJSON(json, _objectFactory);
    }
    public QuerySubject.ColumnDependency createQuerySubjectColumnDependency(JSONObject json) {
        return QuerySubject.ColumnDependency.fromJSON(json, _objectFactory);
    }
    public QueryItem createQueryItem(JSONObject json) {
        return QueryItem.fromJSON(json, _objectFactory);
    }
    public TaxonomyType createTaxonomyType(JSONObject json) {
        return TaxonomyType.fromJSON(json, _objectFactory);
    }
    public SplitType createSplitType(JSONObject json) {
        return SplitType.fromJSON(json, _objectFactory);
    }
    public PromptInfoType createPromptInfoType(JSONObject json) {
        return PromptInfoType.fromJSON(json, _objectFactory);
    }
    public CalculatedMemberType createCalculatedMemberType(JSONObject json) {
        return CalculatedMemberType.fromJSON(json, _objectFactory);
    }
    public MemberType createMemberType(JSONObject json) {
        return MemberType.fromJSON(json, _objectFactory);
    }
    public Filter createFilter(JSONObject json) {
        return Filter.fromJSON(json, _objectFactory);
    }
    public SqlQueryType createSqlQueryType(JSONObject json) {
        return SqlQueryType.fromJSON(json, _objectFactory);
    }
    public QuerySubject.QueryOperation createQuerySubjectQueryOperation(JSONObject json) {
        return QuerySubject.QueryOperation.fromJSON(json, _objectFactory);
    }
    public QuerySubject.JoinOperation createQuerySubjectJoinOperation(JSONObject json) {
        return QuerySubject.JoinOperation.fromJSON(json, _objectFactory);
    }
    public ItemNormalizationType createItemNormalizationType(JSONObject json) {
        return ItemNormalizationType.fromJSON(json, _objectFactory);
    }
    public SecurityFilter.SecurityObject createSecurityFilterSecurityObject(JSONObject json) {
        return SecurityFilter.SecurityObject.fromJSON(json, _objectFactory);
    }
    public NamedSet createNamedSet(JSONObject json) {
        return NamedSet.fromJSON(json, _objectFactory);
    }
    public CardinalityType createCardinalityType(JSONObject json) {
        return CardinalityType.fromJSON(json, _objectFactory);
    }
    public Relationship.Link createRelationshipLink(JSONObject json) {
        return Relationship.Link.fromJSON(json, _objectFactory);
    }
    public ParameterMap.ParameterMapEntry createParameterMapParameterMapEntry(JSONObject json) {
        return ParameterMap.ParameterMapEntry.fromJSON(json, _objectFactory);
    }
    public ParameterMap.QueryItemMap createParameterMapQueryItemMap(JSONObject json) {
        return ParameterMap.QueryItemMap.fromJSON(json, _objectFactory);
    }
    public Calculation createCalculation(JSONObject json) {
        return Calculation.fromJSON(json, _objectFactory);
    }
    public DrillGroup.Segment createDrillGroupSegment(JSONObject json) {
        return DrillGroup.Segment.fromJSON(json, _objectFactory);
    }
    public ItemHierarchy createItemHierarchy(JSONObject json) {
        return ItemHierarchy.fromJSON(json, _objectFactory);
    }
    public LocalRefType createLocalRefType(JSONObject json) {
        return LocalRefType.fromJSON(json, _objectFactory);
    }
    public ParameterValueSet createParameterValueSet(JSONObject json) {
        return ParameterValueSet.fromJSON(json, _objectFactory);
    }
    public ParameterValue createParameterValue(JSONObject json) {
        return ParameterValue.fromJSON(json, _objectFactory);
    }
    public ValueType createValueType(JSONObject json) {
        return ValueType.fromJSON(json, _objectFactory);
    }
    public ParameterFault createParameterFault(JSONObject json) {
        return ParameterFault.fromJSON(json, _objectFactory);
    }
    public ParameterCapabilitiesType createParameterCapabilitiesType(JSONObject json) {
        return ParameterCapabilitiesType.fromJSON(json, _objectFactory);
    }
    public Prompt createPrompt(JSONObject json) {
        return Prompt.fromJSON(json, _objectFactory);
    }
    public QueryValueSelector.SortExpression createQueryValueSelectorSortExpression(JSONObject json) {
        return QueryValueSelector.SortExpression.fromJSON(json, _objectFactory);
    }
    public ParameterFeedbackInfo createParameterFeedbackInfo(JSONObject json) {
        return ParameterFeedbackInfo.fromJSON(json, _objectFactory);
    }
    /**
     * FolderType is a separate class from ItemType.Folder, which has its own creator
     * createItemTypeFolder, and from FolderItemType. Choose the creator that matches the expected
     * class.
     */
    public FolderType createFolderType(JSONObject json) {
        return FolderType.fromJSON(json, _objectFactory);
    }
    public Focus createFocus(JSONObject json) {
        return Focus.fromJSON(json, _objectFactory);
    }
    public ValidationMessage.ErrorData createValidationMessageErrorData(JSONObject json) {
        return ValidationMessage.ErrorData.fromJSON(json, _objectFactory);
    }
    public Feedback.Data createFeedbackData(JSONObject json) {
        return Feedback.Data.fromJSON(json, _objectFactory);
    }
    public Feedback.Msg createFeedbackMsg(JSONObject json) {
        return Feedback.Msg.fromJSON(json, _objectFactory);
    }
    public SplitRule createSplitRule(JSONObject json) {
        return SplitRule.fromJSON(json, _objectFactory);
    }
    public SplitConfig createSplitConfig(JSONObject json) {
        return SplitConfig.fromJSON(json, _objectFactory);
    }
    public ProjectedItemType createProjectedItemType(JSONObject json) {
        return ProjectedItemType.fromJSON(json, _objectFactory);
    }
    public FolderItemType createFolderItemType(JSONObject json) {
        return FolderItemType.fromJSON(json, _objectFactory);
    }
    public DefLinkType createDefLinkType(JSONObject json) {
        return DefLinkType.fromJSON(json, _objectFactory);
    }
    public ItemNormalizationGroupType.Key createItemNormalizationGroupTypeKey(JSONObject json) {
        return ItemNormalizationGroupType.Key.fromJSON(json, _objectFactory);
    }
    public ItemNormalizationGroupType.Attribute createItemNormalizationGroupTypeAttribute(JSONObject json) {
        return ItemNormalizationGroupType.Attribute.fromJSON(json, _objectFactory);
    }
    public TextResource.Item createTextResourceItem(JSONObject json) {
        return TextResource.Item.fromJSON(json, _objectFactory);
    }
    public Module.UseSpec.Ancestors createModuleUseSpecAncestors(JSONObject json) {
        return Module.UseSpec.Ancestors.fromJSON(json, _objectFactory);
    }
    public SortListType.SortItem createSortListTypeSortItem(JSONObject json) {
        return SortListType.SortItem.fromJSON(json, _objectFactory);
    }
    /**
     * The Folder's only own feature is the item list with id 3, listed ahead of the features
     * inherited from ObjectType. Its descriptor passed to fromJSONHelper names the class returned
     * by this factory's createItemType, the same class that createItemType above produces.
     */
    public ItemType.Folder createItemTypeFolder(JSONObject json) {
        return ItemType.Folder.fromJSON(json, _objectFactory);
    }
    public FacetType.Context createFacetTypeContext(JSONObject json) {
        // This class has no generic lookup from a type to its fromJSON. Each type is reachable
        // only through its own named method, such as this one.
        return FacetType.Context.fromJSON(json, _objectFactory);
    }

}
