/*
 * Creates each metadata model object through a createX method. Each method builds the object with
 * its no-argument constructor, sends a single Notification carrying it to the registered
 * listeners, and then returns it. The listeners live in _listeners, which is shared by
 * addListener, removeListener and notify. That list is null until the first addListener, so
 * objects created before any registration reach no listener. Notification is synchronous: it runs
 * on the calling thread, in registration order, before the create method returns.
 * NamedSet.fromJSON gets its instance from createNamedSet, so objects loaded from JSON go through
 * the same notification path.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.notify.INotificationListener;
import com.ibm.bi.platform.moser.common.notify.Notification;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.XmlTransient;

@XmlRegistry
public class ObjectFactory {

    /**
     * Stays null until addListener first runs. Every reader checks for null before using it, and
     * the list is never reset to null afterwards. XmlTransient keeps the list out of the JAXB
     * binding of this class. It is read and changed without locking, so concurrent use across
     * threads needs outside coordination.
     */
    @XmlTransient
    protected ArrayList<INotificationListener> _listeners;

    /**
     * The steps are fixed: construct, wrap the new object in a Notification, send it, return.
     * Listeners therefore receive the object before the caller does, while it still holds only its
     * constructor defaults.
     */
    public Index createIndex() {
        Index result = new Index();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * A new Notification instance is made on every call, so a listener that keeps the event keeps
     * only this creation. Two calls give two distinct objects and two separate notifications.
     */
    public ForeignKey createForeignKey() {
        ForeignKey result = new ForeignKey();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * With no listener registered, notify returns at once, and the method then does no more than
     * construct and return a QuerySubject.
     */
    public QuerySubject createQuerySubject() {
        QuerySubject result = new QuerySubject();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SecurityFilter createSecurityFilter() {
        SecurityFilter result = new SecurityFilter();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * The Notification arguments other than the new object are the same in every create method. A
     * listener therefore tells the created types apart only by the class of the object it
     * receives.
     */
    public Relationship createRelationship() {
        Relationship result = new Relationship();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterMap createParameterMap() {
        ParameterMap result = new ParameterMap();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public DrillGroup createDrillGroup() {
        DrillGroup result = new DrillGroup();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public QueryValueSelector createQueryValueSelector() {
        QueryValueSelector result = new QueryValueSelector();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * An exception thrown by a listener propagates out of notify and out of this method. In that
     * case the caller never gets the Module, although earlier listeners have already been handed
     * it.
     */
    public Module createModule() {
        Module result = new Module();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ValidationMessage createValidationMessage() {
        ValidationMessage result = new ValidationMessage();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Feedback createFeedback() {
        Feedback result = new Feedback();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemNormalizationGroupType createItemNormalizationGroupType() {
        ItemNormalizationGroupType result = new ItemNormalizationGroupType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public TextResource createTextResource() {
        TextResource result = new TextResource();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * Nested static types are built the same way, by calling their constructor directly. The
     * method name joins the outer and inner class names, so Module.UseSpec becomes
     * createModuleUseSpec.
     */
    public Module.UseSpec createModuleUseSpec() {
        Module.UseSpec result = new Module.UseSpec();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SortListType createSortListType() {
        SortListType result = new SortListType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemType createItemType() {
        ItemType result = new ItemType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public FacetType createFacetType() {
        FacetType result = new FacetType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public DataSource createDataSource() {
        DataSource result = new DataSource();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public PhysicalObjectType createPhysicalObjectType() {
        PhysicalObjectType result = new PhysicalObjectType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public BaseObjectType createBaseObjectType() {
        BaseObjectType result = new BaseObjectType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Jdbc createJdbc() {
        Jdbc result = new Jdbc();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Table createTable() {
        Table result = new Table();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Column createColumn() {
        Column result = new Column();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * IndexedColumn is nested in Index, but creating it neither needs nor touches any Index
     * instance. Attaching it to a parent is left to the caller.
     */
    public Index.IndexedColumn createIndexIndexedColumn() {
        Index.IndexedColumn result = new Index.IndexedColumn();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public PrimaryKey createPrimaryKey() {
        PrimaryKey result = new PrimaryKey();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ForeignKey.FkColumn createForeignKeyFkColumn() {
        ForeignKey.FkColumn result = new ForeignKey.FkColumn();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public TableItemType createTableItemType() {
        TableItemType result = new TableItemType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public StoredProcedure createStoredProcedure() {
        StoredProcedure result = new StoredProcedure();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ProcParameterType createProcParameterType() {
        ProcParameterType result = new ProcParameterType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public DbFunction createDbFunction() {
        DbFunction result = new DbFunction();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Struct createStruct() {
        Struct result = new Struct();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Multiset createMultiset() {
        Multiset result = new Multiset();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ObjectType createObjectType() {
        ObjectType result = new ObjectType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public PropertyType createPropertyType() {
        PropertyType result = new PropertyType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * Like every nested type here, QuerySubject.ColumnDependency is announced with the same
     * notification as a top-level QuerySubject. Only the class of the carried object differs.
     */
    public QuerySubject.ColumnDependency createQuerySubjectColumnDependency() {
        QuerySubject.ColumnDependency result = new QuerySubject.ColumnDependency();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public QueryItem createQueryItem() {
        QueryItem result = new QueryItem();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public TaxonomyType createTaxonomyType() {
        TaxonomyType result = new TaxonomyType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SplitType createSplitType() {
        SplitType result = new SplitType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public PromptInfoType createPromptInfoType() {
        PromptInfoType result = new PromptInfoType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public CalculatedMemberType createCalculatedMemberType() {
        CalculatedMemberType result = new CalculatedMemberType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public MemberType createMemberType() {
        MemberType result = new MemberType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Filter createFilter() {
        Filter result = new Filter();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SqlQueryType createSqlQueryType() {
        SqlQueryType result = new SqlQueryType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public QuerySubject.QueryOperation createQuerySubjectQueryOperation() {
        QuerySubject.QueryOperation result = new QuerySubject.QueryOperation();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public QuerySubject.JoinOperation createQuerySubjectJoinOperation() {
        QuerySubject.JoinOperation result = new QuerySubject.JoinOperation();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemNormalizationType createItemNormalizationType() {
        ItemNormalizationType result = new ItemNormalizationType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SecurityFilter.SecurityObject createSecurityFilterSecurityObject() {
        SecurityFilter.SecurityObject result = new SecurityFilter.SecurityObject();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * NamedSet.fromJSON calls this method. During a JSON read, listeners are told of the new
     * NamedSet first, and only afterwards does fromJSONHelper populate it.
     */
    public NamedSet createNamedSet() {
        NamedSet result = new NamedSet();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public CardinalityType createCardinalityType() {
        CardinalityType result = new CardinalityType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Relationship.Link createRelationshipLink() {
        Relationship.Link result = new Relationship.Link();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterMap.ParameterMapEntry createParameterMapParameterMapEntry() {
        ParameterMap.ParameterMapEntry result = new ParameterMap.ParameterMapEntry();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterMap.QueryItemMap createParameterMapQueryItemMap() {
        ParameterMap.QueryItemMap result = new ParameterMap.QueryItemMap();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * As with every create method, nothing on the new Calculation is set here. Any value a
     * listener reads during the notification comes from the constructor alone.
     */
    public Calculation createCalculation() {
        Calculation result = new Calculation();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public DrillGroup.Segment createDrillGroupSegment() {
        DrillGroup.Segment result = new DrillGroup.Segment();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemHierarchy createItemHierarchy() {
        ItemHierarchy result = new ItemHierarchy();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public LocalRefType createLocalRefType() {
        LocalRefType result = new LocalRefType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterValueSet createParameterValueSet() {
        ParameterValueSet result = new ParameterValueSet();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterValue createParameterValue() {
        ParameterValue result = new ParameterValue();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ValueType createValueType() {
        ValueType result = new ValueType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterFault createParameterFault() {
        ParameterFault result = new ParameterFault();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterCapabilitiesType createParameterCapabilitiesType() {
        ParameterCapabilitiesType result = new ParameterCapabilitiesType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Prompt createPrompt() {
        Prompt result = new Prompt();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public QueryValueSelector.SortExpression createQueryValueSelectorSortExpression() {
        QueryValueSelector.SortExpression result = new QueryValueSelector.SortExpression();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ParameterFeedbackInfo createParameterFeedbackInfo() {
        ParameterFeedbackInfo result = new ParameterFeedbackInfo();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public FolderType createFolderType() {
        FolderType result = new FolderType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Focus createFocus() {
        Focus result = new Focus();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ValidationMessage.ErrorData createValidationMessageErrorData() {
        ValidationMessage.ErrorData result = new ValidationMessage.ErrorData();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Feedback.Data createFeedbackData() {
        Feedback.Data result = new Feedback.Data();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public Feedback.Msg createFeedbackMsg() {
        Feedback.Msg result = new Feedback.Msg();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SplitRule createSplitRule() {
        SplitRule result = new SplitRule();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SplitConfig createSplitConfig() {
        SplitConfig result = new SplitConfig();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ProjectedItemType createProjectedItemType() {
        ProjectedItemType result = new ProjectedItemType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public FolderItemType createFolderItemType() {
        FolderItemType result = new FolderItemType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public DefLinkType createDefLinkType() {
        DefLinkType result = new DefLinkType();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemNormalizationGroupType.Key createItemNormalizationGroupTypeKey() {
        ItemNormalizationGroupType.Key result = new ItemNormalizationGroupType.Key();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemNormalizationGroupType.Attribute createItemNormalizationGroupTypeAttribute() {
        ItemNormalizationGroupType.Attribute result = new ItemNormalizationGroupType.Attribute();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public TextResource.Item createTextResourceItem() {
        TextResource.Item result = new TextResource.Item();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * A two-level nested type: the name concatenates all three class names, Module, UseSpec and
     * Ancestors, and the constructor is reached through the full qualified path.
     */
    public Module.UseSpec.Ancestors createModuleUseSpecAncestors() {
        Module.UseSpec.Ancestors result = new Module.UseSpec.Ancestors();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public SortListType.SortItem createSortListTypeSortItem() {
        SortListType.SortItem result = new SortListType.SortItem();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    public ItemType.Folder createItemTypeFolder() {
        ItemType.Folder result = new ItemType.Folder();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * This is the last create method; every one before it follows the same construct, notify,
     * return order.
     */
    public FacetType.Context createFacetTypeContext() {
        FacetType.Context result = new FacetType.Context();
        Notification notification = new Notification(4, result, 0, null, null, -1);
        notify(notification);
        return result;
    }

    /**
     * Creates the list on first use. No duplicate check is made, so a listener added twice is
     * called twice for each notification. It then needs two removeListener calls to be dropped
     * completely.
     */
    public void addListener(INotificationListener listener) {
        if (_listeners == null) {
            _listeners = new ArrayList<INotificationListener>();
        }
        _listeners.add(listener);
    }

    /**
     * Scans from the start and compares with equals on each stored listener, removing only the
     * first match and then returning. Example: with listeners [a, b, a], removing a leaves [b, a].
     * When nothing matches, or no listener was ever added, the call does nothing.
     */
    public void removeListener(INotificationListener listener) {
        if (_listeners!= null) {
            for (int i = 0; i<_listeners.size(); i ++) {
                if (_listeners.get(i).equals(listener)) {
                    _listeners.remove(i);
                    // The immediate return also keeps the loop from reading past the removed slot,
                    // since remove shifts later entries left and shrinks the size by one.
                    return ;
                }
            }
        }
    }

    /**
     * Calls notifyChanged on each listener in the order they were added, on the caller's thread. A
     * listener that adds or removes a listener from inside notifyChanged changes the list under
     * this for-each loop. That makes the ArrayList iterator throw ConcurrentModificationException
     * on its next step. An exception from any listener stops the loop, so the listeners after it
     * are not called for this notification.
     */
    public void notify(Notification notification) {
        // The null check covers the state before any addListener call, in which case nothing is
        // sent.
        if (_listeners!= null) {
            for (INotificationListener listener: _listeners) {
                listener.notifyChanged(notification);
            }
        }
    }

}
