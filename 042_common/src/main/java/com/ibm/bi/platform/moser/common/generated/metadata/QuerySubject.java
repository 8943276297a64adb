package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 *  <p>Java class for QuerySubject complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="QuerySubject">
 *   &lt;complexContent>
 *     &lt;extension base="{}Object">
 *       &lt;sequence>
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="originalRef" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="instanceType" type="{}instanceType" minOccurs="0"/>
 *         &lt;element name="generateSQL" type="{}generateSQL" default="asView" minOccurs="0"/>
 *         &lt;element name="useInJoinPath" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="numberOfRows" type="{}dataAmount" minOccurs="0"/>
 *         &lt;element name="rowCount" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="querySubjectUsage" type="{}querySubjectUsage" default="automatic" minOccurs="0"/>
 *         &lt;element name="useLocalCache" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="selectListControl" type="{}selectListControl" default="automatic" minOccurs="0"/>
 *         &lt;element name="columnDependency" type="{}QuerySubjectColumnDependency" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="queryItem" type="{}QueryItem" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="filter" type="{}Filter" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="sqlQuery" type="{}sqlQuery" minOccurs="0"/>
 *         &lt;element name="queryOperation" type="{}QuerySubject.QueryOperation" minOccurs="0"/>
 *         &lt;element name="joinOperation" type="{}QuerySubject.JoinOperation" minOccurs="0"/>
 *         &lt;element name="sourceCategory" type="{}sourceCategory" minOccurs="0"/>
 *         &lt;element name="sortList" type="{}SortListType" minOccurs="0"/>
 *         &lt;element name="item" type="{}Item" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="classifier" type="{}qsClassifier" default="querySubject" minOccurs="0"/>
 *         &lt;element name="dataCacheExpiry" type="{}dataAmount" minOccurs="0"/>
 *         &lt;element name="itemNormalization" type="{}ItemNormalizationType" minOccurs="0"/>
 *         &lt;element name="shortcutTargetQuerySubjectRef" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/>
 *         &lt;element name="securityFilter" type="{}Filter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ref",
    "originalRef",
    "instanceType",
    "generateSQL",
    "useInJoinPath",
    "numberOfRows",
    "rowCount",
    "querySubjectUsage",
    "useLocalCache",
    "selectListControl",
    "columnDependency",
    "queryItem",
    "filter",
    "sqlQuery",
    "queryOperation",
    "joinOperation",
    "sourceCategory",
    "sortList",
    "item",
    "classifier",
    "dataCacheExpiry",
    "itemNormalization",
    "shortcutTargetQuerySubjectRef",
    "securityFilter"
})
@XmlRootElement(name = "querySubject")
public class QuerySubject
    extends ObjectType
{

    // Because access is by field, JAXB reads and writes these fields directly. Unmarshalling
    // therefore fills them without going through the setters and sends no notifications. Field
    // names must stay equal to the entries in propOrder.
    protected List<String> ref;
    protected List<String> originalRef;
    @XmlSchemaType(name = "NMTOKEN")
    protected InstanceType instanceType;
    // JAXB applies defaultValue only when unmarshalling an element that is present but empty. An
    // instance created in code starts with null here, as do the other fields that declare a
    // default.
    @XmlElement(defaultValue = "asView")
    @XmlSchemaType(name = "NMTOKEN")
    protected GenerateSQL generateSQL;
    @XmlElement(defaultValue = "false")
    protected Boolean useInJoinPath;
    protected String numberOfRows;
    protected Long rowCount;
    @XmlElement(defaultValue = "automatic")
    @XmlSchemaType(name = "NMTOKEN")
    protected QuerySubjectUsage querySubjectUsage;
    @XmlElement(defaultValue = "false")
    protected Boolean useLocalCache;
    @XmlElement(defaultValue = "automatic")
    @XmlSchemaType(name = "NMTOKEN")
    protected SelectListControlType selectListControl;
    protected List<QuerySubject.ColumnDependency> columnDependency;
    protected List<QueryItem> queryItem;
    protected List<Filter> filter;
    protected SqlQueryType sqlQuery;
    protected QuerySubject.QueryOperation queryOperation;
    protected QuerySubject.JoinOperation joinOperation;
    @XmlSchemaType(name = "string")
    protected SourceCategoryType sourceCategory;
    protected SortListType sortList;
    protected List<ItemType> item;
    @XmlElement(defaultValue = "querySubject")
    @XmlSchemaType(name = "NMTOKEN")
    protected QsClassifierType classifier;
    protected String dataCacheExpiry;
    protected ItemNormalizationType itemNormalization;
    protected String shortcutTargetQuerySubjectRef;
    protected List<SecurityFilter> securityFilter;

    /**
     * Gets the value of the ref property.
     *
     *  * <!--
     * Will contain one and only one element when this object is operational.
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ref property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getRef() {
        // Created on first call, so this getter never returns null but does allocate an empty
        // list. basicGetRef returns the field as it is and may return null. The same holds for
        // every list getter in this file.
        if (ref == null) {
            ref = new ArrayList<String>();
        }
        return this.ref;
    }

    /**
     * Gets the value of the originalRef property.
     *
     *  * <!--
     * Becomes the object's original source object reference after the user modifies the object in the model.
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the originalRef property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOriginalRef() {
        if (originalRef == null) {
            originalRef = new ArrayList<String>();
        }
        return this.originalRef;
    }

    /**
     * Gets the value of the instanceType property.
     * 
     * @return
     *     possible object is
     *     {@link InstanceType }
     *     
     */
    public InstanceType getInstanceType() {
        return instanceType;
    }

    /**
     * Sets the value of the instanceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link InstanceType }
     *     
     */
    public void setInstanceType(InstanceType value) {
        InstanceType oldValue = this.instanceType;
        this.instanceType = value;
        // The id given to setAndNotify must match the one this feature has in getFeatureList and
        // in the set, get and basicGet switches. 58 is instanceType in all of them.
        setAndNotify(58, oldValue, value, false, true);
    }

    /**
     * Gets the value of the generateSQL property.
     * 
     * @return
     *     possible object is
     *     {@link GenerateSQL }
     *     
     */
    public GenerateSQL getGenerateSQL() {
        return generateSQL;
    }

    /**
     * Sets the value of the generateSQL property.
     * 
     * @param value
     *     allowed object is
     *     {@link GenerateSQL }
     *     
     */
    public void setGenerateSQL(GenerateSQL value) {
        GenerateSQL oldValue = this.generateSQL;
        this.generateSQL = value;
        setAndNotify(45, oldValue, value, false, true);
    }

    /**
     * Gets the value of the useInJoinPath property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUseInJoinPath() {
        // Returns the wrapper, which is null when the value was never set or was absent when
        // unmarshalled. Unboxing it directly throws NullPointerException. The same applies to
        // isUseLocalCache.
        return useInJoinPath;
    }

    /**
     * Sets the value of the useInJoinPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseInJoinPath(Boolean value) {
        Boolean oldValue = this.useInJoinPath;
        this.useInJoinPath = value;
        setAndNotify(51, oldValue, value, false, true);
    }

    /**
     * Gets the value of the numberOfRows property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Sets the value of the numberOfRows property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumberOfRows(String value) {
        String oldValue = this.numberOfRows;
        this.numberOfRows = value;
        setAndNotify(61, oldValue, value, false, true);
    }

    /**
     * Gets the value of the rowCount property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getRowCount() {
        // Null when no row count was set. Callers that need a number must handle null before
        // unboxing.
        return rowCount;
    }

    /**
     * Sets the value of the rowCount property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setRowCount(Long value) {
        Long oldValue = this.rowCount;
        this.rowCount = value;
        setAndNotify(53, oldValue, value, false, true);
    }

    /**
     * Gets the value of the querySubjectUsage property.
     * 
     * @return
     *     possible object is
     *     {@link QuerySubjectUsage }
     *     
     */
    public QuerySubjectUsage getQuerySubjectUsage() {
        return querySubjectUsage;
    }

    /**
     * Sets the value of the querySubjectUsage property.
     * 
     * @param value
     *     allowed object is
     *     {@link QuerySubjectUsage }
     *     
     */
    public void setQuerySubjectUsage(QuerySubjectUsage value) {
        QuerySubjectUsage oldValue = this.querySubjectUsage;
        this.querySubjectUsage = value;
        setAndNotify(49, oldValue, value, false, true);
    }

    /**
     * Gets the value of the useLocalCache property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUseLocalCache() {
        return useLocalCache;
    }

    /**
     * Sets the value of the useLocalCache property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseLocalCache(Boolean value) {
        Boolean oldValue = this.useLocalCache;
        this.useLocalCache = value;
        setAndNotify(55, oldValue, value, false, true);
    }

    /**
     * Gets the value of the selectListControl property.
     * 
     * @return
     *     possible object is
     *     {@link SelectListControlType }
     *     
     */
    public SelectListControlType getSelectListControl() {
        return selectListControl;
    }

    /**
     * Sets the value of the selectListControl property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectListControlType }
     *     
     */
    public void setSelectListControl(SelectListControlType value) {
        SelectListControlType oldValue = this.selectListControl;
        this.selectListControl = value;
        setAndNotify(50, oldValue, value, false, true);
    }

    /**
     * Gets the value of the columnDependency property.
     *
     *  * <!--
     * Describes a column that is referenced by this querySubject and a set of column keys that identify its origin in from the query subject.
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the columnDependency property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getColumnDependency().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QuerySubject.ColumnDependency }
     * 
     * 
     */
    public List<QuerySubject.ColumnDependency> getColumnDependency() {
        if (columnDependency == null) {
            columnDependency = new ArrayList<QuerySubject.ColumnDependency>();
        }
        return this.columnDependency;
    }

    /**
     * Gets the value of the queryItem property.
     *
     *  * <!--
     * A form of querySubject item.
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the queryItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQueryItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueryItem }
     * 
     * 
     */
    public List<QueryItem> getQueryItem() {
        if (queryItem == null) {
            queryItem = new ArrayList<QueryItem>();
        }
        return this.queryItem;
    }

    /**
     * Gets the value of the filter property.
     *
     *  * <!--
     * Filters allow Norbevia clients to perform filtering on predefined Database Columns.
     * 
     *        Filter is the object that store the occurrence
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFilter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Filter }
     * 
     * 
     */
    public List<Filter> getFilter() {
        if (filter == null) {
            filter = new ArrayList<Filter>();
        }
        return this.filter;
    }

    /**
     * Gets the value of the sqlQuery property.
     * 
     * @return
     *     possible object is
     *     {@link SqlQueryType }
     *     
     */
    public SqlQueryType getSqlQuery() {
        return sqlQuery;
    }

    /**
     * Sets the value of the sqlQuery property.
     * 
     * @param value
     *     allowed object is
     *     {@link SqlQueryType }
     *     
     */
    public void setSqlQuery(SqlQueryType value) {
        SqlQueryType oldValue = this.sqlQuery;
        this.sqlQuery = value;
        // The fourth argument is true for sqlQuery, queryOperation, joinOperation, sortList and
        // itemNormalization. These are exactly the single-valued features marked with the third
        // flag in getFeatureList. Setters for plain and enum-valued features pass false. A new
        // object-valued feature must follow the same pattern.
        setAndNotify(56, oldValue, value, true, true);
    }

    /**
     * Gets the value of the queryOperation property.
     * 
     * @return
     *     possible object is
     *     {@link QuerySubject.QueryOperation }
     *     
     */
    public QuerySubject.QueryOperation getQueryOperation() {
        return queryOperation;
    }

    /**
     * Sets the value of the queryOperation property.
     * 
     * @param value
     *     allowed object is
     *     {@link QuerySubject.QueryOperation }
     *     
     */
    public void setQueryOperation(QuerySubject.QueryOperation value) {
        QuerySubject.QueryOperation oldValue = this.queryOperation;
        this.queryOperation = value;
        setAndNotify(47, oldValue, value, true, true);
    }

    /**
     * Gets the value of the joinOperation property.
     * 
     * @return
     *     possible object is
     *     {@link QuerySubject.JoinOperation }
     *     
     */
    public QuerySubject.JoinOperation getJoinOperation() {
        return joinOperation;
    }

    /**
     * Sets the value of the joinOperation property.
     * 
     * @param value
     *     allowed object is
     *     {@link QuerySubject.JoinOperation }
     *     
     */
    public void setJoinOperation(QuerySubject.JoinOperation value) {
        QuerySubject.JoinOperation oldValue = this.joinOperation;
        this.joinOperation = value;
        setAndNotify(59, oldValue, value, true, true);
    }

    /**
     * Gets the value of the sourceCategory property.
     * 
     * @return
     *     possible object is
     *     {@link SourceCategoryType }
     *     
     */
    public SourceCategoryType getSourceCategory() {
        return sourceCategory;
    }

    /**
     * Sets the value of the sourceCategory property.
     * 
     * @param value
     *     allowed object is
     *     {@link SourceCategoryType }
     *     
     */
    public void setSourceCategory(SourceCategoryType value) {
        SourceCategoryType oldValue = this.sourceCategory;
        this.sourceCategory = value;
        setAndNotify(46, oldValue, value, false, true);
    }

    /**
     * Gets the value of the sortList property.
     * 
     * @return
     *     possible object is
     *     {@link SortListType }
     *     
     */
    public SortListType getSortList() {
        return sortList;
    }

    /**
     * Sets the value of the sortList property.
     * 
     * @param value
     *     allowed object is
     *     {@link SortListType }
     *     
     */
    public void setSortList(SortListType value) {
        SortListType oldValue = this.sortList;
        this.sortList = value;
        setAndNotify(18, oldValue, value, true, true);
    }

    /**
     * Gets the value of the item property.
     *
     *  * <!--
     * The items or main columns that are exposed by this querySubject.
     * 
     *          This element contains the instance representing each row in the model.
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemType }
     * 
     * 
     */
    public List<ItemType> getItem() {
        if (item == null) {
            item = new ArrayList<ItemType>();
        }
        return this.item;
    }

    /**
     * Gets the value of the classifier property.
     * 
     * @return
     *     possible object is
     *     {@link QsClassifierType }
     *     
     */
    public QsClassifierType getClassifier() {
        return classifier;
    }

    /**
     * Sets the value of the classifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link QsClassifierType }
     *     
     */
    public void setClassifier(QsClassifierType value) {
        QsClassifierType oldValue = this.classifier;
        this.classifier = value;
        setAndNotify(52, oldValue, value, false, true);
    }

    /**
     * Gets the value of the dataCacheExpiry property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataCacheExpiry() {
        return dataCacheExpiry;
    }

    /**
     * Sets the value of the dataCacheExpiry property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataCacheExpiry(String value) {
        String oldValue = this.dataCacheExpiry;
        this.dataCacheExpiry = value;
        setAndNotify(62, oldValue, value, false, true);
    }

    /**
     * Gets the value of the itemNormalization property.
     * 
     * @return
     *     possible object is
     *     {@link ItemNormalizationType }
     *     
     */
    public ItemNormalizationType getItemNormalization() {
        return itemNormalization;
    }

    /**
     * Sets the value of the itemNormalization property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemNormalizationType }
     *     
     */
    public void setItemNormalization(ItemNormalizationType value) {
        ItemNormalizationType oldValue = this.itemNormalization;
        this.itemNormalization = value;
        setAndNotify(54, oldValue, value, true, true);
    }

    /**
     * Gets the value of the shortcutTargetQuerySubjectRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShortcutTargetQuerySubjectRef() {
        return shortcutTargetQuerySubjectRef;
    }

    /**
     * Sets the value of the shortcutTargetQuerySubjectRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShortcutTargetQuerySubjectRef(String value) {
        String oldValue = this.shortcutTargetQuerySubjectRef;
        this.shortcutTargetQuerySubjectRef = value;
        setAndNotify(48, oldValue, value, false, true);
    }

    /**
     * Gets the value of the securityFilter property.
     *
     *  * <!--
     * Security filters allow administrators to add a clause that will be applied to any actions that the user may take.
     * If a user removes a security filter then the querySubject will cease to function properly.
     * 
     *        Filter is the object that store the occurrence
     * -->
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the securityFilter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSecurityFilter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SecurityFilter }
     * 
     * 
     */
    public List<SecurityFilter> getSecurityFilter() {
        if (securityFilter == null) {
            securityFilter = new ArrayList<SecurityFilter>();
        }
        return this.securityFilter;
    }

    // Returns the field without creating it. Null means the list was never created. basicGet
    // passes this on, so a caller can tell an absent list from an empty one without forcing an
    // allocation.
    public List<String> basicGetRef() {
    	return this.ref;
    }

    public List<String> basicGetOriginalRef() {
    	return this.originalRef;
    }

    public List<ColumnDependency> basicGetColumnDependency() {
    	return this.columnDependency;
    }

    public List<QueryItem> basicGetQueryItem() {
    	return this.queryItem;
    }

    public List<Filter> basicGetFilter() {
    	return this.filter;
    }

    public List<ItemType> basicGetItem() {
    	return this.item;
    }

    public List<SecurityFilter> basicGetSecurityFilter() {
    	return this.securityFilter;
    }

    // Creates the instance through the factory rather than with new, so the runtime class is
    // whatever the factory returns. The factory is also passed to getFeatureList, so object-valued
    // features carry their classes when fromJSONHelper fills them. of must not be null.
    public static QuerySubject fromJSON(JSONObject o, ObjectFactory of) {
        QuerySubject result = of.createQuerySubject();
        List<FeatureObject> fl = result.getFeatureList(of);
        fromJSONHelper(result, fl, o, of);
    return result;
    }

    public void addRefAt(int index, String id) {
        addAtAndNotify(getRef(), index, id, 36, false, false);
    }

    // Appends: the index is the list size at the moment of the call. Every add in this file
    // funnels into the matching addXAt method, so checks placed there cover both paths.
    public void addRef(String id) {
        addRefAt(getRef().size(), id);
    }

    public void removeRefAt(int index) {
        removeAtAndNotify(getRef(), index, 36, false);
    }

    // Removes only the first element equal to id, compared with equals. Does nothing when none is
    // found. Later duplicates stay in the list.
    public void removeRef(String id) {
		int i = getRef().indexOf(id);
		if (i >= 0) {
			removeRefAt(i);
		}
    }

    public void addOriginalRefAt(int index, String id) {
        addAtAndNotify(getOriginalRef(), index, id, 60, false, false);
    }

    public void addOriginalRef(String id) {
        addOriginalRefAt(getOriginalRef().size(), id);
    }

    public void removeOriginalRefAt(int index) {
        removeAtAndNotify(getOriginalRef(), index, 60, false);
    }

    public void removeOriginalRef(String id) {
		int i = getOriginalRef().indexOf(id);
		if (i >= 0) {
			removeOriginalRefAt(i);
		}
    }

    public void addColumnDependencyAt(int index, ColumnDependency id) {
        addAtAndNotify(getColumnDependency(), index, id, 57, true, false);
    }

    public void addColumnDependency(ColumnDependency id) {
        addColumnDependencyAt(getColumnDependency().size(), id);
    }

    public void removeColumnDependencyAt(int index) {
        removeAtAndNotify(getColumnDependency(), index, 57, true);
    }

    public void removeColumnDependency(ColumnDependency id) {
		int i = getColumnDependency().indexOf(id);
		if (i >= 0) {
			removeColumnDependencyAt(i);
		}
    }

    public void addQueryItemAt(int index, QueryItem id) {
        // No duplicate check, so the same query item can appear more than once. removeQueryItem
        // then removes only the first occurrence.
        addAtAndNotify(getQueryItem(), index, id, 28, true, true);
    }

    public void addQueryItem(QueryItem id) {
        addQueryItemAt(getQueryItem().size(), id);
    }

    public void removeQueryItemAt(int index) {
        removeAtAndNotify(getQueryItem(), index, 28, true);
    }

    public void removeQueryItem(QueryItem id) {
		int i = getQueryItem().indexOf(id);
		if (i >= 0) {
			removeQueryItemAt(i);
		}
    }

    // Skips the add when the list already holds a filter with the same non-null identifier. In
    // that case the call returns silently, sends no notification and ignores index. Filters whose
    // identifier is null never block an add, and a new filter whose identifier is null is never
    // rejected. removeFilter, by contrast, matches by equals, not by identifier, so the two
    // methods can disagree about which filter counts as the same one.
    public void addFilterAt(int index, Filter id) {
        List<Filter> fl = getFilter();
        for(int i = 0; i < fl.size(); i++) {
            Filter f = fl.get(i);
            // id is dereferenced only once the list holds a filter with a non-null identifier. On
            // an empty list, a null id passes this loop unchecked.
            if(f.getIdentifier() != null && f.getIdentifier().equals(id.getIdentifier())) {
                return;
            }
        }
        // getFilter returns the same list the loop just scanned, so the check and the insert work
        // on one list.
        addAtAndNotify(getFilter(), index, id, 24, true, true);
    }

    public void addFilter(Filter id) {
        addFilterAt(getFilter().size(), id);
    }

    public void removeFilterAt(int index) {
        removeAtAndNotify(getFilter(), index, 24, true);
    }

    public void removeFilter(Filter id) {
		int i = getFilter().indexOf(id);
		if (i >= 0) {
			removeFilterAt(i);
		}
    }

    // The item is inserted first. Then each non-null sub-component it carries is passed to
    // updatePropertyOverride with this query subject as owner. id must not be null, because its
    // sub-components are read after the insert. Any of the four may be absent; each is handled on
    // its own.
    public void addItemAt(int index, ItemType id) {
        addAtAndNotify(getItem(), index, id, 3, true, false);

        QueryItem subcomp_qi = id.getQueryItem();
        if(subcomp_qi != null) {
            // 28 and 24 are the same ids that getFeatureList gives the queryItem and filter
            // features of this class. 27 and 26 are not among the features this class registers
            // itself.
            updatePropertyOverride(subcomp_qi, this, 28, true);
        }
        ItemHierarchy subcomp_ih = id.getItemHierarchy();
        if(subcomp_ih != null) {
            updatePropertyOverride(subcomp_ih, this, 27, true);
        }
        NamedSet subcomp_ns = id.getNamedSet();
        if(subcomp_ns != null) {
            updatePropertyOverride(subcomp_ns, this, 26, true);
        }
        Filter subcomp_fi = id.getFilter();
        if(subcomp_fi != null) {
            updatePropertyOverride(subcomp_fi, this, 24, true);
        }
    }

    public void addItem(ItemType id) {
        addItemAt(getItem().size(), id);
    }

    public void removeItemAt(int index) {
        removeAtAndNotify(getItem(), index, 3, true);
    }

    public void removeItem(ItemType id) {
		int i = getItem().indexOf(id);
		if (i >= 0) {
			removeItemAt(i);
		}
    }

    // Unlike addFilterAt, there is no identifier check here. The same security filter can be added
    // more than once, and each add notifies.
    public void addSecurityFilterAt(int index, SecurityFilter id) {
        addAtAndNotify(getSecurityFilter(), index, id, 44, true, true);
    }

    public void addSecurityFilter(SecurityFilter id) {
        addSecurityFilterAt(getSecurityFilter().size(), id);
    }

    public void removeSecurityFilterAt(int index) {
        removeAtAndNotify(getSecurityFilter(), index, 44, true);
    }

    public void removeSecurityFilter(SecurityFilter id) {
		int i = getSecurityFilter().indexOf(id);
		if (i >= 0) {
			removeSecurityFilterAt(i);
		}
    }

    // Returns the simple type name. It differs in case from the XML root element name
    // querySubject.
    @Override
	public String getObjectType() {
    	return "QuerySubject";
    }

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        // A new list is built on every call. The own features appear in the same order as
        // propOrder.
        List<FeatureObject> fl = new ArrayList<FeatureObject>();
        // The flags follow one pattern throughout. The first is true for list features. The second
        // is true for enum-typed features, which pass their type as a class literal. The third is
        // true for features whose class comes from the factory. String, Boolean and Long features
        // pass null as class.
        fl.add(createFeature(true, false, false, 36, "ref", null));
        fl.add(createFeature(true, false, false, 60, "originalRef", null));
        fl.add(createFeature(false, true, false, 58, "instanceType", InstanceType.class));
        fl.add(createFeature(false, true, false, 45, "generateSQL", GenerateSQL.class));
        fl.add(createFeature(false, false, false, 51, "useInJoinPath", null));
        fl.add(createFeature(false, false, false, 61, "numberOfRows", null));
        fl.add(createFeature(false, false, false, 53, "rowCount", null));
        fl.add(createFeature(false, true, false, 49, "querySubjectUsage", QuerySubjectUsage.class));
        fl.add(createFeature(false, false, false, 55, "useLocalCache", null));
        fl.add(createFeature(false, true, false, 50, "selectListControl", SelectListControlType.class));
        // With a null factory, the class entry of every object-valued feature stays null. The
        // instance created here serves only to read its runtime class, so a factory that returns
        // subclasses is reflected in the feature list.
        Class<?> columnDependencyClazz = null;
        if(factory != null) {
            columnDependencyClazz = factory.createQuerySubjectColumnDependency().getClass();
        }
        fl.add(createFeature(true, false, true, 57, "columnDependency", columnDependencyClazz));
        Class<?> queryItemClazz = null;
        if(factory != null) {
            queryItemClazz = factory.createQueryItem().getClass();
        }
        fl.add(createFeature(true, false, true, 28, "queryItem", queryItemClazz));
        Class<?> filterClazz = null;
        if(factory != null) {
            filterClazz = factory.createFilter().getClass();
        }
        fl.add(createFeature(true, false, true, 24, "filter", filterClazz));
        Class<?> sqlQueryClazz = null;
        if(factory != null) {
            sqlQueryClazz = factory.createSqlQueryType().getClass();
        }
        fl.add(createFeature(false, false, true, 56, "sqlQuery", sqlQueryClazz));
        Class<?> queryOperationClazz = null;
        if(factory != null) {
            queryOperationClazz = factory.createQuerySubjectQueryOperation().getClass();
        }
        fl.add(createFeature(false, false, true, 47, "queryOperation", queryOperationClazz));
        Class<?> joinOperationClazz = null;
        if(factory != null) {
            joinOperationClazz = factory.createQuerySubjectJoinOperation().getClass();
        }
        fl.add(createFeature(false, false, true, 59, "joinOperation", joinOperationClazz));
        fl.add(createFeature(false, true, false, 46, "sourceCategory", SourceCategoryType.class));
        Class<?> sortListClazz = null;
        if(factory != null) {
            sortListClazz = factory.createSortListType().getClass();
        }
        fl.add(createFeature(false, false, true, 18, "sortList", sortListClazz));
        Class<?> itemClazz = null;
        if(factory != null) {
            itemClazz = factory.createItemType().getClass();
        }
        fl.add(createFeature(true, false, true, 3, "item", itemClazz));
        fl.add(createFeature(false, true, false, 52, "classifier", QsClassifierType.class));
        fl.add(createFeature(false, false, false, 62, "dataCacheExpiry", null));
        Class<?> itemNormalizationClazz = null;
        if(factory != null) {
            itemNormalizationClazz = factory.createItemNormalizationType().getClass();
        }
        fl.add(createFeature(false, false, true, 54, "itemNormalization", itemNormalizationClazz));
        fl.add(createFeature(false, false, false, 48, "shortcutTargetQuerySubjectRef", null));
        Class<?> securityFilterClazz = null;
        if(factory != null) {
            securityFilterClazz = factory.createSecurityFilter().getClass();
        }
        fl.add(createFeature(true, false, true, 44, "securityFilter", securityFilterClazz));
        // This class's features come first, then the inherited ones. Lookups by position must
        // account for that order.
        fl.addAll(super.getFeatureList(factory));
        return fl;
	}

	// Replaces a list field wholesale, without notification and through an unchecked cast. A list
	// holding the wrong element type fails only later, when an element is read as the field's
	// type. Ids not listed here go to the superclass.
	@Override
	protected void setList(int feature, Object object) {
		
		switch(feature) {
    	case 57:
    		this.columnDependency = (List<ColumnDependency>) object;
    		break;
    	case 28:
    		this.queryItem = (List<QueryItem>) object;
    		break;
    	case 24:
    		this.filter = (List<Filter>) object;
    		break;
    	case 3:
    		this.item = (List<ItemType>) object;
    		break;
    	case 36:
    		this.ref = (List<String>) object;
    		break;
    	case 60:
    		this.originalRef = (List<String>) object;
    		break;
    	case 44:
    		this.securityFilter = (List<SecurityFilter>) object;
    		break;
		default:
			super.setList(feature, object);
		}
	}
	
	// Handles only single-valued features. List ids fall through to the superclass, so lists
	// change only through the add and remove methods or setList. A value of the wrong type throws
	// ClassCastException before any field changes.
	@Override
    public void set(int feature, Object object) {
		
		switch(feature) {
    	case 58:
    		setInstanceType((InstanceType) object);
    		break;
    	case 45:
    		setGenerateSQL((GenerateSQL) object);
    		break;
    	case 51:
    		setUseInJoinPath((Boolean) object);
    		break;
    	case 61:
    		setNumberOfRows((String) object);
    		break;
    	case 53:
    		setRowCount((Long) object);
    		break;
    	case 49:
    		setQuerySubjectUsage((QuerySubjectUsage) object);
    		break;
    	case 55:
    		setUseLocalCache((Boolean) object);
    		break;
    	case 50:
    		setSelectListControl((SelectListControlType) object);
    		break;
    	case 56:
    		setSqlQuery((SqlQueryType) object);
    		break;
    	case 47:
    		setQueryOperation((QuerySubject.QueryOperation) object);
    		break;
    	case 59:
    		setJoinOperation((QuerySubject.JoinOperation) object);
    		break;
    	case 46:
    		setSourceCategory((SourceCategoryType) object);
    		break;
    	case 18:
    		setSortList((SortListType) object);
    		break;
    	case 52:
    		setClassifier((QsClassifierType) object);
    		break;
    	case 62:
    		setDataCacheExpiry((String) object);
    		break;
    	case 54:
    		setItemNormalization((ItemNormalizationType) object);
    		break;
    	case 48:
    		setShortcutTargetQuerySubjectRef((String) object);
    		break;
		default:
			super.set(feature, object);
    	}
    }

	// List features go through the lazy getters, so calling get with a list id allocates an empty
	// list when none exists yet.
	@Override
	public Object get(int feature) {
		switch(feature) {
    	case 57:
    		return getColumnDependency();
    	case 28:
    		return getQueryItem();
    	case 24:
    		return getFilter();
    	case 3:
    		return getItem();
    	case 36:
    		return getRef();
    	case 60:
    		return getOriginalRef();
    	case 58:
    		return getInstanceType();
    	case 45:
    		return getGenerateSQL();
    	case 51:
    		return isUseInJoinPath();
    	case 61:
    		return getNumberOfRows();
    	case 53:
    		return getRowCount();
    	case 49:
    		return getQuerySubjectUsage();
    	case 55:
    		return isUseLocalCache();
    	case 50:
    		return getSelectListControl();
    	case 56:
    		return getSqlQuery();
    	case 47:
    		return getQueryOperation();
    	case 59:
    		return getJoinOperation();
    	case 46:
    		return getSourceCategory();
    	case 18:
    		return getSortList();
    	case 44:
    		return getSecurityFilter();
    	case 52:
    		return getClassifier();
    	case 62:
    		return getDataCacheExpiry();
    	case 54:
    		return getItemNormalization();
    	case 48:
    		return getShortcutTargetQuerySubjectRef();
		default:
			return super.get(feature);
    	}
	}

	// Same as get, except that list features return the raw field, which may be null. The
	// single-valued getters are reused because they never allocate.
	@Override
	public Object basicGet(int feature) {
		switch(feature) {
    	case 57:
    		return basicGetColumnDependency();
    	case 28:
    		return basicGetQueryItem();
    	case 24:
    		return basicGetFilter();
    	case 3:
    		return basicGetItem();
    	case 36:
    		return basicGetRef();
    	case 60:
    		return basicGetOriginalRef();
    	case 58:
    		return getInstanceType();
    	case 45:
    		return getGenerateSQL();
    	case 51:
    		return isUseInJoinPath();
    	case 61:
    		return getNumberOfRows();
    	case 53:
    		return getRowCount();
    	case 49:
    		return getQuerySubjectUsage();
    	case 55:
    		return isUseLocalCache();
    	case 50:
    		return getSelectListControl();
    	case 56:
    		return getSqlQuery();
    	case 47:
    		return getQueryOperation();
    	case 59:
    		return getJoinOperation();
    	case 46:
    		return getSourceCategory();
    	case 18:
    		return getSortList();
    	case 44:
    		return basicGetSecurityFilter();
    	case 52:
    		return getClassifier();
    	case 62:
    		return getDataCacheExpiry();
    	case 54:
    		return getItemNormalization();
    	case 48:
    		return getShortcutTargetQuerySubjectRef();
		default:
			return super.basicGet(feature);
    	}
	}

	// Routes through the typed addXAt methods, so the filter identifier check and the item
	// override updates also apply to calls by feature id.
	@Override
	public void addAt(int feature, int index, Object object) {
		
		switch(feature) {
    	case 57:
    		addColumnDependencyAt(index, (ColumnDependency) object);
    		break;
    	case 28:
    		addQueryItemAt(index, (QueryItem) object);
    		break;
    	case 24:
    		addFilterAt(index, (Filter) object);
    		break;
    	case 3:
    		addItemAt(index, (ItemType) object);
    		break;
    	case 36:
    		addRefAt(index, (String) object);
    		break;
    	case 60:
    		addOriginalRefAt(index, (String) object);
    		break;
    	case 44:
    		addSecurityFilterAt(index, (SecurityFilter) object);
    		break;
		default:
			super.addAt(feature, index, object);
		}
	}

	// Appends through the typed add methods, so the same checks as in addAt apply. Ids not listed
	// here go to the superclass.
	@Override
	public void add(int feature, Object object) {
		
		switch(feature) {
    	case 57:
    		addColumnDependency((ColumnDependency) object);
    		break;
    	case 28:
    		addQueryItem((QueryItem) object);
    		break;
    	case 24:
    		addFilter((Filter) object);
    		break;
    	case 3:
    		addItem((ItemType) object);
    		break;
    	case 36:
    		addRef((String) object);
    		break;
    	case 60:
    		addOriginalRef((String) object);
    		break;
    	case 44:
    		addSecurityFilter((SecurityFilter) object);
    		break;
		default:
			super.add(feature, object);
		}
	}

	// Removes by position through the typed methods, so the same feature ids and notifications are
	// used as in direct calls.
	@Override
	public void removeAt(int feature, int index) {
		
		switch(feature) {
    	case 57:
    		removeColumnDependencyAt(index);
    		break;
    	case 28:
    		removeQueryItemAt(index);
    		break;
    	case 24:
    		removeFilterAt(index);
    		break;
    	case 3:
    		removeItemAt(index);
    		break;
    	case 36:
    		removeRefAt(index);
    		break;
    	case 60:
    		removeOriginalRefAt(index);
    		break;
    	case 44:
    		removeSecurityFilterAt(index);
    		break;
		default:
			super.removeAt(feature, index);
		}
	}

	// Removes by equality through the typed methods. An object not found in the list leaves it
	// unchanged.
	@Override
	public void remove(int feature, Object object) {
		
		switch(feature) {
    	case 57:
    		removeColumnDependency((ColumnDependency) object);
    		break;
    	case 28:
    		removeQueryItem((QueryItem) object);
    		break;
    	case 24:
    		removeFilter((Filter) object);
    		break;
    	case 3:
    		removeItem((ItemType) object);
    		break;
    	case 36:
    		removeRef((String) object);
    		break;
    	case 60:
    		removeOriginalRef((String) object);
    		break;
    	case 44:
    		removeSecurityFilter((SecurityFilter) object);
    		break;
		default:
			super.remove(feature, object);
		}
	}

    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;extension base="{}MoserObject">
     *       &lt;sequence>
     *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
     *         &lt;element name="keyRef" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/extension>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ref",
        "keyRef"
    })
    public static class ColumnDependency
        extends MoserObject
    {

        // A newly created instance has ref null and keyRef unallocated, whatever the required flag
        // says. Code reading them must allow for that.
        @XmlElement(required = true)
        protected String ref;
        @XmlElement(required = true)
        protected List<String> keyRef;
        
        // Cache of the object that ref points to. It is not marshalled and not listed in
        // getFeatureList, and it changes without notification. setRef is the only shown code that
        // keeps it in step with ref, by clearing it.
        @XmlTransient
        private MoserObject _referencedObject;

        /**
         * Gets the value of the ref property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getRef() {
            return ref;
        }

        /**
         * Sets the value of the ref property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRef(String value) {
            String oldValue = this.ref;
            this.ref = value;
            // In this class, id 36 is the single-valued ref. In QuerySubject the same id is the
            // ref list. So setList here has no case for 36, and passing 36 to it throws.
            setAndNotify(36, oldValue, value, false, false);
            // Clears the cached referenced object because it was resolved for the old ref. This
            // happens even when the new ref equals the old one. After this, getReferencedObject
            // returns null until setReferencedObject is called again.
            this._referencedObject = null;
        }

        /**
         * Gets the value of the keyRef property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the keyRef property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getKeyRef().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getKeyRef() {
            if (keyRef == null) {
                keyRef = new ArrayList<String>();
            }
            return this.keyRef;
        }

        public List<String> basicGetKeyRef() {
        	return this.keyRef;
        }

        // Same pattern as QuerySubject.fromJSON: the instance comes from the factory, and the
        // factory supplies the feature classes. of must not be null.
        public static ColumnDependency fromJSON(JSONObject o, ObjectFactory of) {
        	ColumnDependency result = of.createQuerySubjectColumnDependency();
            List<FeatureObject> fl = result.getFeatureList(of);
            fromJSONHelper(result, fl, o, of);
        return result;
        }

        public void addKeyRefAt(int index, String id) {
            addAtAndNotify(getKeyRef(), index, id, 37, false, false);
        }

        public void addKeyRef(String id) {
            addKeyRefAt(getKeyRef().size(), id);
        }

        public void removeKeyRefAt(int index) {
            removeAtAndNotify(getKeyRef(), index, 37, false);
        }

        public void removeKeyRef(String id) {
    		int i = getKeyRef().indexOf(id);
    		if (i >= 0) {
    			removeKeyRefAt(i);
    		}
        }

        @Override
    	public String getObjectType() {
        	return "ColumnDependency";
        }

    	@Override
    	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> fl = new ArrayList<FeatureObject>();
            // Registered as single-valued under 36, while QuerySubject registers 36 as a list. The
            // id alone therefore does not tell the two ref features apart without the owning
            // class.
            fl.add(createFeature(false, false, false, 36, "ref", null));
            fl.add(createFeature(true, false, false, 37, "keyRef", null));
            fl.addAll(super.getFeatureList(factory));
            return fl;
    	}

    	// Only 37 is accepted. Every other id throws a RuntimeException that names the id, instead
    	// of going to the superclass as in QuerySubject.
    	@Override
    	protected void setList(int feature, Object object) {
    		
    		switch(feature) {
        	case 37:
        		this.keyRef = (List<String>) object;
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}
    	
    	// Only the single-valued ref is settable by id. keyRef changes only through the keyRef add
    	// and remove methods or setList.
    	@Override
        public void set(int feature, Object object) {
    		
    		switch(feature) {
        	case 36:
        		setRef((String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
        }

    	@Override
    	public Object get(int feature) {
    		switch(feature) {
        	case 36:
        		return getRef();
        	case 37:
        		return getKeyRef();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	// keyRef is returned raw and may be null. ref is returned through its getter, which never
    	// allocates.
    	@Override
    	public Object basicGet(int feature) {
    		switch(feature) {
        	case 36:
        		return getRef();
        	case 37:
        		return basicGetKeyRef();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void addAt(int feature, int index, Object object) {
    		
    		switch(feature) {
        	case 37:
        		addKeyRefAt(index, (String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void add(int feature, Object object) {
    		
    		switch(feature) {
        	case 37:
        		addKeyRef((String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void removeAt(int feature, int index) {
    		
    		switch(feature) {
        	case 37:
        		removeKeyRefAt(index);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void remove(int feature, Object object) {
    		
    		switch(feature) {
        	case 37:
        		removeKeyRef((String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

        // Sets the cache without notification and without checking it against ref. A later setRef
        // clears it again.
        public void setReferencedObject(MoserObject referencedObject){
    		_referencedObject = referencedObject; 
    	}

       	public MoserObject getReferencedObject(){
    		return _referencedObject; 
    	}
        /**
        *@see java.lang.Object#clone()
        */
        @Override
        public Object clone() throws CloneNotSupportedException {
              // Puts the source's cached referenced object onto the clone, so both instances refer
              // to the same object rather than one being resolved anew.
              ColumnDependency obj = (ColumnDependency)super.clone();
              obj.setReferencedObject(_referencedObject);
              return obj;
        }


    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;extension base="{}MoserObject">
     *       &lt;sequence>
     *         &lt;element name="queryRef" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded"/>
     *         &lt;element name="relationship" type="{}Relationship" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/extension>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "queryRef",
        "relationship"
    })
    public static class JoinOperation
        extends MoserObject
    {

        // Required in the schema, but a new instance has no list until getQueryRef or addQueryRef
        // creates one.
        @XmlElement(required = true)
        protected List<String> queryRef;
        protected List<Relationship> relationship;

        /**
         * Gets the value of the queryRef property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the queryRef property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getQueryRef().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getQueryRef() {
            if (queryRef == null) {
                queryRef = new ArrayList<String>();
            }
            return this.queryRef;
        }

        /**
         * Gets the value of the relationship property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the relationship property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getRelationship().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Relationship }
         * 
         * 
         */
        public List<Relationship> getRelationship() {
            if (relationship == null) {
                relationship = new ArrayList<Relationship>();
            }
            return this.relationship;
        }

        public List<String> basicGetQueryRef() {
        	return this.queryRef;
        }

        public List<Relationship> basicGetRelationship() {
        	return this.relationship;
        }

        // Same pattern as QuerySubject.fromJSON. The relationship entry gets its class only
        // because the factory is passed on.
        public static JoinOperation fromJSON(JSONObject o, ObjectFactory of) {
        	JoinOperation result = of.createQuerySubjectJoinOperation();
            List<FeatureObject> fl = result.getFeatureList(of);
            fromJSONHelper(result, fl, o, of);
        return result;
        }

        public void addQueryRefAt(int index, String id) {
            addAtAndNotify(getQueryRef(), index, id, 187, false, false);
        }

        public void addQueryRef(String id) {
            addQueryRefAt(getQueryRef().size(), id);
        }

        public void removeQueryRefAt(int index) {
            removeAtAndNotify(getQueryRef(), index, 187, false);
        }

        public void removeQueryRef(String id) {
    		int i = getQueryRef().indexOf(id);
    		if (i >= 0) {
    			removeQueryRefAt(i);
    		}
        }

        public void addRelationshipAt(int index, Relationship id) {
            // relationship passes true for both flags, like queryItem, filter and securityFilter
            // in QuerySubject. queryRef passes false for both, like the string ref lists.
            addAtAndNotify(getRelationship(), index, id, 133, true, true);
        }

        public void addRelationship(Relationship id) {
            addRelationshipAt(getRelationship().size(), id);
        }

        public void removeRelationshipAt(int index) {
            removeAtAndNotify(getRelationship(), index, 133, true);
        }

        public void removeRelationship(Relationship id) {
    		int i = getRelationship().indexOf(id);
    		if (i >= 0) {
    			removeRelationshipAt(i);
    		}
        }

        @Override
    	public String getObjectType() {
        	return "JoinOperation";
        }

    	@Override
    	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> fl = new ArrayList<FeatureObject>();
            // queryRef uses id 187 here and in QueryOperation. Both classes must keep that id in
            // step in the feature list, the switches and the notify calls.
            fl.add(createFeature(true, false, false, 187, "queryRef", null));
            Class<?> relationshipClazz = null;
            if(factory != null) {
                relationshipClazz = factory.createRelationship().getClass();
            }
            fl.add(createFeature(true, false, true, 133, "relationship", relationshipClazz));
            fl.addAll(super.getFeatureList(factory));
            return fl;
    	}

    	@Override
    	protected void setList(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		this.queryRef = (List<String>) object;
        		break;
        	case 133:
        		this.relationship = (List<Relationship>) object;
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}
    	
    	@Override
        public void set(int feature, Object object) {
    		
    		switch(feature) {
			// JoinOperation has no single-valued features, so every call to set throws, whatever
			// the id.
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
        }

    	@Override
    	public Object get(int feature) {
    		switch(feature) {
        	case 187:
        		return getQueryRef();
        	case 133:
        		return getRelationship();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public Object basicGet(int feature) {
    		switch(feature) {
        	case 187:
        		return basicGetQueryRef();
        	case 133:
        		return basicGetRelationship();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void addAt(int feature, int index, Object object) {
    		
    		switch(feature) {
        	case 187:
        		addQueryRefAt(index, (String) object);
        		break;
        	case 133:
        		addRelationshipAt(index, (Relationship) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void add(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		addQueryRef((String) object);
        		break;
        	case 133:
        		addRelationship((Relationship) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void removeAt(int feature, int index) {
    		
    		switch(feature) {
        	case 187:
        		removeQueryRefAt(index);
        		break;
        	case 133:
        		removeRelationshipAt(index);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void remove(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		removeQueryRef((String) object);
        		break;
        	case 133:
        		removeRelationship((Relationship) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}


    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;extension base="{}MoserObject">
     *       &lt;sequence>
     *         &lt;element name="queryRef" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded"/>
     *         &lt;element name="setOperation" type="{}setOperation" default="UNION"/>
     *         &lt;element name="duplicates" type="{}setOperationDuplicates" default="remove"/>
     *       &lt;/sequence>
     *     &lt;/extension>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "queryRef",
        "setOperation",
        "duplicates"
    })
    public static class QueryOperation
        extends MoserObject
    {

        @XmlElement(required = true)
        protected List<String> queryRef;
        // As with the outer defaults, UNION applies only when unmarshalling an empty element. A
        // QueryOperation created through the factory has null here until setSetOperation is
        // called, although the element is required.
        @XmlElement(required = true, defaultValue = "UNION")
        @XmlSchemaType(name = "NMTOKEN")
        protected SetOperation setOperation;
        @XmlElement(required = true, defaultValue = "remove")
        @XmlSchemaType(name = "NMTOKEN")
        protected SetOperationDuplicates duplicates;

        /**
         * Gets the value of the queryRef property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the queryRef property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getQueryRef().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getQueryRef() {
            if (queryRef == null) {
                queryRef = new ArrayList<String>();
            }
            return this.queryRef;
        }

        /**
         * Gets the value of the setOperation property.
         * 
         * @return
         *     possible object is
         *     {@link SetOperation }
         *     
         */
        public SetOperation getSetOperation() {
            return setOperation;
        }

        /**
         * Sets the value of the setOperation property.
         * 
         * @param value
         *     allowed object is
         *     {@link SetOperation }
         *     
         */
        public void setSetOperation(SetOperation value) {
            SetOperation oldValue = this.setOperation;
            this.setOperation = value;
            setAndNotify(185, oldValue, value, false, false);
        }

        /**
         * Gets the value of the duplicates property.
         * 
         * @return
         *     possible object is
         *     {@link SetOperationDuplicates }
         *     
         */
        public SetOperationDuplicates getDuplicates() {
            return duplicates;
        }

        /**
         * Sets the value of the duplicates property.
         * 
         * @param value
         *     allowed object is
         *     {@link SetOperationDuplicates }
         *     
         */
        public void setDuplicates(SetOperationDuplicates value) {
            SetOperationDuplicates oldValue = this.duplicates;
            this.duplicates = value;
            setAndNotify(186, oldValue, value, false, false);
        }

        public List<String> basicGetQueryRef() {
        	return this.queryRef;
        }

        // Same pattern as QuerySubject.fromJSON, with queryRef, setOperation and duplicates as the
        // only own features.
        public static QueryOperation fromJSON(JSONObject o, ObjectFactory of) {
        	QueryOperation result = of.createQuerySubjectQueryOperation();
            List<FeatureObject> fl = result.getFeatureList(of);
            fromJSONHelper(result, fl, o, of);
        return result;
        }

        public void addQueryRefAt(int index, String id) {
            addAtAndNotify(getQueryRef(), index, id, 187, false, false);
        }

        public void addQueryRef(String id) {
            addQueryRefAt(getQueryRef().size(), id);
        }

        public void removeQueryRefAt(int index) {
            removeAtAndNotify(getQueryRef(), index, 187, false);
        }

        public void removeQueryRef(String id) {
    		int i = getQueryRef().indexOf(id);
    		if (i >= 0) {
    			removeQueryRefAt(i);
    		}
        }

        @Override
    	public String getObjectType() {
        	return "QueryOperation";
        }

    	@Override
    	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> fl = new ArrayList<FeatureObject>();
            // Same id 187 as JoinOperation's queryRef. setOperation and duplicates are enum-typed,
            // so they pass their class and the second flag true.
            fl.add(createFeature(true, false, false, 187, "queryRef", null));
            fl.add(createFeature(false, true, false, 185, "setOperation", SetOperation.class));
            fl.add(createFeature(false, true, false, 186, "duplicates", SetOperationDuplicates.class));
            fl.addAll(super.getFeatureList(factory));
            return fl;
    	}

    	@Override
    	protected void setList(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		this.queryRef = (List<String>) object;
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}
    	
    	// 185 and 186 are the only settable ids. queryRef, which uses 187, changes only through
    	// its list methods.
    	@Override
        public void set(int feature, Object object) {
    		
    		switch(feature) {
        	case 185:
        		setSetOperation((SetOperation) object);
        		break;
        	case 186:
        		setDuplicates((SetOperationDuplicates) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
        }

    	@Override
    	public Object get(int feature) {
    		switch(feature) {
        	case 187:
        		return getQueryRef();
        	case 185:
        		return getSetOperation();
        	case 186:
        		return getDuplicates();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	// queryRef is returned raw and may be null. The enum values come from their getters, which
    	// never allocate.
    	@Override
    	public Object basicGet(int feature) {
    		switch(feature) {
        	case 187:
        		return basicGetQueryRef();
        	case 185:
        		return getSetOperation();
        	case 186:
        		return getDuplicates();
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void addAt(int feature, int index, Object object) {
    		
    		switch(feature) {
        	case 187:
        		addQueryRefAt(index, (String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void add(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		addQueryRef((String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void removeAt(int feature, int index) {
    		
    		switch(feature) {
        	case 187:
        		removeQueryRefAt(index);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}

    	@Override
    	public void remove(int feature, Object object) {
    		
    		switch(feature) {
        	case 187:
        		removeQueryRef((String) object);
        		break;
			default:
				throw new RuntimeException("The feature " + feature + " is not valid.");
        	}
    	}


    }


}
